package com.fennorio.android.bean;

/**
 * Reply to a special-offer order: {"result":bool,"amount":number,"orderid":String,"name":String}.
 * amount is what is left to pay online.
 */
public class SpeProOrder {

    private boolean result;
    private double amount;
    private String orderid;
    private String name;

    public boolean isResult() {
        return result;
    }

    public double getAmount() {
        return amount;
    }

    public String getOrderid() {
        return orderid;
    }

    public String getName() {
        return name;
    }
}
