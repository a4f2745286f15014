/*
 * Runs a back-camera preview and decodes one frame at a time. The main-thread handler asks the
 * camera for a single preview frame, which goes to a background HandlerThread for zxing QR
 * decoding. The outcome returns to the main handler, which requests the next frame on failure or
 * calls handleDecode on success. Scanning therefore pauses after each hit until rePeat() sends
 * RESTART_PREVIEW. The camera opens only once both the surface and the camera permission exist,
 * whichever arrives last, and is closed in onPause; autofocus repeats through delayed messages.
 */
package com.garvefen.hp.app.activity;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.qr.decode.Config;
import com.garvefen.hp.view.TitleLayout;
import com.garvefen.hp.widget.CustomDialog;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * 二维码扫描基类：后置相机预览，逐帧交给 zxing 解码，解出一个结果就停下交给 handleDecode。
 * 子类处理完结果后调用 rePeat() 继续扫描；有提示框显示时，扫描等提示框关闭后再继续。
 * getLayoutRes 的布局里必须有 SurfaceView preview_view，有 TitleLayout title 时标题为“扫一扫”。
 * 直接启动本类时（例如关联账号），扫到的原文以 key_data 返回给调用方。
 */
public class QRScannerBaseActivity extends BaseActivity implements SurfaceHolder.Callback {
    /**
     * Vibration length in milliseconds for a successful scan.
     */
    private static final long VIBRATE_DURATION = 200L;
    /**
     * Delay in milliseconds between the end of one autofocus run and the next request.
     */
    private static final long AUTO_FOCUS_INTERVAL = 1500L;
    /**
     * Beep volume applied to both channels, on MediaPlayer's 0 to 1 scale.
     */
    private static final float BEEP_VOLUME = 0.10f;

    private SurfaceView mPreviewView;
    /**
     * surfaceCreated 之后、surfaceDestroyed 之前为 true
     */
    private boolean hasSurface;
    /**
     * 相机权限已授予
     */
    private boolean isCameraPermitted;
    private Camera mCamera;
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * True only when the camera supports FOCUS_MODE_AUTO; requestAutoFocus does nothing otherwise.
     */
    private boolean isAutoFocus;

