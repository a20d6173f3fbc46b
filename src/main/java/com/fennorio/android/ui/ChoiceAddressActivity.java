/*
 * Shows the address choice layout and makes the up indicator behave like the back button.
 */
package com.fennorio.android.ui;

import android.os.Bundle;
import android.view.View;

import com.fennorio.android.R;

public class ChoiceAddressActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choice_address);
		findViewById(R.id.up_indicator).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	
}
