/*
 * Shows the products stored in a Cart and lets the user change quantities, remove items, clear
 * everything or go on to OrderActivity. onCreate registers the activity in
 * GlobalContent.SPECIACTIVITIES, and initView binds views, sets listeners, loads the products and
 * runs deleteAfter to set the title and empty state. The in-memory products list and the counter
 * size are kept separately from the store, and each removal path adjusts both through delete or
 * doClear. To edit a quantity, touching a row's count field records that row in activity fields
 * and shows the update button, which validates the text and calls update(index, count).
 */
package com.fennorio.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.fennorio.android.R;
import com.fennorio.android.db.cart.Cart;
import com.fennorio.android.global.GlobalContent;
import com.fennorio.android.ui.SpecialProductDetailActivity.Product;
import com.fennorio.android.util.RequestHelper;

import java.util.List;

public class CartActivity extends BaseActivity {

	private Cart cart;
	private ListView listView;
	private ItemAdapter adapter;
	private TextView checkout;
	/**
	 * Item count shown in the title; delete and doClear adjust it instead of re-reading the cart.
	 */
	private int size;

	private List<Product> products;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cart);
		GlobalContent.SPECIACTIVITIES.put("CartActivity", this);
		initView();
	}

	/**
	 * Empties the store and zeroes the count; the products list is left as is, and deleteAfter
	 * hides the list instead.
	 */
	private void doClear() {
		cart.clear();
		size = 0;
		deleteAfter();
	} 

	/**
	 * Example: size 3 gives the title "购物车(3)"; at 0 the list and the checkout button are hidden
	 * and the placeholder is shown.
	 */
	private void deleteAfter() {

		if (size == 0) {
			listView.setVisibility(View.GONE);
			View textView = findViewById(R.id.placeholder);
			textView.setVisibility(View.VISIBLE);

			checkout.setVisibility(View.GONE);
		}
		String text = size == 0 ? "购物车" : "购物车(" + size +")";
		mTvTitle.setText(text);
	}

	/**
	 * Removes the item from the store by product id and lowers the title count by one.
	 */
	private void delete(Product product) {
		cart.remove(product.id);
		size--;
		deleteAfter();
	}

	/**
	 * A count of 0 removes the row from products, refreshes the list and deletes the item from the
	 * store, clearing everything if it was the last one. Otherwise it stores the new count and
	 * rewrites the remembered subtotal view. Example: price 12.5, count 4, deposit 0 gives "小记:
	 * ￥50.0"; deposit 20, count 3 gives "(仅定金) 小记: ￥60.0".
	 */
	private void update(int index, int count) {
		if (count == 0) {
			Product product = products.remove(index);
			adapter.notifyDataSetChanged();
			delete(product);
			if (products.size() == 0) {
				doClear();
			}
		} else {
			Product product = products.get(index);
			product.count = count;
			update(product, count);
			double amount;
			String text;
			if (product.deposit == 0) {
				amount = product.price * product.count;
				text = "小记: ￥";
			} else {
				amount = product.deposit * product.count;
				text = "(仅定金) 小记: ￥";
			}
			editProductAmount.setText(text + amount);
		}
	}

	/**
	 * Called from update(int, int) only with a non-zero count, so there it always persists the new
	 * count.
	 */
	private void update(Product product, int count) {
		if (count == 0) {
			delete(product);
		} else {
			cart.updateCount(product.id, count);
		}
	}

	/**
	 * These fields are set by the count field's touch listener in getView and read by the update
	 * button, and they are null until a field is touched.
	 */
	private TextView editProductAmount;
	private TextView updateButton;
	private RelativeLayout updateButtonWrapper;
	private EditText editTextCount;
	private int editProductIndex;

	@Override
	public void findViewWithId() {
		mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
		mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);
		mTvAction = (TextView) findViewById(R.id.tv_common_baction);
		checkout = (TextView) findViewById(R.id.checkout);
		updateButton = (TextView) findViewById(R.id.update_count);
		updateButtonWrapper = (RelativeLayout) findViewById(R.id.button_wrapper);
		listView = (ListView) findViewById(R.id.products);
	}

	@Override
	public void setControlsListener() {
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mTvAction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(CartActivity.this);
				builder.setCancelable(true);
				builder.setMessage("确定清空购物车？");
				builder.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								doClear();
							}
						}).setNegativeButton(R.string.dialog_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.show();
			}
		});
		checkout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the number of product rows, not the sum of their quantities.
				Intent intent = new Intent(CartActivity.this,
						OrderActivity.class);
				intent.putExtra("count", products.size());
				startActivity(intent);
			}
		});
		updateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Rejects empty text and values above 999. Text that is not an integer makes
				// Integer.valueOf throw NumberFormatException, and a value of 0 later removes the
				// item.
				if (TextUtils.isEmpty(editTextCount.getText().toString()) || Integer.valueOf(editTextCount.getText().toString().trim()) > 999) {
					showToast("请输入正确的数字");
					return;
				}
				InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// Hides the update button again until another count field is touched.
				updateButtonWrapper.setVisibility(View.GONE);
				update(editProductIndex, Integer.valueOf(editTextCount
						.getText().toString()));
			}
		});
	}

	@Override
	public void setControlsAdapter() {
		// The store is read once here; later changes go to both the store and products without
		// reloading.
		cart = new Cart(this);
		size = cart.size();
		adapter = new ItemAdapter();
		products = cart.getProducts();
		listView.setAdapter(adapter);
	}

	@Override
	public void initView() {
		findViewWithId();
		setControlsListener();
		setControlsAdapter();
		mTvAction.setText("清空");
		// Sets the initial title and shows the empty-cart state if the store holds nothing.
		deleteAfter();
	}

	public class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return products.size();
		}

		@Override
		public Object getItem(int position) {
			return products.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int index, View convertView, ViewGroup parent) {
			final Product product = (Product) getItem(index);
			final ViewHolder viewholer;

			// Rows are recycled through the ViewHolder tag, so every field and listener below is
			// set again on each bind.
			if (convertView == null) {
				viewholer = new ViewHolder();
				convertView = LayoutInflater.from(CartActivity.this).inflate(
						R.layout.cart_item, parent, false);
				viewholer.item_name = (TextView) convertView
						.findViewById(R.id.item_name);
				viewholer.item_count = (EditText) convertView
						.findViewById(R.id.item_count);
				viewholer.item_image = (NetworkImageView) convertView
						.findViewById(R.id.item_image);
				viewholer.remove = (TextView) convertView
						.findViewById(R.id.remove);
				viewholer.item_subtotal = (TextView) convertView
						.findViewById(R.id.item_subtotal);
				convertView.setTag(viewholer);
			} else {
				viewholer = (ViewHolder) convertView.getTag();
			}
			String name = product.name;
			// Example: a 30-character name shows its first 25 characters followed by "...".
			if (name.length() > 25) {
				name = name.substring(0, 25) + "...";
			}
			viewholer.item_name.setText(name);
			viewholer.item_count.setText(String.valueOf(product.count));

			double deposit = product.deposit;
			double subtotal;
			String subtotalText = "小记: ￥";
			String prefix = "";
			viewholer.item_image.setImageUrl(product.image,
					RequestHelper.getInstance(CartActivity.this)
							.getImageLoader());

			// A zero deposit means the subtotal is price times count; otherwise only the deposit
			// times count is shown, with a prefix.
			if (deposit == 0) {
				subtotal = product.price * product.count;
			} else {
				prefix = "(仅定金) ";
				subtotalText = "小记: ￥";
				subtotal = deposit * product.count;
			}
			viewholer.remove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					AlertDialog.Builder builder = new AlertDialog.Builder(CartActivity.this);
					builder.setCancelable(true);
					builder.setMessage("确定删除该商品?");
					builder.setPositiveButton(R.string.dialog_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Product product = null;
									// Removes by the position captured when this row was bound;
									// notifyDataSetChanged rebinds the rows so later taps use the
									// new positions.
									product = products.remove(index);
									adapter.notifyDataSetChanged();
									delete(product);
								}
							}).setNegativeButton(R.string.dialog_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.show();
				}
			});
			viewholer.item_subtotal.setText(prefix + subtotalText + subtotal);
			viewholer.item_count.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false lets the EditText still take focus and open the keyboard.
					updateButtonWrapper.setVisibility(View.VISIBLE);
					editProductIndex = index;
					editProductAmount = viewholer.item_subtotal;
					editTextCount = (EditText) v;
					return false;
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView item_name;
			EditText item_count;
			NetworkImageView item_image;
			TextView remove;
			TextView item_subtotal;
		}
	}
}
