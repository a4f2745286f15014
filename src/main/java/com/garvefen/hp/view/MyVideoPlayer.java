/*
 * Passes both constructors straight to JCVideoPlayerStandard, so all playback and controls come
 * from that library class.
 */
package com.garvefen.hp.view;

import android.content.Context;
import android.util.AttributeSet;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

/**
 * 用户指引视频播放器，基于节操播放器的标准界面（封面图 thumbImageView、setUp(url, screen, title)）。
 */
public class MyVideoPlayer extends JCVideoPlayerStandard {

    public MyVideoPlayer(Context context) {
        super(context);
    }

    public MyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
