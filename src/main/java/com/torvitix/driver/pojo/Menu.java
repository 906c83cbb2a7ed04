/*
 * One line of an order: the item, the chosen portion with its price and quantity, the store id and
 * the add-ons. Field names match the JSON keys.
 */
package com.torvitix.driver.pojo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One ordered item with its portion and add-ons. Field names are the JSON keys the backend
 * sends and editorder expects back.
 */
public class Menu implements Serializable {
    private String ItemName;
    private String PortionPrice;
    private String PortionQuantity;
    private String ItemId;
    private String PortionTitle;
    /**
     * PrtionId is spelled exactly as the JSON key, so renaming the field would stop it from being
     * read.
     */
    private String PrtionId;
    private String storeId;
    private ArrayList<AddOn> AddOns;

    public String getItemName() {
        return ItemName;
    }

    public String getPortionPrice() {
        return PortionPrice;
    }

    /**
     * Price and quantity are the only fields with setters, so they are the only values of an item
     * that can change after parsing.
     */
    public void setPortionPrice(String portionPrice) {
        PortionPrice = portionPrice;
    }

    public String getPortionQuantity() {
        return PortionQuantity;
    }

    public void setPortionQuantity(String portionQuantity) {
        PortionQuantity = portionQuantity;
    }

    public String getItemId() {
        return ItemId;
    }

    public String getPortionTitle() {
        return PortionTitle;
    }

    public String getPrtionId() {
        return PrtionId;
    }

    public String getStoreId() {
        return storeId;
    }

    public ArrayList<AddOn> getAddOns() {
        return AddOns;
    }
}
