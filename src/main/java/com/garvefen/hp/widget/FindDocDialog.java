/*
 * Shows a dialog with two icon buttons. Each one dismisses the dialog first and then reports which
 * was tapped, true for the cancel icon and false for the remove icon. Back closes it without any
 * callback, while an outside touch does not close it.
 */
package com.garvefen.hp.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.garvefen.hp.R;

public class FindDocDialog extends AlertDialog implements View.OnClickListener{
    private ClickListener mClickListen;
    public FindDocDialog(Context context) {
        super(context, R.style.AppDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_find_doc);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        findViewById(R.id.iv_cancel).setOnClickListener(this);
        findViewById(R.id.iv_remove).setOnClickListener(this);
    }

    /**
     * Returns this so the call can be chained on construction; a null listener just means taps
     * only dismiss.
     */
    public FindDocDialog setBtnClickListen(ClickListener listen){
        this.mClickListen = listen;
        return this;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_cancel:
                dismiss();
                if (mClickListen != null){
                    mClickListen.onBtnClick(true);
                }
                break;

            case R.id.iv_remove:
                dismiss();
                if (mClickListen != null){
                    mClickListen.onBtnClick(false);
                }
                break;
        }
    }

    public interface ClickListener{
        void onBtnClick(boolean isCance);
    }
}
