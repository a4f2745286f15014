/*
 * Shows a bottom-styled dialog with an icon, a hint and a confirm button, all built in the
 * constructor from default values. Chained setters can replace those defaults: each stores the
 * value and updates the already-bound view, so it takes effect even after construction. Confirm
 * dismisses and then runs the optional Runnable, while the cancel icon only dismisses.
 */
package com.garvefen.hp.app.ecg.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.DrawableRes;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseDialog;

public class NoPayDialog extends BaseDialog {

    @DrawableRes
    private int imgSrc = R.mipmap.doctor;
    private CharSequence hintText = "你当前还有未完成的订单\n请完成后再咨询";
    private CharSequence confirmText = "去支付";
    private Runnable onClick;

    private final ImageView ivIcon;
    private final TextView tvHint;
    private final TextView tvConfirm;

    public NoPayDialog(Context context) {
        super(context, R.style.Dialog_Bottom);
        View root = View.inflate(context, R.layout.dialog_no_pay, null);
        ivIcon = root.findViewById(R.id.iv_no_pay_icon);
        tvHint = root.findViewById(R.id.tv_no_pay_hint);
        tvConfirm = root.findViewById(R.id.tv_no_pay_confirm);
        ImageView ivCancel = root.findViewById(R.id.iv_no_pay_cancel);

        ivIcon.setImageResource(imgSrc);
        tvHint.setText(hintText);
        tvConfirm.setText(confirmText);

        // Dismisses before running the callback, so a null onClick simply closes the dialog.
        tvConfirm.setOnClickListener(v->{
            dismiss();
            if (onClick != null) {
                onClick.run();
            }
        });

        ivCancel.setOnClickListener(v -> {
            dismiss();
        });

        setContentView(root);
    }

    public NoPayDialog setImgSrc(@DrawableRes int imgSrc) {
        this.imgSrc = imgSrc;
        if(ivIcon != null) {
            ivIcon.setImageResource(this.imgSrc);
        }
        return this;
    }

    public NoPayDialog setHintText(CharSequence hintText) {
        this.hintText = hintText;
        if(tvHint != null)
            tvHint.setText(this.hintText);
        return this;
    }

    public NoPayDialog setConfirmText(CharSequence confirmText) {
        this.confirmText = confirmText;
        if(tvConfirm != null) {
            tvConfirm.setText(this.confirmText);
        }
        return this;
    }

    /**
     * Unlike the other setters, this only stores the Runnable. It is read at click time, so it can
     * be set at any point before confirm.
     */
    public NoPayDialog setOnConfirm(Runnable onClick){
        this.onClick = onClick;
        return this;
    }

    @Override
    public void show() {
        // Orientation is checked on every show. Landscape uses 14sp hint text and 0.3f for
        // showAtCenter; portrait uses 18sp and 0.8f. Both are applied before super.show runs.
        if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            tvHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            showAtCenter(0.3f);
        } else {
            tvHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            showAtCenter(0.8f);
        }
        super.show();
    }
}
