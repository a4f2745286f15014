/*
 * Displays one ECG report as a PDF, downloading it into the share directory unless a file with
 * that name is already there. The report item arrives as JSON in the "data" extra, and its fields
 * give the local file name and the download URL. The resulting path is kept for the title-bar
 * menu, which can copy the file to a folder picked in SelectFileActivity or send it through a
 * share chooser. While downloading, EventBus ProgressEvents are shown as a percentage loading
 * message.
 */
package com.garvefen.hp.app.ecg;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.gson.Gson;
import com.mivatec.lororutil.convert.UrlUtf8Util;
import com.mivatec.lororutil.view.Find;
import com.mivatec.lororutil.view.ViewUtil;
import com.garvefen.hp.R;
import com.garvefen.hp.app.ecg.dialog.EECReportDialog;
import com.garvefen.hp.app.file.SelectFileActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.event.ProgressEvent;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.response.ECGReportInfo;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.utils.FileUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.math.BigDecimal;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ECGReportDetailActivity extends BaseActivity {
    @Find
    PDFView pdfView;

    private ECGReportInfo.ECGReportItem reportItem;
    /**
     * Matches the SelectFileActivity result in onActivityResult.
     */
    private final int REQUEST_CODE_DIR = 0;
    /**
     * Built on the first tap of the title's right button and reused afterwards.
     */
    private EECReportDialog popupWindow;
    /**
     * Local PDF path set in initView and read by the share and save actions.
     */
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecgreport_detail);
        String data = getIntent().getStringExtra("data");
        // Without report data there is nothing to show, so the screen closes before registering
        // with EventBus or binding views.
        if (TextUtils.isEmpty(data)) {
            finish();
            return;
        }
        // Registered so onProgress receives download progress; unregistered in onDestroy.
        EventBus.getDefault().register(this);
        reportItem = new Gson().fromJson(data, ECGReportInfo.ECGReportItem.class);

        initView();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initView() {
        ViewUtil.find(this);

        title().setTitle(getString(R.string.function_title_ecg_report_detail));
        title().setRightText(getString(R.string.function));
        title().setRightClick(() -> {
                    if (popupWindow == null) {
                        popupWindow = new EECReportDialog(this, integer -> {
                            // Menu index 0 saves a copy into a folder picked in
                            // SelectFileActivity; index 1 shares the file.
                            switch (integer) {
                                case 0:
                                    startActivityForResult(new Intent(this, SelectFileActivity.class)
                                            .putExtra("type", 1), REQUEST_CODE_DIR);
                                    break;
                                case 1:
                                    sharePdf(new File(path));
                                    break;
                            }
                        });
                    }
                    popupWindow.show(title().getmTvRight());
                }
        );

        // The item's url field becomes the file name when present; otherwise
        // FileUtils.fileNameFromPath takes it from the report URL and UrlUtf8Util converts it.
        String name = reportItem.getUrl();
        if (TextUtils.isEmpty(name)) {
            name = UrlUtf8Util.toUtf8String(FileUtils.fileNameFromPath(reportItem.getReportUrl()));
        }

        File directory = new File(FileUtils.getShareDirectory());
        // A failed mkdirs only shows a toast; the method still builds the path and goes on to load
        // or download.
        if (!directory.exists() && !directory.mkdirs()) {
            toast("文件创建失败，请重试");
        }
        path = FileUtils.getShareDirectory() + File.separator + FileUtils.safeFileName(name);
        // An existing file at path is shown straight away with no new download.
        if (FileUtils.checkFileExists(path)) {
            showPdf(path);
        } else {
            // The last observeOn decides the thread, so onNext and onError run on the main thread,
            // where the PDF view and loading dialog can be touched.
            LoadModel.download(reportItem.getReportUrl(), path)
                    .compose(applyDestroyEvent())
                    .observeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SampleObserver<String>() {
                        @Override
                        public void onNext(@NonNull String s) {
                            // Hides the percentage message that onProgress kept showing during the
                            // download.
                            dismissLoading();
                            showPdf(s);
                        }

                        @Override
                        public void onError(Throwable ex) {
                            dismissLoading();
                            toast(R.string.file_download_failed);
                            super.onError(ex);
                        }
                    });
        }
    }

    private void showPdf(String file) {
        pdfView.fromFile(new File(file))
                .defaultPage(0)
                .enableSwipe(true)
                .load();
    }

    private void sharePdf(File file) {
        Uri uri;
        // On N and above, a FileProvider content URI is used. Its authority string must match a
        // provider declared for the app, or getUriForFile throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this,
                    "com.garvefen.hp.common.GenericFileProvider",
                    file);
        } else {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Grants the receiving app read access to the shared URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("application/pdf");
        try {
            // Any failure to start the chooser is caught and reported with a toast.
            startActivity(Intent.createChooser(intent, file.getName()));
        } catch (Exception e) {
            e.printStackTrace();
            toast(R.string.share_failed);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_DIR
                && resultCode == RESULT_OK) {
            String dir = data.getStringExtra("path");
            File file = new File(path);
            // The copy keeps the original file name inside the chosen directory.
            if (FileUtils.copyFile(file, new File(dir, file.getName()))) {
                toast(R.string.save_success);
            } else {
                toast(R.string.save_failed);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgress(ProgressEvent event) {
        // Progress 1 of 3 gives 33.333334, rounded half-up to two places as "33.33%"; 512 of 2048
        // shows "25.0%" because floatValue drops the trailing zero.
        float percent = event.progress * 100f / event.total;
        showLoading(new BigDecimal(percent)
                .setScale(2, BigDecimal.ROUND_HALF_UP)
                .floatValue() + "%");
    }
}
