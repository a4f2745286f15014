/*
 * Lets the user browse folders and pick either a file or a folder, depending on the "type" extra,
 * and returns its absolute path as the "path" extra with RESULT_OK. Browsing starts from
 * FileDirUtils.getDirFile(null), inside the callback handed to the storage permission request.
 * showFiles lists a folder on a background task, sorts the entries, then refills the shared files
 * list and refreshes the adapter. The adapter puts an extra "up" row ahead of the entries.
 * Pressing back moves to the parent folder until the starting folder is reached.
 */
package com.garvefen.hp.app.file;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivatec.lororutil.asynctask.AsyncUtil;
import com.mivatec.lororutil.view.Find;
import com.mivatec.lororutil.view.ViewUtil;
import com.garvefen.hp.PermissionUtil;
import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.utils.FileDirUtils;
import com.garvefen.hp.utils.HtmlUtils;
import com.garvefen.hp.utils.SingleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SelectFileActivity extends BaseActivity {

    @Find
    ListView list;

    public static final int TYPE_SELECT_FILE = 0;
    public static final int TYPE_SELECT_DIR = 1;

    /**
     * Shared between the adapter and showFiles; its contents are replaced on each listing.
     */
    private final List<File> files = new ArrayList<>();
    /**
     * Absolute path of the starting folder; stays null until the permission callback runs.
     */
    private String root;
    /**
     * Folder most recently passed to showFiles; it is set before its listing finishes.
     */
    private File currentDir;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_file);
        initView();
    }

    private void initView() {
        ViewUtil.find(this);
        // Only TYPE_SELECT_DIR adds the confirm button, and tapping a file returns a path only
        // when the type equals TYPE_SELECT_FILE.
        final int type = getIntent().getIntExtra("type", TYPE_SELECT_FILE);
        title().setTitle(type == TYPE_SELECT_DIR ? R.string.title_select_dir : R.string.title_select_file);
        if (type == TYPE_SELECT_DIR) {
            title().setRightText(getString(R.string.sure));
            title().setRightClick(() -> {
                // Ignores the confirm until a folder has been shown.
                if (currentDir != null) {
                    setResult(RESULT_OK, new Intent().putExtra("path", currentDir.getAbsolutePath()));
                    finish();
                }
            });
        }
        adapter = new SingleAdapter<File>(this, R.layout.item_file, files) {

            @Override
            public void itemSet(@NonNull SingleViewHolder holder, int index) {
                // the first row navigates up one level
                if (index == 0) {
                    holder.view(R.id.icon, ImageView.class).setImageResource(R.drawable.file_back);
                    HtmlUtils.setHtmlSourceToTextView("<small>• • •</small>",
                            holder.view(R.id.name, TextView.class));
                    holder.itemView.setOnClickListener(v -> onBackPressed());
                } else {
                    // Rows are shifted by one past the up row, so row 1 shows the first sorted
                    // entry.
                    File file = getItem(index - 1);
                    holder.view(R.id.icon, ImageView.class).setImageResource(file.isDirectory() ? R.drawable.file_dir : R.drawable.file_file);
                    holder.view(R.id.name, TextView.class).setText(file.getName());
                    holder.itemView.setOnClickListener(v -> {
                        if (file.isDirectory()) {
                            showFiles(file);
                        } else {
                            // In folder mode, tapping a file does nothing.
                            if (type == TYPE_SELECT_FILE) {
                                setResult(RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()));
                                finish();
                            }
                        }
                    });
                }
            }

            @Override
            public int getCount() {
                // One extra for the up row, so an empty folder still shows one row.
                return super.getCount() + 1;
            }

        };
        list.setAdapter(adapter);
        PermissionUtil.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, () -> {
            File dir = FileDirUtils.getDirFile(null);
            root = dir.getAbsolutePath();
            showFiles(dir);
        });
    }

    final void showFiles(File dir) {
        // A null or non-folder argument is ignored here.
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        currentDir = dir;
        showLoading();
        AsyncUtil.excute(new AsyncUtil.Excute<List<File>>() {

            @Override
            public List<File> doBack() {
                File[] fs = dir.listFiles();
                // listFiles yields null when the folder can't be read, so that case is shown as
                // empty.
                if (fs == null) {
                    fs = new File[0];
                }
                List<File> list = new ArrayList<>(Arrays.asList(fs));
                // directories first, then by name
                Collections.sort(list, (file, t1) -> {
                    // Folders sort before files, and items of the same kind sort by lower-cased
                    // name, so folder "b" comes before file "a.txt", and "Apple" comes before
                    // "banana".
                    if (file.isDirectory() && t1.isFile()) {
                        return -1;
                    } else if (file.isFile() && t1.isDirectory()) {
                        return 1;
                    } else {
                        return file.getName().toLowerCase(Locale.CHINA).compareTo(t1.getName().toLowerCase(Locale.CHINA));
                    }
                });
                return list;
            }

            @Override
            public void result(List<File> data) {
                dismissLoading();
                // Refills the list rather than replacing it, because this same final list was
                // handed to the adapter.
                files.clear();
                files.addAll(data);
                adapter.notifyDataSetChanged();
            }

        });
    }

    @Override
    public void onBackPressed() {
        // Climbs until the path equals root exactly: from root/a/b, back shows root/a, then root,
        // then closes the screen.
        if (currentDir != null && !currentDir.getAbsolutePath().equals(root)) {
            showFiles(currentDir = currentDir.getParentFile());
        } else {
            super.onBackPressed();
        }
    }

}
