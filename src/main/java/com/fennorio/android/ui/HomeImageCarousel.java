package com.fennorio.android.ui;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;

import com.fennorio.android.entity.FocusImage;

import java.util.List;

/**
 * Advances the pager every 6000 ms and wraps to the first page after the last. It stops once the
 * pager has left its window, as its screen is closed.
 */
public class HomeImageCarousel extends ImageCarousel {

	private static final int SLIDE_PROIED = 6000;
	private int index = 0;
	private Handler handler = new Handler();
	private int size;
	private ViewPager pager;

	public HomeImageCarousel(Context context, ViewPager viewPager,
			List<FocusImage> focusImages) {
		super(context, viewPager, focusImages);

		size = focusImages.size();
		this.pager = viewPager;

		handler.postDelayed(slider, SLIDE_PROIED);
	}

	private Runnable slider = new Runnable() {
		public void run() {
			synchronized (this) {
				if (ViewCompat.isAttachedToWindow(pager)) {
					next();
					handler.postDelayed(this, SLIDE_PROIED);
				}
			}
		}
	};

	/**
	 * The first tick selects page 0, which is already showing, so the first visible change comes
	 * after 12000 ms.
	 */
	private void next() {
		if (index >= size) {
			index = 0;
		}
		pager.setCurrentItem(index++);
	}
}
