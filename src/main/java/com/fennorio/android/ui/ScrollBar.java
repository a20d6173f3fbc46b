/*
 * A HorizontalScrollView that reports when scrolling stops: startTrack records the offset, then
 * polls it every 100 ms until two readings match and notifies the listener.
 */
package com.fennorio.android.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ScrollBar extends HorizontalScrollView {
    private OnScrollStopListener scrollStopListener = null;
    private int position;

    // 每100ms检查一次滚动位置，位置不再变化时通知监听者
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            int newPosition = getScrollX();

            // Equal readings 100 ms apart count as stopped; otherwise the new offset is stored and
            // another check is scheduled.
            if(position - newPosition == 0){

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reports the final offset with status 0.
                        scrollStopListener.onScrollStopped(ScrollBar.this.position, 0);
                    }
                }, 1);

            }else{
                position = getScrollX();
                ScrollBar.this.postDelayed(runnable, 100);
            }
        }
    };

    public ScrollBar(Context context) {
        super(context);
    } //constructors

    public ScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void startTrack(){
        if(scrollStopListener == null){
            // With no listener set, the hosting Context must implement OnScrollStopListener, or
            // this cast throws ClassCastException.
            scrollStopListener = (OnScrollStopListener)getContext();
        }

        position = getScrollX();
        this.postDelayed(runnable, 100);
    }

    public interface OnScrollStopListener{
        void onScrollStopped(int position, int status);
    }
}
