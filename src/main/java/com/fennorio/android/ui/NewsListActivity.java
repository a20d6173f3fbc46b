/*
 * Shows a pull-to-refresh list of notification messages built from local sample data, where a long
 * press offers to delete an entry. onCreate calls initView, which binds the views, shows a
 * one-time hint tracked in shared preferences, wires the back button and then sets up the adapter,
 * and that setup fills the list once. mMsgs is the one list shared by load, the adapter and the
 * delete dialog, and each change to it is followed by notifyDataSetChanged. Pulling down clears
 * and refills the list, while pulling up appends four more sample entries.
 */
package com.fennorio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennorio.android.R;
import com.fennorio.android.util.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class NewsListActivity extends BaseActivity{
 
	//通知信息数据集合
	private List<Data> mMsgs = new ArrayList<Data>();
	private PullToRefreshListView mListview;//ListView视图
	private NewsAdapter mAdapter;//ListView中消息数据的适配器
	private int currentPage = 1;//当前页


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_orders);
		this.initView();
	}
	
	/**
     * 加载消息数据（本地示例数据）
     */
	public void load() {
		// The refresh indicator is ended before the entries are added, so a pull finishes even
		// though the data is produced synchronously.
		mListview.onRefreshComplete();
		// Adds four entries with tags 0 to 3, one for each icon case in getView; even tags are
		// marked read, so entries 0 and 2 hide the unread dot and entries 1 and 3 show it.
		for(int i=0;i<4;i++){
			Data data=new Data();
			data.setContent("滴滴吧，滴滴吧，滴滴吧，滴滴吧，滴滴吧");
			data.setTag(i);
			if(i%2==0){
				data.setIsRead(true);
			}else{
				data.setIsRead(false);
			}
			mMsgs.add(data);
		}
	}
	
	
	public void setNewRead() {
	}
	
	/**
	 * 删除通知信息方法
	 */
    public void deleteNew(final int  position){
            // The top button only closes the dialog, while the bottom button removes the entry at
            // position from mMsgs, refreshes the adapter and then closes the dialog.
            final SimpleDialogBuilder dialog= new SimpleDialogBuilder(NewsListActivity.this,R.layout.dialog_delete_item,0);
            dialog.setBottomButton("删除此消息");
            dialog.setTopButton("以后再说");
            dialog.getTopButtonView().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
            dialog.getBottomButtonView().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// position is the adapter index captured when the row was bound in getView.
					mMsgs.remove(position);
		            mAdapter.notifyDataSetChanged();
		            dialog.dismiss();
				}
			});
        dialog.show();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void findViewWithId() {
		mTvTitle = (TextView) this.findViewById(R.id.tv_common_btitle);
		mBtnBack = (ImageButton) this.findViewById(R.id.ib_common_bback);
		mTvAction = (TextView) this.findViewById(R.id.tv_common_baction);
		mListview = (PullToRefreshListView) this.findViewById(R.id.list);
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
		// Mode BOTH enables both gestures handled by the listener below: pull-down resets and
		// reloads, pull-up appends.
		mListview.setMode(PullToRefreshBase.Mode.BOTH);
        mAdapter = new NewsAdapter();
        mListview.setAdapter(mAdapter);
        mListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            	// Clearing before load means a pull-down leaves exactly four sample entries, while
            	// a pull-up keeps the existing ones, so the list grows by four on each pull-up.
            	mMsgs.clear();
				load();
				mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            	load();
				mAdapter.notifyDataSetChanged();
            }
        });
        // Initial fill; it runs after the adapter is attached so that notifyDataSetChanged reaches
        // the list.
        load();
        mAdapter.notifyDataSetChanged();
	}

	@Override
	public void initView() {
		// Views must be found before the listeners and the adapter use them. The hint shows while
		// the stored value is still the default no, and saving yes stops it from showing again.
		findViewWithId();
        if(Utils.getSpString(NewsListActivity.this, "FIRST_INTALL", "no").equals("no")){
            this.showToast("可长按删除消息哦！");
            Utils.saveSpString(NewsListActivity.this, "FIRST_INTALL", "yes");
        }
        setControlsListener();
        setControlsAdapter();
        mTvTitle.setText("消息");
        mTvAction.setVisibility(View.GONE);
        showNetWorkState();
        showProgress();
	}
	
	/**
	 * Adapter that reads mMsgs directly by position; getItemId reports 0 for every row.
	 */
	private class NewsAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return mMsgs.size();
        }
        @Override
        public Object getItem(int position)
        {
            return mMsgs.get(position);
        }
        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ItemHolder holder;
            // A recycled row reuses the ItemHolder kept in its tag, so findViewById runs only when
            // a row is first inflated.
            if(convertView == null){
            	holder = new ItemHolder();
                convertView = View.inflate(NewsListActivity.this, R.layout.item_msg, null);
                holder.iv_msgi_img=(ImageView)convertView.findViewById(R.id.iv_msgi_img);
                holder.iv_msgi_point=(ImageView)convertView.findViewById(R.id.iv_msgi_point);
                holder.tv_imsg_title=(TextView)convertView.findViewById(R.id.tv_imsg_title);
                holder.tv_imsg_content=(TextView)convertView.findViewById(R.id.tv_imsg_content);
                convertView.setTag(holder);
            }else{
            	holder = (ItemHolder)convertView.getTag();
            }
            Data data = mMsgs.get(position);
            holder.tv_imsg_content.setText(data.getContent());
            // A tag outside 0 to 3 leaves the image unchanged, which for a recycled row is the
            // icon of the entry it showed before.
            switch (data.getTag()) {
			case 0:
				holder.iv_msgi_img.setImageResource(R.drawable.dd_msg_coupon);
				break;
			case 1:
				holder.iv_msgi_img.setImageResource(R.drawable.dd_msg_remind);
				break;
			case 2:
				holder.iv_msgi_img.setImageResource(R.drawable.dd_msg_activity);
				break;
			case 3:
				holder.iv_msgi_img.setImageResource(R.drawable.dd_msg);
				break;
			}
            // The dot is made INVISIBLE rather than GONE, so the row keeps the same layout for
            // read and unread entries.
            if(data.isRead()){
            	holder.iv_msgi_point.setVisibility(View.INVISIBLE);
            }else{
            	holder.iv_msgi_point.setVisibility(View.VISIBLE);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
            // Listeners are attached again on every bind so a recycled row refers to its current
            // position; returning false reports the long press as not consumed.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					deleteNew(position);
					return false;
				}
			});
            return convertView;
        }
    }
	private class ItemHolder{
		private ImageView iv_msgi_img,iv_msgi_point;
		private TextView tv_imsg_title,tv_imsg_content;
	}
	
	/**
	 * Plain message model in which tag picks the icon and isRead controls the unread dot; load
	 * does not set id.
	 */
	public class Data {
		public long id;
		public int tag;
		public String content;
		public boolean isRead;
		
		public long getId() {
			return id;
		}
		public void setId(long id) {
			this.id = id;
		}
		public int getTag() {
			return tag;
		}
		public void setTag(int tag) {
			this.tag = tag;
		}
		public String getContent() {
			return content;
		}
		public void setContent(String content) {
			this.content = content;
		}
		public boolean isRead() {
			return isRead;
		}
		public void setIsRead(boolean isRead) {
			this.isRead = isRead;
		}
	}
	
}
