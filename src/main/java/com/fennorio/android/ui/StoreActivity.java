/*
 * Hosts CouponStoreFragment in the container below the title bar.
 */
package com.fennorio.android.ui;

import android.os.Bundle;

import com.fennorio.android.R;

/**
 * 积分商城：标题栏加 CouponStoreFragment
 */
public class StoreActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        setUpIndicator();

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new CouponStoreFragment())
                    .commit();
        }
    }
}
