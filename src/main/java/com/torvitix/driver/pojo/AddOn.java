package com.torvitix.driver.pojo;

import java.io.Serializable;

/**
 * An add-on of a menu item; Price is per portion of the parent item.
 */
public class AddOn implements Serializable {
    private String Price;
    private String Title;
    private String id;

    public String getPrice() {
        return Price;
    }

    public void setPrice(String price) {
        Price = price;
    }

    public String getTitle() {
        return Title;
    }

    public String getId() {
        return id;
    }
}
