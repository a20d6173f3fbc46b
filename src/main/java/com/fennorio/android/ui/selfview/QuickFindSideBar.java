/*
 * Draws a column of 29 index labels and turns touches into letter picks. dispatchTouchEvent maps
 * the finger's y to a cell index, and select stores it in choose and notifies the listener only
 * when the index changes. onDraw paints the chosen cell in the highlight colour. choose is the
 * state shared by touch handling and drawing; lifting or cancelling the touch resets it to -1 and
 * clears the grey background.
 */
package com.fennorio.android.ui.selfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical bar of index letters beside a list. While the finger is on it, each letter it moves
 * onto is reported to the listener once.
 */
public class QuickFindSideBar extends View {

    /**
     * The array order is the top-to-bottom order on screen and the index that touch and drawing
     * share. The listener receives these exact strings.
     */
    private static final String[] LETTERS = {
            "↑", "☆", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"
    };

    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The letter under the finger, or -1. */
    private int choose = -1;

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    public QuickFindSideBar(Context context) {
        super(context);
        init();
    }

    public QuickFindSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.onTouchingLetterChangedListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        // Each label gets an equal slice of the height; for example, a 580px bar gives 20px per
        // cell.
        float cellHeight = (float) height / LETTERS.length;
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // This is the offset from the cell top to the text baseline that centres a label
        // vertically. Because ascent is negative, subtracting the mean of ascent and descent moves
        // the baseline down.
        float baseline = cellHeight / 2f - (fm.ascent + fm.descent) / 2f;
        for (int i = 0; i < LETTERS.length; i++) {
            mPaint.setColor(i == choose ? Color.parseColor("#3399FF") : Color.parseColor("#666666"));
            canvas.drawText(LETTERS[i], width / 2f, cellHeight * i + baseline, mPaint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Example: with height 580, y = 45 gives 45 / 580 * 29 = 2.25, which truncates to 2, the
        // "A" cell. select ignores indices outside 0 to 28.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                setBackgroundColor(Color.parseColor("#22000000"));
                select(index);
                break;
            case MotionEvent.ACTION_MOVE:
                select(index);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackgroundColor(Color.TRANSPARENT);
                // Clearing choose removes the highlight on the next draw. It also lets the next
                // touch on the same letter report that letter again.
                choose = -1;
                invalidate();
                break;
            default:
                break;
        }
        // Returning true consumes every event, DOWN included, so this view keeps receiving the
        // MOVE and UP events of the gesture.
        return true;
    }

    private void select(int index) {
        // Skipping an unchanged index means a MOVE within one cell reports nothing, so each letter
        // is sent once each time the finger enters its cell.
        if (index == choose || index < 0 || index >= LETTERS.length) {
            return;
        }
        choose = index;
        invalidate();
        if (onTouchingLetterChangedListener != null) {
            onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
        }
    }
}
