package com.fennorio.android.bean;

import com.fennorio.android.ui.OrderActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A goods order as sent to the server with Gson; the field names are the JSON keys:
 * p the products, e the shipping address, i (sent empty), u the user id, n the buyer's note.
 */
public class ProductOrder {

    public List<OrderActivity.SinglePro> p = new ArrayList<OrderActivity.SinglePro>();
    private OrderActivity.Address e;
    private String i;
    private String u;
    private String n;

    public void setE(OrderActivity.Address e) {
        this.e = e;
    }

    public void setI(String i) {
        this.i = i;
    }

    public void setU(String u) {
        this.u = u;
    }

    public void setN(String n) {
        this.n = n;
    }
}
