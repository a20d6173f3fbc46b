/*
 * Lists the user's coupons, fetched page by page from a web service, in a pull-to-refresh list,
 * and when opened with a refer extra lets the user pick one coupon to return to the caller.
 * setControlsAdapter reads the intent extras, creates the coupon list and adapter, hooks the pull
 * gestures to load and sends the first request. ResponseProcessor then fills coupons, refreshes
 * the adapter and closes the progress dialog. currentPage is shared between the gesture handlers,
 * which move it before a request, and the response handlers, which step it back after a failure or
 * an empty page. Without refer, tapping a coupon opens PartnersActivity instead of returning a
 * result.
 */
package com.fennorio.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fennorio.android.R;
import com.fennorio.android.bean.Coupon;
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.Mylogger;
import com.fennorio.android.util.RequestHelper;
import com.fennorio.android.util.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnLineCouponsActivity extends BaseActivity {

    private PullToRefreshListView listView;

    private CouponAdapter adapter;

    /**
     * Created in setControlsAdapter before the first request so the adapter and the responses can
     * read it; a page 1 response clears it and later pages append to it.
     */
    private List<Coupon> coupons;

    // 如果不为空，则代表从下单界面进入本页面
    private String refer = null;

    // 选中的优惠卷
    private Coupon selectedCoupon = null;

    // 下单的总费用，不包含本次优惠钱数
    private double price = 0.00D;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_orders);
        this.initView();
    }

    // 当前页数
    private int currentPage = 1;

    /**
     * 加载优惠券
     */
    private void load(int page) {
        // 发送请求
        String uid = Authenticator.getInstance(this).getUid();
        String cid = Authenticator.getInstance(this).getCityId();
        ResponseProcessor responseProcessor = new ResponseProcessor();
        // The query carries the page, user id, city id and a fixed t=1; for example, load(2) sends
        // p=2 ahead of the other parameters.
        String url = "http://api.service.example/v1/user/servicecoupons?p=" + page
                + "&u=" + uid + "&c=" + cid + "&t=1";

        if (refer != null) {
            // 如果是从下单界面进入本页面的，则在URL中添加商家和服务参数
            Intent intent = getIntent();
            String partner;
            try {
                // The partner name is URL-encoded as UTF-8 so spaces and non-ASCII text survive in
                // the query; the catch falls back to the raw value, although the Java platform
                // always supports UTF-8.
                partner = URLEncoder.encode(intent.getExtras().getString(
                        "partners"), "utf-8");
            } catch (UnsupportedEncodingException e) {
                partner = intent.getExtras().getString("partners");
            }
            // partnerId and serviceId are appended without encoding.
            url += "&pn=" + partner + "&pi="
                    + intent.getExtras().getString("partnerId") + "&s="
                    + intent.getExtras().getString("serviceId");
        }
        Mylogger.i("OnLineCouponsActivity", url);

        // The same ResponseProcessor acts as both success and error listener, so one of its two
        // methods handles the outcome of each request.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                responseProcessor, responseProcessor);

        // The request is queued and answered asynchronously, so load returns before coupons
        // changes.
        RequestHelper.getInstance(this).addToRequest(req);
    }

    /**
     * 优惠券加载结果处理
     * 
     */
    class ResponseProcessor implements Response.ErrorListener, Response.Listener {
        /**
         * On error the refresh indicator and the progress dialog close, a page that pull-up
         * advanced to is given back, and the user is told.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            // 请求错误时的处理
            listView.onRefreshComplete();
            // Example: a pull-up moved currentPage from 1 to 2; a failure sets it back to 1, so
            // the next pull-up asks for page 2 again.
            if (currentPage > 1) {
                currentPage--;
            }
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            showToast(getString(R.string.connect_network_fail));
        }

        @Override
        public void onResponse(Object response) {
            // 处理返回的优惠券信息，生成优惠券列表。
            try {
                listView.onRefreshComplete();

                // Page 1 means either the first load or a pull-down, so the old coupons are
                // dropped before the new rows are added.
                if (currentPage == 1) {
                    coupons.clear();
                    adapter.notifyDataSetChanged();
                }

                JSONObject json = (JSONObject) response;
                JSONArray jarr = json.getJSONArray("data");
                Mylogger.i("OnLineCouponsActivity", jarr.toString());
                // 当翻页出现以后,如果发现翻页的数据为0,即是最后一页,页数回头一页
                if (currentPage > 1 && jarr.length() == 0) {
                    currentPage--;
                }

                int len = jarr.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jobj = jarr.getJSONObject(i);
                    Coupon coupon = new Coupon();
                    coupon.id = jobj.getString("id");
                    coupon.partners = jobj.getString("partners");
                    coupon.status = jobj.getString("status");
                    coupon.name = jobj.getString("coupon_name");
                    // getInt and getString throw JSONException when a key is missing. That skips
                    // the remaining rows, the final notifyDataSetChanged and the dialog dismissal,
                    // while the coupons already added stay in the list.
                    coupon.value = jobj.getInt("face_value");
                    coupon.services = jobj.getString("services");
                    coupon.expire = jobj.getString("rule_expire_datetime");

                    coupon.paymentPrice = jobj.getString("payment_price");
                    coupon.orderId = jobj.getString("orderid");
                    coupon.pids = jobj.getString("pids");
                    coupon.tag = jobj.getInt("used_scene");
                    // rule_services is read as a generic value and turned into text, so a JSON
                    // array arrives in its bracketed form.
                    String tempstr = jobj.get("rule_services").toString();
                    // 去掉方括号，再删除首字符（引号）的所有出现
                    if (tempstr.contains("[")) {
                        // Example: for ["a","b"] the outer characters are cut to give "a","b", the
                        // first character (the quote) is passed to Utils.delStringByChar, and the
                        // result is a,b. For [] the text becomes empty, and Math.min keeps
                        // substring in range, giving an empty char array.
                        tempstr = tempstr.substring(1, tempstr.length() - 1);
                        char[] str = tempstr.substring(0, Math.min(1, tempstr.length())).toCharArray();
                        tempstr = Utils.delStringByChar(tempstr, str);
                        coupon.rule_services = tempstr;
                    }
                    // code is optional in the response, unlike the fields read above, which are
                    // all required.
                    if (jobj.has("code"))
                        coupon.code = jobj.getString("code");
                    coupons.add(coupon);
                }
                adapter.notifyDataSetChanged();

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

            } catch (JSONException e) {
                Log.d("JSONException", e.getMessage());
            } catch (ClassCastException e) {

            }
        }

    }

    class CouponAdapter extends BaseAdapter {

        private Context context;

        /**
         * The context is used to inflate rows and to read the currency string.
         */
        CouponAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return coupons.size();
        }

        @Override
        public Object getItem(int position) {
            return coupons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        class ItemHolder {
            public TextView name;
            public TextView partners;
            public TextView expire;
            public TextView service;
            public TextView value;
            public TextView paymentButton;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ItemHolder holder = null;
            if (view == null) {
                holder = new ItemHolder();
                view = LayoutInflater.from(context).inflate(
                        R.layout.item_online_coupons, parent, false);
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.partners = (TextView) view
                        .findViewById(R.id.partner_name);
                holder.expire = (TextView) view.findViewById(R.id.expire);
                holder.service = (TextView) view
                        .findViewById(R.id.service_name);
                holder.value = (TextView) view.findViewById(R.id.value);
                holder.paymentButton = (TextView) view
                        .findViewById(R.id.payment_now);
                view.setTag(holder);
            } else {
                holder = (ItemHolder) view.getTag();
            }

            final Coupon coupon = (Coupon) this.getItem(position);
            holder.name.setText(coupon.name);
            holder.service.setText(coupon.services);
            holder.expire.setText(coupon.expire);
            holder.partners.setText(coupon.partners);
            String currency = context.getResources().getString(R.string.currency);
            // The face value is prefixed with the currency string; for example, a value of 20 is
            // shown as that string followed by 20.
            holder.value.setText(currency + coupon.value);
            // Only browsing mode attaches a row click listener; in pick mode, taps go to the item
            // click listener set in setControlsAdapter.
            if (refer == null) {

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 跳转指定商家
                        Intent intent = new Intent(OnLineCouponsActivity.this,
                                PartnersActivity.class);
                        intent.putExtra("pids", coupon.pids);
                        intent.putExtra("onfrom", "oncoupon");
                        intent.putExtra("rule_services", coupon.rule_services);
                        intent.putExtra("couponews", coupon);
                        // The whole coupon is passed under couponews, so Coupon has to be a type
                        // that putExtra accepts, such as Serializable or Parcelable.
                        startActivityForResult(intent, 1);
                    }

                });
            }
            return view;
        }

    }

    /**
     * 当从下单界面进入本界面的前提下，选择某个优惠卷后的回调方法
     */
    private void doPick() {
        // A null selection just closes the screen. A chosen coupon is returned only when its
        // status is 1 and refer is purchase; otherwise the screen stays open.
        if (selectedCoupon != null) {
            Mylogger.d("OnLineCouponsActivity",
                    "status: " + selectedCoupon.status);
            if ("1".equals(selectedCoupon.status) && refer != null
                    && refer.equals("purchase")) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("name", selectedCoupon.name);
                // The int face value is boxed as a Double, so the caller reads this extra as a
                // double.
                resultIntent.putExtra("value",
                        Double.valueOf(selectedCoupon.value));
                resultIntent.putExtra("id", selectedCoupon.id);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void findViewWithId() {
        mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
        mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);
        mTvAction = (TextView) findViewById(R.id.tv_common_baction);
        listView = (PullToRefreshListView) findViewById(R.id.list);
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
        // refer fixes the mode for the whole screen: it controls whether price is read, the extra
        // URL parameters in load, the item click listener below and the row listener in the
        // adapter.
        refer = getIntent().getStringExtra("refer");

        if (refer != null) {
            // price is read only in pick mode, where it is compared with face values to warn when
            // a coupon is worth more than the order.
            price = getIntent().getExtras().getDouble("price");
        }

        coupons = new LinkedList<Coupon>();

        adapter = new CouponAdapter(this);
        listView.setAdapter(adapter);
        listView.setMode(PullToRefreshBase.Mode.BOTH);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down resets to page 1 so that onResponse clears the list. A pull-up
                // increments the page before the request, and the handlers undo that if the page
                // fails or comes back empty.
                currentPage = 1;
                load(currentPage);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                load(++currentPage);
            }
        });

        coupons = new LinkedList<Coupon>();
        load(currentPage);

        if (refer != null) {

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // position is offset by one because the refreshable list counts a header row
                    // before the coupons, so tapping the first coupon reports 1 and reads index 0.
                    selectedCoupon = (Coupon) adapter.getItem(position - 1);

                    // A coupon whose status is not 1 is only logged, and the selection goes no
                    // further.
                    if (!"1".equals(selectedCoupon.status)) {
                        Mylogger.i("OnLineCouponsActivity",
                                selectedCoupon.toString());
                        return;
                    }

                    // Example: with price 15 and a face value of 20, the user must confirm that no
                    // change is given before doPick runs; with price 30, doPick runs at once.
                    if (price < selectedCoupon.value) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                OnLineCouponsActivity.this);
                        builder.setCancelable(true);
                        builder.setMessage("你所选择的券面金额为 "
                                + selectedCoupon.value + " 元， 大于本次折扣的金额 "
                                + price + " 元， 本券不找零， 确认适用本券?");
                        builder.setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                        doPick();
                                    }
                                });
                        builder.setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.show();
                    } else {
                        doPick();
                    }
                }
            });
        }
    }

    @Override
    public void initView() {
        // Views are found before the listeners and the adapter use them. setControlsAdapter sends
        // the first request before the progress dialog is shown, and the asynchronous response
        // dismisses it later.
        findViewWithId();
        setControlsListener();
        setControlsAdapter();
        mTvTitle.setText("我的券");
        mTvAction.setVisibility(View.GONE);
        // The progress dialog shown here is closed by the response handler after a successful
        // parse or an error.
        showProgress();
        showNetWorkState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
