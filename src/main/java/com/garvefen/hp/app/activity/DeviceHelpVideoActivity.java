/*
 * Builds its list once in onCreate. loadVideos copies the matching local AdInfo rows into mVideos,
 * a parallel list of titles feeds a plain ArrayAdapter, and the first video is set up in the
 * player right away. Positions in the list view, mVideos and titles line up one to one, and click
 * handling relies on that. The player is released before each new setup and whenever the screen
 * pauses.
 */
package com.garvefen.hp.app.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.ble.FileUtils;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.AdInfo;
import com.garvefen.hp.view.MyVideoPlayer;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 设备帮助视频（添加设备页的“帮助”）：列出服务器下发并存在本地的使用指引视频（位置类型 0 的 AdInfo），
 * 点一条在上方播放器里播放。已下载到本地的用本地文件，否则在线播放。
 */
public class DeviceHelpVideoActivity extends BaseActivity {
    private MyVideoPlayer mVideoPlayer;
    /**
     * Filled only by loadVideos before the adapter exists. It is not reloaded, so rows added to
     * the database later show up only when the screen is opened again.
     */
    private final List<AdInfo> mVideos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_help_video);
        title().setTitle(R.string.device_help_video_title);
        mVideoPlayer = findViewById(R.id.video_player);
        ListView lvVideos = findViewById(R.id.lv_help_video);
        // With no rows the list shows this empty view, and onCreate also hides the player.
        lvVideos.setEmptyView(findViewById(R.id.tv_empty));

        // Must run before the titles are built, because titles are taken from mVideos in the same
        // order.
        loadVideos();
        List<String> titles = new ArrayList<>();
        for (AdInfo info : mVideos) {
            // An empty description falls back to the screen title, so several untitled videos
            // share the same label.
            titles.add(TextUtils.isEmpty(info.getAdvertDesc()) ? getString(R.string.device_help_video_title) : info.getAdvertDesc());
        }
        lvVideos.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        lvVideos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Works because titles and mVideos share indexes with the adapter rows.
                setUpVideo(mVideos.get(position), titles.get(position));
            }
        });
        if (mVideos.size() > 0) {
            setUpVideo(mVideos.get(0), titles.get(0));
        } else {
            mVideoPlayer.setVisibility(View.GONE);
        }
    }

    /**
     * 位置类型 0 且有地址的视频，按视频类型排序
     */
    private void loadVideos() {
        List<AdInfo> all = DataBaseHelper.getInstance().queryAll(AdInfo.class);
        // A null query result leaves mVideos empty, which leads to the hidden-player branch in
        // onCreate.
        if (all == null) {
            return;
        }
        for (AdInfo info : all) {
            if (info.getAdvertLocationType() == 0 && !TextUtils.isEmpty(info.getAdvertUrl())) {
                mVideos.add(info);
            }
        }
        Collections.sort(mVideos, new Comparator<AdInfo>() {
            @Override
            public int compare(AdInfo o1, AdInfo o2) {
                // Integer.compare cannot overflow the way a subtraction could. Collections.sort is
                // stable, so videos with the same type keep their database order.
                return Integer.compare(o1.getNewsType(), o2.getNewsType());
            }
        });
    }

    private void setUpVideo(AdInfo info, String title) {
        // Stops whatever is playing before the single player is pointed at another source.
        JCVideoPlayer.releaseAllVideos();
        File localFile = new File(FileUtils.getUserGuideVideoPath() + File.separator + FileUtils.getUserGuideVideoFileName(info));
        // If the guide file for this AdInfo exists on disk, its absolute path is played; otherwise
        // the remote advertUrl is streamed.
        String url = localFile.exists() ? localFile.getAbsolutePath() : info.getAdvertUrl();
        mVideoPlayer.setVisibility(View.VISIBLE);
        mVideoPlayer.setUp(url, JCVideoPlayer.SCREEN_LAYOUT_NORMAL, title);
    }

    @Override
    public void onBackPressed() {
        // 全屏播放时先退出全屏
        if (JCVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on pause stops playback when another screen opens or the app goes to the
        // background.
        JCVideoPlayer.releaseAllVideos();
    }
}
