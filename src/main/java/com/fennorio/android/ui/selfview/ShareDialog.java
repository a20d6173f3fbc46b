/*
 * Builds an AlertDialog from an inflated layout and exposes five TextViews from it for the caller
 * to wire up before show. It works like SShareDialog but looks up a different set of ids and has
 * no getQr. The getters search the layout each time and return null if the layout lacks an id.
 */
package com.fennorio.android.ui.selfview;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.fennorio.android.R;

/*
  *
  * 分享页面
  *
  */
public class ShareDialog {

    private View dialogView;
    public AlertDialog dialog;

    public ShareDialog(Activity activity, int viewId) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        // A null parent means the layout root's own layout parameters are not applied.
        this.dialogView = (activity.getLayoutInflater()).inflate(viewId, null);
        dialogBuilder.setView(this.dialogView);
        this.dialog = dialogBuilder.create();
        // The back key or a touch outside closes the dialog as well as getDismiss's handler.
        this.dialog.setCancelable(true);
    }

    public TextView getWeChat() {
        return (TextView) this.dialogView.findViewById(R.id.tv_diasha_wenxin);
    }

    public TextView getWXCircle() {
        return (TextView) this.dialogView.findViewById(R.id.tv_diasha_wciecle);
    }

    public TextView getQQ() {
        return (TextView) this.dialogView.findViewById(R.id.tv_diasha_qq);
    }

    public TextView getQzone() {
        return (TextView) this.dialogView.findViewById(R.id.tv_diasha_qqzone);
    }

    public TextView getDismiss() {
        return (TextView) this.dialogView.findViewById(R.id.tv_diasha_dismiss);
    }

    public void show() {
        this.dialog.show();
    }

    public void dismiss() {
        this.dialog.dismiss();
    }
}
