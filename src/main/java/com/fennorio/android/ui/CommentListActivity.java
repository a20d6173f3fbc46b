/*
 * Hosts two swipeable pages of the user's evaluations in a ViewPager, each page with its own tab
 * header made of an indicator bar and a label. initView sets up the shared title bar before the
 * pager and header views are looked up. When a page is selected, both headers are reset to the
 * default colours and then the header of the selected page is highlighted. Tapping a label moves
 * the pager to that page, and the page-change listener then repaints the headers.
 */
package com.fennorio.android.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fennorio.android.R;

public class CommentListActivity extends BaseActivity{

	private ViewPager viewPager;
	private TextView uncommentIndicator;
	private TextView commentedIndicator;
	private TextView uncommentLabel;
	private TextView commentedLabel;
	/**
	 * Index of the highlighted header; it starts at 0, which matches the pager's first page.
	 */
	private int currentTabIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_list);
		initView();
		viewPager = (ViewPager)findViewById(R.id.pager);
		uncommentIndicator = (TextView)findViewById(R.id.uncomment_indicator);
		commentedIndicator = (TextView)findViewById(R.id.commented_indicator);
		uncommentLabel = (TextView)findViewById(R.id.uncomment_label);
		commentedLabel = (TextView)findViewById(R.id.commented_label);
		viewPager.setAdapter(new OrderFragmentAdapter(getSupportFragmentManager()));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i2) {

			}

			@Override
			public void onPageSelected(int i) {
				// Repaints only when the page really changes; resetHeader clears both headers so
				// that only the new one ends up highlighted.
				if (i != currentTabIndex) {
					resetHeader();
					currentTabIndex = i;
					TextView indicator, label;
					// There are only two pages, so any index other than 0 means the second header.
					if (i == 0) {
						indicator = uncommentIndicator;
						label = uncommentLabel;
					}
					else {
						indicator = commentedIndicator;
						label = commentedLabel;
					}
					indicator.setBackgroundColor(getResources().getColor(R.color.high_light_color));
					label.setTextColor(getResources().getColor(R.color.high_light_color));
				}
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});
		bindTabClickListener();
	}

	private void bindTabClickListener() {
		uncommentLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				viewPager.setCurrentItem(0);
			}
		});

		commentedLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				viewPager.setCurrentItem(1);
			}
		});
	}

	/**
	 * Sets both indicators to the default background and both labels to the secondary text colour.
	 */
	private void resetHeader() {
		int bg = getResources().getColor(R.color.default_fragment_background);
		int textColor = getResources().getColor(R.color.secondary_text_color);
		uncommentIndicator.setBackgroundColor(bg);
		commentedIndicator.setBackgroundColor(bg);
		uncommentLabel.setTextColor(textColor);
		commentedLabel.setTextColor(textColor);
	}

	/**
	 * Supplies the two pages; FragmentPagerAdapter calls getItem only when no fragment yet exists
	 * for a position.
	 */
	class OrderFragmentAdapter extends FragmentPagerAdapter{

		private static final int NUM = 2;

		public OrderFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			Fragment fragment;

			if (position == 0) {
				fragment = new UncommentListFragment();
			} else {
				fragment = new CommentListFragment();
			}

			Bundle arguments = new Bundle();
			// The "type" argument is the position plus one: 1 for UncommentListFragment on page 0
			// and 2 for CommentListFragment on page 1.
			arguments.putInt("type", position + 1);
			fragment.setArguments(arguments);

			return fragment;
		}

		@Override
		public int getCount() {
			return NUM;
		}
	}

	/**
	 * Binds the title bar views held by BaseActivity; the back button gets its listener in
	 * setControlsListener.
	 */
	@Override
	public void findViewWithId() {
		mTvAction = (TextView)findViewById(R.id.tv_common_baction);
		mTvTitle = (TextView)findViewById(R.id.tv_common_btitle);
		mBtnBack = (ImageButton)findViewById(R.id.ib_common_bback);
	}

	@Override
	public void setControlsListener() {
		mBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Runs from onCreate before the pager is set up; it hides the action view and sets a fixed
	 * title.
	 */
	@Override
	public void initView() {
		findViewWithId();
		setControlsListener();
		mTvTitle.setText("我的评价");
		mTvAction.setVisibility(View.GONE);
		showNetWorkState();
	}

}
