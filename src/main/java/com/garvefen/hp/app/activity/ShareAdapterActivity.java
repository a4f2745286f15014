/*
 * Lists the activities that accept an ACTION_SEND of a PDF and sends the file from the launching
 * intent's data to the one picked, closing on success. The same builder serves both the
 * PackageManager query and the actual share. Each listed app therefore receives exactly the intent
 * it was matched against, with read permission on the URI.
 */
package com.garvefen.hp.app.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.logger.XJKLog;

import java.util.List;

/**
 * 小米手机上的 PDF 分享页：系统分享面板在小米上不可靠，这里自己列出能接收 PDF 的应用，
 * 点一个就把文件（intent 的 data，extra name 为文件名）直接发给它，然后关闭本页。
 */
public class ShareAdapterActivity extends BaseActivity {
    private static final String PDF_TYPE = "application/pdf";

    private Uri mFileUri;
    private String mFileName;
    /**
     * Filled once in onCreate from the query; the adapter and the click handler both read it by
     * position.
     */
    private List<ResolveInfo> mApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_adapter);
        title().setTitle(R.string.share_adapter_title);
        mFileUri = getIntent().getData();
        mFileName = getIntent().getStringExtra("name");
        ((TextView) findViewById(R.id.tv_file_name)).setText(mFileName);

        final PackageManager pm = getPackageManager();
        // Flags 0 does not restrict results to MATCH_DEFAULT_ONLY activities. An empty result
        // makes the list show tv_empty.
        mApps = pm.queryIntentActivities(buildShareIntent(), 0);
        ListView lvApps = findViewById(R.id.lv_share_app);
        lvApps.setEmptyView(findViewById(R.id.tv_empty));
        lvApps.setAdapter(new AppAdapter(pm));
        lvApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                share(mApps.get(position).activityInfo);
            }
        });
    }

    private Intent buildShareIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(PDF_TYPE);
        intent.putExtra(Intent.EXTRA_STREAM, mFileUri);
        intent.putExtra(Intent.EXTRA_SUBJECT, mFileName);
        // The receiving app gets read access to the file URI along with the intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private void share(ActivityInfo target) {
        Intent intent = buildShareIntent();
        // The explicit class skips any chooser and targets exactly the picked activity.
        intent.setClassName(target.packageName, target.name);
        try {
            startActivity(intent);
            // The page closes only if the launch succeeded. On an exception it stays open with a
            // toast, so another app can be tried.
            finish();
        } catch (Exception e) {
            XJKLog.e(TAG, "分享失败：" + target.packageName, e);
            toast(R.string.share_failed);
        }
    }

    private class AppAdapter extends BaseAdapter {
        private final PackageManager pm;

        AppAdapter(PackageManager pm) {
            this.pm = pm;
        }

        @Override
        public int getCount() {
            return mApps == null ? 0 : mApps.size();
        }

        @Override
        public ResolveInfo getItem(int position) {
            return mApps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; the icon and label are loaded from PackageManager again on
            // each bind.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_share_app, parent, false);
            }
            ResolveInfo info = getItem(position);
            ((ImageView) convertView.findViewById(R.id.iv_app_icon)).setImageDrawable(info.loadIcon(pm));
            ((TextView) convertView.findViewById(R.id.tv_app_name)).setText(info.loadLabel(pm));
            return convertView;
        }
    }
}
