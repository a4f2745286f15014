/*
 * Builds a title/message dialog with up to two buttons through chained setters. Most of them only
 * store fields, which onCreate reads, so they must be called before the first show.
 * setCanceledOnTouchOut and setDismissCallback also apply right away. A button whose text was
 * never set is hidden along with the divider, and each visible button forwards taps to its
 * DialogInterface.OnClickListener with which set to 0 or 1.
 */
package com.garvefen.hp.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.garvefen.hp.R;

public class FindPhoneDialog extends AlertDialog implements View.OnClickListener{

    private String mTitle;
    private String mContent;
    private String mFirstButton;
    private String mSecondButton;
    private DialogInterface.OnClickListener mFirstListener;
    private DialogInterface.OnClickListener mSecondListener;

    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Defaults to true; the two-argument constructor or setCanceledOnTouchOut can change it, and
     * onCreate applies it again.
     */
    private boolean isOutCanceled = true;

    public FindPhoneDialog(@NonNull Context context) {
        super(context, R.style.AppDialog);
    }

    /**
     * Being an overload taking String, this is picked for String arguments, so it only stores the
     * title for onCreate and never calls the base setTitle.
     */
    public FindPhoneDialog setTitle(String title){
        this.mTitle = title;
        return this;
    }
    public FindPhoneDialog setContent(String content){
        this.mContent = content;
        return this;
    }

    public FindPhoneDialog setFirstButton(String text, OnClickListener listener){
        this.mFirstButton = text;
        this.mFirstListener = listener;
        return this;
    }

    public FindPhoneDialog setDismissCallback(DialogInterface.OnDismissListener dismissListener){
        this.dismissListener = dismissListener;
        // Also registers the listener on the dialog, so it runs on every dismissal, whether from a
        // button's listener, back or an outside touch.
        this.setOnDismissListener(dismissListener);
        return this;
    }

    public FindPhoneDialog setSecondButton(String text, OnClickListener listener){
        this.mSecondListener = listener;
        this.mSecondButton = text;
        return this;
    }
    public FindPhoneDialog(@NonNull Context context, boolean isOutCanceled) {
        this(context);
        this.isOutCanceled = isOutCanceled;
    }

    public FindPhoneDialog setCanceledOnTouchOut(boolean canceled){
        this.isOutCanceled = canceled;
        this.setCanceledOnTouchOutside(isOutCanceled);
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_find_phone);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        TextView tvContent = (TextView) findViewById(R.id.tv_content);
        View btnLine = findViewById(R.id.btn_line);
        TextView tvButton1 = (TextView) findViewById(R.id.tv_cancel);
        TextView tvButton2 = (TextView) findViewById(R.id.tv_ok);
        this.setCanceledOnTouchOutside(isOutCanceled);
        if (mTitle != null)
            tvTitle.setText(mTitle);
        // Unlike the title, the message is set even when null, which leaves the text empty.
        tvContent.setText(mContent);
        if (mFirstButton != null){
            tvButton1.setText(mFirstButton);
            tvButton1.setOnClickListener(this);
        } else {
            tvButton1.setVisibility(View.GONE);
            // The divider between the buttons is hidden when either button is missing, because it
            // only makes sense with both. For example, with only a second button set, just
            // tvButton2 shows, with no line.
            btnLine.setVisibility(View.GONE);
        }

        if (mSecondButton != null){
            tvButton2.setText(mSecondButton);
            tvButton2.setOnClickListener(this);
        } else {
            tvButton2.setVisibility(View.GONE);
            btnLine.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        // Click handlers are only attached to buttons that have text, so each case here runs only
        // for a button that was configured. Its listener is not dismissed automatically; closing
        // is up to that listener.
        switch (v.getId()) {
            case R.id.tv_cancel:
                mFirstListener.onClick(this, 0);
                break;

            case R.id.tv_ok:
                mSecondListener.onClick(this, 1);
                break;
        }
    }
}
