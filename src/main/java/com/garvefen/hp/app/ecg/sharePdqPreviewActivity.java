/*
 * Displays a PDF whose path arrives in the PDF_PATH intent extra and lets the user share it from a
 * button. Sharing builds a file or content Uri depending on the Android version. Exactly this
 * class on Xiaomi devices hands the Uri to ShareAdapterActivity; everything else opens a system
 * chooser with ACTION_SEND and shows a toast on failure. downAndShowPdf downloads a file on an IO
 * thread into the app's PDF directory and loads the result into the same viewer on the main
 * thread.
 */
package com.garvefen.hp.app.ecg;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;
import com.garvefen.hp.R;
import com.garvefen.hp.app.activity.ShareAdapterActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.utils.DeviceInfoUtils;
import com.garvefen.hp.utils.FileUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class sharePdqPreviewActivity extends BaseActivity {
    private PDFView pdfView;
    /**
     * The download directory, read once when the activity object is constructed.
     */
    private final String pdfFilePath = FileUtils.getDataDataXjkPDFPath();

    public static final String PDF_PATH = "pdf_path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_pdf_priview);

        // new File(path) throws NullPointerException when the extra is absent, so callers must
        // supply PDF_PATH.
        final String path = getIntent().getStringExtra(PDF_PATH);
        File file = new File(path);
        //分享按钮
        findViewById(R.id.iv_share).setOnClickListener(v->sharePdf(file));

        pdfView = (PDFView) findViewById(R.id.pdf_view);

        pdfView.fromFile(file)
                .defaultPage(0)
                .enableSwipe(true)
                .load();
    }

    private void sharePdf(File file) {
        // Below Android N a file Uri is used. From N on, a content Uri is needed, and its
        // authority must match the FileProvider declared in the manifest.
        Uri fileUri = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                ? Uri.fromFile(file)
                : FileProvider.getUriForFile(this, "com.garvefen.hp.common.GenericFileProvider",
                file);

        // The exact class check means subclasses such as the portrait preview skip the Xiaomi
        // share page and use the chooser.
        if (getClass() == sharePdqPreviewActivity.class && DeviceInfoUtils.isXiaomi()) {
            // 小米手机通过单独的分享页面进行分享
            startActivity(new Intent(this, ShareAdapterActivity.class)
                    .putExtra("name", file.getName())
                    .setData(fileUri));
            return;
        }

        Intent sendfile = new Intent();
        sendfile.setAction(Intent.ACTION_SEND);
        sendfile.putExtra(Intent.EXTRA_STREAM, fileUri);
        // Lets the receiving app read the content Uri; without this grant the target could not
        // open a FileProvider Uri.
        sendfile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendfile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendfile.setType("application/pdf");
        // Any exception from starting the chooser is caught, logged and reported with a toast
        // instead of crashing the activity.
        try {
            startActivity(Intent.createChooser(sendfile, file.getName()));
        } catch (Exception e) {
            e.printStackTrace();
            toast(R.string.share_failed);
        }
    }

    /**
     * Downloads from gifUrl to a temp name under pdfFilePath, then loads the result into pdfView
     * on the main thread.
     */
    public void downAndShowPdf(final String gifUrl) {
        // The temp name is appended to the directory path by plain string concatenation, so the
        // file lands inside the directory only if pdfFilePath ends with a separator.
        final String pdfPathtemp = pdfFilePath + FileUtils.getTempPDFPath();
        File file = new File(pdfFilePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The download runs on the IO scheduler, and results are observed on the main thread
        // because Android views may be touched only from the UI thread.
        Observable.just(gifUrl)
                .subscribeOn(Schedulers.io()) //任务在io线程执行
                .flatMap(s -> LoadModel.downloadGif(s, pdfPathtemp, false))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SampleObserver<String>() {
                    @Override
                    public void onNext(String path) {
                        XJKLog.i(sharePdqPreviewActivity.this.TAG, "文件下载完毕：" + path);
                        pdfView.fromFile(new File(path))
                                .defaultPage(0)
                                .enableSwipe(true)
                                .load();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure is only logged, and the viewer keeps whatever it showed
                        // before.
                        super.onError(e);
                        XJKLog.i(sharePdqPreviewActivity.this.TAG, "PDF下载失败：" + e.getLocalizedMessage());
                    }
                });
    }
}
