/*
 * Hosts three vehicle-restriction pages (today, tomorrow and the day after) in a ViewPager under a
 * tab header of labels and indicator bars. The plate comes from the "diss_plate" extra and gets
 * the area code from Config for the current city as a prefix. That full plate is shown in the
 * title and passed to every RestrictionFragment along with a type of 1 to 3. Tapping a label moves
 * the pager. onPageSelected clears all header colors, highlights the new tab and records it in
 * currentTabIndex.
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

import com.fennorio.android.Config;
import com.fennorio.android.R;

/**
 * 车辆限行信息page容器
 */
public class RestrictionActivity extends BaseActivity {
    /**
     * Starts at 0 to match the pager's first page, and onPageSelected compares against it to skip
     * a page that is already selected.
     */
    private int currentTabIndex = 0;

    private TextView tomorrowIndicator;
    private TextView todayIndicator;
    private TextView afterTomorrowIndicator;

    private TextView tomorrowLabel;
    private TextView afterTomorrowLabel;
    private TextView todayLabel;
    private String dissplate;

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restriction);
        // Holds the plate without the area prefix; the prefix is added both in the title and in
        // each fragment's arguments.
        dissplate = getIntent().getStringExtra("diss_plate");

        findViewById(R.id.up_indicator).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        tomorrowIndicator = (TextView) findViewById(R.id.tomorrow_indicator);
        todayIndicator = (TextView) findViewById(R.id.today_indicator);
        afterTomorrowIndicator = (TextView) findViewById(R.id.after_tomorrow_indicator);

        tomorrowLabel = (TextView) findViewById(R.id.tomorrow_label);
        afterTomorrowLabel = (TextView) findViewById(R.id.after_tomorrow_label);
        todayLabel = (TextView) findViewById(R.id.today_label);

        ((TextView)findViewById(R.id.title)).setText(Config.getAreaCode(getCityId()) + dissplate);

        findViewById(R.id.change_plate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RestrictionActivity.this, DissPlateActivity.class);
                startActivity(intent);
                // finish takes this screen off the back stack, so the plate picker replaces it
                // instead of opening on top of it.
                finish();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new OrderFragmentAdapter(getSupportFragmentManager()));

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Colors change only when the position really differs from the recorded tab.
                if(position != currentTabIndex){
                    // The header is reset first, so only the newly chosen tab ends up highlighted.
                    resetHeader();
                    currentTabIndex = position;
                    TextView tabLabel;
                    TextView tabIndicator;
                    switch (position){
                        case 0:
                            tabLabel = todayLabel;
                            tabIndicator = todayIndicator;
                            break;
                        case 1:
                            tabLabel = tomorrowLabel;
                            tabIndicator = tomorrowIndicator;
                            break;
                        // Position 2 lands here; with three pages, no other value reaches this
                        // branch.
                        default:
                            tabLabel = afterTomorrowLabel;
                            tabIndicator = afterTomorrowIndicator;
                            break;
                    }
                    tabIndicator.setBackgroundColor(getResources().getColor(R.color.high_light_color));
                    tabLabel.setTextColor(getResources().getColor(R.color.high_light_color));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        bindTabClickListener();
    }

    /**
     * Each label maps to the same position the adapter uses for its fragment: today is 0, tomorrow
     * 1 and the day after 2.
     */
    private void bindTabClickListener() {
        todayLabel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                viewPager.setCurrentItem(0);
            }
        });
        tomorrowLabel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                viewPager.setCurrentItem(1);
            }
        });
        afterTomorrowLabel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                viewPager.setCurrentItem(2);
            }
        });
    }

    /**
     * Puts all three indicators and labels back to their default colors before one of them is
     * highlighted again.
     */
    private void resetHeader(){
        int defaultIndicatorColor = getResources().getColor(R.color.default_fragment_background);
        int defaultTextColor = getResources().getColor(R.color.secondary_text_color);
        tomorrowIndicator.setBackgroundColor(defaultIndicatorColor);
        todayIndicator.setBackgroundColor(defaultIndicatorColor);
        afterTomorrowIndicator.setBackgroundColor(defaultIndicatorColor);

        tomorrowLabel.setTextColor(defaultTextColor);
        afterTomorrowLabel.setTextColor(defaultTextColor);
        todayLabel.setTextColor(defaultTextColor);
    }

    /**
     * Builds one RestrictionFragment per page and hands it the city id, the prefixed plate and a
     * type number.
     */
    class OrderFragmentAdapter extends FragmentPagerAdapter {
        private static final int NUM = 3;

        public OrderFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls getItem only for a position that has no fragment yet. For
         * example, i = 1 gives arguments with the current city id, the prefixed plate and type 2.
         */
        @Override
        public Fragment getItem(int i) {
            RestrictionFragment fragment = new RestrictionFragment();
            Bundle bundle = new Bundle();
            bundle.putString("cid", getCityId());
            bundle.putString("plate", Config.getAreaCode(getCityId()) + dissplate);
            // Type 1 is the fallback. The switch then overwrites it for positions 0 to 2, mapping
            // position i to type i + 1.
            bundle.putInt("type", 1);
            switch (i){
                case 0:
                    bundle.putInt("type", 1);
                    break;
                case 1:
                    bundle.putInt("type", 2);
                    break;
                case 2:
                    bundle.putInt("type", 3);
                    break;
                default :break;
            }
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return NUM;
        }
    }
}
