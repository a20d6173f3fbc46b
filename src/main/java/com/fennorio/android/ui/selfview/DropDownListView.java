package com.fennorio.android.ui.selfview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with an optional "refresh" header and a "load more" footer.
 * <ul>
 * <li>With drop-down enabled a header row is shown; tapping it asks the listener to refresh.
 * With it off there is no header, so item positions are adapter positions.</li>
 * <li>With load-more enabled a footer row is shown. Tapping it, or (with auto load-more) scrolling
 * to it, asks the listener for more while there is more; the owner calls onBottomComplete when
 * done and setHasMore(false) at the end. The footer takes no item clicks.</li>
 * </ul>
 */
public class DropDownListView extends ListView {

    private static final String TEXT_MORE = "点击加载更多";
    private static final String TEXT_LOADING = "正在加载...";
    private static final String TEXT_NO_MORE = "没有更多了";

    private OnHandleListener onHandleListener;

    private boolean isDropDownEnable = true;
    private boolean isLoadMoreEnable = true;
    private boolean isAutoLoadMore = true;
    private boolean isShowFooterWhenNoMore = false;
    private boolean hasMore = true;
    private boolean isLoading = false;

    private TextView headerView;
    private TextView footerView;
    private boolean headerAdded = false;
    private boolean footerAdded = false;

    public interface OnHandleListener {
        void onRefresh();

        void onLoadMore();
    }

    public DropDownListView(Context context) {
        super(context);
        init(context);
    }

    public DropDownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        headerView = createRow(context, "点击刷新");
        headerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onHandleListener != null) {
                    onHandleListener.onRefresh();
                }
            }
        });
        footerView = createRow(context, TEXT_MORE);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only after the user's own scroll ends on the footer, so a short list does not
                // load page after page by itself.
                if (scrollState == SCROLL_STATE_IDLE && isAutoLoadMore && footerAdded
                        && getLastVisiblePosition() >= getCount() - 1) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
        updateHeader();
        updateFooter();
    }

    private TextView createRow(Context context, String text) {
        TextView row = new TextView(context);
        row.setText(text);
        row.setGravity(Gravity.CENTER);
        row.setTextColor(Color.parseColor("#666666"));
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density + 0.5f);
        row.setPadding(pad, pad, pad, pad);
        return row;
    }

    public void setOnHandleListener(OnHandleListener onHandleListener) {
        this.onHandleListener = onHandleListener;
    }

    public void setDropDownEnable(boolean isDropDownEnable) {
        this.isDropDownEnable = isDropDownEnable;
        updateHeader();
    }

    public void setLoadMoreEnable(boolean isLoadMoreEnable) {
        this.isLoadMoreEnable = isLoadMoreEnable;
        updateFooter();
    }

    public void setAutoLoadMore(boolean isAutoLoadMore) {
        this.isAutoLoadMore = isAutoLoadMore;
    }

    public void setShowFooterWhenNoMore(boolean isShowFooterWhenNoMore) {
        this.isShowFooterWhenNoMore = isShowFooterWhenNoMore;
        updateFooter();
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        updateFooter();
    }

    /**
     * The requested load has finished; the footer offers more again if there is more.
     */
    public void onBottomComplete() {
        isLoading = false;
        updateFooter();
    }

    private void loadMore() {
        if (isLoading || !hasMore || !isLoadMoreEnable || onHandleListener == null) {
            return;
        }
        isLoading = true;
        footerView.setText(TEXT_LOADING);
        onHandleListener.onLoadMore();
    }

    private void updateHeader() {
        if (isDropDownEnable && !headerAdded) {
            addHeaderView(headerView, null, false);
            headerAdded = true;
        } else if (!isDropDownEnable && headerAdded) {
            removeHeaderView(headerView);
            headerAdded = false;
        }
    }

    private void updateFooter() {
        boolean show = isLoadMoreEnable && (hasMore || isShowFooterWhenNoMore);
        if (show && !footerAdded) {
            addFooterView(footerView, null, false);
            footerAdded = true;
        } else if (!show && footerAdded) {
            removeFooterView(footerView);
            footerAdded = false;
        }
        if (isLoading) {
            footerView.setText(TEXT_LOADING);
        } else {
            footerView.setText(hasMore ? TEXT_MORE : TEXT_NO_MORE);
        }
    }
}
