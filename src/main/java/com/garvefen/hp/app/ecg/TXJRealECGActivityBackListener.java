/*
 * Handles a back press reported by the waiting dialog by asking whether to abandon the ECG
 * download. Confirming clears the activity's pending timeout message, hides the loading indicator
 * and finishes the activity, while cancelling only closes the prompt.
 */
package com.garvefen.hp.app.ecg;

import android.content.DialogInterface;

import com.garvefen.hp.R;
import com.garvefen.hp.widget.CustomDialog;
import com.garvefen.hp.widget.WaittingDialog;

class TXJRealECGActivityBackListener implements WaittingDialog.OnBackListener {

    final TXJRealECGActivity activity;

    TXJRealECGActivityBackListener(TXJRealECGActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleBackPress() {
        // The dialog is built inside runOnUiThread, so it works whichever thread calls
        // handleBackPress.
        activity.runOnUiThread(() -> {
            final CustomDialog dialog = new CustomDialog(activity);
            dialog.setFirstButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog1, int which) {
                    // Message code 8 is removed before finishing so a queued timeout is not
                    // handled after the user has chosen to leave.
                    activity.mTimeOutHandler.removeMessages(8);
                    activity.dismissLoading();
                    dialog.dismiss();
                    activity.doFinish();
                }
            });
            dialog.setSecondButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog1, int which) {
                    dialog.dismiss();
                }
            });
            dialog.setContent(activity.getString(R.string.txj_realecg_quit_download_tips));
            dialog.show();
        });
    }
}
