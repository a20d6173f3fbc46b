/*
 * Builds a horizontal counter in code. init creates the "-" button, the number text and the "+"
 * button, and the two click handlers change num and then call changed. changed refreshes the text
 * and notifies the listener if one is set. Changes made before a listener is set are shown but not
 * reported.
 */
package com.fennorio.android.ui.selfview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A counter: "-", the number, "+". It starts at 0 and does not go below 0. Each change tells the
 * listener the new number and a tag of 1 for "+" or -1 for "-".
 */
public class AddAndSubView extends LinearLayout {

    /**
     * Only the two click handlers change the count, and there is no setter, so every new view
     * starts at 0.
     */
    private int num = 0;
    private TextView tvNum;
    private OnNumChangeListener onNumChangeListener;

    public interface OnNumChangeListener {
        /**
         * num is the value after the step, and tag gives the step's direction.
         */
        void onNumChange(View view, int num, int tag);
    }

    public AddAndSubView(Context context) {
        super(context);
        init(context);
    }

    public AddAndSubView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setOnNumChangeListener(OnNumChangeListener onNumChangeListener) {
        this.onNumChangeListener = onNumChangeListener;
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        TextView sub = createButton(context, "-");
        tvNum = new TextView(context);
        tvNum.setGravity(Gravity.CENTER);
        tvNum.setTextColor(Color.parseColor("#333333"));
        tvNum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The number cell is kept at least 32dp wide, so the "+" button stays in place while the
        // count has few digits.
        tvNum.setMinWidth(dp(32));
        tvNum.setText(String.valueOf(num));
        TextView add = createButton(context, "+");

        addView(sub, new LayoutParams(dp(28), dp(28)));
        addView(tvNum, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(add, new LayoutParams(dp(28), dp(28)));

        sub.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // At 0 a tap on "-" does nothing at all: the text does not change and the listener
                // is not called.
                if (num > 0) {
                    num--;
                    changed(-1);
                }
            }
        });
        add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // No upper limit is checked on this side.
                num++;
                changed(1);
            }
        });
    }

    private void changed(int tag) {
        tvNum.setText(String.valueOf(num));
        if (onNumChangeListener != null) {
            onNumChangeListener.onNumChange(this, num, tag);
        }
    }

    private TextView createButton(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.parseColor("#333333"));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        button.setBackgroundColor(Color.parseColor("#EEEEEE"));
        return button;
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded to the nearest pixel. At density 2.75, 28dp gives 28 *
        // 2.75 + 0.5 = 77.5, which truncates to 77.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
