/*
 * Shows one partner's detail page, loaded by partner id from a single JSON request. onCreate reads
 * the launch flags from the intent, builds the GET URL, shows a blocking progress dialog and
 * queues the request through RequestHelper. DetailResponseProcessor passes the reply to
 * processResponse, which fills the activity, coupon and service lists and then the map
 * coordinates, name, description and picture. The flags and coupon stored in onCreate are read
 * later by the click handlers on each service row. These handlers decide between login, direct
 * purchase or coupon checks before purchase.
 */
package com.fennorio.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.fennorio.android.R;
import com.fennorio.android.bean.Coupon;
import com.fennorio.android.global.GlobalContent;
import com.fennorio.android.ui.selfview.MyTextView;
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.Mylogger;
import com.fennorio.android.util.RequestHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PartnerDetailActivity extends BaseActivity {


    /**
     * Holds the partner fields as raw strings straight from the response. id is filled in onCreate
     * and the rest in processResponse.
     */
    private static final class Partner {
        public String name, contact, lat, lng, pic, id;
    }

    private ProgressDialog progressDialog;
    private LinearLayout servicesWrapper, couponsWrapper, activitiesWrapper;
    private Partner partner;
    private DetailResponseProcessor processor;
    private RequestHelper requestHelper;
    /**
     * Map position in latitude, longitude order. These defaults are what the map button sends
     * until processResponse overwrites them with the partner's coordinates.
     */
    private double[] latLng = new double[]{30.5994873046875, 114.30815124511719};
    private Coupon mCoupon;
    /**
     * The next flags are set once in onCreate from intent extras and are read afterwards by URL
     * building and the service click handlers.
     */
    private boolean isFromCoupon = false;
    private boolean isTakeCoupon = false;
    private String mRule_services;
    private boolean isActivity =false;
    private boolean isUseCoupon =false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner_detail);

        // A coupon launch registers this instance in the shared GlobalContent map under a fixed
        // key and keeps the passed Coupon for the price checks in buildServicesList.
        isFromCoupon = getIntent().getExtras().getBoolean("fromcoupon");
        if (isFromCoupon) {
            GlobalContent.SPECIACTIVITIES.put("PartnerDetailActivity",this);
            mCoupon = (Coupon) getIntent().getExtras().get("couponews");
        }

        // The take-coupon path only supplies a service id list, which is appended to the request
        // URL; it does not set mCoupon.
        isTakeCoupon =getIntent().getExtras().getBoolean("isTakeCoupon");
        if (isTakeCoupon){
            mRule_services = getIntent().getStringExtra("rule_services");
        }

        isActivity = getIntent().getExtras().getBoolean("fromactivity");

        partner = new Partner();
        partner.id = getIntent().getStringExtra("id");

        requestHelper = RequestHelper.getInstance(this);
        setUpIndicator();


        String type = getIntent().getStringExtra("type");

        String encodedServiceType = type;

        try {
            // The service type is URL-encoded so spaces and non-ASCII text survive in the query;
            // for example "a b" becomes "a+b".
            encodedServiceType = URLEncoder.encode(type, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // not possible
        }

        // pid and serv are always present; sids is added for coupon or take-coupon launches so the
        // server can match services to those ids. When both flags are true, both values are
        // appended.
        String url = "http://api.partner-service.example/v1/partner/detail?pid=" + partner.id + "&serv=" + encodedServiceType;

        if (isFromCoupon) {
            url = url + "&sids=" + mCoupon.rule_services;
        }

        if (isTakeCoupon) {
            url =url +"&sids=" +mRule_services;
        }


        // The dialog stays up until a success, a JSON failure, a network error or a back press
        // dismisses it.
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.waiting), true);

        findViewById(R.id.map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current latLng values, so a tap before the response arrives sends the
                // defaults.
                Intent intent = new Intent(PartnerDetailActivity.this, MapActivity.class);
                intent.putExtra("lat", latLng[0]);
                intent.putExtra("lng", latLng[1]);

                startActivity(intent);
            }
        });


        System.out.println("匹配服务的url" + url);
        processor = new DetailResponseProcessor();

        // The same processor object serves as both success and error listener.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, processor, processor);

        // The wrappers are looked up here so they are ready when the list builders add rows to
        // them.
        servicesWrapper = (LinearLayout) findViewById(R.id.services);
        activitiesWrapper = (LinearLayout) findViewById(R.id.activities);
        couponsWrapper = (LinearLayout) findViewById(R.id.coupons);

        requestHelper.addToRequest(req);

        findViewById(R.id.contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PartnerDetailActivity.this);
                builder.setMessage("是否拨打商家电话：" + partner.contact);

                builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String uri = "tel:" + partner.contact;
                        // ACTION_CALL places the call directly instead of opening the dialer, and
                        // it needs the CALL_PHONE permission at run time.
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

    }


    /**
     * Reads the a, c and s arrays before touching the UI, so if any of them is missing, the
     * JSONException skips all list building and only dismisses the dialog. Lists are built before
     * the partner block, so a failure reading the i fields leaves the lists on screen without a
     * name or description.
     */
    private void processResponse(JSONObject response) {

        try {

            Mylogger.i("PartnerDetailActivity", response.toString());
            JSONArray activities = response.getJSONObject("data").getJSONArray("a");
            JSONArray coupons = response.getJSONObject("data").getJSONArray("c");
            JSONArray services = response.getJSONObject("data").getJSONArray("s");

            // The coordinates have their own try so a missing or unparsable lng_lat only logs and
            // keeps the previous latLng.
            try {
                JSONArray geo = response.getJSONObject("data").getJSONObject("i").getJSONArray("lng_lat");

                // The server sends longitude first. For ["20.25","10.5"], latLng becomes {10.5,
                // 20.25}, matching the latitude-first order that the map intent expects.
                if (geo.length() == 2) {
                    latLng[0] = Double.parseDouble(geo.getString(1));
                    latLng[1] = Double.parseDouble(geo.getString(0));
                }
            } catch (Exception e) {
                Log.d("GEOPOINT", e.getMessage());
            }

            buildActivityList(activities);
            buildCouponsList(coupons);
            buildServicesList(services);
            Mylogger.i("服务", services.toString());

            JSONObject partnerJson = response.getJSONObject("data").getJSONObject("i");

            // Read again here without its own try, so a missing lng_lat at this point ends in the
            // outer JSONException handler.
            JSONArray loc = partnerJson.getJSONArray("lng_lat");

            if (loc.length() == 2) {
                partner.lng = loc.getString(0);
                partner.lat = loc.getString(1);
            }

            partner.pic = partnerJson.getString("pic");
            partner.contact = partnerJson.getString("phone");
            partner.name = partnerJson.getString("name");

            ((TextView) findViewById(R.id.name)).setText(partner.name);

            WebView descView = (WebView) findViewById(R.id.partner_detail);
            WebView webView = new WebView(this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            } else {
                webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            }

            // The description HTML is wrapped by getHtmlData before loading so it fits the screen
            // width.
            descView.loadData(getHtmlData(partnerJson.getString("desc")), "text/html;charset=UTF-8", "UTF-8");

            // An image load only starts when a non-empty picture URL was returned.
            if (partner.pic != null && partner.pic.length() > 0) {
                ((NetworkImageView) findViewById(R.id.image)).setImageUrl(partner.pic, requestHelper.getImageLoader());
            }

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The rows were just added, so focusing the ScrollView and scrolling to 0,0 keeps the
            // page starting at the top.
            ScrollView sv = (ScrollView) findViewById(R.id.wrapper);
            sv.requestFocus();
            sv.scrollTo(0, 0);


        } catch (JSONException e) {
            Log.d(this, e.getMessage());

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }


    /**
     * Inflates with the wrapper as parent but without attaching it, so the row gets the wrapper's
     * layout params, and then adds it explicitly.
     */
    private void appendEmptyView(final String text, LinearLayout wrapper, int res) {
        View empty = getLayoutInflater().inflate(res, wrapper, false);
        ((TextView) empty.findViewById(R.id.empty_text)).setText(text);

        wrapper.addView(empty);
    }


    /**
     * The viewport meta fixes the page scale to the device width, and the img rule caps images at
     * 100% width so wide pictures scale down instead of scrolling sideways.
     */
    private String getHtmlData(String bodyHTML) {
        String head = "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>img{max-width: 100%; width:auto; height:auto;}</style></head>";
        return "<html>" + head + "<body>" + bodyHTML + "</body></html>";
    }


    /**
     * An empty array adds one placeholder row. Otherwise each service becomes a row whose button
     * leads to purchase, possibly via login or the coupon checks.
     */
    private void buildServicesList(final JSONArray services) throws JSONException {

        final int len = services.length();
        if (len == 0) {
            appendEmptyView("暂无服务", servicesWrapper, R.layout.partner_detail_empty_item);
        } else {

            // When opened from an activity, a non-empty service array produces no rows at all, and
            // no placeholder either.
            if (!isActivity){
                System.out.println("服务"+services.toString());
            final String currency = getResources().getString(R.string.currency);

            for (int i = 0; i < len; i++) {
                View view = getLayoutInflater().inflate(R.layout.partner_service_item, servicesWrapper, false);

                // Only the last row hides its separator; with three services, rows 0 and 1 keep it
                // and row 2 drops it.
                if (i == len - 1) {
                    view.findViewById(R.id.sep).setVisibility(View.GONE);
                }

                JSONObject tmp = services.getJSONObject(i);
                final String name = tmp.getString("name");


                ((TextView) view.findViewById(R.id.name)).setText(name);
                ((TextView) view.findViewById(R.id.normal_price)).setText("原价: " + currency + tmp.getString("src"));

                final String price = tmp.getString("price");

                ((MyTextView) view.findViewById(R.id.price)).setText(currency + price);

                Log.d(this, "price: " + price);

                /**
                 * 产品ID
                 */
                final String fid = tmp.getString("fid");
                /**
                 * 服务ID
                 */
                final String sid = tmp.getString("id");
                // These values are captured as finals so the click handler for this row uses its
                // own service's data.
                final boolean paymentable = tmp.getBoolean("paymentable");
                final String desc = tmp.getString("detail");


                view.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent;

                        // Without a signed-in user, the target is LoginActivity, and the purchase
                        // screen's class name is passed in three extras. The purchase extras below
                        // are added to whichever intent was chosen.
                        if (!Authenticator.getInstance(PartnerDetailActivity.this).isAuthenticated()) {
                            String cls = "com.fennorio.android.ui.ServicePurchaseActivity";

                            intent = new Intent(PartnerDetailActivity.this, LoginActivity.class);

                            intent.putExtra("refer", cls);
                            intent.putExtra("cls", cls);
                            intent.putExtra("next", cls);
                        } else {
                            intent = new Intent(PartnerDetailActivity.this, ServicePurchaseActivity.class);
                        }

                        intent.putExtra("paymentable", paymentable);
                        intent.putExtra("price", price);
                        intent.putExtra("name", name);
                        intent.putExtra("pid", partner.id);
                        intent.putExtra("sid", sid);
                        intent.putExtra("fid", fid);
                        intent.putExtra("partners", partner.name);
                        intent.putExtra("detail", desc);

                        // Coupon launches never start the purchase screen directly. They first go
                        // through the tag and service checks.
                        if (isFromCoupon) {
                            // A tag of 2 only shows a notice dialog whose buttons do nothing, so
                            // the purchase screen is not started for that coupon.
                            if (mCoupon.tag == 2) {
                                new AlertDialog.Builder(PartnerDetailActivity.this).setTitle("滴滴吧友情提示:").setIcon(R.drawable.ic_launcher_small)
                                        .setMessage("亲，到店折扣券，只能在店家进行验证码验证后使用哦")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }).setCancelable(false).create().show();

                            } else {
                                // The purchase is blocked with a toast when this service's id is
                                // not in the coupon's rule_services.
                                if (!mCoupon.rule_services.contains(sid)) {

                                    Toast.makeText(PartnerDetailActivity.this, "该代金券不适用此服务，请选择其他代金券或者服务", Toast.LENGTH_SHORT).show();


                                } else {
                                    // The face value is only compared when the price is a plain
                                    // unsigned decimal such as "15" or "15.5". Any other text,
                                    // such as "" or "-3", skips the comparison and goes straight
                                    // to purchase.
                                    if (price.matches("[0-9]+(\\.[0-9]+)?")) {
                                        // With a coupon value of 20, a price of "15.5" asks for
                                        // confirmation first, because the excess is not refunded.
                                        // A price of "25" goes straight through.
                                        if (mCoupon.value >Double.valueOf(price)){

                                            //判断红包的面额是否大于产品的价格
                                            AlertDialog.Builder builder = new AlertDialog.Builder(PartnerDetailActivity.this);
                                            builder.setMessage("您选择的券的面额:" + mCoupon.value+"大于该服务的价格"+price+",该券不找零，您确定使用?")
                                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                            // The coupon and flag are attached only after the
                                                            // user confirms; cancel leaves the screen as it is.
                                                            intent.putExtra("couponews", mCoupon);
                                                            intent.putExtra("fromcoupon", isFromCoupon);
                                                            startActivity(intent);
                                                        }
                                                    }).setTitle("滴滴吧友情提示:").setCancelable(false)
                                                    .setIcon(R.drawable.ic_launcher_small)
                                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                        }
                                                    }).create().show();


                                        }else    {

                                            intent.putExtra("couponews", mCoupon);
                                            intent.putExtra("fromcoupon", isFromCoupon);
                                            startActivity(intent);
                                        }
                                    }else {
                                        intent.putExtra("couponews", mCoupon);
                                        intent.putExtra("fromcoupon", isFromCoupon);
                                        startActivity(intent);
                                    }
                                }
                            }
                        } else if (!isFromCoupon) {
                            startActivity(intent);
                        }
                    }
                });

                servicesWrapper.addView(view);
            }
            }
        }
    }

    /**
     * Builds one row per activity, or one placeholder when the array is empty. Tapping a row opens
     * ActivityDetailActivity with that activity's id.
     */
    private void buildActivityList(final JSONArray activity) throws JSONException {

        final int len = activity.length();
        if (len == 0) {
            appendEmptyView("暂无活动", activitiesWrapper, R.layout.partner_detail_empty_item);
        } else {
            String startLable = "开始：";
            String expireLabel = "结束：";

            for (int i = 0; i < len; i++) {
                View view = getLayoutInflater().inflate(R.layout.partner_activity_item, activitiesWrapper, false);

                // Same last-row separator rule as the service list.
                if (i == len - 1) {
                    view.findViewById(R.id.sep).setVisibility(View.GONE);
                }

                JSONObject tmp = activity.getJSONObject(i);
                ((TextView) view.findViewById(R.id.name)).setText(tmp.getString("name"));
                ((TextView) view.findViewById(R.id.start_date)).setText(startLable + tmp.getString("start"));
                ((TextView) view.findViewById(R.id.expire_date)).setText(expireLabel + tmp.getString("expire"));
                ((TextView) view.findViewById(R.id.reg_count)).setText("已有" + tmp.getString("mcount") + "人报名");
                // Captured per row so each click opens its own activity.
                final String id = tmp.getString("id");

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(PartnerDetailActivity.this, ActivityDetailActivity.class);
                        intent.putExtra("ACTIVITY_ID", id);

                        startActivity(intent);
                    }
                });


                activitiesWrapper.addView(view);
            }
        }
    }

    /**
     * Builds one row per coupon with its name and description, or a placeholder when empty.
     * Tapping a row opens TakeCouponDetailActivity with that coupon's id.
     */
    private void buildCouponsList(final JSONArray coupons) throws JSONException {
        final int len = coupons.length();
        if (len == 0) {
            appendEmptyView("暂无优惠卷", couponsWrapper, R.layout.partner_detail_empty_item);
        } else {
            for (int i = 0; i < len; i++) {
                View view = getLayoutInflater().inflate(R.layout.partner_coupon_item, couponsWrapper, false);

                if (i == len - 1) {
                    view.findViewById(R.id.sep).setVisibility(View.GONE);
                }

                JSONObject tmp = coupons.getJSONObject(i);

                // Captured per row so each click opens its own coupon.
                final String id = tmp.getString("id");

                ((TextView) view.findViewById(R.id.name)).setText(tmp.getString("name"));
                ((TextView) view.findViewById(R.id.desc)).setText(tmp.getString("desc"));

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(PartnerDetailActivity.this, TakeCouponDetailActivity.class);
                        intent.putExtra("id", id);

                        startActivity(intent);
                    }
                });

                couponsWrapper.addView(view);
            }
        }
    }

    /**
     * Sends a successful reply on to processResponse. On failure it only dismisses the dialog and
     * shows the connection-failure toast, which leaves the lists empty.
     */
    private class DetailResponseProcessor implements Response.ErrorListener, Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject response) {
            processResponse(response);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showToast(getResources().getString(R.string.connect_network_fail));
        }
    }

    @Override
    public void onBackPressed() {
        // The dialog is dismissed before the activity finishes so it does not stay attached to a
        // window that is going away. The null check covers a back press before onCreate has
        // created it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onBackPressed();

    }

}
