/*
 * Shows a fixed message that Back and outside taps cannot dismiss, and closes itself three seconds
 * after onCreate.
 */
package com.garvefen.hp.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.garvefen.hp.R;

public class CancelReportDialog extends AlertDialog {
    public CancelReportDialog(@NonNull Context context) {
        super(context, R.style.AppDialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cancel_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Posted on a content view, so the dismiss runs on the UI thread 3000 ms later.
        findViewById(R.id.tv_content).postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 3000);
    }
}
