/*
 * Foreground service that performs the single-frame screen capture on API 29 and above, then stops
 * itself. ScreenCaptureHelper registers a listener in the static map under a key, then starts the
 * service with the permission result intent and that key as extras. onStartCommand goes to the
 * foreground, creates the projection and mirrors the display into a one-image reader. It then
 * waits, reads and crops one frame, and passes it to the listener for the key before removing that
 * entry. Last, it releases the display, reader and projection.
 */
package com.garvefen.hp.common.pdf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.garvefen.hp.R;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class ScreenCaptureService extends Service {

    /**
     * Static, so a listener registered before the service starts is still found in onStartCommand.
     * An entry is removed only after its listener receives a bitmap; after a failed capture it
     * stays until a later registration with the same key replaces it.
     */
    private static final HashMap<String, ScreenCaptureHelper.ScreenCaptureListener> MAP = new HashMap<>();

    /**
     * A second registration under the same key replaces the first, so only the latest listener
     * gets the next capture.
     */
    public static void registerListener(String key, ScreenCaptureHelper.ScreenCaptureListener screenCaptureListener) {
        if (MAP.get(key) != null) {
            MAP.remove(key);
        }
        MAP.put(key, screenCaptureListener);
    }

    public ScreenCaptureService() {
    }

    /**
     * Channel and notification identifiers used by notification(); startForeground needs a
     * non-zero notification id.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "10086";

    private static final String NOTIFICATION_CHANNEL_NAME = "screen_capture_service";

    private static final int NOTIFICATION_ID = 10086;
    private static final String NOTIFICATION_TICKER = "ScreenCaptureService_ticker";
    private static final String NOTIFICATION_CHANNEL_DESC = "screen_capture_service_desc";

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Below API 29 the capture runs in ScreenCaptureHelper, so here the service returns
        // without capturing.
        if (Build.VERSION.SDK_INT < 29) {
            return super.onStartCommand(intent, flags, startId);
        }
        // A start without the result intent returns here before going to the foreground. The
        // notification's own PendingIntent is one such start, since it carries no extras.
        Intent dataIntent = intent.getParcelableExtra("dataIntent");
        if (dataIntent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // The service is put in the foreground before the projection is requested, which these API
        // levels expect of a projection obtained in a service.
        notification();
        MediaProjection projection = ((MediaProjectionManager) getBaseContext()
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .getMediaProjection(Activity.RESULT_OK, dataIntent);
        if (projection != null) {
            // getRealSize gives the full display size including system bars.
            Point size = new Point();
            DisplayMetrics metrics = getBaseContext().getResources().getDisplayMetrics();
            ((WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRealSize(size);

            // One image slot: only the newest frame is kept for acquireLatestImage.
            ImageReader imageReader = ImageReader.newInstance(
                    size.x, size.y,
                    PixelFormat.RGBA_8888, 1);
            VirtualDisplay virtualDisplay = projection.createVirtualDisplay("screen-mirror",
                    size.x, size.y, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                    imageReader.getSurface(),
                    null, null);
            //要延时   否则图像可能有问题
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // If interrupted, the frame is read without the full wait.
                e.printStackTrace();
            }
            // Null when no frame has arrived; then the listener is not called and stays in the
            // map.
            Image image = imageReader.acquireLatestImage();
            if (image != null) {
                int width = image.getWidth();
                int height = image.getHeight();
                Image.Plane[] planes = image.getPlanes();
                ByteBuffer buffer = planes[0].getBuffer();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                // Example: width 720, pixelStride 4, rowStride 2944 gives 2944 - 2880 = 64 padding
                // bytes, so the temporary bitmap is 720 + 16 = 736 pixels wide and matches the
                // buffer row for row.
                int rowPadding = rowStride - pixelStride * width;
                //这里需要注意的是需要加的长度
                Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);
                // Cropped to the real width, dropping the padding columns.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                image.close();
                // The key extra selects the listener; removing the entry afterwards means each
                // registration receives at most one bitmap.
                String key = intent.getStringExtra("key");
                if (key != null) {
                    ScreenCaptureHelper.ScreenCaptureListener screenCaptureListener = MAP.get(key);
                    if (screenCaptureListener != null) {
                        screenCaptureListener.onScreenCapture(bitmap);
                        MAP.remove(key);
                    }
                }
            }
            // Cleanup runs whenever a projection was created, with or without a frame.
            virtualDisplay.release();
            imageReader.close();
            projection.stop();
        }
        // Reached with or without a projection, so the service ends after this one start.
        stopSelf();

        return super.onStartCommand(dataIntent, flags, startId);
    }

    /**
     * Creates or updates the notification channel, then calls startForeground with a fixed
     * notification whose tap restarts this service with an empty intent. The channel is created
     * before startForeground so the notification has a channel to be posted to.
     */
    @RequiresApi(29)
    public void notification() {
        Context context = this.getBaseContext();
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                new Intent(context, ScreenCaptureService.class), PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        // The launcher mipmap is decoded to a bitmap for the large icon and also used directly as
        // the small icon.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_application);
        builder.setLargeIcon(bitmap)
                .setSmallIcon(R.mipmap.ic_launcher_application)
                .setContentTitle("title")
                .setContentText("text")
                .setTicker(NOTIFICATION_TICKER)
                .setContentIntent(pendingIntent);
        Notification notification = builder.build();
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setDescription(NOTIFICATION_CHANNEL_DESC);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.createNotificationChannel(notificationChannel);
        startForeground(NOTIFICATION_ID, notification);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
