package com.garvefen.hp.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.garvefen.hp.R;

/**
 * 开通 / 激活 VIP 成功的提示框。点“确定”关闭，调用方在 OnDismissListener 里做后续处理。
 */
public class VipSuccessDialog extends AlertDialog implements View.OnClickListener {

    public VipSuccessDialog(Context context) {
        super(context, R.style.AppDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_vip_success);
        // 只能点确定关闭，保证后续处理在用户看到提示之后才进行
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        findViewById(R.id.tv_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_ok) {
            dismiss();
        }
    }
}
