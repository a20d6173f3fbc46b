/*
 * Shows comments in a pull-to-refresh list whose rows hold an avatar, nickname, time, text, five
 * star images and a grid of photos. onCreateView inflates the layout and calls initView, which
 * attaches CommentedAdapter, enables pulling in both directions, gets the RequestHelper and
 * computes wh, the pixel size of one photo cell. Pulling down sets mCurrentPage back to 1 and
 * pulling up increments it, each followed by loadData. initInfoImages splits a '#'-joined path
 * string and sizes a photo grid with one, two or three columns from the photo count.
 */
package com.fennorio.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.fennorio.android.R;
import com.fennorio.android.base.BaseFragment;
import com.fennorio.android.ui.selfview.RoundImageView;
import com.fennorio.android.ui.selfview.ScrollGridView;
import com.fennorio.android.util.RequestHelper;
import com.fennorio.android.util.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;

public class CommentedFragment extends BaseFragment{
    private View mview;
    private PullToRefreshListView ptlv_commed_list;
    private CommentedAdapter mAdapter;
    /**
     * Page number for loadData; starts at 1 and is changed only by the refresh listener.
     */
    private int mCurrentPage = 1;
    private RequestHelper requestHelper;
    /**
     * Width and height in pixels of one photo cell; 0 until initView sets it.
     */
    private int wh;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the container only supplies layout parameters.
        mview = inflater.inflate(R.layout.fragment_commented, container, false);
        // initView looks views up in mview, so mview must be assigned first.
        initView();
        return mview;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

    }
    /**
     * 
     *
     * 初始化图片 CommentedFragment <br/>
     */
    public void initInfoImages(ScrollGridView gv_img_icommed, String imgspath) {
        // A null or empty string returns early and leaves the grid unchanged.
        if(imgspath ==null||imgspath.equals("")){
            return;
        }
        // "a#b#c" splits into three paths, giving a three-column grid below.
        String[] imgs = imgspath.split("#");

        final ArrayList<String> list = new ArrayList<String>();
        for(int i = 0;i<imgs.length;i++){
            list.add(imgs[i]);
        }
        // For counts above 6, w stays 0 and the column count is not set.
        int w = 0;
        switch (imgs.length) {
        // Four photos fill a 2x2 grid and two photos fill one row of two.
        case 4:
        case 2:
            // Two cells plus one 2dp gap: with wh = 261 px and 2dp = 6 px, w = 528.
            w = wh*2+Utils.Dp2Px(mContext, 2);
            gv_img_icommed.setNumColumns(2);
            break;
        // Three, five and six photos use three columns.
        case 6:
        case 5:
        case 3:
            // Three cells plus two 2dp gaps: 3 * 261 + 6 * 2 = 795 px.
            w = wh*3+Utils.Dp2Px(mContext, 2)*2;
            gv_img_icommed.setNumColumns(3);
            break;
        case 1:
            w = wh;
            gv_img_icommed.setNumColumns(1);
            break;
        default:
            break;
        }
        // The grid gets exactly width w, and its height wraps its rows.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, RelativeLayout.LayoutParams.WRAP_CONTENT);
        gv_img_icommed.setLayoutParams(lp);
        ImaAdapter nearByInfoImgsAdapter = new ImaAdapter();
        gv_img_icommed.setAdapter(nearByInfoImgsAdapter);
        gv_img_icommed.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
            }
        });
    }


    private class ImaAdapter extends BaseAdapter{

        /**
         * Same formula as the outer wh: on a 1080 px screen where 99dp is 297 px, (1080 - 297) / 3
         * = 261 by integer division; mContext must be an Activity for the cast.
         */
        private int wh = (Utils.getScreenWidth((Activity) mContext) - Utils.Dp2Px(mContext, 99))/3;

        public ImaAdapter() {
        }

        @Override
        public int getCount() {
            return 0;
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
            Imgholder holder = null;
            // Views are inflated and looked up once, then reused from the tag when a row view is
            // recycled.
            if(convertView == null){
                convertView = View.inflate(mContext, R.layout.item_net_image, null);
                holder = new Imgholder();
                holder.niv_netima = (NetworkImageView) convertView.findViewById(R.id.niv_netima);
                convertView.setTag(holder);
            }else{
                holder = (Imgholder) convertView.getTag();
            }
            holder.niv_netima.setImageUrl("", requestHelper.getImageLoader());
            // Forces every cell to a wh by wh square.
            AbsListView.LayoutParams param = new AbsListView.LayoutParams(wh,wh);
            convertView.setLayoutParams(param);
            return convertView;
        }

    }
    private class Imgholder{
        private NetworkImageView niv_netima;
    }
    private void loadData(int page){
        String url = "";
        HttpUtils httpUtils = new HttpUtils();
        // A new HttpUtils per call, with cached responses expiring after 15000 ms.
        httpUtils.configCurrentHttpCacheExpiry(1000 * 15);
        RequestParams params = new RequestParams();
        httpUtils.send(HttpRequest.HttpMethod.POST,
                url, params, new RequestCallBack<Object>(){

                    @Override
                    public void onSuccess(ResponseInfo<Object> responseInfo) {
                        
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        
                    }
            
        });
    }

    public void initStar(int num) {
        
    }
    private class CommentedAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return 0;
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
            ItemHolder holder = null;
            // Same holder reuse as the image grid, here caching ten child views per row.
            if(convertView == null){
                convertView = View.inflate(mContext, R.layout.item_commented, null);
                holder = new ItemHolder();
                holder.gv_img_icommed = (ScrollGridView) convertView.findViewById(R.id.gv_img_icommed);
                holder.riv_head_icommed = (RoundImageView) convertView.findViewById(R.id.riv_head_icommed);
                holder.tv_nick_icommed = (TextView) convertView.findViewById(R.id.tv_nick_icommed);
                holder.tv_time_icommed = (TextView) convertView.findViewById(R.id.tv_time_icommed);
                holder.tv_content_icommed = (TextView) convertView.findViewById(R.id.tv_content_icommed);
                holder.iv_star1_icommmed = (ImageView) convertView.findViewById(R.id.iv_star1_icommmed);
                holder.iv_star2_icommmed = (ImageView) convertView.findViewById(R.id.iv_star2_icommmed);
                holder.iv_star3_icommmed = (ImageView) convertView.findViewById(R.id.iv_star3_icommmed);
                holder.iv_star4_icommmed = (ImageView) convertView.findViewById(R.id.iv_star4_icommmed);
                holder.iv_star5_icommmed = (ImageView) convertView.findViewById(R.id.iv_star5_icommmed);
                convertView.setTag(holder);
            }else{
                holder = (ItemHolder) convertView.getTag();
            }
            return convertView;
        }
    }
    
    private class ItemHolder{
        private ScrollGridView gv_img_icommed;
        private RoundImageView riv_head_icommed;
        private TextView tv_nick_icommed;
        private TextView tv_time_icommed;
        private TextView tv_content_icommed;
        private ImageView iv_star1_icommmed;
        private ImageView iv_star2_icommmed;
        private ImageView iv_star3_icommmed;
        private ImageView iv_star4_icommmed;
        private ImageView iv_star5_icommmed;
    }

    public void initView() {
        ptlv_commed_list = (PullToRefreshListView) mview.findViewById(R.id.ptlv_commed_list);
        mAdapter = new CommentedAdapter();
        ptlv_commed_list.setAdapter(mAdapter);
        // BOTH enables the pull-down and pull-up callbacks below.
        ptlv_commed_list.setMode(PullToRefreshBase.Mode.BOTH);
        ptlv_commed_list
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Resetting to 1 makes a pull down restart from the first page.
                        mCurrentPage = 1;
                        loadData(mCurrentPage);
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Incremented before the request, so the first pull up asks for page 2.
                        mCurrentPage++;
                        loadData(mCurrentPage);
                    }
                });
        // Supplies the image loader that ImaAdapter.getView uses for each photo.
        requestHelper = RequestHelper.getInstance(mContext);
        // Three cells fill the screen width less 99dp; see the worked number in ImaAdapter.
        wh = (Utils.getScreenWidth((Activity) mContext) - Utils.Dp2Px(mContext, 99))/3;

    }

}
