package com.dorlenix.app.tool;

import android.app.ProgressDialog;
import android.content.Context;

/** A spinning progress dialog with a message, shown until dismissProgress. */
public class ProgressDialogUtil {
    private ProgressDialog dialog;

    public void showProgress(Context context, String text) {
        dialog = ProgressDialog.show(context, null, text, true, false);
    }

    public void dismissProgress() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
