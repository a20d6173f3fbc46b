/*
 * Wraps an AlertDialog whose content is a layout inflated from the resource id given to the
 * constructor. Callers fetch the TextViews inside that layout, attach click handlers, then call
 * show and later dismiss. Each getter searches the inflated layout on every call, so the layout
 * passed in must contain these ids, or findViewById returns null.
 */
package com.fennorio.android.ui.selfview;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.fennorio.android.R;

/**
 *
 * 分享页面
 *
 */
public class SShareDialog {

    private View dialogView;
    public AlertDialog dialog;

    public SShareDialog(Activity activity, int viewId) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        // Inflated with a null parent, so the root's own layout parameters are dropped and the
        // dialog window decides its size.
        this.dialogView = (activity.getLayoutInflater()).inflate(viewId, null);
        dialogBuilder.setView(this.dialogView);
        this.dialog = dialogBuilder.create();
        // Cancelable lets the back key or a touch outside close the dialog without going through
        // dismiss.
        this.dialog.setCancelable(true);
    }

    public TextView getWeChat() {
        return (TextView) this.dialogView.findViewById(R.id.tv_sdiasha_wenxin);
    }

    public TextView getWXCircle() {
        return (TextView) this.dialogView.findViewById(R.id.tv_sdiasha_wciecle);
    }

    public TextView getQQ() {
        return (TextView) this.dialogView.findViewById(R.id.tv_sdiasha_qq);
    }

    public TextView getQzone() {
        return (TextView) this.dialogView.findViewById(R.id.tv_sdiasha_qqzone);
    }

    public TextView getQr() {
        return (TextView) this.dialogView.findViewById(R.id.tv_sdiasha_qr);
    }

    public TextView getDismiss() {
        return (TextView) this.dialogView.findViewById(R.id.tv_sdiasha_dismiss);
    }

    public void show() {
        this.dialog.show();
    }

    public void dismiss() {
        this.dialog.dismiss();
    }
}
