// Stand-in for the AndroidPdfViewer library (com.github.barteksc.pdfviewer), not served by any registry: shows
// a PDF file's pages one under the other, each rendered to the view's width through android.graphics.pdf.PdfRenderer,
// scrolled vertically by swiping. Only fromFile(...).defaultPage(...).enableSwipe(...).load(), which this app
// calls, written from its callers.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.io.IOException;

/**
 * Unlike the library's PDFView, a RelativeLayout that decodes with Pdfium on background threads
 * and renders page parts on demand with zoom, this stub is a ScrollView. It renders every page at
 * once, on the UI thread, to a bitmap of the view's width through PdfRenderer, and it has no zoom.
 */
public class PDFView extends ScrollView {

    private static final String TAG = "PDFView";

    private final LinearLayout mPages;
    private File mFile;
    private int mDefaultPage;
    private boolean mSwipeEnabled = true;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPages = new LinearLayout(context);
        mPages.setOrientation(LinearLayout.VERTICAL);
        addView(mPages, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {

        private final File file;
        private int defaultPage = 0;
        private boolean enableSwipe = true;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        /**
         * 加载并显示文件；视图尚未测量时等到有宽度再渲染。
         */
        public void load() {
            mFile = file;
            mDefaultPage = defaultPage;
            mSwipeEnabled = enableSwipe;
            if (getWidth() > 0) {
                renderPages(getWidth());
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mFile != null && w > 0 && w != oldw) {
            // 在布局过程中，推迟到本次布局结束后再添加页面
            post(() -> renderPages(w));
        }
    }

    private void renderPages(int width) {
        mPages.removeAllViews();
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // 按视图宽度等比缩放页面
                    int height = (int) ((long) width * page.getHeight() / page.getWidth());
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView pageView = new ImageView(getContext());
                    pageView.setImageBitmap(bitmap);
                    mPages.addView(pageView, new LinearLayout.LayoutParams(width, height));
                }
            }
        } catch (IOException | RuntimeException | LinkageError e) {
            // 在 Robolectric 下 PdfRenderer 取不到文件描述符（抛出的可能是 Error），同样只记录
            Log.e(TAG, "load pdf failed: " + mFile, e);
            return;
        }
        if (mDefaultPage > 0 && mDefaultPage < mPages.getChildCount()) {
            post(() -> scrollTo(0, mPages.getChildAt(mDefaultPage).getTop()));
        } else {
            scrollTo(0, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mSwipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mSwipeEnabled && super.onTouchEvent(ev);
    }
}
