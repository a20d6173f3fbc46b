package com.fennorio.android.bean;

/**
 * A plain server reply: {"result":bool,"msg":String,"url":String}. The profile upload returns
 * the new avatar's address in url.
 */
public class BaseMsg {

    private boolean result;
    private String msg;
    private String url;

    public boolean isResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public String getUrl() {
        return url;
    }
}
