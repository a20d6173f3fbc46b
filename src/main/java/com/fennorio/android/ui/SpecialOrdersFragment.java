/*
 * Loads one category of the user's orders into a list, choosing the endpoint by the integer
 * argument "t". onCreateView inflates the layout, reads the type and calls loadOrders. loadOrders
 * queues a GET whose reply goes to OrdersResponseProcessor. The processor parses the "data" array
 * into Order objects, toggles between the list and the placeholder, and installs a new
 * OrderAdapter for that result. Each row shows the description and name, and its arrow opens or
 * closes a detail panel.
 */
package com.fennorio.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fennorio.android.R;
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.RequestHelper;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialOrdersFragment extends Fragment {

	/**
	 * Indexed by the fragment's "t" argument, so only 0 to 2 are valid, and any other value throws
	 * ArrayIndexOutOfBoundsException. Types 0 and 1 request the same endpoint.
	 */
	private static final String[] APIS = new String[] {
		"http://api.appsite.example/v1/user/goodsorderlist",
		"http://api.appsite.example/v1/user/goodsorderlist",
		"http://api.appsite.example/v1/user/serviceorders",
	};
	
	private View view;
	private int type;
	private ListView listView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_special_orders, container, false);
		listView = (ListView) view.findViewById(R.id.list);
		// Bundle.getInt returns 0 when "t" is absent, so a missing key selects the first endpoint.
		// Absent arguments make getArguments return null and this line throws.
		type = getArguments().getInt("t");
		loadOrders(APIS[type]);
		return view;
	}
	
	private void loadOrders(String api) {
		Log.d(this, api);
		Authenticator auth = Authenticator.getInstance(getActivity());
		OrdersResponseProcessor processor = new OrdersResponseProcessor();
		// The user id goes in the query parameter "u", e.g. ".../serviceorders?u=42".
		JsonObjectRequest req = new JsonObjectRequest(Method.GET, api + "?u=" + auth.getUid(), null, processor, processor);
		RequestHelper.getInstance(getActivity()).addToRequest(req);
	}
	
	private class OrdersResponseProcessor implements Response.ErrorListener, Response.Listener<JSONObject> {

		@Override
		public void onErrorResponse(VolleyError error) {
			
		}

		@Override
		public void onResponse(JSONObject response) {
			// Any missing key or wrong type in an element throws JSONException. Control then goes
			// to the catch, which only logs, and no adapter is set.
			try {
				List<Order> orders = new LinkedList<Order>();
				JSONArray data = response.getJSONArray("data");
				int len = data.length();
				for (int i = 0; i < len; ++i) {
					JSONObject d = data.getJSONObject(i);
					Order order = new Order();
					order.addr = d.getString("addr");
					order.cop = d.getString("cop");
					order.pi = d.getString("pi");
					order.addr = d.getString("addr");
					order.name = d.getString("name");
					order.phone = d.getString("phone");
					order.oid = d.getString("oid");
					order.expire = d.getString("expire");
					order.desc = d.getString("desc");
					order.pn = d.getString("pn");
					order.status = d.getInt("status");
					order.payment_status = d.getInt("payment_status");
					orders.add(order);
				}
				// With no orders the list is hidden and the placeholder stays. Otherwise the
				// placeholder is hidden and the list remains.
				if (orders.size() == 0) {
					listView.setVisibility(View.GONE);
				} else {
					view.findViewById(R.id.placeholder).setVisibility(View.GONE);
				}
				
				// A new adapter is built for every response instead of updating an old one in
				// place.
				listView.setAdapter(new OrderAdapter(getActivity(), orders));
			} catch (JSONException e) {
				Log.d(this, e.getMessage());
				
			}
		}
		
	}
	
	static class Order {
		public String pi;
		public String addr;
		public String cop;
		public String name;
		public String phone;
		public String oid;
		public String expire;
		public String desc;
		public String pn;
		public int status;
		public int payment_status;
	}

	/**
	 * Serves the list captured at construction. It inflates rows from the given context and reuses
	 * them through the ViewHolder tag.
	 */
	class OrderAdapter extends BaseAdapter {

		private Context context;
		private List<Order> orders;
		
		public OrderAdapter(Context context, List<Order> orders) {
			this.context = context;
			this.orders = orders;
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
			// Every row reports id 0, so positions identify rows.
			return 0L;
		}

		@Override
		public View getView(int position, View v, ViewGroup p) {
			Order o = (Order) getItem(position);
			ViewHolder vh = null;
			if (v == null) {
				vh = new ViewHolder();
				v = LayoutInflater.from(context).inflate(R.layout.my_service_order, p, false);
				vh.desc = (TextView) v.findViewById(R.id.desc);
				vh.name = (TextView) v.findViewById(R.id.name);
				vh.detail = (LinearLayout) v.findViewById(R.id.detail);
				vh.sepline = (TextView) v.findViewById(R.id.bottom_line);
				v.setTag(vh);
			} else {
				vh = (ViewHolder) v.getTag();
			}
			
			vh.desc.setText(o.desc);
			vh.name.setText(o.name);
			
			final ViewHolder finalHolder = vh;
			// The click listener is set again on each getView call. A recycled row's arrow
			// therefore toggles the holder of the row it now shows.
			v.findViewById(R.id.arrow).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finalHolder.detail.setVisibility(finalHolder.detail.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
					// This reads detail after the line above has changed it, so the separator
					// follows the new state. For example, detail going from GONE to VISIBLE also
					// makes sepline VISIBLE.
					finalHolder.sepline.setVisibility(finalHolder.detail.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
				}
			});
			
			return v;
		}
		
		/**
		 * Caches one row's views in the row's tag, so recycled rows skip findViewById.
		 */
		class ViewHolder {
			TextView desc;
			TextView name;
			LinearLayout detail;
			TextView sepline;
		}
		
	}
}
