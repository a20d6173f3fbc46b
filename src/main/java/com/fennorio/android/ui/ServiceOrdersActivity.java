/*
 * Shows a user's service orders in a pull-to-refresh list, loaded page by page from a JSON
 * endpoint with Volley, using the user id from Authenticator. initView wires the views, listeners
 * and adapter, and setControlsAdapter queues the first load of page 1. Pulling down clears the
 * shared orders list and reloads page 1; pulling up appends the next page. OrdersResponseProcessor
 * turns each response into Order objects added to orders, and OrderAdapter draws them with a QR
 * image of the verification code, a call prompt, a map link and a payment button. A result code of
 * 1 from the payment screen triggers a full reload from page 1.
 */
package com.fennorio.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.fennorio.android.util.RequestHelper;
import com.fennorio.android.zxing.encoding.EncodingHandler;
import com.google.zxing.WriterException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceOrdersActivity extends BaseActivity {
    /**
     * Base endpoint; loadOrders appends the user id and page number as query parameters.
     */
    private final String url = "http://api.orders.example/v1/user/serviceorders";
    private PullToRefreshListView listView;
    /**
     * Shared by the response handler, which appends to it, the adapter, which reads it, and the
     * refresh paths, which clear it; it is created in setControlsAdapter, so it is null until
     * then.
     */
    private List<Order> orders;
    private OrderAdapter adapter;
    /**
     * Last page requested: starts at 1, is raised before each pull-up request and lowered again
     * when that request fails.
     */
    private int currentPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because findViewWithId looks up views inside it.
        setContentView(R.layout.activity_common_orders);

        initView();
    }

    /**
     * Builds the query from the user id and page, e.g. uid 42 and page 2 give
     * "...serviceorders?u=42&page=2", and queues the request; results arrive later through the
     * processor, so no order is added before this returns.
     */
    private void loadOrders(int page){
        Authenticator authenticator = Authenticator.getInstance(this);
        String reqURL = url + "?u=" + authenticator.getUid() + "&page=" + page;

        Log.d(this, reqURL);

        OrdersResponseProcessor processor = new OrdersResponseProcessor();
        // One processor object serves as both the success and the error listener, so both outcomes
        // share its handling of the dialog and the refresh state.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, reqURL, null,
                processor, processor);
        RequestHelper.getInstance(this).addToRequest(req);
    }
    @Override
    public void findViewWithId() {
        mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
        mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);
        mTvAction = (TextView) findViewById(R.id.tv_common_baction);
        // listView has to be found here because setControlsAdapter and initView use it right
        // after.
        listView = (PullToRefreshListView) findViewById(R.id.list);
    }

    @Override
    public void setControlsListener() {
        mBtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ServiceOrdersActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void setControlsAdapter() {
        // The list is created before the adapter because getCount reads it as soon as the adapter
        // is attached.
        orders = new LinkedList<Order>();
        adapter = new OrderAdapter();
        listView.setAdapter(adapter);

        // Initial load; it shares currentPage's starting value of 1.
        loadOrders(1);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                currentPage = 1;
                // Clearing and notifying before the reload removes stale rows at once; the page-1
                // response then rebuilds the list.
                ServiceOrdersActivity.this.orders.clear();
                adapter.notifyDataSetChanged();

                loadOrders(currentPage);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pre-increment records the new page before asking for it, e.g. after page 1 this
                // requests page 2 and stores 2; the error handler rolls it back.
                loadOrders(++currentPage);
            }
        });
    }

    @Override
    public void initView() {
        // Views must be found first because every later step uses them; Mode.BOTH turns on both
        // pull directions that the OnRefreshListener2 callbacks handle.
        findViewWithId();
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        setControlsListener();
        setControlsAdapter();
        mTvTitle.setText("服务订单");
        mTvAction.setVisibility(View.GONE);

        // The load is already queued by setControlsAdapter, so the response handlers dismiss the
        // progress dialog only when it exists and is showing.
        showProgress();
        showNetWorkState();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reload the list from the first page after a payment
        if (resultCode == 1) {

            // Same reset as a pull-down: back to page 1 with an empty list, so paid orders come
            // back with their new status.
            currentPage = 1;
            ServiceOrdersActivity.this.orders.clear();
            adapter.notifyDataSetChanged();

            loadOrders(currentPage);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Plain holder filled from JSON keys of the same names; lng and lat come from the two-element
     * "lng_lat" array.
     */
    static class Order{
        public String addr;
        public String cop;
        public String pi;
        public String name;
        public String phone;
        public String oid;
        public String desc;
        public String expire;
        public String pn;
        public String price;
        public int status;
        public double lng;
        public double lat;
        public int payment_status;
    }

    private class OrdersResponseProcessor implements Response.ErrorListener, Response.Listener<JSONObject> {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            if(ServiceOrdersActivity.this.progressDialog != null
                        && ServiceOrdersActivity.this.progressDialog.isShowing()){
                    ServiceOrdersActivity.this.progressDialog.dismiss();
            }
            // Undoes the pre-increment from a pull-up, e.g. a failed request for page 3 sets
            // currentPage back to 2, so the next pull-up asks for page 3 again; page 1 is never
            // lowered.
            if (currentPage > 1) {
                currentPage--;
            }
            // Ends the pull indicator so the user can pull again after the failure.
            listView.onRefreshComplete();
            showToast(getResources().getString(R.string.connect_network_fail));
        }
        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                Log.d(this, jsonObject.toString());

                // A missing key or wrong type anywhere below throws JSONException and jumps to the
                // catch, so orders added before the bad item stay in the list and the steps after
                // the loop are skipped.
                JSONArray array = jsonObject.getJSONArray("data");
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    JSONObject item = array.getJSONObject(i);
                    Log.d(this, item.toString());
                    Order order = new Order();
                    order.addr = item.getString("addr");
                    order.cop = item.getString("cop");
                    order.pi = item.getString("pi");
                    order.addr = item.getString("addr");
                    order.name = item.getString("name");
                    order.phone = item.getString("phone");
                    order.oid = item.getString("oid");
                    order.expire = item.getString("expire");
                    order.desc = item.getString("desc");
                    order.pn = item.getString("pn");
                    order.price = item.getString("price");
                    order.status = item.getInt("status");
                    order.payment_status = item.getInt("payment_status");
                    // The array is read as [lng, lat], e.g. [116.4, 39.9] gives lng 116.4 and lat
                    // 39.9.
                    JSONArray llarray =  item.getJSONArray("lng_lat");
                    order.lng = llarray.getDouble(0);
                    order.lat =llarray.getDouble(1);
                    orders.add(order);
                }
                if(ServiceOrdersActivity.this.progressDialog != null
                            && ServiceOrdersActivity.this.progressDialog.isShowing()){
                        ServiceOrdersActivity.this.progressDialog.dismiss();

                }

                // orders holds every page loaded so far, so the list is hidden only when no page
                // has produced any order; otherwise the placeholder view is hidden.
                if(orders.size()==0)
                {
                    listView.setVisibility(View.GONE);
                }
                else
                    ServiceOrdersActivity.this.findViewById(R.id.placeholder).setVisibility(View.GONE);


                listView.onRefreshComplete();

                // Notifying once after the loop redraws the list a single time per page.
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                Log.d(this, e.getMessage());
            }
        }
    }

    /**
     * Reads the activity's orders list directly, so every change to that list has to be followed
     * by notifyDataSetChanged.
     */
    class OrderAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int i) {
            return orders.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        class ViewHolder {
            TextView desc, name, address, contact_button, order_id, partner, code, sepline, payment_button;
            LinearLayout address_wrapper, detail, header;
            ImageView verify_codeimg;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final Order order = (Order) getItem(i);
            ViewHolder viewHolder;
            // Inflates the row and looks up its child views only when no recycled view is passed;
            // a recycled view brings its ViewHolder back through the tag.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.my_service_order, viewGroup, false);

                viewHolder.contact_button = (TextView) view.findViewById(R.id.contact_button);
                viewHolder.desc = (TextView) view.findViewById(R.id.desc);
                viewHolder.name = (TextView) view.findViewById(R.id.name);
                viewHolder.address = (TextView) view.findViewById(R.id.address);
                viewHolder.order_id = (TextView) view.findViewById(R.id.order_id);
                viewHolder.partner = (TextView) view.findViewById(R.id.partner);
                viewHolder.address_wrapper = (LinearLayout) view.findViewById(R.id.address_wrapper);
                viewHolder.code = (TextView) view.findViewById(R.id.code);
                viewHolder.detail = (LinearLayout) view.findViewById(R.id.detail);
                viewHolder.sepline = (TextView) view.findViewById(R.id.bottom_line);
                viewHolder.header = (LinearLayout) view.findViewById(R.id.header);
                viewHolder.payment_button = (TextView) view.findViewById(R.id.payment_button);
                viewHolder.verify_codeimg = (ImageView) view.findViewById(R.id.verify_codeimg);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Copied into a final local so the listener and dialog callbacks below can capture it.
            final String phone = order.phone;
            viewHolder.contact_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ServiceOrdersActivity.this);
                    builder.setMessage("是否拨打商家电话: " + phone);
                    builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            String uri = "tel:" + phone;
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse(uri));
                            startActivity(intent);
                        }
                    }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            });

            viewHolder.desc.setText(order.desc);
            viewHolder.name.setText(order.name);
            // The server may send the text "null" for an absent address; that, or a null field, is
            // shown as an empty string.
            viewHolder.address.setText(order.addr!=null && !order.addr.equals("null")?order.addr:"");
            viewHolder.order_id.setText(order.oid);
            viewHolder.partner.setText(order.pn);

            final double lng = order.lng;
            final double lat = order.lat;
            viewHolder.address_wrapper.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                // Coordinates (0.0, 0.0) count as no location, so the tap does nothing; (0.0,
                // 31.2) would still open the map.
                if (lng != 0.0 || lat != 0.0) {
                  Intent intent = new Intent(ServiceOrdersActivity.this, MapActivity.class);
                  intent.putExtra("lng", lng);
                  intent.putExtra("lat", lat);
                  startActivity(intent);
                }
              }
            });

            // Default text used when "cop" is an empty string; any non-empty cop value replaces
            // it.
            String verify_code = "支付后可见";
            if(order.cop.length()!=0){
                verify_code = order.cop;
            }

            // The default text contains "支付", so that case hides the image; a real code is encoded
            // as a QR bitmap with size argument 500, and tapping it opens BigCodeShow with the
            // same content.
            if (verify_code.contains("支付")) {
                viewHolder.verify_codeimg.setVisibility(View.GONE);
            } else {
                viewHolder.verify_codeimg.setVisibility(View.VISIBLE);
                try {
                    Bitmap qrCodeBitmap = EncodingHandler.createQRCode(verify_code, 500);
                    viewHolder.verify_codeimg.setImageBitmap(qrCodeBitmap);
                    final String finalVerify_code = verify_code;
                    viewHolder.verify_codeimg.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setClass(ServiceOrdersActivity.this, BigCodeShow.class);
                            intent.putExtra("contentString", finalVerify_code);
                            startActivity(intent);
                        }
                    });
                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }
            // The text is set on both paths, so the code or the default text is always shown even
            // when the image is hidden.
            viewHolder.code.setText(verify_code);

            // A final copy of the holder lets the header listener reach this row's detail and
            // separator views.
            final ViewHolder finalHolder = viewHolder;
            viewHolder.header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finalHolder.detail.setVisibility(finalHolder.detail.getVisibility()==View.GONE?View.VISIBLE:View.GONE);
                    // Reads detail's visibility after the toggle above, so the separator follows
                    // it, e.g. GONE to VISIBLE shows both; swapping the two lines would put them
                    // out of step.
                    finalHolder.sepline.setVisibility(finalHolder.detail.getVisibility()==View.VISIBLE?View.VISIBLE:View.GONE);
                }
            });

            // payment_status 1 shows the expiry date on a disabled button and colours the
            // description as a success; any other value shows an enabled pay button.
            if (order.payment_status == 1) {
                viewHolder.payment_button.setText("过期日期:" + order.expire);
                viewHolder.payment_button.setEnabled(false);
                viewHolder.desc.setTextColor(getResources().getColor(R.color.success_text_color));
            } else {
                viewHolder.payment_button.setText("去支付");
                viewHolder.payment_button.setEnabled(true);
                viewHolder.desc.setTextColor(getResources().getColor(R.color.secondary_text_color));
                viewHolder.payment_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ServiceOrdersActivity.this, PaymentActivity.class);
                        // orderType 2 and the price string are passed as they are; PaymentActivity
                        // gets the order id to pay for.
                        intent.putExtra("orderName", "服务： " + order.name);
                        intent.putExtra("orderType", 2);
                        intent.putExtra("orderAmount", order.price);
                        intent.putExtra("orderId", order.oid);
                        // onActivityResult reloads when the result code is 1; it does not check
                        // the request code.
                        startActivityForResult(intent, 1);
                    }
                });
            }
            return view;
        }
    }
}
