/*
 * Lets the user choose an alarm ringtone from a list and previews it. The first row is a localized
 * default label, and the other rows are file paths of internal-storage audio that MediaStore marks
 * as alarms. Tapping a row makes it the checked value and plays it on a loop through one
 * MediaPlayer. OK passes the checked value to the listener, and both buttons stop the preview.
 * onStop releases the player.
 */
package com.garvefen.hp.app.todo.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.utils.SingleAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Explain: 选择闹钟铃声
 */
public class SelectRingDialog extends AlertDialog implements View.OnClickListener {
    private final Context mContext;
    private OnSelectValueListener mListener;
    private ArrayList<String> mList;
    /**
     * Holds either the default label from row 0 or a full file path, and is what the listener
     * receives. It must be set to a non-null value before the list draws, because the adapter
     * calls equals on it.
     */
    private String mCheckedName;
    /**
     * Created in init, reset between previews by stopMusic, and released and nulled in onStop.
     * startMusic recreates it if it is null.
     */
    private MediaPlayer mMediaPlayer;

    public SelectRingDialog setListener(OnSelectValueListener listener) {
        mListener = listener;
        return this;
    }

    public SelectRingDialog(@NonNull Context context) {
        super(context, R.style.AppDialog);
        mContext = context;
    }

    public SelectRingDialog setChooseMusic(String name) {
        mCheckedName = name;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_todo_type);
        init();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops playback before release, so an open preview ends when the dialog stops.
        stopMusic();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void init() {
        mMediaPlayer = new MediaPlayer();
        mList = new ArrayList<>();
        // The default label always sits at index 0, which the adapter shows as plain text instead
        // of a file name.
        mList.add(mContext.getString(R.string.defult_bells));
        List<String> musics = getMusicList(mContext);
        mList.addAll(musics);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.choose_bells);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);

        ListView listView = findViewById(R.id.list_view);
        listView.setSelected(true);
        Adapter adapter = new Adapter(mContext, mList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mCheckedName = mList.get(position);
                // A MediaPlayer only accepts a new data source after a reset, so the
                // stop-and-reset in stopMusic has to come before startMusic.
                stopMusic();
                startMusic(mCheckedName);
                // Redraws the rows so that the checkbox follows the new mCheckedName.
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Prepares synchronously on the calling thread. If setDataSource or prepare throws
     * IOException, it returns without starting, so nothing plays.
     */
    private void startMusic(String filePath) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
        try {
            mMediaPlayer.setDataSource(filePath);
            mMediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // 未准备好的播放器不能启动
            return;
        }
        // Loops until stopMusic or onStop ends the preview.
        mMediaPlayer.setLooping(true);
        mMediaPlayer.start();
    }

    /**
     * Stop and reset return the player to its idle state, ready for the next source. An
     * IllegalStateException is caught and printed so that callers carry on.
     */
    private void stopMusic() {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the DATA path of each internal audio row whose IS_ALARM column reads "1". Any
     * exception, including a null cursor or a missing column, ends the scan with the paths
     * gathered so far, and the finally block closes the cursor.
     */
    private List<String> getMusicList(Context context) {
        ContentResolver resolver = context.getContentResolver();
        List<String> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = resolver.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                String realPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                String isAlarm = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM));
                if ("1".equals(isAlarm)) {
                    list.add(realPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                cancel();
                // stopMusic checks for null, so it is harmless after onStop has already released
                // the player during cancel.
                stopMusic();
                break;
            case R.id.tv_ok:
                // Passes the checked value before dismissing, so the listener still sees this
                // dialog open.
                mListener.selected(this, mCheckedName);
                dismiss();
                stopMusic();
                break;
        }
    }

    /**
     * Row 0 shows the label as it is, and other rows show only the file name, so "/a/b/alarm.ogg"
     * appears as "alarm.ogg". A row is checked when its value equals mCheckedName.
     */
    class Adapter extends SingleAdapter<String> {
        public Adapter(Context context, List<String> data) {
            super(context, R.layout.item_accessory, data);
        }

        @Override
        public void itemSet(@NonNull SingleViewHolder holder, int position) {
            String musicName = getItem(position);
            if (position == 0) {
                holder.view(R.id.tv_desc, TextView.class).setText(musicName);
            } else {
                File file = new File(musicName);
                holder.view(R.id.tv_desc, TextView.class).setText(file.getName());

            }
            holder.view(R.id.cb, CheckBox.class).setChecked(mCheckedName.equals(mList.get(position)));
        }
    }


    public interface OnSelectValueListener {
        void selected(SelectRingDialog dialog, String paths);
    }
}
