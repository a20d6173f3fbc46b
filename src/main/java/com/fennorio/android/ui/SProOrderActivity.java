/*
 * Confirmation screen for buying a special-promotion product: it shows the product name and price,
 * lets the user pick a coupon, and submits the order. initView sends users who are not logged in
 * to LoginActivity and reads the product bean, service price and product id string from the
 * intent. selectCoupon opens UseCouponActivity with REQUEST_CODE. onActivityResult stores the
 * chosen coupon and shows the discounted price, or clears the coupon for any other result. pay
 * posts the order, and a reply with a nonzero amount opens PaymentActivity.
 */
package com.fennorio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennorio.android.R;
import com.fennorio.android.bean.Coupon;
import com.fennorio.android.bean.SpeProOrder;
import com.fennorio.android.bean.SpecialPro;
import com.fennorio.android.global.GlobalContent;
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.Mylogger;
import com.fennorio.android.util.Utils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class SProOrderActivity extends BaseActivity{

    // 常量
    private static final int REQUEST_CODE = 1;
    /**
     * Other fields are assigned in findViewWithId, and the mTvTitle and mBtnBack header views it
     * also sets are declared outside this class.
     */
    private TextView tv_sporder_commit, tv_sproder_name, tv_sproder_price, tv_sporder_content;
    private RelativeLayout rl_sporder_getcoupon;
    private SpecialPro.Data mBean;
    // 服务费用
    private double servicePrice = 0;
    // 币种
    private String currency = "";
    // 优惠券
    private Coupon mCoupon;
    // 优惠券名字
    private String couponName = null;
    // 优惠劵价格
    private double couponValue = 0;
    // 优惠券ID
    private String couponId = null;
    // 活动ID
    private String activityId;
    //  商品ID
    private String mProIdStr;
    // 实际付款
    private double amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sproorder);
        // Adds this instance to the shared GlobalContent.ACTIVIES collection.
        GlobalContent.ACTIVIES.add(this);
        initView();
    }

    /**
     * 支付
     */
    private void pay() {
        if (!checkNetWork())
            showToast("当前网络没有设置，请检查网络设置！");

        Authenticator mAuthenticator = Authenticator.getInstance(instance);
        String uid = mAuthenticator.getUid();

        RequestParams params = new RequestParams();
        params.addBodyParameter("aid", mBean.getId());//活动ID
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("numstr", mProIdStr);

        // quan_id is sent only when both a coupon object and its id were returned by the coupon
        // picker.
        if (mCoupon != null && couponId != null) {
            params.addBodyParameter("quan_id", couponId);
        }

        Mylogger.d("拼接好的参数", "https://api.carservice.example/v1/activity/specialjoin"+"?aid="+ mBean.getId()+"&uid="+uid+"&numstr="+mProIdStr+"&quan_id="+couponId);
        loadData(HttpRequest.HttpMethod.POST, "https://api.carservice.example/v1/activity/specialjoin", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Mylogger.d("订单信息",responseInfo.result);

                // Maps the JSON reply onto a SpeProOrder through Utils.jsonTobean before reading
                // its result flag and order fields.
                SpeProOrder bean = Utils.jsonTobean(responseInfo.result, SpeProOrder.class);

                if (bean.isResult()) {
                    // Only a nonzero amount opens the payment screen; a successful order with
                    // amount 0 leaves this screen as it is.
                    if (bean.getAmount() != 0) {
                        Intent intent = new Intent(SProOrderActivity.this,
                                PaymentActivity.class);

                        intent.putExtra("orderId", bean.getOrderid());
                        intent.putExtra("orderName",
                                "\"" + bean.getName() + "\" 服务线上支付金额");
                        // The amount is passed as a string, for example 88.0 becomes "88.0".
                        intent.putExtra("orderAmount", bean.getAmount() + "");
                        intent.putExtra("orderType", 1);
                        intent.putExtra("back", 1);
                        // Request code 3 differs from REQUEST_CODE, so a return from
                        // PaymentActivity takes the else branch of onActivityResult and clears the
                        // coupon.
                        startActivityForResult(intent, 3);
                    }
                } else {
                    showToast("网络不稳定，请稍后再试。。。。");
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                showToast("网络不稳定，请稍后再试。。。。");
            }
        });
    }

    /**
     * 选择优惠券
     */
    private void selectCoupon() {
        // The picker receives the undiscounted price and the activity id, plus the current coupon
        // when one is held.
        Intent intent = new Intent(SProOrderActivity.this, UseCouponActivity.class);
        intent.putExtra("refer", "purchase");
        intent.putExtra("price", servicePrice);
        intent.putExtra("activityId", mBean.getId());
        // 特殊活动
        intent.putExtra("isSpro", true);

        if(mCoupon != null){
            intent.putExtra("isHaveCoupon", true);
            intent.putExtra("mCoupon", mCoupon);
        }
        startActivityForResult(intent, REQUEST_CODE);
    }


    @Override
    public void initView() {
        Authenticator mAuthenticator = Authenticator.getInstance(this);
        // A user who is not logged in is sent to LoginActivity with this class's canonical name as
        // "cls", and this screen finishes.
        if (!mAuthenticator.isAuthenticated()) {
            Intent intent = new Intent(SProOrderActivity.this, LoginActivity.class);
            intent.putExtra("cls", getClass().getCanonicalName());
            startActivity(intent);
            finish();
        }

        findViewWithId();
        setControlsListener();
        mTvTitle.setText("确认购买保真换油");
        showNetWorkState();
        // The product bean and id string come from the launching intent; servicePrice defaults to
        // 0 when the extra is absent.
        mBean = (SpecialPro.Data) getIntent().getSerializableExtra("mBean");
        servicePrice = getIntent().getDoubleExtra("servicePrice", 0);
        mProIdStr = getIntent().getStringExtra("mProIdStr");

        tv_sproder_name.setText("产品：" + mBean.getName());
        currency = getResources().getString(R.string.currency);

        // The double is appended directly, so a price of 88 shows as the currency followed by
        // "88.0".
        tv_sproder_price.setText("应付：" + currency + servicePrice);

    }

    @Override
    public void findViewWithId() {
        mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
        mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);
        tv_sporder_content = (TextView) findViewById(R.id.tv_sporder_content);
        tv_sproder_name = (TextView) findViewById(R.id.tv_sproder_name);
        tv_sproder_price = (TextView) findViewById(R.id.tv_sproder_price);
        tv_sporder_commit = (TextView) findViewById(R.id.tv_sporder_commit);
        rl_sporder_getcoupon = (RelativeLayout) findViewById(R.id.rl_sporder_getcoupon);
    }

    @Override
    public void setControlsListener() {
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tv_sporder_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });

        rl_sporder_getcoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCoupon();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the coupon picker keeps a coupon; any other request code
        // or result resets every coupon field and restores the full price.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            // The coupon object comes from the "selectedCoupon" extra, while its id, name and
            // value come from separate extras.
            mCoupon = (Coupon) data.getExtras().get("selectedCoupon");

            if (mCoupon != null) {
                couponId = data.getStringExtra("id");
                couponName = data.getStringExtra("name");
                couponValue = data.getDoubleExtra("value", 0);

                if (couponName != null) {
                    tv_sporder_content.setText(couponName);
                } else {
                    tv_sporder_content.setText("");
                }
                // The discount is clamped at zero. For example, a price of 50 with a coupon of 60
                // gives -10, which is shown as 0.0. A coupon value of 0 leaves the price text
                // unchanged.
                if (couponValue > 0) {
                    amount = servicePrice - couponValue;
                    amount = amount<0?0:amount;
                    tv_sproder_price.setText("应付：" + currency + amount);
                }
            } else {
                // A cancelled coupon choice clears all coupon state, so pay sends no quan_id.
                tv_sporder_content.setText("");
                mCoupon = null;
                couponId = null;
                couponValue = 0;
                couponName = "";
                tv_sproder_price.setText("应付：" + currency + servicePrice);
            }

        } else {
            tv_sporder_content.setText("");
            mCoupon = null;
            couponId = null;
            couponValue = 0;
            couponName = "";
            tv_sproder_price.setText("应付：" + currency + servicePrice);
        }

    }
}
