/*
 * A single order as deserialized from the server and passed between screens as a Serializable
 * extra. It carries the customer, the store and delivery addresses, the status, the money amounts
 * as text, the edit flags, the start and delivery dates, the store coordinates, the payment and
 * dispatch values, and the menu lines.
 */
package com.torvitix.driver.pojo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One order. Dates are "yyyy-MM-dd HH:mm:ss"; status runs "7", "10", "11", "12", ...
 */
public class Orderdata implements Serializable {
    private String orderId;
    private String orderseqId;
    private String customerName;
    private String phone;
    private String order_datetime;
    private String storeName;
    private String storeaddress;
    private String address1;
    private String address2;
    /**
     * status is text, so comparisons must be against strings such as "12", not ints.
     */
    private String status;
    /**
     * Amounts are kept as the strings that were sent. Any arithmetic has to parse them first, and
     * a null or non-numeric value will fail that parse.
     */
    private String subtotal_amount;
    private String deliverycharge;
    private String servicecharge;
    private String tip_amount;
    private String total_amount;
    private String freeDeliveryflag;
    private String editfromdriver;
    private String editapprove;
    private String startedDate;
    private String deliveredDate;
    /**
     * Primitive fields stay 0 when the JSON omits them, so a missing store location reads as 0.0,
     * 0.0 rather than null.
     */
    private double storelat;
    private double storelng;
    private int paymentType;
    private int dispatch;
    /**
     * Held as an ArrayList of Serializable Menu objects, so the menu lines travel with the order
     * when it is put in an intent extra.
     */
    private ArrayList<Menu> menu;

    public String getOrderId() {
        return orderId;
    }

    public String getOrderseqId() {
        return orderseqId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getPhone() {
        return phone;
    }

    public String getOrder_datetime() {
        return order_datetime;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getStoreaddress() {
        return storeaddress;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getStatus() {
        return status;
    }

    public String getSubtotal_amount() {
        return subtotal_amount;
    }

    /**
     * The subtotal and the two edit flags are the only fields with setters, so they are what code
     * can change on an order after parsing.
     */
    public void setSubtotal_amount(String subtotal_amount) {
        this.subtotal_amount = subtotal_amount;
    }

    public String getDeliverycharge() {
        return deliverycharge;
    }

    public String getServicecharge() {
        return servicecharge;
    }

    public String getTip_amount() {
        return tip_amount;
    }

    public String getTotal_amount() {
        return total_amount;
    }

    public String getFreeDeliveryflag() {
        return freeDeliveryflag;
    }

    public String getEditfromdriver() {
        return editfromdriver;
    }

    public void setEditfromdriver(String editfromdriver) {
        this.editfromdriver = editfromdriver;
    }

    public String getEditapprove() {
        return editapprove;
    }

    public void setEditapprove(String editapprove) {
        this.editapprove = editapprove;
    }

    public String getStartedDate() {
        return startedDate;
    }

    public String getDeliveredDate() {
        return deliveredDate;
    }

    public double getStorelat() {
        return storelat;
    }

    public double getStorelng() {
        return storelng;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public int getDispatch() {
        return dispatch;
    }

    public ArrayList<Menu> getMenu() {
        return menu;
    }
}
