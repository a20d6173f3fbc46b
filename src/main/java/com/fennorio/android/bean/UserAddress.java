/*
 * Holder for the reply listing the user's shipping addresses: data holds one Data per address,
 * with its recipient name, phone and address text read through getters.
 */
package com.fennorio.android.bean;

import java.util.List;

/**
 * The user's shipping addresses: {"data":[{"name":..,"phone":..,"address":..}, ...]}.
 */
public class UserAddress {

    private List<Data> data;

    public List<Data> getData() {
        return data;
    }

    public static class Data {
        private String name;
        private String phone;
        private String address;

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        public String getAddress() {
            return address;
        }
    }
}
