/*
 * Shows an upload progress dialog built from an inflated layout. The caller updates the
 * ProgressBar and percent text from getProgressBar and getPercent while the upload runs, and wires
 * getCancel to stop it. The caller then calls dismiss, which is guarded so that repeated calls do
 * nothing.
 */
package com.fennorio.android.ui.selfview;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennorio.android.R;

/**
 * 上传的对话框
 */


public class UploadDialog {
    private View dialogView;
    public AlertDialog dialog;

    public UploadDialog(Activity activity, int viewId) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        this.dialogView = (activity.getLayoutInflater()).inflate(viewId, null);
        dialogBuilder.setView(this.dialogView);
        this.dialog = dialogBuilder.create();
        // Only outside touches are blocked; the dialog stays cancelable by the back key.
        this.dialog.setCanceledOnTouchOutside(false);
    }

    public ProgressBar getProgressBar(){
        return (ProgressBar) this.dialogView.findViewById(R.id.pb_upload);
    }
    public TextView getPercent(){
        return(TextView) this.dialogView.findViewById(R.id.tv_diaload_perce);
    }
    public TextView getCancel(){
        return(TextView) this.dialogView.findViewById(R.id.tv_diaload_cancel);
    }
    public void show() {
        this.dialog.show();
    }

    public void dismiss() {
        // Skipping when not showing makes dismiss before show, or a second dismiss, a no-op.
        if(null!=dialog &&dialog.isShowing()){
            this.dialog.dismiss();
        }

    }

}
