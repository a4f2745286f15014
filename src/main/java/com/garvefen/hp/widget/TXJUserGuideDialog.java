/*
 * Shows a usage-guide video in an AlertDialog with a JCVideoPlayerStandard. onCreate inflates the
 * layout, wires the close button and prepares the player with a fixed video address. Playback is
 * released both on the close button and in onStop.
 */
package com.garvefen.hp.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.garvefen.hp.R;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

/**
 * 使用说明视频弹窗
 */
public class TXJUserGuideDialog extends AlertDialog implements View.OnClickListener {

    /**
     * Bound in onCreate, so it is null until the dialog is first shown.
     */
    private JCVideoPlayerStandard mVideoPlayer;

    public TXJUserGuideDialog(Context context) {
        super(context, R.style.AppDialog);
    }

    public TXJUserGuideDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setData(String videoUrl, String imgUrl) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_txj_user_guide);
        mVideoPlayer = (JCVideoPlayerStandard) findViewById(R.id.video_play);
        findViewById(R.id.ll_close).setOnClickListener(this);

        // Prepares the player with a fixed address and an empty title; setData's arguments do not
        // reach this call.
        mVideoPlayer.setUp("http://2449.vod.myqcloud.com/2449_22ca37a6ea9011e5acaaf51d105342e3.f20.mp4", 1, "");

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Release playback however the dialog is dismissed (back, outside tap or close button).
        JCVideoPlayer.releaseAllVideos();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_close:
                // Released before dismiss; onStop releases again, which covers back presses and
                // outside taps too.
                JCVideoPlayer.releaseAllVideos();
                this.dismiss();
                break;
        }
    }
}
