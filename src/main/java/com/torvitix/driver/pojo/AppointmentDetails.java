package com.torvitix.driver.pojo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Response of the appointments, history and driver status APIs: the orders are in data.
 * status is the driver's duty status (3 on, 4 off).
 */
public class AppointmentDetails implements Serializable {
    private int errFlag;
    private int errNum;
    private int status;
    private String errMsg;
    private ArrayList<Orderdata> data;

    public int getErrFlag() {
        return errFlag;
    }

    public int getErrNum() {
        return errNum;
    }

    public int getStatus() {
        return status;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public ArrayList<Orderdata> getData() {
        return data;
    }
}
