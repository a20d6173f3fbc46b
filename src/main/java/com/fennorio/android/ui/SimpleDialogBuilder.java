/*
 * Wraps an AlertDialog around a layout supplied by the caller and fills it through chainable
 * setters. Each setter finds its view by a fixed id, so the inflated layout must contain that id,
 * or findViewById returns null and setText throws. The constructor sets cancel behaviour from a
 * flag: 0 makes the dialog cancelable, 1 only stops taps outside from closing it, and any other
 * value makes it not cancelable. The dialog field is public, so callers can attach listeners or
 * call show and dismiss directly.
 */
package com.fennorio.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fennorio.android.R;

public class SimpleDialogBuilder {
	 
	private View dialogView;
	
	public AlertDialog dialog;
	
	public SimpleDialogBuilder(Activity context,int the_layout,int canceled) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Inflated with a null parent, so the dialog's window becomes the view's container once it
		// is set on the builder.
		dialogView = context.getLayoutInflater().inflate(
				the_layout, null);
		builder.setView(dialogView);
		dialog = builder.create();
		// With 1, only touch-outside is turned off, and the back key still cancels the dialog.
		if (canceled == 0) {
			dialog.setCancelable(true);
		} else if (canceled == 1) {
			dialog.setCanceledOnTouchOutside(false);
		} else {
			dialog.setCancelable(false);
		}
	}
	
	/**
	 * 
	 * 设置标题
	 * 
	 */
	public SimpleDialogBuilder setTitle(String title) {
		
		TextView tvtile = getTitleView();
		tvtile.setText(title);
		
		return this;
	}
	
	/**
	 * 
	 * 获得Title对象
	 * 
	 */
	public TextView getTitleView() {
		return (TextView) dialogView.findViewById(R.id.title);
	}
	
	/**
	 * 
	 * 设置内容
	 * 
	 */
	public SimpleDialogBuilder setContent(String content) {
		
		TextView tvContent = getContentView();
		tvContent.setText(content);
		
		return this;
	}
	
	/**
	 * 
	 * 获得content对象
	 * 
	 */
	public TextView getContentView() {
		return (TextView) dialogView.findViewById(R.id.content);
	}
	
	/**
	 * 
	 * 设置右按钮文本
	 * 
	 */
	public SimpleDialogBuilder setRightButton(String text) {
		
		Button btn = getRightButtonView();
		btn.setText(text);
		
		return this;
	}
	
	/**
	 * 
	 * 设置左按钮文本
	 * 
	 */
	public SimpleDialogBuilder setLeftButton(String text) {
		
		Button btn = getLeftButtonView();
		btn.setText(text);
		
		return this;
	}

	/**
	 * 
	 * 设置上按钮文本
	 * 
	 */
	public SimpleDialogBuilder setTopButton(String text) {
		
		Button btn = getTopButtonView();
		btn.setText(text);
		
		return this;
	}
	
	/**
	 * 
	 * 设置下按钮文本
	 * 
	 */
	public SimpleDialogBuilder setBottomButton(String text) {
		
		Button btn = getBottomButtonView();
		btn.setText(text);
		
		return this;
	}
	
	/**
	 * 
	 * 获得右按钮对象
	 * 
	 */
	public Button getRightButtonView() {
		return (Button) dialogView.findViewById(R.id.btn_dialog_right);
	}
	
	/**
	 * 
	 * 获得左按钮对象
	 * 
	 */
	public Button getLeftButtonView() {
		return (Button) dialogView.findViewById(R.id.btn_dialog_left);
	}
	
	/**
	 * 
	 * 获得上按钮对象
	 * 
	 */
	public Button getTopButtonView() {
		// The "top" button maps to the btn_delete_cancel id.
		return (Button) dialogView.findViewById(R.id.btn_delete_cancel);
	}
	/**
	 * Returns the button with the btn_delete_sure id, used as the "bottom" button.
	 */
	public Button getBottomButtonView() {
		return (Button) dialogView.findViewById(R.id.btn_delete_sure);
	}
	
	
	
	public CheckBox getCheckBoxView() {
		// The layout must contain a shareCheck view, or this returns null.
		return (CheckBox) dialogView.findViewById(R.id.shareCheck);
	}
	public void show() {
		dialog.show();
	}
	
	public void dismiss() {
		dialog.dismiss();
	}
	
	
}
