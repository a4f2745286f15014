package com.garvefen.hp.app.main;

import android.content.DialogInterface;

class MainActivity$18$1 implements DialogInterface.OnClickListener {
    final MainActivity$18 observer;

    MainActivity$18$1(MainActivity$18 observer) {
        this.observer = observer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
