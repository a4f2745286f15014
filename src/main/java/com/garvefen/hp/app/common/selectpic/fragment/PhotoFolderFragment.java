/*
 * Shows image folders built from a MediaStore query. loadFolders runs queryFolders on a background
 * thread, which groups image paths by parent directory. The result is posted to the main thread,
 * where it replaces mFolders and refreshes the list. Each row's cover is the folder's newest
 * image, loaded through PhotoFragment's thumbnail loader. Clicking a row hands that folder's
 * PhotoInfo list to the listener, which comes from the setter or from the host activity on attach;
 * the query runs again every time the view is created.
 */
package com.garvefen.hp.app.common.selectpic.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garvefen.hp.app.common.selectpic.bean.PhotoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册列表：读取系统媒体库里的图片，按所在文件夹分组，每行显示封面、文件夹名和张数。
 * 点一行时把该文件夹的照片交给 OnPageLoadingClickListener。
 * 参数 "filter"：已选过的照片路径，不计入也不显示。
 */
public class PhotoFolderFragment extends Fragment {

    private static final String KEY_FILTER = "filter";

    /**
     * Replaced only on the main thread; the adapter and the click handler index into it by row
     * position.
     */
    private final List<Folder> mFolders = new ArrayList<>();
    private FolderAdapter mAdapter;
    private OnPageLoadingClickListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public void setOnPageLoadingClickListener(OnPageLoadingClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // 重建后监听丢失时，由宿主 Activity 接收
        if (mListener == null && context instanceof OnPageLoadingClickListener) {
            mListener = (OnPageLoadingClickListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        listView.setBackgroundColor(0xffffffff);
        mAdapter = new FolderAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    // The folder's own list object is passed, so changes made by the receiver also
                    // appear in this fragment's data.
                    mListener.onPageLoadingClickListener(mFolders.get(position).photos);
                }
            }
        });
        // The application context goes to the background thread, so the query does not hold a
        // reference to the activity.
        loadFolders(inflater.getContext().getApplicationContext());
        return listView;
    }

    /**
     * 在后台线程查询媒体库，结果回到主线程显示
     */
    private void loadFolders(final Context context) {
        Bundle args = getArguments();
        // Missing arguments or a missing filter list mean no photo is excluded.
        final ArrayList<String> filter = args == null ? null : args.getStringArrayList(KEY_FILTER);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Folder> folders = queryFolders(context, filter);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The list stays empty until the query finishes. The whole set is then
                        // swapped at once before the adapter is notified.
                        mFolders.clear();
                        mFolders.addAll(folders);
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }, "PhotoFolderQuery").start();
    }

    /**
     * 按修改时间从新到旧读取所有图片，按父目录分组（组的顺序为各组最新照片的先后）
     */
    private static List<Folder> queryFolders(Context context, List<String> filter) {
        // LinkedHashMap keeps folders in first-seen order. Because rows arrive newest first,
        // photos from Camera, then Download, then Camera produce the folders Camera, then
        // Download.
        Map<String, Folder> map = new LinkedHashMap<>();
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                    null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            if (cursor != null) {
                int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                while (cursor.moveToNext()) {
                    String path = cursor.getString(dataIndex);
                    // Empty and filtered paths are skipped before grouping, so no folder counts
                    // them.
                    if (TextUtils.isEmpty(path) || (filter != null && filter.contains(path))) {
                        continue;
                    }
                    File file = new File(path);
                    File parent = file.getParentFile();
                    // Folders are keyed by full absolute path, so two folders with the same name
                    // in different places stay separate rows. A path without a parent is grouped
                    // under an empty key and name.
                    String dir = parent == null ? "" : parent.getAbsolutePath();
                    Folder folder = map.get(dir);
                    if (folder == null) {
                        folder = new Folder(parent == null ? dir : parent.getName());
                        map.put(dir, folder);
                    }
                    PhotoInfo info = new PhotoInfo();
                    info.setPathAbsolute(path);
                    folder.photos.add(info);
                }
            }
        } catch (SecurityException e) {
            // 没有读取存储权限：显示空列表
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after a SecurityException.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Copies the folders out in map order.
        return new ArrayList<>(map.values());
    }

    private static int dp(Context context, float value) {
        // Rounds dp to the nearest pixel: 10 dp at density 2.625 is 26.25, and adding 0.5 then
        // truncating gives 26.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The name is the directory's last segment; photos keep the query's newest-first order.
     */
    private static class Folder {
        final String name;
        final List<PhotoInfo> photos = new ArrayList<>();

        Folder(String name) {
            this.name = name;
        }
    }

    private class FolderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mFolders.size();
        }

        @Override
        public Object getItem(int position) {
            return mFolders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            Holder holder;
            // Computed on every bind; it sizes the cover view and is also passed to the thumbnail
            // loader as the target size.
            int coverSize = dp(context, 64);
            // A row is built only when no recycled view is given; the Holder in its tag saves the
            // lookups when the row is reused.
            if (convertView == null) {
                holder = new Holder();
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                int padding = dp(context, 10);
                row.setPadding(padding, padding, padding, padding);
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                ImageView cover = new ImageView(context);
                cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cover.setBackgroundColor(0xffeeeeee);
                row.addView(cover, new LinearLayout.LayoutParams(coverSize, coverSize));
                TextView name = new TextView(context);
                name.setTextColor(0xff252525);
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                name.setSingleLine(true);
                name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                nameLp.leftMargin = padding;
                row.addView(name, nameLp);
                TextView count = new TextView(context);
                count.setTextColor(0xff999999);
                count.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                row.addView(count, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                holder.cover = cover;
                holder.name = name;
                holder.count = count;
                convertView = row;
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            Folder folder = mFolders.get(position);
            holder.name.setText(folder.name);
            holder.count.setText("(" + folder.photos.size() + ")");
            // The first photo is the folder's newest; null is passed when the folder is empty.
            String coverPath = folder.photos.isEmpty() ? null : folder.photos.get(0).getPathAbsolute();
            PhotoFragment.ThumbnailLoader.load(holder.cover, coverPath, coverSize);
            return convertView;
        }
    }

    private static class Holder {
        ImageView cover;
        TextView name;
        TextView count;
    }

    /**
     * Called on the main thread from the row click handler.
     */
    public interface OnPageLoadingClickListener {
        /**
         * 选中了一个相册
         *
         * @param list 该相册的照片（新的在前）
         */
        void onPageLoadingClickListener(List<PhotoInfo> list);
    }
}
