/*
 * Shows one service package passed in from the list screen: the partner's picture, name and
 * address, an optional labour fee, and one row per goods item with a plus/minus counter. initView
 * reads the package from the intent, then setData fills the layout and wires each counter. Each
 * counter step updates both the running total mCount and the per-item counts in mProIds. Tapping
 * submit runs checkOrders, which builds mProIdStr from those counts, and only on success does
 * commitOrders hand the package, total and string to the order screen. Views must be found before
 * setData runs, since it writes into them directly.
 */
package com.fennorio.android.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennorio.android.R;
import com.fennorio.android.bean.SpecialPro;
import com.fennorio.android.global.GlobalContent;
import com.fennorio.android.ui.selfview.AddAndSubView;
import com.fennorio.android.util.Mylogger;
import com.fennorio.android.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 套餐详情的界面
 */

public class FSDetailActivity extends BaseActivity {
    private RelativeLayout rl_fsdet_others;//其他预约商户按钮
    private LinearLayout ll_fsdet_content;//服务内容
    private TextView tv_fsdet_total;//预约总金额
    private TextView tv_fsdet_commit;//提交订单
    private TextView tv_fsdet_dname;//商家名称
    private TextView tv_fsdet_address;//商家地址
    private TextView tv_fsdet_gg;//工时费
    private TextView tv_fsdet_partners;
    /**
     * Read once from the intent extras in initView; every later method relies on it being set.
     */
    private SpecialPro.Data mBean;//商家特权的实体类
    /**
     * Running total shown after "合计：". It starts at the labour price, if any, and moves by one
     * item price per counter step.
     */
    private double mCount = 0;//服务内容累加计数
    private ImageView iv_fsdet_foucs;
    /**
     * Every goods id starts at 0 in setData. The counters raise or lower the value, and
     * checkOrders reads it to build the order string.
     */
    private Map<String, Integer> mProIds = new HashMap<String, Integer>();//商品ID和数量
    private String mProIdStr = "";//经过处理的商品ID字符串

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fsdetail);
        GlobalContent.ACTIVIES.add(this);
        initView();
    }

    /**
     * 设置布局内容
     */
    private void setData() {
        String currency = getResources().getString(R.string.currency);
        Utils.setImageBitmap(instance, iv_fsdet_foucs, mBean.getPartner().getPic(), R.drawable.loading);
        tv_fsdet_dname.setText(mBean.getPartner().getName());
        tv_fsdet_address.setText(mBean.getPartner().getAddress());
        // A zero labour price hides both its label and its value and leaves the total at 0.
        // Otherwise the total starts at that price, e.g. 50.0 shows 合计：50.0.
        final double pepole_price = mBean.getPepole_price();
        if (pepole_price != 0) {
            tv_fsdet_partners.setText(currency + pepole_price);
            mCount = mCount + pepole_price;
            tv_fsdet_total.setText("合计：" + mCount);
        } else {
            tv_fsdet_gg.setVisibility(View.GONE);
            tv_fsdet_partners.setVisibility(View.GONE);
        }
        // Seeds a zero count for each goods id before any counter can fire, so the lookup in the
        // listener below finds a value for its own id.
        for (int i = 0; i < mBean.getGoods().size(); i++) {
            mProIds.put(mBean.getGoods().get(i).getId(), 0);
        }
        for (int g = 0; g < mBean.getGoods().size(); g++) {
            final SpecialPro.Goods mGoods = mBean.getGoods().get(g);
            //每一项Views填充器
            View view = getLayoutInflater().inflate(R.layout.item_fsdetail, ll_fsdet_content, false);
            ImageView iv_fsdet_tagi = (ImageView) view.findViewById(R.id.iv_fsdet_tagi);
            Utils.setImageBitmap(instance, iv_fsdet_tagi, mGoods.getPic(), R.drawable.loading);
            ((TextView) view.findViewById(R.id.tv_fsdet_name)).setText(mGoods.getName());
            ((TextView) view.findViewById(R.id.tv_fsdet_count)).setText(mGoods.getParams());
            final double price = mGoods.getPrice();//保存价格
            ((TextView) view.findViewById(R.id.tv_fsdet_price)).setText(currency + price);
            TextView tv_fsdet_oprice = (TextView) view.findViewById(R.id.tv_fsdet_oprice);
            tv_fsdet_oprice.setText(currency + mGoods.getSrc_price());
            // Draws the original price crossed out beside the current price.
            tv_fsdet_oprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            view.setPadding(5, 5, 5, 5);
            final String proId = mGoods.getId();
            AddAndSubView aas_fsdet_as = (AddAndSubView) view.findViewById(R.id.aas_fsdet_as);
            aas_fsdet_as.setOnNumChangeListener(new AddAndSubView.OnNumChangeListener() {
                @Override
                public void onNumChange(View view, int num, int tag) {
                    //num当前的·数字
                    mCount = Math.round((mCount + tag * price) * 100) / 100.0;
                    tv_fsdet_total.setText("合计：" + mCount);
                    if (tag == 1) {
                        Integer proNum = mProIds.get(proId);
                        mProIds.put(proId, proNum + 1);
                    } else {
                        Integer proNum = mProIds.get(proId);
                        mProIds.put(proId, proNum - 1);
                    }
                }
            });
            // Tapping the item area opens the web page for this goods id with type 1.
            view.findViewById(R.id.rl_fsdet_prode).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FSDetailActivity.this, WebViewActivity.class);
                    intent.putExtra("type", 1);
                    intent.putExtra("id", proId);//商品内容可以转到的界面
                    startActivity(intent);
                }
            });
            ll_fsdet_content.addView(view);
        }
    }

    /**
     * 检查订单并拼接所选商品ID字符串
     */
    private boolean checkOrders() {
        // The total equals the labour price when the selected goods add nothing, as before any
        // counter is pressed, so submission is refused.
        if (mCount == mBean.getPepole_price()) {
            showToast("请选择您需要的商品");
            return false;
        } else if (!checkNetWork()) {
            showToast("当前网络没有设置，请检查网络设置！");
            return false;
        } else {
            // Rebuilt on every check so repeated taps of submit don't append to an earlier result.
            mProIdStr = "";
            // Walks the goods list by index up to the map size, which matches the list length only
            // while goods ids are distinct. Items with count 0 are skipped, so ids A, B, C with
            // counts 2, 0, 1 yield "A_2,C_1".
            for (int i = 0; i < mProIds.size(); i++) {
                String proId = mBean.getGoods().get(i).getId();
                if (mProIds.get(proId) != 0) {//数目不为零
                    mProIdStr = mProIdStr + proId + "_" + String.valueOf(mProIds.get(proId));
                    if (i < mProIds.size() - 1)
                        mProIdStr = mProIdStr + ",";
                }
            }
            // A trailing comma remains when the last goods item has count 0. For example, counts
            // 2, 1, 0 give "A_2,B_1," before this trim and "A_2,B_1" after it.
            if (mProIdStr.endsWith(",")) {
                mProIdStr = mProIdStr.substring(0, mProIdStr.length() - 1);
            }
            Mylogger.d("合并好得id", mProIdStr);
            return true;
        }
    }

    /**
     * Relies on checkOrders having just refreshed mProIdStr; the submit listener calls this only
     * after a true result.
     */
    private void commitOrders() {
        Intent intent = new Intent(this, SProOrderActivity.class);
        intent.putExtra("mBean", mBean);
        intent.putExtra("servicePrice", mCount);
        intent.putExtra("mProIdStr", mProIdStr);
        startActivity(intent);
    }

    /**
     * 获取其他预约商家
     */
    private void getMoreMerchants() {
        Intent intent = new Intent(this, SProPartnersActivity.class);
        // Forwards the package's partner ids to the screen that lists the other partners.
        intent.putExtra("partnerids", mBean.getPartnerids());
        startActivity(intent);
    }

    @Override
    public void initView() {
        findViewWithId();
        setControlsListener();
        mTvTitle.setText("套餐详情");
        showNetWorkState();
        // Expects the package as a Serializable inside a nested Bundle, both under the key
        // "specialpro", which is how the list screen sends it.
        mBean = (SpecialPro.Data) getIntent().getExtras().getBundle("specialpro").getSerializable("specialpro");
        Mylogger.d("传过来的值", mBean.toString());
        setData();
    }

    @Override
    public void findViewWithId() {
        mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
        mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);
        rl_fsdet_others = (RelativeLayout) findViewById(R.id.rl_fsdet_others);
        ll_fsdet_content = (LinearLayout) findViewById(R.id.ll_fsdet_content);
        iv_fsdet_foucs = (ImageView) findViewById(R.id.iv_fsdet_foucs);
        tv_fsdet_total = (TextView) findViewById(R.id.tv_fsdet_total);
        tv_fsdet_commit = (TextView) findViewById(R.id.tv_fsdet_commit);
        tv_fsdet_dname = (TextView) findViewById(R.id.tv_fsdet_dname);
        tv_fsdet_address = (TextView) findViewById(R.id.tv_fsdet_address);
        tv_fsdet_gg = (TextView) findViewById(R.id.tv_fsdet_gg);
        tv_fsdet_partners = (TextView) findViewById(R.id.tv_fsdet_partners);
    }

    @Override
    public void setControlsListener() {
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        rl_fsdet_others.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMoreMerchants();
            }
        });
        tv_fsdet_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An order screen opens only when the check passes; otherwise checkOrders has
                // already shown a toast.
                if (checkOrders()) {
                    commitOrders();
                }
            }
        });
    }
}
