/*
 * Shows an order's name and amount and, on tap, pays it through PaymentService with the id, name
 * and amount from the intent. A completed payment sets result 1. It then either opens
 * OrderSuccessActivity or, when back is 1, just finishes so the caller can act on the result.
 */
package com.fennorio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fennorio.android.R;

import pay.PaymentService;

/**
 * Pays one order through the payment service. Callers send "orderId", "orderName",
 * "orderAmount" (String), "orderType" (1 activity, 2 service, 3 goods) and, optionally,
 * "back" (1 = return to the caller after paying).
 */
public class PaymentActivity extends BaseActivity {

    private String orderId;
    private String orderName;
    private String orderAmount;
    private int orderType;
    private int back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        setUpIndicator();

        Intent intent = getIntent();
        orderId = intent.getStringExtra("orderId");
        orderName = intent.getStringExtra("orderName");
        orderAmount = intent.getStringExtra("orderAmount");
        // Missing int extras default to 0, so back differs from 1 unless the caller sets it.
        orderType = intent.getIntExtra("orderType", 0);
        back = intent.getIntExtra("back", 0);

        ((TextView) findViewById(R.id.order_name)).setText(orderName);
        ((TextView) findViewById(R.id.order_amount)).setText(getResources().getString(R.string.currency) + orderAmount);

        findViewById(R.id.pay_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
    }

    private void pay() {
        // The boolean from PaymentService.pay decides the outcome; false shows a toast and leaves
        // the screen open for another try.
        if (!PaymentService.pay(orderId, orderName, orderAmount)) {
            showToast("支付未完成");
            return;
        }
        // Result code 1 rather than RESULT_OK; ProductOrderDetailActivity tests for exactly 1.
        setResult(1, new Intent());
        // With back 1, as sent by ProductOrderDetailActivity, the success screen is skipped; with
        // back 0 it opens with the order type and name before this screen finishes.
        if (back != 1) {
            Intent intent = new Intent(this, OrderSuccessActivity.class);
            intent.putExtra("orderType", orderType);
            intent.putExtra("productName", orderName);
            startActivity(intent);
        }
        finish();
    }
}
