package com.garvefen.hp.app.main;

import android.content.Intent;

import com.garvefen.hp.app.ecg.TXJ3RealECGActivity;
import com.garvefen.hp.txj3.mark.MarkController;

class MainActivity$7 implements MarkController.OnMarkStateChangeListener {
    final MainActivity mainActivity;

    MainActivity$7(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onOpen(byte[] data) {
        mainActivity.dismissLoading();
        // The controller is handed over through a static field set before the start; only the raw
        // data travels in the extra.
        TXJ3RealECGActivity.markController = mainActivity.markController;
        mainActivity.startActivity(new Intent(mainActivity, TXJ3RealECGActivity.class)
                .putExtra("data", data));
    }

    @Override
    public void onError(String message) {
        mainActivity.dismissLoading();
        mainActivity.toast(message);
    }
}
