/*
 * Lists service packages fetched page by page from a remote endpoint, using the saved longitude
 * and latitude, and opens the detail screen for a tapped row. setControlsAdapter configures the
 * list for automatic load-more, sends the first request and attaches the adapter. Each load-more
 * raises mCurrentPage and calls loadService, whose callback either appends the page to mBeans or
 * steps the page back on failure. A placeholder text replaces the list when the network is down
 * and reloads page 1 when tapped after the network returns. mBeans is the one cache that the
 * adapter, the item click and the header click all read.
 */
package com.fennorio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennorio.android.R;
import com.fennorio.android.bean.SpecialPro;
import com.fennorio.android.global.GlobalContent;
import com.fennorio.android.ui.selfview.DropDownListView;
import com.fennorio.android.util.Mylogger;
import com.fennorio.android.util.PrefReader;
import com.fennorio.android.util.Utils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * 特色保养界面
 */
public class FeatureServiceActivity extends BaseActivity {
    /** 显示数据的listview */
    private DropDownListView lv_feature;
    /** 提示网络设置的textview */
    private TextView tv_feature_placeholder;
    /** 点击查看第一项详情的布局 */
    private LinearLayout ll_featureprogress;
    /** 现在的页数 */
    private int mCurrentPage = 1;
    /** 将数据缓存起来的实体类集合 */
    private List<SpecialPro.Data> mBeans = new ArrayList<SpecialPro.Data>();
    /** listview的适配器 */
    private ServiceAdapter mAdapter;
    /** 最外层布局 */
    private LinearLayout ll_feature_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feature);
        GlobalContent.ACTIVIES.add(this);
        initView();
    }

    /**
     * Requests one page. The location comes from preferences under "lng" and "lat" and is sent as
     * jing and wei, with an empty string when either is unset. Both callbacks dismiss the progress
     * dialog and end the list's loading footer before handling the result.
     */
    public void loadService(int currentPage) {
        PrefReader prefReader = PrefReader.getInstance(this);
        String url = "http://api.carcare.example/v1/activity/special?page=" + currentPage + "&jing=" + prefReader.get("lng", "") + "&wei=" + prefReader.get("lat", "");
        new RequestParams();
        loadData(HttpRequest.HttpMethod.GET, url, null, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Mylogger.d("请求后的数据", responseInfo.result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                lv_feature.onBottomComplete();
                // When the server reports a false result, the list stays as it was.
                SpecialPro mBean = Utils.jsonTobean(responseInfo.result, SpecialPro.class);
                if (mBean.isResult()) {
                    // Handles three cases. An empty first page with nothing cached only shows the
                    // content area. An empty later page ends paging with a toast. Any other page
                    // is appended to the cache and the list is redrawn.
                    if (mCurrentPage == 1 && mBeans.size() == 0 && mBean.getData().size() == 0) {
                        ll_feature_content.setVisibility(View.VISIBLE);
                        tv_feature_placeholder.setVisibility(View.GONE);
                    } else if (mCurrentPage > 1 && mBean.getData().size() == 0) {
                        showToast("没有更多数据了");
                        lv_feature.setHasMore(false);
                    } else {
                        ll_feature_content.setVisibility(View.VISIBLE);
                        tv_feature_placeholder.setVisibility(View.GONE);
                        mBeans.addAll(mBean.getData());
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                lv_feature.onBottomComplete();
                // Uses the request's own page argument rather than the field, so a failed first
                // page leaves mCurrentPage at 1.
                if (currentPage > 1) {
                    mCurrentPage--;
                }
                showToast(getString(R.string.connect_network_fail));
            }
        });
    }

    @Override
    public void findViewWithId() {
        mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
        mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);
        ll_feature_content = (LinearLayout) findViewById(R.id.ll_feature_content);
        lv_feature = (DropDownListView) findViewById(R.id.lv_feature);
        tv_feature_placeholder = (TextView) findViewById(R.id.tv_feature_placeholder);
        ll_featureprogress = (LinearLayout) findViewById(R.id.ll_featureprogress);
    }

    @Override
    public void initView() {
        findViewWithId();
        setControlsListener();
        mTvTitle.setText("保养换油");
        showNetWorkState();
        // With no network, the placeholder gets the retry text that its click handler checks for,
        // and the list area is hidden. The first request is still sent further down.
        if (!Utils.isNetWorkAvailable(this)) {
            tv_feature_placeholder.setVisibility(View.VISIBLE);
            tv_feature_placeholder.setText("网络连接后，请点击重新加载!");
            ll_feature_content.setVisibility(View.GONE);
        }
        showProgress();
        setControlsAdapter();
    }

    @Override
    public void setControlsListener() {
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tv_feature_placeholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries only when the placeholder shows that exact retry text and the network is
                // back, restarting from page 1.
                if (tv_feature_placeholder.getText().equals("网络连接后，请点击重新加载!") && Utils.isNetWorkAvailable(FeatureServiceActivity.this)) {
                    mCurrentPage = 1;
                    loadService(mCurrentPage);
                }
            }
        });
        ll_featureprogress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the first cached package's web page with type 3. The same network toast
                // also appears when the list is empty or the first id is blank.
                if (checkNetWork() && !mBeans.isEmpty() && !TextUtils.isEmpty(mBeans.get(0).getId())) {
                    Intent intent = new Intent(FeatureServiceActivity.this, WebViewActivity.class);
                    intent.putExtra("type", 3);
                    intent.putExtra("id", mBeans.get(0).getId());
                    startActivity(intent);
                } else {
                    showToast("当前网络没有设置，请检查网络设置！");
                }
            }
        });
    }

    @Override
    public void setControlsAdapter() {
        //设置load,下拉需不需要
        lv_feature.setAutoLoadMore(true);
        // Pull-down refresh is off, which is why onRefresh below is empty. Load-more fires by
        // itself at the bottom, and the footer stays visible after the last page.
        lv_feature.setDropDownEnable(false);
        lv_feature.setLoadMoreEnable(true);
        lv_feature.setShowFooterWhenNoMore(true);
        loadService(mCurrentPage);//加载数据
        mAdapter = new ServiceAdapter();
        lv_feature.setAdapter(mAdapter);
        lv_feature.setOnHandleListener(new DropDownListView.OnHandleListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                // The page number advances before the request, and goes back if it fails.
                // onBottomComplete is called when the response arrives.
                mCurrentPage++;
                loadService(mCurrentPage);
            }
        });
        lv_feature.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mBeans directly. The package travels inside a Bundle under
                // "specialpro", the key pair that FSDetailActivity reads back.
                Intent intent = new Intent(FeatureServiceActivity.this, FSDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("specialpro", mBeans.get(position));
                intent.putExtra("specialpro", bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * Rows are taken from mBeans by position, not through getItem or getItemId, which return fixed
     * values.
     */
    private class ServiceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null or empty cache shows no rows.
            return mBeans == null ? 0 : mBeans.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            viewHolder viewHolder;
            // A row is inflated only when no recycled view is offered, and its three views are
            // cached in the tag so recycled rows skip the lookups.
            if (convertView == null) {
                viewHolder = new viewHolder();
                convertView = View.inflate(getApplicationContext(), R.layout.item_feature_service, null);
                viewHolder.iv_feaseritem_mark = (ImageView) convertView.findViewById(R.id.iv_feaseritem_mark);
                viewHolder.tv_feaseritem_title = (TextView) convertView.findViewById(R.id.tv_feaseritem_title);
                viewHolder.tv_feaseritem_content = (TextView) convertView.findViewById(R.id.tv_feaseritem_content);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (viewHolder) convertView.getTag();
            }
            // Tags the image with this row's picture address and loads it, with the loading
            // drawable as placeholder, whenever that address is non-null.
            viewHolder.iv_feaseritem_mark.setTag(mBeans.get(position).getPic());
            if (viewHolder.iv_feaseritem_mark.getTag() != null && viewHolder.iv_feaseritem_mark.getTag().equals(mBeans.get(position).getPic())) {
                Utils.setImageBitmap(instance, viewHolder.iv_feaseritem_mark, mBeans.get(position).getPic(), R.drawable.loading);
            }// 给imageview设置tag，以便获取服务器数据时判断
            viewHolder.tv_feaseritem_title.setText(mBeans.get(position).getName());
            viewHolder.tv_feaseritem_content.setText(mBeans.get(position).getTitle());
            return convertView;
        }

    }

    /**
     * Holds one row's image and two text views between getView calls.
     */
    private class viewHolder {
        private ImageView iv_feaseritem_mark;
        private TextView tv_feaseritem_title, tv_feaseritem_content;
    }

}
