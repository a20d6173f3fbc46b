/*
 * Shows one goods order from intent extras and, unless it is marked paid, lets the user pay the
 * online amount through PaymentActivity. It asks PaymentActivity to return here with back 1. When
 * that screen reports result 1, this one passes result 1 on to its caller and closes, so the order
 * list can react.
 */
package com.fennorio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fennorio.android.R;

/**
 * One goods order, opened by ProductOrdersActivity for a result. While the order is unpaid
 * (payment_status != 2) it can be paid here; a paid order ends this screen with result 1.
 */
public class ProductOrderDetailActivity extends BaseActivity {

    /**
     * Request code for the payment screen, matched in onActivityResult.
     */
    private static final int PAY = 1;
    /**
     * payment_status value for a paid order; any other value, including a missing extra read as 0,
     * leaves the pay button active.
     */
    private static final int PAID = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_order_detail);
        setUpIndicator();

        Intent intent = getIntent();
        final String orderId = intent.getStringExtra("orderId");
        final String orderName = intent.getStringExtra("orderName");
        // The online string is both displayed and sent as orderAmount, so it is the amount
        // PaymentActivity charges.
        final String online = intent.getStringExtra("online");
        String currency = getResources().getString(R.string.currency);

        ((TextView) findViewById(R.id.order_name)).setText(orderName);
        ((TextView) findViewById(R.id.order_id)).setText("订单号：" + orderId);
        ((TextView) findViewById(R.id.buy_at)).setText("下单时间：" + intent.getStringExtra("buyAt"));
        ((TextView) findViewById(R.id.buyer)).setText("买家：" + intent.getStringExtra("buyer"));
        ((TextView) findViewById(R.id.note)).setText("备注：" + intent.getStringExtra("note"));
        ((TextView) findViewById(R.id.online)).setText("线上支付：" + currency + online);
        ((TextView) findViewById(R.id.status)).setText(intent.getStringExtra("status_text"));

        View payButton = findViewById(R.id.pay_button);
        // For example, payment_status 2 hides the button, while 1 or a missing value keeps it with
        // a click listener.
        if (intent.getIntExtra("payment_status", 0) == PAID) {
            payButton.setVisibility(View.GONE);
        } else {
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent payment = new Intent(ProductOrderDetailActivity.this, PaymentActivity.class);
                    payment.putExtra("orderId", orderId);
                    payment.putExtra("orderName", orderName);
                    payment.putExtra("orderAmount", online);
                    // orderType 3 marks a goods order; back 1 makes PaymentActivity finish instead
                    // of opening the success screen, so control returns here.
                    payment.putExtra("orderType", 3);
                    payment.putExtra("back", 1);
                    startActivityForResult(payment, PAY);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a completed payment (result 1) is forwarded; a cancelled or failed one leaves this
        // screen open.
        if (requestCode == PAY && resultCode == 1) {
            setResult(1, new Intent());
            finish();
        }
    }
}
