/*
 * Shows the signed-in user's shipping addresses and hands the one the user taps back to the
 * calling screen as the activity result. onCreate builds the views through initView, then queues a
 * GET for the user's addresses. When the shared processor gets a reply, it passes the "data" array
 * to render, which refills the addresses list and notifies the adapter. onRestart repeats the same
 * fetch, so the list is reloaded when the user comes back from the add or manage screens. Each
 * fetch opens a progress dialog held in the dialog field, and render or the error callback closes
 * it.
 */
package com.fennorio.android.ui;

import android.app.ProgressDialog;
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
import com.fennorio.android.util.Utils;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShipLocationActivity extends BaseActivity implements View.OnClickListener {
	
	private ShipLocationResponseProcessor processor = new ShipLocationResponseProcessor();
	/**
	 * Base endpoint for the address list; each fetch appends "?uid=" plus the current user's id.
	 */
	final String url = "https://api.appsite.example/v1/user/addresses";
	// UI对象
    private ListView lv_ship_addre;
    private TextView tv_shipaddre_remind;
    private TextView tv_shipaddre_mana;
    private int reqCode = 1;
    private ProgressDialog dialog;
    
    private AddressesAdapter addressesAdapter;
    /**
     * Backing list shared by render, which rewrites it, and AddressesAdapter, which reads it, so
     * every change must be followed by notifyDataSetChanged.
     */
    private LinkedList<Address> addresses = new LinkedList<Address>();
    
	private RequestHelper requestHelper;
 	 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ship_location);
        initView();
        
        // Requests are queued here and their callbacks arrive later, so the dialog assigned just
        // below is set before render or onErrorResponse dereferences it.
        requestHelper = RequestHelper.getInstance(this);
        
        Log.d(this, url + "?uid=" + Authenticator.getInstance(this).getUid());
        JsonObjectRequest request = new JsonObjectRequest(
        		Method.GET, url + "?uid=" + Authenticator.getInstance(this).getUid(), null, processor, processor
        );
        requestHelper.addToRequest(request);
        dialog = ProgressDialog.show(this, "", "正在加载...");
        dialog.setCancelable(true);
        
        // A tap returns the chosen address to the caller. It sends the fields both one by one and
        // joined into "s", then finishes this screen.
        lv_ship_addre.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position,
					long id) {
				Address o = (Address) av.getAdapter().getItem(position);
				Intent i = new Intent(ShipLocationActivity.this, OrderActivity.class);
				// Joined with commas in name, phone, address order, e.g. "Li,138...,Road 5".
				String s = o.name + "," + o.phone + "," + o.address;
				i.putExtra("s", s);
				i.putExtra("id", o.id);
				i.putExtra("phone", o.phone);
				i.putExtra("address", o.address);
				i.putExtra("name", o.name);
				i.putExtra("post", o.postCode);
			
				setResult(RESULT_OK, i);
				finish();
				}
		});
        
        
        
    }
    
    /**
     * Rebuilds the address list from the server array. It clears the list first, so a repeated
     * fetch from onRestart replaces the old rows instead of appending duplicates. An empty array
     * shows the reminder text and hides the manage button. Any object missing one of the five keys
     * makes getString throw JSONException to the caller.
     */
    private void render(JSONArray data) throws JSONException {
    	
    	
    	int len = data.length();
    	// Closes the progress dialog opened by whichever fetch produced this data.
    	if (dialog.isShowing()) dialog.dismiss();
    	addresses.clear();
    	if (len == 0) { //data为空表示没有地址
    		// The adapter is still notified on empty input so rows from an earlier fetch disappear
    		// from the list.
    		addressesAdapter.notifyDataSetChanged();
			tv_shipaddre_remind.setVisibility(View.VISIBLE);
		    tv_shipaddre_mana.setVisibility(View.INVISIBLE);
    	}
    	else {
    		tv_shipaddre_remind.setVisibility(View.GONE);
		    tv_shipaddre_mana.setVisibility(View.VISIBLE);
    	
    		
    		for (int i = 0; i < len; ++i) {
    			JSONObject obj = data.getJSONObject(i);
    			String name = obj.getString("name");
    			String phone = obj.getString("phone");
				String addre = obj.getString("address");
				String id = obj.getString("id");
				String post = obj.getString("post_code");
				// The JSON key "post_code" is stored as postCode. The other keys map to fields of
				// the same name.
				Address o = new ShipLocationActivity.Address();
				o.name = name;
				o.phone = phone;
				o.id = id;
				o.postCode = post;
				o.address = addre;
				addresses.add(o);
    		}
    		addressesAdapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * Asks the server to remove one address by sending the user id as uid and the address id as
     * aid in a GET query. Both response callbacks leave the local list unchanged.
     */
    private void delete(Address a) {
    	String id = a.id;
    	JsonObjectRequest req = new JsonObjectRequest(
    		Method.GET, "https://api.appsite.example/v1/user/deladdress?uid=" + Authenticator.getInstance(this).getUid() + "&aid=" + id, null,
    		new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					
				}
			},
			new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					
				}
    		}
    	);
    	RequestHelper.getInstance(this).addToRequest(req);
    }
    
    /**
     * One instance serves as both success and error listener for every address fetch, from
     * onCreate and from onRestart.
     */
    private class ShipLocationResponseProcessor implements Response.Listener<JSONObject>, Response.ErrorListener {
		
		@Override
		public void onErrorResponse(VolleyError error) {
			// On failure it closes the loading dialog and shows the network-failure message.
			if (dialog.isShowing()) dialog.dismiss();
			showToast(getString(R.string.connect_network_fail));
		}

		@Override
		public void onResponse(JSONObject obj) {
			try {
				Log.d(this, obj.toString());
				// Expects the addresses as a JSON array under the top-level "data" key.
				JSONArray arr = obj.getJSONArray("data");
				render(arr);
				
			} catch (JSONException e) {
			}
		}
    	
    }
    
    /**
     * Adapts the shared addresses list. getItem returns an Address, which the item-click handler
     * casts back.
     */
    private class AddressesAdapter extends BaseAdapter {

    	@Override
    	public int getCount() {
    		return addresses.size();
    	}

    	@Override
    	public Object getItem(int position) {
    		return addresses.get(position);
    	}

    	@Override
    	public long getItemId(int position) {
    		// Every row reports id 0, so callers must use the position or the Address itself, not
    		// the id.
    		return 0L;
    	}

    	@Override
    	public View getView(int position, View v, ViewGroup p) {
    		Address address = (Address) getItem(position);
    		if (getCount() != 0) {
    			tv_shipaddre_remind.setVisibility(View.GONE);
    		    tv_shipaddre_mana.setVisibility(View.VISIBLE);
    		}
		    else {
		    	tv_shipaddre_remind.setVisibility(View.VISIBLE);
			    tv_shipaddre_mana.setVisibility(View.INVISIBLE);
		    }
    		
    		// Inflates a row only when the ListView offers no recycled view. A recycled view keeps
    		// its ViewHolder in the tag, so the TextView lookups are skipped.
    		ViewHolder vh = null;
    		if (v == null) {
    			v = getLayoutInflater().inflate(R.layout.ship_location_item, p, false);
    			vh = new ViewHolder();
    			vh.address = (TextView) v.findViewById(R.id.address);
    			vh.name = (TextView) v.findViewById(R.id.receiver);
    			vh.phone = (TextView) v.findViewById(R.id.phone);
    			v.setTag(vh);
    		} else {
    			vh = (ShipLocationActivity.ViewHolder) v.getTag();
    		}
    		
    		vh.address.setText(address.address);
    		vh.name.setText(address.name);
    		vh.phone.setText(address.phone);
    		
    		return v;
    	}
    }
    
    /**
     * Runs when the activity comes back to the foreground, e.g. after the add or manage screens
     * finish. It reloads the addresses with a new progress dialog.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
    	JsonObjectRequest request = new JsonObjectRequest(
        		Method.GET, url + "?uid=" + Authenticator.getInstance(this).getUid(), null, 
        		processor, processor
        );
        requestHelper.addToRequest(request);
        dialog = ProgressDialog.show(this, "", "正在加载...");
        dialog.setCancelable(true);
    }

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		// The back button behaves like the system back key.
		case R.id.ib_common_bback://点击后退按钮
			onBackPressed();
			break;
		case R.id.tv_common_baction://点击添加按钮，跳转到添加收货地址的界面
			intent = new Intent(this, AddShipLocationActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_shipaddre_mana://点击管理按钮，跳转到管理收货地址的界面
			intent = new Intent(this, ManageShipAddActivity.class);
			startActivity(intent);
			break;
		default:break;
		}				
	}

	@Override
	public void findViewWithId() {
		// mTvTitle, mTvAction and mBtnBack are the shared header views whose fields come from the
		// base activity.
		mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
		mTvAction = (TextView) findViewById(R.id.tv_common_baction);
		mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);
		lv_ship_addre = (ListView) findViewById(R.id.lv_ship_addre);
		tv_shipaddre_remind = (TextView) findViewById(R.id.tv_shipaddre_remind);
		tv_shipaddre_mana = (TextView) findViewById(R.id.tv_shipaddre_mana);
		
	}

	@Override
	public void setControlsListener() {
		mBtnBack.setOnClickListener(this);
		mTvAction.setOnClickListener(this);		
		tv_shipaddre_mana.setOnClickListener(this);
	}

	@Override
	public void setControlsAdapter() {
		addressesAdapter = new AddressesAdapter();
		lv_ship_addre.setAdapter(addressesAdapter);
	}

	@Override
	public void initView() {
		findViewWithId();
		setControlsListener();
		setControlsAdapter();		
		// Stores this activity in a global static field.
		GlobalContent.MSHIPADDRESS = this;
    	
		mTvTitle.setText("收货地址");
		mTvAction.setText("添加  ");
		showNetWorkState();
		// Without a network connection the manage button stays hidden.
		if(!Utils.isNetWorkAvailable(this)){
			tv_shipaddre_mana.setVisibility(View.INVISIBLE);
		}
		
	}
	
	class ViewHolder {
		public TextView address;
		public TextView name;
		public TextView phone;
		
	}
	
	/**
	 * Holds one address parsed from the server, with all values kept as strings.
	 */
	class Address {
		public String name;
		public String address;
		public String phone;
		public String postCode;
		public String id;
	}
	 

}
