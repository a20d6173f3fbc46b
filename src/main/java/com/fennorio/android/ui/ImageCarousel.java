/*
 * Fills a ViewPager with one network image per FocusImage and makes each image open a screen
 * chosen by its type. The constructor builds an ImagePagerAdapter over the given list and sets it
 * on the pager. The adapter creates each NetworkImageView on demand, loads its url through the
 * shared RequestHelper image loader and attaches a click handler that reads ids from the image's
 * extra JSON. Types that match none of the constants below do nothing when tapped.
 */
package com.fennorio.android.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.fennorio.android.entity.FocusImage;
import com.fennorio.android.util.RequestHelper;

import java.util.List;

import org.json.JSONException;

/**
 * <code>ImageCarousel</code>接收<code>FocusImage</code>列表来加载图片。
 * 
 * 它的工作方式是接收一个包含图片url的list，并使用<code>ImagePagerAdapter</code>显示到界面上。
 */
public class ImageCarousel {

	/**
	 * Values compared with FocusImage.type in the click handler; each selects a target screen and
	 * the extra key that screen's id is read from.
	 */
	private static final String TYPE_LINK = "link";
	private static final String TYPE_SPECIAL_PRODUCT = "goods";
	private static final String TYPE_SCORE_PRODUCT = "goods_jf";
	private static final String TYPE_ACTIVE = "active";
	private static final String TYPE_COUPON = "coupon";
	private static final String TYPE_NEWS = "show";

	static class ImagePagerAdapter extends PagerAdapter {

		/**
		 * Sized to the list length and looked up by position in instantiateItem.
		 */
		private LruCache<Integer, NetworkImageView> images;
		private List<FocusImage> focusImages;
		private Context context;

		ImagePagerAdapter(List<FocusImage> urls, Context context) {
			// The fields are assigned only for a non-empty list; HomeFragment creates a carousel
			// only after checking that its list has entries.
			if (urls.size() != 0) {
				this.focusImages = urls;
				this.images = new LruCache<>(urls.size());
				this.context = context;
			}
		}

		@Override
		public int getCount() {
			return focusImages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so an identity comparison
			// is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final FocusImage focusImage = this.focusImages.get(position);
			NetworkImageView image = images.get(position);
			// 缓存中已有时
			if (image != null) {
				container.addView(image);
			} else {
				// Each new page loads its image url and is stretched to fill the pager with
				// FIT_XY, which ignores the aspect ratio.
				image = new NetworkImageView(context);
				image.setImageUrl(focusImage.url, RequestHelper.getInstance(
						context).getImageLoader());

				// FIXME 目前只按照长宽全适应处理
				ViewGroup.LayoutParams params = new ActionBar.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
				image.setLayoutParams(params);
				image.setAdjustViewBounds(true);
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// Dispatch on type: link opens extra.link in a browser; goods_jf and goods
						// both pass extra.gid as PRODUCT_ID, but to different detail screens;
						// coupon passes extra.aid as id; active passes extra.aid as ACTIVITY_ID. A
						// missing key throws JSONException, which is caught, so the tap does
						// nothing.
						final String type = focusImage.type;

						// 打开网页
						if (type.equals(TYPE_LINK)) {
							try {
								final Intent browserIntent = new Intent(
										Intent.ACTION_VIEW, Uri
												.parse(focusImage.extra
														.getString("link")));
								context.startActivity(browserIntent);
							} catch (JSONException e) {
								// TODO 在log中添加错误信息
							}
						}
						// 跳转到积分商品
						else if (type.equals(TYPE_SCORE_PRODUCT)) {
							try {
								final String productId = focusImage.extra
										.getString("gid");
								final Intent intent = new Intent(context,
										CouponProductDetailActivity.class);
								intent.putExtra(
										"PRODUCT_ID",
										productId);
								context.startActivity(intent);
							} catch (JSONException e) {
								// TODO 在log中添加错误信息
							}
						}
						// 新闻信息不做处理
						else if (type.equals(TYPE_NEWS)) {

						}
						// 跳转到卡券详情
						else if (type.equals(TYPE_COUPON)) {
							try {
								final String couponId = focusImage.extra
										.getString("aid");
								final Intent intent = new Intent(context,
										TakeCouponDetailActivity.class);
								intent.putExtra("id", couponId);
								context.startActivity(intent);
							} catch (JSONException e) {
								// TODO 在log中添加错误信息
							}
						}
						// 跳转到活动详情
						else if (type.equals(TYPE_ACTIVE)) {
							try {
								final String activityId = focusImage.extra
										.getString("aid");
								final Intent intent = new Intent(context,
										ActivityDetailActivity.class);
								intent.putExtra(
										"ACTIVITY_ID",
										activityId);
								context.startActivity(intent);
							} catch (JSONException e) {
								// TODO 在log中添加错误信息
							}
						}
						// 跳转到特色商品
						else if (type.equals(TYPE_SPECIAL_PRODUCT)) {
							try {
								final String productId = focusImage.extra
										.getString("gid");
								final Intent intent = new Intent(context,
										SpecialProductDetailActivity.class);
								intent.putExtra(
										"PRODUCT_ID",
										productId);
								context.startActivity(intent);
							} catch (JSONException e) {
								// TODO 在log中添加错误信息
							}
						}
					}
				});
			}
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object image) {
			// Removes the view that instantiateItem returned for this position.
			container.removeView((View) image);
		}
	}

	private ImagePagerAdapter adapter;

	/**
	 * @param context
	 *            上下文
	 * @param viewPager
	 *            用以显示的<code><ViewPager/></code>
	 * @param urls
	 *            图片信息
	 */
	public ImageCarousel(Context context, ViewPager viewPager,
			List<FocusImage> urls) {

		// The adapter keeps a reference to the caller's list, not a copy.
		adapter = new ImagePagerAdapter(urls, context);
		viewPager.setAdapter(adapter);
	}
}
