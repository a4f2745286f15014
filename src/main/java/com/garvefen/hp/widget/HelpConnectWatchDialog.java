/*
 * Shows a help dialog with an animated GIF from the app assets, chosen by deviceType, plus an OK
 * button that closes it.
 */
package com.garvefen.hp.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.garvefen.hp.R;

import java.io.IOException;

public class HelpConnectWatchDialog extends AlertDialog implements View.OnClickListener {

    private DialogInterface.OnClickListener mSecondListener;
    private String mSecondButton;
    private boolean isOutCanceled = true;
    private int deviceType;

    public HelpConnectWatchDialog(@NonNull Context context, int deviceType) {
        super(context, R.style.AppDialog);
        this.deviceType = deviceType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_help_connect_watch);
        GifView gifView = findViewById(R.id.img_gif);
        try {
            // deviceType 2 picks "jkc_input_helper.gif", and any other value, 1 included, picks
            // "gif_inputwatchnumber.gif". If the asset cannot be opened, the stack trace is
            // printed and the dialog still shows, without a GIF.
            gifView.setGifStream(deviceType == 1 ? getContext().getAssets().open("gif_inputwatchnumber.gif") : deviceType == 2 ? getContext().getAssets().open("jkc_input_helper.gif") : getContext().getAssets().open("gif_inputwatchnumber.gif"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        findViewById(R.id.tv_ok).setOnClickListener(this);
        // isOutCanceled starts as true, so tapping outside closes the dialog.
        setCanceledOnTouchOutside(isOutCanceled);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_ok) {
            dismiss();
        }
    }
}
