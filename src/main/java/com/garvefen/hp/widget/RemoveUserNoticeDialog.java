/*
 * Asks the user to confirm removing a user, with a cancel icon and a remove icon. Both icons close
 * the dialog first and then tell the listener false or true. The back key also closes it, but that
 * path goes through neither branch, so the listener is not called; touches outside do nothing.
 */
package com.garvefen.hp.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.garvefen.hp.R;

/**
 * 移除用户弹出框
 */
public class RemoveUserNoticeDialog extends AlertDialog implements View.OnClickListener {
    private Context mContext;
    private RemoveUserDialogClickListen mClickListen;

    public RemoveUserNoticeDialog(Context context) {
        super(context, R.style.AppDialog);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_remove_user_notice);
        setCancelable(true);
        // Outside touches are ignored, while setCancelable(true) still lets the back key close the
        // dialog.
        setCanceledOnTouchOutside(false);
        findViewById(R.id.iv_cancel).setOnClickListener(this);
        findViewById(R.id.iv_remove).setOnClickListener(this);
    }

    public void setBtnClickListen(RemoveUserDialogClickListen clickListen) {
        mClickListen = clickListen;
    }

    @Override
    public void onClick(View v) {
        // Both branches dismiss first, so the listener sees a closed dialog and may open another
        // one.
        switch (v.getId()) {
            case R.id.iv_cancel:
                dismiss();
                if (mClickListen != null) {
                    mClickListen.onBtnClick(false);
                }
                break;
            case R.id.iv_remove:
                dismiss();
                if (mClickListen != null) {
                    mClickListen.onBtnClick(true);
                }
                break;
        }
    }

    public interface RemoveUserDialogClickListen {

        void onBtnClick(boolean isConfirm);
    }
}
