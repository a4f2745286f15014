/*
 * Centred dialog that shows a fixed message beside an ArcCircleProgressView, which is started as
 * soon as the layout is built. The message is set at construction and cannot be changed
 * afterwards.
 */
package com.garvefen.hp.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.view.ArcCircleProgressView;

public class ProgressDialog extends AlertDialog {
    private String mContent;
    private ArcCircleProgressView mProgressView;
    private TextView mTvContent;


    public ProgressDialog(Context context, String content) {
        super(context, R.style.AppDialog);
        mContent = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);
        setContentView(R.layout.dialog_progress);
        // Outside taps do not close it. The back key still can, because cancelable is left at its
        // default here.
        setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView() {
        mTvContent = (TextView) findViewById(R.id.tv_content);
        mProgressView = (ArcCircleProgressView) findViewById(R.id.arc_progress);
        // start() is called from onCreate, which runs once per dialog instance, so showing the
        // same dialog again does not call it again.
        mProgressView.start();
        mTvContent.setText(mContent);
    }

}
