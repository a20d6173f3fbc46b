/*
 * Hosts two coupon lists in a ViewPager with tab labels: page 0 is paired with the online label
 * and page 1 with the offline label. Tapping a label moves the pager, and each change to a
 * different page recolours the header so only the selected tab is highlighted. Each page is a
 * CouponListFragment whose arguments carry its type (page index plus one), the service, partner
 * and partners extras from the launching intent, and price.
 */
package com.fennorio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.fennorio.android.R;

public class CouponListActivity extends BaseActivity {
    private ViewPager viewPager;
    private TextView onlineTabIndicator;
    private TextView offlineTabIndicator;
    private TextView onlineTab;
    private TextView offlineTab;
    /**
     * Mirrors the pager's selected page; starts at 0, the page a new pager shows first.
     */
    private int currentTabIndex = 0;
    private double price = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_list);

        onlineTab = (TextView) findViewById(R.id.online_coupon_label);
        offlineTab = (TextView) findViewById(R.id.offline_coupon_label);
        onlineTabIndicator = (TextView) findViewById(R.id.online_coupon_label_indicator);
        offlineTabIndicator = (TextView) findViewById(R.id.offline_coupon_label_indicator);
        viewPager = (ViewPager) findViewById(R.id.pager);

        findViewById(R.id.up_indicator).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        viewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Reselecting the current page does nothing; otherwise both tabs go back to
                // default colours before the new one is highlighted, so at most one tab is
                // highlighted at a time.
                if (position != currentTabIndex) {
                    resetHeader();
                    currentTabIndex = position;
                    TextView indicator;
                    TextView label;
                    // Any position other than 0 maps to the offline tab, which matches a page
                    // count of two.
                    if (position == 0) {
                        indicator = onlineTabIndicator;
                        label = onlineTab;
                    } else {
                        indicator = offlineTabIndicator;
                        label = offlineTab;
                    }
                    indicator.setBackgroundColor(getResources().getColor(R.color.high_light_color));
                    label.setTextColor(getResources().getColor(R.color.high_light_color));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        bindTabClickListener();
    }

    private void bindTabClickListener() {
        onlineTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setCurrentItem to a different page triggers onPageSelected, so the header
                // colours change there, not here.
                viewPager.setCurrentItem(0);
            }
        });

        offlineTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
    }

    /**
     * Sets both indicators and both labels to their default colours; onPageSelected then
     * highlights one of them.
     */
    private void resetHeader() {
        int defaultIndicatorColor = getResources().getColor(R.color.default_fragment_background);
        int defaultTextColor = getResources().getColor(R.color.secondary_text_color);
        onlineTabIndicator.setBackgroundColor(defaultIndicatorColor);
        offlineTabIndicator.setBackgroundColor(defaultIndicatorColor);
        onlineTab.setTextColor(defaultTextColor);
        offlineTab.setTextColor(defaultTextColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * FragmentPagerAdapter calls getItem only when the fragment for a page is not already held by
     * the fragment manager, so each page's arguments are fixed when it is first created.
     */
    class FragmentAdapter extends FragmentPagerAdapter {
        /**
         * Page count; must stay in step with the two tab labels and the two branches in
         * onPageSelected.
         */
        private final static int NUM = 2;

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new CouponListFragment();
            Bundle bundle = new Bundle();
            // Type is 1 for the online page and 2 for the offline page.
            bundle.putInt("type", position + 1);
            bundle.putString("sid", getIntent().getStringExtra("serviceId"));
            bundle.putString("pid", getIntent().getStringExtra("partnerId"));
            bundle.putString("partners", getIntent().getStringExtra("partners"));
            bundle.putDouble("price", price);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return NUM;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
