/*
 * Shows a title and a message in a Dialog configured through chained setters that return this. The
 * text is only stored by the setters and applied to the layout in onCreate, so setTitle and
 * setContent must be called before the first show. Outside-touch cancel defaults to true. A back
 * press cancels the dialog before any back listener runs.
 */
package com.garvefen.hp.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.TextView;

import com.garvefen.hp.R;

/**
 * 弹窗
 */
public class TipsDialog extends Dialog {

    private WaittingDialog.OnBackListener mOnBackListener;
    private String mTitle;
    private String mContent;
    /**
     * Kept in a field so onCreate can re-apply it; default true lets an outside tap close the
     * dialog.
     */
    private boolean isOutCanceled = true;

    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Overloads Dialog.setTitle(CharSequence) for String arguments; it only stores text for the
     * layout's title view and does not set the window title.
     */
    public TipsDialog setTitle(String mTitle) {
        this.mTitle = mTitle;
        return this;
    }

    public TipsDialog setContent(String mContent) {
        this.mContent = mContent;
        return this;
    }

    /**
     * Registered with the Dialog immediately, so it fires on any dismissal, including outside taps
     * and back presses.
     */
    public TipsDialog setDismissCallback(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        setOnDismissListener(dismissListener);
        return this;
    }

    public TipsDialog(@NonNull Context context) {
        super(context, R.style.AppDialog);
    }

    public TipsDialog(@NonNull Context context, boolean isOutCanceled) {
        this(context);
        this.isOutCanceled = isOutCanceled;
    }

    /**
     * Applied right away and also stored, so the value survives into onCreate.
     */
    public TipsDialog setCanceledOnTouchOut(boolean isOutCanceled) {

        this.isOutCanceled = isOutCanceled;
        setCanceledOnTouchOutside(isOutCanceled);
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tips_dialog);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        TextView tvContent = (TextView) findViewById(R.id.tv_content);
        setCanceledOnTouchOutside(isOutCanceled);
        // A null title leaves the layout's own title text; the content is set even when null.
        if (mTitle != null) {
            tvTitle.setText(mTitle);
        }
        tvContent.setText(mContent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mOnBackListener != null) {
            mOnBackListener.handleBackPress();
        }
    }

    /**
     * Takes WaittingDialog's listener type, so callers implement that interface rather than the
     * nested one below.
     */
    public void setBackListener(WaittingDialog.OnBackListener onBackListener) {
        this.mOnBackListener = onBackListener;
    }

    public interface OnBackListener {
        void handleBackPress();
    }
}
