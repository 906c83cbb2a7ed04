package com.torvitix.driver.pojo;

import java.io.Serializable;

/**
 * One chat message. uType "2" is sent by the driver, "1" comes from the customer.
 */
public class Chat implements Serializable {
    private String msg;
    private String uType;

    public Chat(String msg, String uType) {
        this.msg = msg;
        this.uType = uType;
    }

    public String getMsg() {
        return msg;
    }

    public String getuType() {
        return uType;
    }
}
