/*
 * Lists the signed-in user's shipping addresses fetched as JSON from the server, and lets the user
 * edit one by tapping it, delete one by long-pressing it, or add a new one. onCreate runs initView
 * to bind the views and adapter, then queues a GET carrying the uid; the shared processor either
 * passes the "data" array to render or shows a toast on failure. render rebuilds the shared
 * addresses list that the adapter reads, and the delete dialog removes from that same list. The
 * edit and add screens are started with request codes 3 and 2, and a RESULT_OK from either
 * triggers the same fetch again.
 */
package com.fennorio.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fennorio.android.R;
import com.fennorio.android.global.GlobalContent;
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.RequestHelper;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageShipAddActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	private ListView lv_ship_addre;

	private TextView tv_manaddr_add, tv_shipaddre_remind;

	/**
	 * Plain holder filled from one JSON entry in render (keys name, phone, address, id, post_code)
	 * and passed field by field as extras to the edit screen.
	 */
	class Address {
		public String id;

		public String postCode;

		public String name;

		public String phone;

		public String address;

	}

	@Override
	public void findViewWithId() {
		mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
		tv_manaddr_add = (TextView) findViewById(R.id.tv_manaddr_add);
		mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);
		lv_ship_addre = (ListView) findViewById(R.id.lv_ship_addre);
		tv_shipaddre_remind = (TextView) findViewById(R.id.tv_shipaddre_remind);
	}

	@Override
	public void setControlsListener() {
		mBtnBack.setOnClickListener(this);
		tv_manaddr_add.setOnClickListener(this);
	}

	/**
	 * Created in setControlsAdapter during initView, so it exists before any response can reach
	 * render.
	 */
	private AddressesAdapter addressesAdapter;

	@Override
	public void setControlsAdapter() {
		addressesAdapter = new AddressesAdapter();
		lv_ship_addre.setAdapter(addressesAdapter);

	}

	/**
	 * One instance serves as both the success and the error listener for every list fetch.
	 */
	private ShipLocationResponseProcessor processor = new ShipLocationResponseProcessor();

	/**
	 * Each fetch appends "?uid=" with the current user's id to this base endpoint.
	 */
	final String url = "https://api.shop.example/v1/user/addresses";

	/**
	 * Stored as the row view's tag so that a recycled row skips the findViewById lookups.
	 */
	class ViewHolder {
		public TextView address, name, phone;
	}

	private RequestHelper requestHelper;

	private int reqCode = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_shipaddr);
		// Must follow setContentView, because initView looks up views in the inflated layout.
		initView();

		requestHelper = RequestHelper.getInstance(this);
		Log.d(this,url+"?uid="+Authenticator.getInstance(this).getUid());
		JsonObjectRequest request = new JsonObjectRequest(Method.GET, url+"?uid="+Authenticator.getInstance(this).getUid(), null, processor,
				processor);
		requestHelper.addToRequest(request);
		// render and onErrorResponse dismiss this dialog only if it is still showing, because it
		// is cancelable and the user may already have closed it.
		dialog = ProgressDialog.show(this, "", "正在加载...");
		dialog.setCancelable(true);

		lv_ship_addre.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes into addresses through the adapter; the result code from
				// the edit screen with request code 3 decides whether onActivityResult fetches
				// again.
				Address addr= (Address) (parent.getAdapter()).getItem(position);
				if (addr!=null){
					Intent intent=new Intent(ManageShipAddActivity.this, EditShipLocationActivity.class);
					intent.putExtra("aid", addr.id);
					intent.putExtra("phone", addr.phone);
					intent.putExtra("address", addr.address);
					intent.putExtra("name", addr.name);
					intent.putExtra("postCode", addr.postCode);
					
					startActivityForResult(intent, 3);
				}
			}
		});

		lv_ship_addre.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ManageShipAddActivity.this);
				builder.setTitle("示例应用友情提示")
						.setIcon(R.drawable.ic_launcher_small)
						.setMessage("确定删除该地址")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// position is the final value captured at long-press time
										// and is read again only when the user confirms. The
										// server delete is queued, and the local row is removed
										// straight away without waiting for the reply.
										Address address = (Address) addressesAdapter
												.getItem(position);
										ManageShipAddActivity.this.delete(address);
										addresses.remove(position);
										if (addresses.size() == 0)
											tv_shipaddre_remind
													.setVisibility(View.VISIBLE);
										addressesAdapter.notifyDataSetChanged();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
				builder.create();
				builder.show();
				// Returning true consumes the long press, so the item click listener does not also
				// open the edit screen.
				return true;
			}
		});

	}

	/**
	 * Backing data for AddressesAdapter; the adapter reads it, and only render and the delete
	 * confirmation change it.
	 */
	private LinkedList<Address> addresses = new LinkedList<Address>();

	private ProgressDialog dialog;

	/**
	 * Clears the list and notifies the adapter first, then rebuilds it in array order. For
	 * example, a two-entry array yields two rows and hides the reminder, while an empty array
	 * leaves the list empty and shows it. A missing key makes getString throw, and the exception
	 * propagates to onResponse.
	 */
	private void render(JSONArray entries) throws JSONException {
		int len = entries.length();
		if (dialog.isShowing())
			dialog.dismiss();
		addresses.clear();
		addressesAdapter.notifyDataSetChanged();
		if (len == 0)
			tv_shipaddre_remind.setVisibility(View.VISIBLE);
		else {
			tv_shipaddre_remind.setVisibility(View.GONE);
			for (int i = 0; i < len; i++) {
				JSONObject entry = entries.getJSONObject(i);
				String name = entry.getString("name");
				String phone = entry.getString("phone");
				String address = entry.getString("address");
				String id = entry.getString("id");
				String postCode = entry.getString("post_code");
				Address addr = new Address();
				addr.name = name;
				addr.phone = phone;
				addr.id = id;
				addr.postCode = postCode;
				addr.address = address;
				addresses.add(addr);
			}
			addressesAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK from the edit screen (code 3) or the add screen (code 2) shows the dialog
		// and repeats the list GET; every other result changes nothing.
		if (reqCode == requestCode && resultCode == RESULT_OK) {
			
			
		} else if (requestCode == 3 && resultCode == RESULT_OK) {
			dialog = ProgressDialog.show(this, "", "正在加载...");
			dialog.setCancelable(true);
			JsonObjectRequest request = new JsonObjectRequest(Method.GET, url+"?uid="+Authenticator.getInstance(this).getUid(), null, processor,
					processor);
			requestHelper.addToRequest(request);
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			dialog = ProgressDialog.show(this, "", "正在加载...");
			dialog.setCancelable(true);
			JsonObjectRequest request = new JsonObjectRequest(Method.GET, url+"?uid="+Authenticator.getInstance(this).getUid(), null, processor,
					processor);
			requestHelper.addToRequest(request);
		}
	}

	private class ShipLocationResponseProcessor implements Response.ErrorListener,
			Response.Listener<JSONObject> {

		@Override
		public void onErrorResponse(VolleyError error) {
			// The dialog may already have been cancelled by the user, so it is dismissed only if
			// it is still showing.
			if (dialog.isShowing())
				dialog.dismiss();
			showToast(getString(R.string.connect_network_fail));
		}

		@Override
		public void onResponse(JSONObject res) {
			try {
				Log.d(this, res.toString());
				// Expects a top-level "data" array. A JSONException, whether from that lookup or
				// from an entry inside render, is caught here and ignored.
				ManageShipAddActivity.this.render(res.getJSONArray("data"));
			} catch (JSONException e) {
			}
		}

	}

	private class AddressesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return addresses.size();
		}

		@Override
		public Object getItem(int pos) {
			return addresses.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// Every row reports id 0; the click handlers work from the position instead.
			return 0;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			Address addr = (Address) getItem(pos);
			// Reminder visibility is also updated each time a row is bound, so it follows the list
			// size.
			if (getCount() != 0)
				tv_shipaddre_remind.setVisibility(View.GONE);
			else
				tv_shipaddre_remind.setVisibility(View.VISIBLE);
			ViewHolder holder;
			// A row is inflated only when there is no recycled view; otherwise the cached holder
			// is reused.
			if (view == null) {
				view = getLayoutInflater().inflate(
						R.layout.item_manage_shipaddre, parent, false);
				holder = new ViewHolder();
				holder.address = (TextView) view.findViewById(R.id.address);
				holder.name = (TextView) view.findViewById(R.id.receiver);
				holder.phone = (TextView) view.findViewById(R.id.phone);
				view.setTag(holder);
			}
			holder = (ViewHolder) view.getTag();
			holder.address.setText(addr.address);
			holder.name.setText(addr.name);
			holder.phone.setText(addr.phone);
			return view;
		}

	}

	private void delete(Address address) {
		String id = address.id;
		// Sends the delete as a GET carrying uid and aid. Both listeners are empty, so neither the
		// result nor an error reaches the UI.
		JsonObjectRequest req = new JsonObjectRequest(Method.GET,
				"https://api.shop.example/v1/user/deladdress?uid="+Authenticator.getInstance(this).getUid()+"&aid="+id, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});
		RequestHelper.getInstance(this).addToRequest(req);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_manaddr_add:
			Intent intent = new Intent(this, AddShipLocationActivity.class);
			// Passes the isManaShipAddre flag to the add screen; request code 2 makes a RESULT_OK
			// trigger a fresh fetch.
			intent.putExtra("isManaShipAddre", true);
			startActivityForResult(intent, 2);
			break;
		case R.id.ib_common_bback:
			onBackPressed();
			break;
		}

	}

	@Override
	public void initView() {
		findViewWithId();
		setControlsListener();
		setControlsAdapter();
		// Publishes this activity in a static global field that other code can read.
		GlobalContent.MSHIPADDRESS = this;

		mTvTitle.setText("管理收货地址");
		showNetWorkState();
	}

}
