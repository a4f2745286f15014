/*
 * Plays a user-guide video chosen by an intent extra and taken from AdInfo rows stored in the
 * local database. If no matching row exists, the activity finishes at once. A cached file is
 * played with its first frame as the thumbnail; otherwise the remote URL is streamed while a
 * download starts, and downloadSuccess fills in the thumbnail. Both the close button and the back
 * key release all players before finishing.
 */
package com.garvefen.hp.app.user;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.garvefen.hp.R;
import com.garvefen.hp.app.main.NewGuideGifDownLoad;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.ble.FileUtils;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.AdInfo;
import com.garvefen.hp.view.MyVideoPlayer;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerManager;

import java.io.File;
import java.util.List;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class TxjUserGuideActivity extends BaseActivity implements NewGuideGifDownLoad.DownLoadListener {
    /**
     * Intent key for the int video type; 4 is used when the extra is absent.
     */
    public static final String EXT_VIDEOS_TYPE = "ext_videos_type";
    private ImageView mIvVideo;
    /**
     * The first matching row, or null when none matched.
     */
    private AdInfo mVideoInfo;
    private int mVideoType;
    private ConstraintLayout mClVideoTop;
    private MyVideoPlayer mVideoPlayer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_txj_user_guide);
        mVideoPlayer = (MyVideoPlayer) findViewById(R.id.video_play);
        mIvVideo = (ImageView) findViewById(R.id.iv_video);
        mClVideoTop = (ConstraintLayout) findViewById(R.id.cl_video_top);
        // onClick below handles this view.
        findViewById(R.id.ll_close).setOnClickListener(this);
        initData();
    }

    private void initData() {
        mVideoType = getIntent().getIntExtra(EXT_VIDEOS_TYPE, 4);
        List<AdInfo> videoList = DataBaseHelper.getInstance().queryAll(AdInfo.class);
        if (videoList != null && videoList.size() > 0) { // 数据库中寻找对应类型的视频
            for (int i = 0; i < videoList.size(); i++) {
                // Only location type 0 rows qualify, and the break keeps the first match.
                if (videoList.get(i).getAdvertLocationType() == 0 && videoList.get(i).getNewsType() == mVideoType) {
                    mVideoInfo = videoList.get(i);
                    break;
                }
            }
        }
        // Finishing here also ensures a download is only started with a non-null mVideoInfo, which
        // downloadSuccess relies on.
        if (mVideoInfo == null) {
            finish();
        } else {
            // Whether this cached file exists decides between local playback and streaming.
            String videoPath = FileUtils.getUserGuideVideoPath() + File.separator + FileUtils.getUserGuideVideoFileName(mVideoInfo);
            File videoFile = new File(videoPath);
            if (videoFile.exists()) {
                mVideoPlayer.setUp(videoPath, 1,"");
                mVideoPlayer.thumbImageView.setImageBitmap(getVideoFirstPic(true, videoPath));
            } else {
                mVideoPlayer.setUp(mVideoInfo.getAdvertUrl(), 1,"");
                // The thumbnail stays empty until the download succeeds.
                mVideoPlayer.thumbImageView.setImageBitmap(null);
                NewGuideGifDownLoad guideGifDownLoad = new NewGuideGifDownLoad();
                guideGifDownLoad.setDownLoadListener(TxjUserGuideActivity.this);
                guideGifDownLoad.downLoadVideo(mVideoInfo);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_close) {
            // Players are released before finishing so playback does not continue.
            JCVideoPlayer.releaseAllVideos();
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A second-floor player in state 2 only gets JCVideoPlayer.backPress, and the activity
            // stays open.
            if (JCVideoPlayerManager.getSecondFloor() != null && JCVideoPlayerManager.getSecondFloor().currentState == 2) {
                JCVideoPlayer.backPress();
            } else {
                JCVideoPlayer.releaseAllVideos();
                finish();
            }
            // super.onKeyDown is skipped for back, so default back handling does not run; finish
            // is called explicitly.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 获取视频第一帧
     *
     * @param url
     */

    private Bitmap getVideoFirstPic(boolean isLocal, String url) {
        Bitmap bitmap = null;
        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        try {
            retriever.setDataSource(url);
            // Takes the closest sync frame to 100000 microseconds; any exception leaves the result
            // null.
            bitmap = retriever.getFrameAtTime(100000, FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The retriever is released whether or not the frame was read.
            retriever.release();
        }
        return bitmap;
    }

    @Override
    public void downloadSuccess() {
        // The frame is read from the advert URL, not from the downloaded file.
        mVideoPlayer.thumbImageView.setImageBitmap(getVideoFirstPic(false, mVideoInfo.getAdvertUrl()));
    }

    /**
     * The downloaded path is ignored; the thumbnail is handled in downloadSuccess.
     */
    @Override
    public void downloadFinish(String path) {

    }
}
