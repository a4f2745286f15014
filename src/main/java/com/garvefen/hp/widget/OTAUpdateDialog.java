/*
 * Configurable update dialog with a title, content text, up to two buttons, an optional "don't
 * show" row and a close icon. Builder-style setters store values that onCreate reads once when it
 * inflates the layout, so they must be called before the dialog is first shown. Only
 * setCanceledOnTouchOut and setDismissCallback act on the dialog straight away. Button taps go
 * through this class's onClick, which passes them to the matching DialogInterface listener with
 * which set to 0 or 1.
 */
package com.garvefen.hp.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvefen.hp.R;

public class OTAUpdateDialog extends AlertDialog implements View.OnClickListener {


    private String mTitle;
    private String mContent;
    private String mFirstButton;
    private DialogInterface.OnClickListener mFirstListener;
    private String mSecondButton;
    private DialogInterface.OnClickListener mSecondListener;
    private boolean isOutCanceled = true;
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * -1 means not set. onCreate treats it, and any value other than VISIBLE or INVISIBLE, as
     * GONE.
     */
    private int mDontShowVisible = -1;
    /**
     * Read only in onCreate, where false disables the second button and greys its text.
     */
    private boolean mDontShowEnabled = true;


    public OTAUpdateDialog(@NonNull Context context) {
        super(context, R.style.AppDialog);
    }

    public OTAUpdateDialog setTitle(String title) {
        mTitle = title;
        return this;
    }

    public OTAUpdateDialog setContent(String content) {
        mContent = content;
        return this;
    }

    public OTAUpdateDialog setFirstButton(String first, DialogInterface.OnClickListener listener) {
        mFirstButton = first;
        mFirstListener = listener;
        return this;
    }

    /**
     * Stores the listener and registers it with the dialog at once.
     */
    public OTAUpdateDialog setDismissCallback(DialogInterface.OnDismissListener onDismissListener) {
        dismissListener = onDismissListener;
        this.setOnDismissListener(onDismissListener);
        return this;
    }

    public OTAUpdateDialog setSecondButton(String second, DialogInterface.OnClickListener listener) {
        mSecondListener = listener;
        mSecondButton = second;
        return this;
    }

    public OTAUpdateDialog setDontShowVisible(int visible) {
        mDontShowVisible = visible;
        return this;
    }

    /**
     * Sets the outside-touch behaviour that onCreate applies.
     */
    public OTAUpdateDialog(@NonNull Context context, boolean isOutCanceled) {
        this(context);
        this.isOutCanceled = isOutCanceled;
    }

    public OTAUpdateDialog setCanceledOnTouchOut(boolean isOut) {
        // Applied now and also stored, because onCreate applies isOutCanceled again.
        this.isOutCanceled = isOut;
        setCanceledOnTouchOutside(isOut);
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ota_update);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        TextView tvContent = (TextView) findViewById(R.id.tv_content);
        View btnLine = findViewById(R.id.btn_line);

        TextView tvFirstButton = (TextView) findViewById(R.id.tv_first);
        TextView tvSecondButton = (TextView) findViewById(R.id.tv_second);
        LinearLayout llDontShow = (LinearLayout) findViewById(R.id.ll_dont_show);

        ImageView cancel = (ImageView) findViewById(R.id.cancle);
        setCanceledOnTouchOutside(isOutCanceled);
        if (mTitle != null) {
            tvTitle.setText(mTitle);
        }

        // Content is set unconditionally, while a null title keeps the layout text.
        tvContent.setText(mContent);
        // A null label hides that button and the divider between the buttons; an empty string
        // still shows the button.
        if (mFirstButton != null) {
            tvFirstButton.setText(mFirstButton);
            tvFirstButton.setOnClickListener(this);
        } else {
            tvFirstButton.setVisibility(View.GONE);
            btnLine.setVisibility(View.GONE);
        }
        if (mSecondButton != null) {
            tvSecondButton.setText(mSecondButton);
            tvSecondButton.setOnClickListener(this);
        } else {
            tvSecondButton.setVisibility(View.GONE);
            btnLine.setVisibility(View.GONE);
        }

        // For example, setDontShowVisible(View.INVISIBLE) hides the row but keeps its space, while
        // the default -1 removes it.
        if (mDontShowVisible == View.VISIBLE) {
            llDontShow.setVisibility(View.VISIBLE);
        } else if (mDontShowVisible == View.INVISIBLE) {
            llDontShow.setVisibility(View.INVISIBLE);
        } else {
            llDontShow.setVisibility(View.GONE);
        }
        // Applied whether or not the second button is visible.
        tvSecondButton.setEnabled(mDontShowEnabled);
        if (!mDontShowEnabled) {
            tvSecondButton.setTextColor(Color.LTGRAY);
        }

        // The close icon dismisses without calling either button listener. A listener registered
        // through setDismissCallback still runs.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id because both buttons share this listener.
        switch (v.getId()) {
            case R.id.tv_first:
                mFirstListener.onClick(this, 0);
                break;
            case R.id.tv_second:
                mSecondListener.onClick(this, 1);
                break;
        }
    }

    /**
     * Works only before onCreate, since the flag is not reapplied afterwards.
     */
    public void setSecondButtonEnable(boolean enable) {
        mDontShowEnabled = enable;
    }
}
