/*
 * Shows a full-width dialog pinned to the bottom of the screen. It has two choice buttons and a
 * cancel button, and reports a tap on the first or second button to a listener as 0 or 1. The
 * chained setters only store labels, colors and the listener in fields. onCreate reads those
 * fields when the dialog is first created, so the setters must be called before the dialog is
 * shown. The constructor's default value decides which button starts highlighted.
 */
package com.garvefen.hp.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;

public class SelectDialog extends AlertDialog {
    private final int VALUE0 = 0;
    private final int VALUE1 = 1;

    /**
     * The default labels are read from the application's string resources when the dialog object
     * is constructed, so the application instance must already exist by then.
     */
    private String mButton1 = XJKApplication.getInstance().getString(R.string.man);
    private String mButton2 = XJKApplication.getInstance().getString(R.string.woman);

    private OnSelectValueListener mListener;
    /**
     * Colors are packed ARGB ints; the 0xFF top byte keeps both button backgrounds fully opaque.
     */
    private int mSelectedColor = 0xFFC9DBED;
    private int mUnselectedColor = 0xFFFFFFFF;
    private int mDefaultValue = 0;


    public SelectDialog(@NonNull Context context, int defaultValue) {
        super(context, R.style.AppDialog);
        mDefaultValue = defaultValue;
    }


    public SelectDialog setOnSelectValueListener(OnSelectValueListener listener) {
        mListener = listener;
        return this;
    }

    public SelectDialog setButton(String text1, String text2) {
        mButton1 = text1;
        mButton2 = text2;
        return this;
    }


    public SelectDialog setButtonColor(int Selected, int unSelected) {
        mSelectedColor = Selected;
        mUnselectedColor = unSelected;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The width comes from the display's pixel width, so the dialog spans the screen whatever
        // width the theme would give it.
        final int width = getContext().getResources().getDisplayMetrics().widthPixels;

        params.width = width;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        window.setAttributes(params);

        setContentView(R.layout.dialog_select);
        initView(mDefaultValue);
    }

    private void initView(int select) {

        Button btn1 = (Button) findViewById(R.id.btn_1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Neither button dismisses the dialog; the listener receives the dialog so it can
                // close it. The listener must be set before either button is tapped.
                mListener.selected(SelectDialog.this, VALUE0);
            }
        });

        Button btn2 = (Button) findViewById(R.id.btn_2);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.selected(SelectDialog.this, VALUE1);
            }
        });

        // Only 0 highlights the first button; any other default, for example 1 or 5, highlights
        // the second.
        if (select == VALUE0) {
            btn1.setBackgroundColor(mSelectedColor);
            btn2.setBackgroundColor(mUnselectedColor);

        } else {
            btn1.setBackgroundColor(mUnselectedColor);
            btn2.setBackgroundColor(mSelectedColor);
        }

        btn1.setText(mButton1);
        btn2.setText(mButton2);


        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() also notifies any OnCancelListener registered on the dialog before it
                // is dismissed.
                cancel();
            }
        });
    }

    public interface OnSelectValueListener {
        void selected(SelectDialog dialog, int value);
    }
}
