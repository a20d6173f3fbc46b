/*
 * Fetches one product by the PRODUCT_ID extra and shows its name, prices, parameters and image.
 * The user can add it to the local cart or open the cart. The product field stays null until the
 * detail response parses fully, and the add button does nothing until then. The nested Product
 * class is the value the cart code stores.
 */
package com.fennorio.android.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.fennorio.android.R;
import com.fennorio.android.db.cart.Cart;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.RequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 特色商品详情，可加入购物车
 */
public class SpecialProductDetailActivity extends BaseActivity {
    /**
     * Assigned only after every field of the response has been read, so a partly parsed product
     * never reaches the cart.
     */
    private Product product;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_product_detail);
        setUpIndicator();

        findViewById(R.id.cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SpecialProductDetailActivity.this, CartActivity.class));
            }
        });
        findViewById(R.id.add_to_cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps made before the response arrives or after a failed parse.
                if (product == null) {
                    return;
                }
                // A new Cart is built on each tap with this activity as its context; the toast
                // follows the add call.
                new Cart(SpecialProductDetailActivity.this).add(product);
                showToast("已加入购物车");
            }
        });

        // Started after both buttons are wired, so the add button's null check already covers the
        // wait for the response.
        load(getIntent().getStringExtra("PRODUCT_ID"));
    }

    private void load(String id) {
        String url = "http://api.shop.example/v1/goods/detail?id=" + id;
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Every field uses a throwing getter, so any missing or mistyped key jumps to
                    // the catch, logs, and leaves product null and the views unset.
                    JSONObject o = response.getJSONObject("data");
                    Product p = new Product();
                    p.id = o.getString("id");
                    p.name = o.getString("name");
                    p.image = o.getString("pic");
                    p.price = o.getDouble("price");
                    p.srcPrice = o.getDouble("src_price");
                    p.installFee = o.getDouble("install_fee");
                    p.expressFee = o.getDouble("express_fee");
                    p.deposit = o.getDouble("deposit");
                    p.shipType = o.getInt("ship_type");
                    p.useCoupon = o.getInt("use_coupon");
                    // params is only displayed and is not kept in Product.
                    String params = o.getString("params");
                    // Set once every Product field is filled, before any view is updated.
                    product = p;

                    String currency = getResources().getString(R.string.currency);
                    ((TextView) findViewById(R.id.name)).setText(p.name);
                    ((TextView) findViewById(R.id.price)).setText(currency + p.price);
                    TextView srcPrice = (TextView) findViewById(R.id.src_price);
                    // The original price is drawn struck through next to the current price.
                    srcPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                    srcPrice.setText(currency + p.srcPrice);
                    ((TextView) findViewById(R.id.params)).setText(params);
                    ((NetworkImageView) findViewById(R.id.image)).setImageUrl(p.image,
                            RequestHelper.getInstance(SpecialProductDetailActivity.this).getImageLoader());
                } catch (JSONException e) {
                    Log.d(SpecialProductDetailActivity.this, e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Network errors reach the empty listener, so the views stay unset and product stays null.
        RequestHelper.getInstance(this).addToRequest(req);
    }

    /**
     * 购物车中的商品（db.cart.Cart、CartActivity、OrderActivity 使用）
     */
    public static class Product {
        public String id;
        public String name;
        public String image;
        /**
         * Prices are doubles, shown by plain string concatenation, so a price of 99 shows as the
         * currency string followed by "99.0".
         */
        public double price;
        public double srcPrice;
        public double installFee;
        public double expressFee;
        public double deposit;
        /** 1 为到店自提，其他为快递 */
        public int shipType;
        public int useCoupon;
        /**
         * load never sets count, so it stays 0 in products built here.
         */
        public int count;
    }
}
