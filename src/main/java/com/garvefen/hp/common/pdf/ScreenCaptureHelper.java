/*
 * Turns a screen-capture permission result into one Bitmap of the whole screen and hands it to a
 * listener. On API 29 and above, the work goes to ScreenCaptureService: the listener is registered
 * under a fixed key, and the service is started with the result intent. Below API 29, a pooled
 * thread does the work itself. It creates the projection, mirrors the display into a one-image
 * ImageReader, waits, reads and crops one frame, then releases everything. The projection, reader
 * and virtual display on that path are fields of the shared singleton, so each capture reuses
 * them.
 */
package com.garvefen.hp.common.pdf;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.garvefen.hp.utils.ThreadPoolUtils;

import java.nio.ByteBuffer;

public class ScreenCaptureHelper {

    private static ScreenCaptureHelper mInstance = null;

    /**
     * Double-checked lazy creation: only the first caller's context is used.
     */
    public static ScreenCaptureHelper getInstance(Context context) {
        if (mInstance == null) {
            synchronized (ScreenCaptureHelper.class) {
                if (mInstance == null) {
                    mInstance = new ScreenCaptureHelper(context);
                }
            }
        }
        return mInstance;
    }

    private final Context mContext;

    @TargetApi(21)
    private ScreenCaptureHelper(Context context) {
        // The application context is kept so the long-lived singleton holds no reference to an
        // Activity passed in.
        this.mContext = context.getApplicationContext();
        this.mProjectionManager = (MediaProjectionManager) mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    /**
     * Assigned by each capture on the pre-29 path and released at its end; null until the first
     * such capture.
     */
    private MediaProjection mProjection;
    private ImageReader mImageReader;
    private final MediaProjectionManager mProjectionManager;
    private VirtualDisplay mVirtualDisplay;

    public MediaProjectionManager getMediaProjectionManager() {
        return mProjectionManager;
    }

    /**
     * Receives the cropped screen bitmap on the thread that did the capture.
     */
    public interface ScreenCaptureListener {
        void onScreenCapture(Bitmap bitmap);
    }

    /**
     * data is the result Intent of the screen-capture permission request and is replayed as
     * RESULT_OK. The listener is not called if no projection or no frame is obtained.
     */
    @TargetApi(21)
    public void getBitmapFromCaptureIntent(Context context,
                                           Intent data,
                                           ScreenCaptureListener screenCaptureListener) {
        // From API 29 the projection is obtained inside ScreenCaptureService, which puts itself in
        // the foreground first. Registering under "ScreenCapture" replaces any earlier listener
        // with that key.
        if (Build.VERSION.SDK_INT >= 29) {
            ScreenCaptureService.registerListener("ScreenCapture", screenCaptureListener);
            Intent intent = new Intent(context, ScreenCaptureService.class);
            intent.putExtra("dataIntent", data);
            intent.putExtra("key", "ScreenCapture");
            mContext.startService(intent);
        } else {
            ThreadPoolUtils.execute(new Runnable() {
                @Override
                @SuppressLint("WrongConstant")
                public void run() {
                    // Null when the data cannot create a projection; then nothing is called back
                    // and there is nothing to release.
                    mProjection = mProjectionManager.getMediaProjection(Activity.RESULT_OK, data);
                    if (mProjection == null) {
                        return;
                    }
                    final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    Point size = new Point();
                    ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);

                    // maxImages of 1 keeps only the newest frame, which acquireLatestImage reads
                    // below.
                    mImageReader = ImageReader.newInstance(
                            size.x,
                            size.y,
                            PixelFormat.RGBA_8888,
                            1);
                    mVirtualDisplay = mProjection.createVirtualDisplay("screen-mirror",
                            size.x,
                            size.y,
                            metrics.densityDpi,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                            mImageReader.getSurface(),
                            null,
                            null);
                    //一定要延时  否则图像可能有问题
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        // If interrupted, the read below goes ahead without the full wait.
                        e.printStackTrace();
                    }
                    // Null if no frame has arrived yet; then no callback happens, but the cleanup
                    // below still runs.
                    Image image = mImageReader.acquireLatestImage();
                    if (image != null) {
                        int width = image.getWidth();
                        int height = image.getHeight();
                        Image.Plane[] planes = image.getPlanes();
                        ByteBuffer buffer = planes[0].getBuffer();
                        int pixelStride = planes[0].getPixelStride();
                        int rowStride = planes[0].getRowStride();
                        // Rows in the buffer may be longer than width pixels. Example: width 1080,
                        // pixelStride 4, rowStride 4352 gives rowPadding 4352 - 4320 = 32 bytes.
                        int rowPadding = rowStride - pixelStride * width;
                        //这里需要注意的是需要加的长度
                        Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                        // With the numbers above, the temporary bitmap is 1080 + 32 / 4 = 1088
                        // pixels wide, so each bitmap row lines up with one buffer row and the
                        // copy runs straight through.
                        bitmap.copyPixelsFromBuffer(buffer);
                        // Cropped back to width x height, dropping the padding columns on the
                        // right.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                        // Closing the image frees the reader's single slot before the callback
                        // runs.
                        image.close();
                        screenCaptureListener.onScreenCapture(bitmap);
                    }
                    // Runs whether or not a frame was read: the display that draws into the reader
                    // is released before the projection stops and the reader closes.
                    mVirtualDisplay.release();
                    mProjection.stop();
                    mImageReader.close();
                }
            });
        }
    }

}