    /**
     * Created in initView and quit in onDestroy; decoding runs on this thread so the main thread
     * is not blocked by zxing.
     */
    private HandlerThread mDecodeThread;
    private Handler mDecodeHandler;
    /**
     * Hints are set once in initView; after that the reader is used only from decode() on the
     * decode thread.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();
    /**
     * 主线程：接收解码结果、重新请求预览帧、定时对焦
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Config.DECODE_SUCCEEDED:
                    // 暂停后才到的结果丢掉，回到前台时重新扫描
                    if (mCamera != null) {
                        handleDecode((Result) msg.obj);
                    }
                    break;
                case Config.DECODE_FAILED:
                // A failed decode and an explicit restart both just ask for the next frame, so
                // scanning loops frame by frame until a code is found.
                case Config.RESTART_PREVIEW:
                    requestPreviewFrame();
                    break;
                case Config.AUTO_FOCUS:
                    requestAutoFocus();
                    break;
                default:
                    break;
            }
        }
    };

    private MediaPlayer mBeepPlayer;
    private CustomDialog mAlertDialog;
    /**
     * 提示框显示期间调用了 rePeat，等提示框关闭后再继续扫描
     */
    private boolean isRepeatAfterAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes());
        initView();
    }

    protected int getLayoutRes() {
        return R.layout.activity_qr_scan;
    }

    protected void initView() {
        if (findViewById(R.id.title) instanceof TitleLayout) {
            title().setTitle(R.string.function_module_qrscan);
        }
        mPreviewView = (SurfaceView) findViewById(R.id.preview_view);

        // Restricting formats to QR_CODE stops the reader from trying other barcode types on each
        // frame; UTF-8 is the character set used for the code's text.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        mReader.setHints(hints);

        mDecodeThread = new HandlerThread(TAG + "-decode");
        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == Config.DECODE) {
                    // arg1 and arg2 carry the preview width and height recorded when the camera
                    // was opened.
                    Result result = decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                    if (result != null) {
                        mHandler.obtainMessage(Config.DECODE_SUCCEEDED, result).sendToTarget();
                    } else {
                        mHandler.sendEmptyMessage(Config.DECODE_FAILED);
                    }
                }
            }
        };

        // The runnable runs once permission is granted. It opens the camera only if the surface
        // already exists; otherwise surfaceCreated opens it later.
        runWithPermissions(new String[]{Manifest.permission.CAMERA}, getString(R.string.permission_notice_camera),
                new Runnable() {
                    @Override
                    public void run() {
                        isCameraPermitted = true;
                        if (hasSurface) {
                            openCamera(mPreviewView.getHolder());
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceHolder holder = mPreviewView.getHolder();
        // On first resume no surface exists yet, so the callback is registered. When the surface
        // survived a pause, the camera is reopened directly because onPause closed it.
        if (hasSurface) {
            openCamera(holder);
        } else {
            holder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        // Closing the camera first also drops pending focus and frame requests, so none of them
        // reach a released camera.
        closeCamera();
        // The callback is removed only when no surface was created; otherwise it stays registered
        // so surfaceDestroyed can still clear hasSurface.
        if (!hasSurface) {
            mPreviewView.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears all queued main-thread messages, then quits the decode looper, which discards
        // frames still waiting there.
        mHandler.removeCallbacksAndMessages(null);
        if (mDecodeThread != null) {
            mDecodeThread.quit();
        }
        if (mBeepPlayer != null) {
            mBeepPlayer.release();
            mBeepPlayer = null;
        }
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag keeps a repeated surfaceCreated without a destroy in between from opening the
        // camera twice.
        if (!hasSurface) {
            hasSurface = true;
            openCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // 预览尺寸取相机的默认值，与 Surface 尺寸无关，这里无需处理
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared here; the camera itself is released in onPause.
        hasSurface = false;
    }

    /**
     * 扫到一个二维码。默认把原文以 key_data 返回给调用方；子类覆写后自行决定是否 rePeat()
     */
    public void handleDecode(Result result) {
        // The default ends the scan: the text is returned with RESULT_OK and the activity
        // finishes, so no rePeat() is needed.
        playBeepSoundAndVibrate();
        Intent intent = new Intent();
        intent.putExtra(KEY_DATA, result.getText());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 继续扫描下一帧；提示框还在时等它关闭
     */
    protected void rePeat() {
        // While an alert is showing, the restart is deferred. The flag is set, and the dialog's
        // dismiss callback sends RESTART_PREVIEW.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            isRepeatAfterAlert = true;
            return;
        }
        mHandler.sendEmptyMessage(Config.RESTART_PREVIEW);
    }

    /**
     * 只有一个确定按钮的提示框，点确定后执行 runnable（可为 null）
     */
    protected void showAlert(String message, final Runnable runnable) {
        if (isFinishing()) {
            return;
        }
        // Only one alert exists at a time. Dismissing the older one runs its dismiss callback,
        // which may consume a pending repeat flag.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = new CustomDialog(this);
        mAlertDialog.setContent(message)
                .setSecondButton(getString(R.string.ok), (dialog, which) -> {
                    dialog.dismiss();
                    if (runnable != null) {
                        runnable.run();
                    }
                })
                .setDismissCallback(dialog -> {
                    if (isRepeatAfterAlert) {
                        isRepeatAfterAlert = false;
                        mHandler.sendEmptyMessage(Config.RESTART_PREVIEW);
                    }
                });
        // The dialog cannot be cancelled, so it closes only through the OK button or in code, and
        // a back press cannot skip the runnable.
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();
    }

    /**
     * 响铃模式为普通时播放提示音，并振动一下
     */
    protected void playBeepSoundAndVibrate() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Sound plays when the ringer mode is normal or the audio service is unavailable.
        // Vibration happens whenever a vibrator service exists.
        if (audioManager == null || audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            // The player is created lazily once and reused; seekTo(0) restarts the clip if it has
            // played before, and onDestroy releases it.
            if (mBeepPlayer == null) {
                mBeepPlayer = MediaPlayer.create(this, R.raw.beep);
                if (mBeepPlayer != null) {
                    mBeepPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                }
            }
            if (mBeepPlayer != null) {
                mBeepPlayer.seekTo(0);
                mBeepPlayer.start();
            }
        }
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    /**
     * 打开后置相机并开始预览和解码；需要已有 Surface 和相机权限
     */
    private void openCamera(SurfaceHolder holder) {
        // If either precondition is missing this does nothing; surfaceCreated, onResume or the
        // permission callback retries later.
        if (mCamera != null || !isCameraPermitted) {
            return;
        }
        try {
            // Falls back to camera 0 when no back-facing camera is found. The info is fetched
            // again for the chosen id because the loop may have left it holding another camera's
            // data.
            int cameraId = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
            }
            Camera.getCameraInfo(cameraId, info);
            mCamera = Camera.open(cameraId);

            Camera.Parameters parameters = mCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            isAutoFocus = focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
            if (isAutoFocus) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                mCamera.setParameters(parameters);
            }
            // The preview size is read after the parameters are applied; this width and height are
            // sent with every frame to decode.
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;

            mCamera.setDisplayOrientation(getDisplayOrientation(info));
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            // These two calls start two loops: focus repeats through AUTO_FOCUS messages, and
            // frames repeat through DECODE_FAILED or RESTART_PREVIEW.
            requestAutoFocus();
            requestPreviewFrame();
        } catch (Exception e) {
            XJKLog.e(TAG, "打开相机失败", e);
            closeCamera();
            showAlert(getString(R.string.qr_camera_open_failed), this::finish);
        }
    }

    /**
     * 预览方向与当前屏幕方向一致
     */
    private int getDisplayOrientation(Camera.CameraInfo info) {
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        // Example: sensor orientation 90 gives 90 at rotation 0 and 0 at rotation 90. Adding 360
        // keeps the value non-negative before the modulo, e.g. 90 - 270 + 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }

    private void closeCamera() {
        // DECODE_SUCCEEDED is not removed here; a result that arrives after closing is dropped by
        // the mCamera null check in mHandler.
        mHandler.removeMessages(Config.AUTO_FOCUS);
        mHandler.removeMessages(Config.RESTART_PREVIEW);
        mHandler.removeMessages(Config.DECODE_FAILED);
        if (mCamera != null) {
            // Clearing the one-shot callback stops a pending frame from being delivered after
            // release.
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * 取下一帧预览交给解码线程
     */
    private void requestPreviewFrame() {
        if (mCamera == null) {
            return;
        }
        // A one-shot callback delivers a single frame per request, so a new request is needed
        // after each decode attempt.
        mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // A frame with null data, or one that arrives before the decode handler exists, is
                // dropped. The loop then stops until the next RESTART_PREVIEW.
                if (data != null && mDecodeHandler != null) {
                    mDecodeHandler.obtainMessage(Config.DECODE, mPreviewWidth, mPreviewHeight, data).sendToTarget();
                }
            }
        });
    }

    private void requestAutoFocus() {
        if (mCamera == null || !isAutoFocus) {
            return;
        }
        try {
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // The next focus is scheduled from the callback, whether or not focusing
                    // succeeded, so only one focus request is in flight at a time.
                    mHandler.sendEmptyMessageDelayed(Config.AUTO_FOCUS, AUTO_FOCUS_INTERVAL);
                }
            });
        } catch (RuntimeException e) {
            XJKLog.e(TAG, "对焦失败", e);
        }
    }

    /**
     * 在解码线程执行。二维码与方向无关，竖屏时预览帧不必旋转
     */
    private Result decode(byte[] data, int width, int height) {
        try {
            // The whole frame is used as the crop area. Only the luminance bytes at the start of
            // the buffer are read, which matches the camera's default NV21 preview layout.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                    0, 0, width, height, false);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            return mReader.decodeWithState(bitmap);
        } catch (ReaderException | IllegalArgumentException e) {
            return null;
        } finally {
            // The reader's state is reset after every frame, success or failure, before the next
            // decodeWithState.
            mReader.reset();
        }
    }
}
