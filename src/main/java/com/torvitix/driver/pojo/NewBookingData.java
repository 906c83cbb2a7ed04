package com.torvitix.driver.pojo;

import java.io.Serializable;

/**
 * A real-time message from PubNub or FCM. a is the action code (21 new booking, 23, 25, 26
 * cancel-type, 27 chat); timestamp is epoch milliseconds as text.
 */
public class NewBookingData implements Serializable {
    private int a;
    private String bid;
    private String orderid;
    private String timestamp;

    public int getA() {
        return a;
    }

    public String getBid() {
        return bid;
    }

    public String getOrderid() {
        return orderid;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
