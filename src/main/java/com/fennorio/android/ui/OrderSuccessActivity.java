/*
 * Confirms a finished order, showing the product name from the intent when one is given. One
 * button opens the order list chosen by the intent's orderType: 1 opens ActOrdersActivity, 2 opens
 * ServiceOrdersActivity and 3 opens ProductOrdersActivity. The other button goes to MainActivity;
 * whichever screen opens, this one finishes.
 */
package com.fennorio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fennorio.android.R;

public class OrderSuccessActivity extends BaseActivity {

	private Button myOrderButton;

	private Button buyProductButton;

	private TextView productName;

	private int orderType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_success);
		productName = (TextView) findViewById(R.id.produceName);
		myOrderButton = (Button) findViewById(R.id.gotoOrder);
		buyProductButton = (Button) findViewById(R.id.gotoBuy);
		// Without this extra the TextView keeps the text from the layout.
		if (getIntent().hasExtra("productName")) {
			productName.setText(getIntent().getStringExtra("productName"));
		}
		// Defaults to 0 when the extra is absent. The order button then matches no branch and does
		// nothing, so the screen stays open.
		orderType = getIntent().getIntExtra("orderType", 0);
		myOrderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (orderType == 1) { // 活动
					Intent myOrderIntent = new Intent(OrderSuccessActivity.this,
							ActOrdersActivity.class);
					startActivity(myOrderIntent);
					OrderSuccessActivity.this.finish();
				} else if (orderType == 2) { // 服务
					Intent myOrderIntent = new Intent(OrderSuccessActivity.this,
							ServiceOrdersActivity.class);
					startActivity(myOrderIntent);
					OrderSuccessActivity.this.finish();

				} else if (orderType == 3) { // 商品
					Intent myOrderIntent = new Intent(OrderSuccessActivity.this,
							ProductOrdersActivity.class);
					startActivity(myOrderIntent);
					OrderSuccessActivity.this.finish();
				}
				
			}
		});

		buyProductButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent mainIntent = new Intent(OrderSuccessActivity.this,
						MainActivity.class);
				startActivity(mainIntent);
				OrderSuccessActivity.this.finish();
			}
		});

	}

}
