package com.pellevik.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * The one loading dialog of the app: a spinner over the screen that the user cannot cancel.
 * showProgress needs an Activity context. Showing it again for the same context keeps the dialog
 * already up; for another context the old one is dismissed first.
 */
public class ProgressDialog {

    private static final ProgressDialog INSTANCE = new ProgressDialog();

    private Dialog dialog;

    private ProgressDialog() {
    }

    public static ProgressDialog getInstance() {
        return INSTANCE;
    }

    public void showProgress(Context context) {
        if (dialog != null && dialog.isShowing()
                && ((ContextWrapper) dialog.getContext()).getBaseContext() == context) {
            return;
        }
        hideProgress();
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(context));
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    public void hideProgress() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
