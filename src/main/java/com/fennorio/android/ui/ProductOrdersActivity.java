/*
 * Shows the product orders of the user whose uid Authenticator returns, as a pull-to-refresh list
 * that pages through a server order list. Each page is fetched with a Volley GET carrying the uid
 * and page number. OrdersResponseProcessor parses the JSON data array into Order objects and
 * appends them to the shared orders list, which OrderAdapter renders. Pulling down, or returning
 * from the detail screen with result code 1, resets to page 1 and empties the list; pulling up
 * requests the next page. Tapping a row's header opens the detail screen for that order.
 */
package com.fennorio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fennorio.android.R;
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.Mylogger;
import com.fennorio.android.util.RequestHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductOrdersActivity extends BaseActivity {

    private String uid;
    private final String url = "https://api.service.example/v1/user/goodsorderlist";
    private int type;
    /**
     * One parsed row of the response. Most fields take the JSON value under the key of the same
     * name; orderName comes from name, and online, itemId and itemName come from nested objects.
     */
    static class Order {
        public String o;
        public String orderName;
        public int s;
        public int ps;
        public String pt;
        public String f;
        public String iv;
        public String cd;
        public String n;
        public String pd;
        public String nt;
        public String status;
        public String online;
        public String exp;
        public int c;
        public String itemId;
        public String itemName;
        public String total;
    }
    /**
     * 1-based number of the last page requested. The refresh handlers move it and the error
     * handler rolls it back.
     */
    private int currentPage = 1;
    private OrderAdapter orderAdapter;
    /**
     * Holds every page received since the last reset. OrderAdapter reads this list directly, so
     * each change is followed by notifyDataSetChanged.
     */
    List<Order> orders = new LinkedList<Order>();
    private PullToRefreshListView listView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common_orders);

        initView();
    }


    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent date){
    	// Result code 1 comes back from the detail screen, which is started with
    	// startActivityForResult, and triggers a full reload from page 1 so the list matches the
    	// server again.
    	if(resultCode ==1){
    		currentPage = 1;
    		loadOrders(currentPage);
    		// The new page is appended to orders when its response arrives, so emptying the list
    		// here leaves only the fresh first page.
    		orders.clear();
    		orderAdapter.notifyDataSetChanged();

    	}
    	super.onActivityResult(requestCode, resultCode, date);
    }
    
    /**
     * Builds the GET URL from the current uid and the given page, then queues it. The result
     * arrives in OrdersResponseProcessor, which appends to orders rather than replacing it.
     */
    private void loadOrders(int page) {


    	String reqURL = url+"?u=" + Authenticator.getInstance(ProductOrdersActivity.this).getUid();
    	reqURL += "&page=" + page;
    	Mylogger.d("ProductOrdersActivity", reqURL);

    	OrdersResponseProcessor processor = new OrdersResponseProcessor();

    	// web request with volley
    	JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, reqURL, null, 
    			processor, processor);
    	RequestHelper.getInstance(this).addToRequest(req);
    }


    /**
     * Handles both outcomes of a page request. Success and failure alike dismiss the progress
     * dialog and end the pull-to-refresh animation.
     */
    private class OrdersResponseProcessor implements Response.ErrorListener, Response.Listener<JSONObject> {
    	@Override
    	public void onErrorResponse(VolleyError error) {
    		if (progressDialog != null && progressDialog.isShowing()) {
    			progressDialog.dismiss();
    		}
    		listView.onRefreshComplete();
    		// Undoes the increment made by a pull-up, so a failed page 3 leaves currentPage at 2
    		// and the next pull-up asks for page 3 again; page 1 is never decremented.
    		if (currentPage > 1) {
    			currentPage--;
    		}
    		showToast(getString(R.string.connect_network_fail));
    	}
    	
    	@Override
    	public void onResponse(JSONObject response) {
    		try {
    			Mylogger.d("ProductOrdersActivity", response.toString());
    			String key = "data";
    			JSONArray entries = response.getJSONArray(key);
    			// Entries are appended in server order. A missing key throws JSONException, which
    			// abandons the remaining entries but keeps those already added.
    			for (int i=0, len=entries.length(); i<len; i++) {
    				JSONObject entry = entries.getJSONObject(i);

    				Order order = new Order();

    				order.o = entry.getString("o");
    				order.s = entry.getInt("s");
    				order.ps = entry.getInt("ps");
    				order.pt = entry.getString("pt");
    				order.f = entry.getString("f");
    				order.iv = entry.getString("iv");
    				order.n = entry.getString("n");
    				order.nt =entry.getString("nt");
    				// The f key is read twice: once in its string form into order.f, and once as
    				// an object whose online value is copied.
    				JSONObject onlineObj = entry.getJSONObject("f");
    				order.online =onlineObj.getString("online");
    				order.orderName = entry.getString("name");
    				order.cd = entry.getString("cd");
    				order.pd =entry.getString("pd");
    				order.status = entry.getString("status");
    				order.exp = entry.getString("exp");
    				order.c = entry.getInt("c");
    				Object obj = entry.get("items");
    				// items is parsed only when it is an object; otherwise itemId and itemName
    				// stay null.
    				if(obj instanceof JSONObject){
    					JSONObject items = (JSONObject) obj;
    					order.itemId = items.getString("i");
    					order.itemName = items.getString("n");
    				}
    				orders.add(order);
    			}
    			


    			if (progressDialog != null && progressDialog.isShowing()) {
    				progressDialog.dismiss();
    			}

    			
    			
    			// With nothing loaded the list is hidden so the placeholder shows; otherwise the
    			// placeholder is hidden.
    			if (orders.size() == 0){
    				listView.setVisibility(View.GONE);
    			} else {
    				findViewById(R.id.placeholder).setVisibility(View.GONE);
    			}

    			orderAdapter.notifyDataSetChanged();
    			listView.onRefreshComplete();
    		} catch (JSONException e) {
    			Log.d(this, "error: " + e.getMessage());
    			if (progressDialog != null && progressDialog.isShowing()) {
    				progressDialog.dismiss();
    			}
    			// Even after a parse error the adapter is refreshed, so entries appended before
    			// the failure still appear.
    			orderAdapter.notifyDataSetChanged();
    			listView.onRefreshComplete();
    		} 
    	}
    };


	@Override
	public void findViewWithId() {

		mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
    	mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);
    	mTvAction = (TextView)findViewById(R.id.tv_common_baction);
    	listView = (PullToRefreshListView)findViewById(R.id.list);
		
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

	@Override
	public void setControlsAdapter() {
		
		uid = Authenticator.getInstance(ProductOrdersActivity.this).getUid();

		// The adapter is created before the first loadOrders, so the response handler has an
		// adapter to notify.
		orderAdapter = new OrderAdapter();
		loadOrders(currentPage);

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				currentPage = 1;
				loadOrders(currentPage);
				orders.clear();
				orderAdapter.notifyDataSetChanged();

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Asks for the next page; the error handler steps currentPage back if the request
				// fails.
				currentPage++;
				loadOrders(currentPage);
			}
		});
		listView.setAdapter(orderAdapter);
	}

	@Override
	public void initView() {
		// findViewWithId must run first, since the listener and adapter setup use the views it
		// assigns. Mode.BOTH enables both pull-down refresh and pull-up paging.
		findViewWithId();
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		setControlsListener();
		setControlsAdapter();
		mTvTitle.setText("商品订单");
		mTvAction.setVisibility(View.GONE);
		showProgress();
		showNetWorkState();
	}
	
	private class ViewHolder {
		public TextView status;
		public TextView orderName;
		public TextView desc;
		public TextView comment;
		public LinearLayout header;
		public LinearLayout detail;
	}

	class OrderAdapter extends BaseAdapter {

		public OrderAdapter() {
		}

		@Override
		public int getCount() {
			return orders.size();
		}

		@Override
		public Object getItem(int position) {
			return orders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; rows are identified only by position.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			final Order order = (Order) getItem(position);
			// On first use the row layout is inflated and its views are cached in a holder.
			// Recycled rows reuse the holder stored in the tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.my_order_item, parent, false);
				holder = new ViewHolder();
				holder.desc = (TextView) convertView.findViewById(R.id.desc);
				holder.orderName = (TextView) convertView.findViewById(R.id.name);
				holder.header = (LinearLayout) convertView.findViewById(R.id.header);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// handle details
			holder.header.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the order's fields to the detail screen. Request code 1, answered
					// with result code 1, makes onActivityResult reload the list.
					Intent intent = new Intent(ProductOrdersActivity.this, ProductOrderDetailActivity.class);

					intent.putExtra("buyer", order.n);
					intent.putExtra("orderName", order.orderName);
					intent.putExtra("orderId", order.o);
					intent.putExtra("note", order.nt);
					intent.putExtra("rcp", order.iv);
					intent.putExtra("online", order.online);
					intent.putExtra("buyAt", order.cd);
					intent.putExtra("status", order.s);
					intent.putExtra("status_text",order.status);
					intent.putExtra("payment_status",order.ps );
					startActivityForResult(intent, 1);
				}
			});

			// A ps value of 2 colors the status text with success_text_color.
			if(order.ps == 2){
				holder.desc.setTextColor(getResources().getColor(R.color.success_text_color));
			}
			holder.desc.setText(order.status); 
			holder.orderName.setText(order.orderName);

			return convertView;
		}

	}

}
