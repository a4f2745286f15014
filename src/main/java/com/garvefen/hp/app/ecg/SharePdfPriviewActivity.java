/*
 * Shows a local PDF in a PDFView and lets the user share it. onCreate reads the file path from the
 * PDF_PATH extra, loads the file starting at page 0, and hooks the share button to sharePdf with
 * the same File. sharePdf wraps the file in a URI suited to the Android version and opens a system
 * chooser. downAndShowPdf downloads a URL into the app's PDF directory on an RxJava io thread,
 * then loads the result into the same PDFView on the main thread.
 */
package com.garvefen.hp.app.ecg;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.PDFView;
import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.utils.FileUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class SharePdfPriviewActivity extends BaseActivity {

    private WebView mWebView;

    private String mUrl = "http://files.example/test.pdf";

    private PDFView pdfView;

    private RelativeLayout pdf_root;

    /**
     * This is the base directory for downloaded PDFs; downAndShowPdf creates it if it is missing.
     */
    private String pdfFilePath = FileUtils.getDataDataXjkPDFPath();

    /**
     * Callers must put a file path string under this key; a missing extra gives a null path, and
     * new File(null) throws NullPointerException.
     */
    public final static String PDF_PATH = "pdf_path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_pdf_priview);

        String path = getIntent().getStringExtra(PDF_PATH);
        File pdfFile=new File(path);

        findViewById(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePdf(pdfFile);
            }
        });

        pdfView = findViewById(R.id.pdf_view);

        // The document opens at page 0, and swiping moves between pages.
        pdfView.fromFile(pdfFile)
            .defaultPage(0)
            .enableSwipe(true)
            .load();
    }

    private void sharePdf(File pdf){
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Uri uri = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                ? Uri.fromFile(pdf)
                : FileProvider.getUriForFile(this, "com.garvefen.hp.common.GenericFileProvider", pdf);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The receiving app needs this grant to open the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("application/pdf");
        // Exceptions from the chooser start, such as ActivityNotFoundException, are caught and
        // printed, so the screen stays open.
        try {
            startActivity(Intent.createChooser(shareIntent, pdf.getName()));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void downAndShowPdf(String url) {
        // The target file is the PDF directory plus the name returned by
        // FileUtils.getTempPDFPath().
        final String path = pdfFilePath + FileUtils.getTempPDFPath();

        File dataFile = new File(pdfFilePath);
        // The directory is created first so the download has somewhere to write.
        if (!dataFile.exists()) {
            dataFile.mkdirs();
        }

        // The download runs on an io thread, off the main thread; the file is shown on the main thread.
        Observable.just(url).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).flatMap(new Function<String, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(String s) throws Exception {
                return LoadModel.downloadGif(s, path, false);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new SampleObserver<String>() {

            @Override
            public void onNext(String value) {
                XJKLog.i(TAG, "文件下载完毕：" + value);
                // The emitted string is used as the path of the downloaded file.
                pdfView.fromFile(new File(value))
                    .defaultPage(0)
                    .enableSwipe(true)
                    .load();
            }

            @Override
            public void onError(Throwable e) {
                // After the base handling the failure is only logged; the view keeps whatever it
                // showed before.
                super.onError(e);
                XJKLog.i(TAG, "PDF下载失败：" + e.getLocalizedMessage());
            }
        });

    }
}
