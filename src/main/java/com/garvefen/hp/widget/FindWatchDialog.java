/*
 * Runs a watch-finding screen: once the Bluetooth state from BTController is 205 or more, it sends
 * a PhoneFindPacket(0, 0) and resends it every second through mHandler, until a PhoneFindPacket
 * with state 1 arrives over EventBus; that arrival vibrates the phone and swaps the search page
 * for the found page. Below 205, connectBt picks a bound device number, loads its BTInfo and
 * either connects to a stored MAC or discovers the device first, and later BTStateEvents restart
 * the send loop. EventBus registration is added in onCreate or onStart and removed in onStop,
 * which also empties the handler queue. While searching, msearch moves around a tilted ellipse
 * laid over mmap.
 */
package com.garvefen.hp.widget;

import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.bt.BTDiscover;
import com.garvefen.hp.bt.DeviceInfoEntity;
import com.garvefen.hp.bt.Utils;
import com.garvefen.hp.bt.packet.PhoneFindPacket;
import com.garvefen.hp.common.VibrateHelper;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.event.BTStateEvent;
import com.garvefen.hp.event.SetConnectingEvent;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.utils.StringUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Deprecated
public class FindWatchDialog extends AlertDialog implements View.OnClickListener {
    private static final String TAG = "FindWatchDialog";
    /**
     * Passed as the third argument of BTDiscover.discover in connectBt; BTDiscover decides how it
     * is used.
     */
    private static final int MAX_RETRY_TIMES = 30;

    private String mTitle;
    private String mContent;
    private String mFirstButton;
    private DialogInterface.OnDismissListener dismissListener;
    private DialogInterface.OnClickListener mFirstListener;
    private String mSecondButton;
    private DialogInterface.OnClickListener mSecondListener;
    private Animation translateAnimationR;
    private Animation translateAnimationL;
    private Animation rotateAnimation;
    private ValueAnimator valueAnimator;
    FragmentActivity mContext;

    private ViewGroup mct;
    private ImageView mmap;
    private ImageView msearch;
    private ImageView mphone;
    private PathMeasure pathMeasure;
    float[] curPos = new float[2];
    /**
     * Each message, whatever its what, sends one PhoneFindPacket(0, 0) and posts another message
     * 1000 ms later, so a single send starts a once-a-second loop. The loop ends only when
     * removeCallbacksAndMessages(null) clears the queue, as happens on a state-1 reply, in onStop,
     * and in receivedBtStateChange just before it starts a fresh loop.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            BTController.getInstance().send(new PhoneFindPacket(0, 0));
            mHandler.sendEmptyMessageDelayed(0, 1000);
            return false;
        }
    });
    private ImageView close;

    /**
     * Keeps the FragmentActivity because connectBt passes it to Utils.goScannerDevice and the
     * found handler passes it to VibrateHelper.
     */
    public FindWatchDialog(@NonNull FragmentActivity context) {
        super(context, R.style.AppDialog);
        mContext = context;
    }

    public FindWatchDialog setTitle(String title) {
        mTitle = title;
        return this;
    }

    public FindWatchDialog setContent(String content) {
        mContent = content;
        return this;
    }

    public FindWatchDialog setFirstButton(String first, DialogInterface.OnClickListener mFirstListener) {
        mFirstButton = first;
        this.mFirstListener = mFirstListener;
        return this;
    }

    /**
     * Installs the listener on the dialog right away, as well as keeping it in the field.
     */
    public FindWatchDialog setDismissCallback(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        setOnDismissListener(dismissListener);
        return this;
    }

    public FindWatchDialog setSecondButton(String second, DialogInterface.OnClickListener mSecondListener) {
        this.mSecondListener = mSecondListener;
        mSecondButton = second;
        return this;
    }

    private boolean isOutCanceled = true;
    private int manual = 0;

    /**
     * Records the flag and also applies it to the dialog through setCanceledOnTouchOutside.
     */
    public FindWatchDialog(@NonNull FragmentActivity context, boolean isTouchOutside) {
        this(context);
        this.isOutCanceled = isTouchOutside;
        setCanceledOnTouchOutside(isTouchOutside);
    }

    public FindWatchDialog setCanceledOnTouchOut(boolean touchOut) {
        this.isOutCanceled = touchOut;
        setCanceledOnTouchOutside(touchOut);
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views looked up below must exist before the layout listeners, onClick or
        // setViewVisible use them, so the content view is set first.
        setContentView(R.layout.dialog_phone_found);
        msearch = (ImageView) findViewById(R.id.msearch);
        mmap = (ImageView) findViewById(R.id.mmap);
        mphone = (ImageView) findViewById(R.id.mphone);
        mct = (ViewGroup) findViewById(R.id.mct);
        // Registering here makes the isRegistered check in onStart true on first show, so
        // startFind runs once, from onCreate, and not a second time from onStart.
        EventBus.getDefault().register(this);
        // mmap has zero position and size until layout, so startRotate waits for the first global
        // layout; the listener removes itself so the ellipse is built and the animator started one
        // time.
        msearch.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                msearch.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                startRotate();
            }
        });

        // This listener stays attached, so startShake is called on every layout pass of the tree.
        mphone.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                startShake();
            }
        });

        close = (ImageView) findViewById(R.id.cancle);
        close.setOnClickListener(this);

        // Keeps the screen on while the dialog window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 连接蓝牙并发送查找包

        startFind();

    }

    /**
     * Below state 205 this only starts connecting; the send loop is started later by
     * receivedBtStateChange once the state reaches 205 or more.
     */
    private void startFind() {
        if (BTController.getInstance().getBtState() < 205) {
            connectBt();
        } else {
            BTController.getInstance().send(new PhoneFindPacket(0, 0));
            mHandler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    /**
     * Called on the main thread for each BTStateEvent. At 205 or more it clears queued messages
     * before sending, so two loops never run side by side; a negative state starts a new connect
     * attempt; states from 0 to 204 change nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedBtStateChange(BTStateEvent btStateEvent) {
        XJKLog.i(TAG, "receivedBTStateChange:" + btStateEvent.toString());
        if (BTController.getInstance().getBtState() >= 205) {
            mHandler.removeCallbacksAndMessages(null);
            BTController.getInstance().send(new PhoneFindPacket(0, 0));
            mHandler.sendEmptyMessageDelayed(0, 1000);
        } else if (BTController.getInstance().getBtState() < 0) {
            connectBt();
        }

    }

    /**
     * Returns the "last_bind_device" preference when it is not empty, or else the number of the
     * first bound device. For example, with no stored preference and bound devices [A, B], it
     * returns A.number; with neither, it returns the preference value as read.
     */
    @Nullable
    private String getAutoConnectDevice() {
        DeviceInfo deviceInfo = null;
        List<DeviceInfo> userDevices = LocalModel.getAllBoundDevices();
        if (userDevices != null && userDevices.size() > 0) {
            deviceInfo = userDevices.get(0);
        }
        // 优先使用最后绑定的设备，没有则使用第一个已绑定设备
        String deviceNum = SharedUtils.getString("last_bind_device");
        if (TextUtils.isEmpty(deviceNum) && deviceInfo != null) {
            deviceNum = deviceInfo.number;
        }
        return deviceNum;
    }

    private DeviceInfoEntity deviceInfoEntity;
    private static int mRetryCount = 0;
    private BTDiscover mBtDiscover;


    /**
     * Writes a status string to preferences, posts SetConnectingEvent, then loads BTInfo for the
     * chosen number. onNext opens the scanner when there is no valid info, connects at once to a
     * stored MAC, or discovers the device and then connects. Load errors are only printed.
     */
    private void connectBt() {
        // 获取手表设备号
        String deviceNum = getAutoConnectDevice();
        SharedUtils.putString("device_connect_status", "设备连接中");
        EventBus.getDefault().post(new SetConnectingEvent());
        LocalModel.getBtInfo(deviceNum)
                .subscribe(new SampleObserver<BTInfo>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(BTInfo info) {
                        Thread thread = Thread.currentThread();
                        String s = thread.getName();
                        if (info == null || DeviceInfo.isValueInvalid(info.id)) {
                            Utils.goScannerDevice(mContext, false);
                        } else {
                            // 直接连接
                            String deviceMac = SharedUtils.getString(info.number);
                            // The direct path needs mRetryCount at 0 and a stored MAC for this
                            // number that is neither empty nor DeviceInfo.STR_INVALID_VALUE.
                            if (mRetryCount == 0 && !StringUtils.isEmpty(deviceMac) && !StringUtils.equals(deviceMac, DeviceInfo.STR_INVALID_VALUE)) {

                                deviceInfoEntity = new DeviceInfoEntity();
                                deviceInfoEntity.uid = SharedUtils.getString("key_user_id");

                                // No discovery runs on this path, so the discovery timing fields
                                // get the fixed value 1, and startTime2 records when the connect
                                // begins.
                                deviceInfoEntity.startTime1 = 1l;
                                deviceInfoEntity.time1 = 1;
                                deviceInfoEntity.deviceName = info.number;
                                deviceInfoEntity.startTime2 = System.currentTimeMillis();
                                // Android advises cancelling discovery before connecting, because
                                // an active scan slows connection.
                                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceMac);
                                BTController.getInstance().connect(device, 0, info.number);
                                XJKLog.d("BTController", "蓝牙连接MainActivity mac");
                            } else {
                                deviceInfoEntity = new DeviceInfoEntity();
                                deviceInfoEntity.uid = SharedUtils.getString("key_user_id");

                                deviceInfoEntity.deviceName = info.number;
                                deviceInfoEntity.startTime1 = System.currentTimeMillis();
                                mBtDiscover = BTDiscover.getBtDiscover();
                                // onDiscover returns true only for the device that
                                // info.checkDevice accepts, and false for every other device
                                // found.
                                mBtDiscover.discover(0, new BTDiscover.Listener() {
                                    @Override
                                    public boolean onDiscover(BluetoothDevice device, short rssi, double power) {
                                        if (info.checkDevice(device)) {
                                            // Removing the listener and cancelling all discovery
                                            // stops further callbacks, so one scan leads to at
                                            // most one connect call.
                                            mBtDiscover.removeDiscoverListener(this);

                                            mBtDiscover.cancelDiscoverAll();

                                            if (deviceInfoEntity != null) {
                                                // Discovery time in milliseconds, cast to int: a
                                                // scan that started at 1000 and matched at 3500
                                                // stores 2500.
                                                deviceInfoEntity.time1 = (int) (System.currentTimeMillis() - deviceInfoEntity.startTime1);
                                                deviceInfoEntity.power = power;
                                                deviceInfoEntity.startTime2 = System.currentTimeMillis();

                                            }
                                            String mMac = SharedUtils.getString(info.number);
                                            // When a valid stored MAC differs from the found
                                            // device's address, the connect targets the stored MAC
                                            // and not the discovered device; otherwise the
                                            // discovered device is used.
                                            if (!StringUtils.isEmpty(mMac) && !device.getAddress().equals(mMac) && !StringUtils.equals(mMac, DeviceInfo.STR_INVALID_VALUE)) {
                                                BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mMac);
                                                XJKLog.d("BTController", "蓝牙连接MainActivity discover");
                                                BTController.getInstance().connect(btDevice, 0, info.number);
                                            } else {
                                                XJKLog.d("BTController", "蓝牙连接MainActivity discover");
                                                BTController.getInstance().connect(device, 0, info.number);
                                            }
                                            return true;
                                        }
                                        return false;
                                    }

                                    @Override
                                    public void onFinishedBt() {
                                        // The scan ended without a match, so timing data is
                                        // dropped and the status string is set to the
                                        // not-connected text.
                                        deviceInfoEntity = null;
                                        SharedUtils.putString("device_connect_status", "蓝牙未连接");
                                    }

                                    @Override
                                    public void onFinishedBle() {
                                    }

                                }, MAX_RETRY_TIMES, mRetryCount == 0);
                            }
                        }
                    }
                });
    }

    /**
     * isRegistered is false here only after onStop has unregistered, so the search restarts when
     * the dialog comes back and not on its first start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            startFind();
        }
    }

    /**
     * Unregistering stops state and packet events, and clearing the handler ends the once-a-second
     * resend; dismiss also leads here.
     */
    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        mHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // Animations are stopped before dismiss so the animator no longer moves msearch once the
        // dialog closes.
        if (v.getId() == R.id.cancle) {
            stopRotate();
            stopShake();
            dismiss();
        }
    }

    /**
     * Each animation is cancelled and set to null, so a second call finds nothing to cancel and
     * does nothing.
     */
    private void stopShake() {
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
            rotateAnimation = null;
        }

        if (translateAnimationR != null) {
            translateAnimationR.cancel();
            translateAnimationR = null;
        }

        if (translateAnimationL != null) {
            translateAnimationL.cancel();
            translateAnimationL = null;
        }
    }

    private void stopRotate() {
        if (valueAnimator != null) {
            valueAnimator.cancel();
            valueAnimator = null;
        }
    }

    /**
     * Fits an ellipse inside mmap's bounds, inset 40% from the left and top, 20% from the right
     * and 30% from the bottom. With mmap at (100, 200) and size 500x400, the oval is left 300, top
     * 360, right 500, bottom 480. The path is then turned by -14 degrees and msearch travels
     * around it every 10 seconds, repeating forever.
     */
    private void startRotate() {
        int[] point1 = new int[2];
        point1[0] = (int) mmap.getX();
        point1[1] = (int) mmap.getY();

        int[] point2 = new int[2];
        point2[0] = point1[0] + mmap.getWidth();
        point2[1] = point1[1] + mmap.getHeight();

        Path path = new Path();
        path.addArc(new RectF((float) (point1[0] + mmap.getWidth() * 0.4),
                        (float) (point1[1] + mmap.getHeight() * 0.4),
                        (float) (point2[0] - mmap.getWidth() * 0.2),
                        (float) (point2[1] - mmap.getHeight() * 0.3)),
                0f,
                360.0f
        );

        Matrix matrix = new Matrix();
        // The pivot is (0, 0) in the parent's coordinates, not the oval's centre, so the turn also
        // moves the oval as well as tilting it.
        matrix.setRotate(-14, 0f, 0f);
        path.transform(matrix);

        pathMeasure = new PathMeasure(path, true);

        // Animating from 0 to the path length gives a distance along the path, so with a linear
        // interpolator msearch moves at a steady speed.
        valueAnimator = ValueAnimator.ofFloat(0, pathMeasure.getLength());
        valueAnimator.setDuration(10000);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                // getPosTan writes into the shared curPos array, which every frame reuses; the
                // point becomes msearch's top-left corner.
                pathMeasure.getPosTan(value, curPos, null);
                msearch.setX(curPos[0]);
                msearch.setY(curPos[1]);
            }
        });

        valueAnimator.start();
    }

    private void startShake() {
    }

    /**
     * Only state 1 counts as found: it stops the resend loop, vibrates, and shows the found page.
     * Any other state is logged, and the loop keeps going.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceivePhoneFindPacket(PhoneFindPacket phoneFindPacket) {
        XJKLog.i(TAG, "onReceivePhoneFindPacket,state:" + phoneFindPacket.state + " mode:" + phoneFindPacket.mode);
        if (phoneFindPacket.state == 1) {
            // 找到手表
            mHandler.removeCallbacksAndMessages(null);
            VibrateHelper.getInstance(mContext).vibrate();
            setViewVisible(1);
        }
    }

    /**
     * 0 shows the search page and sends a packet that starts the resend loop; 1 shows the found
     * page and stops the animations; any other value changes nothing.
     */
    private void setViewVisible(int i) {
        RelativeLayout msearchpg = (RelativeLayout) findViewById(R.id.msearchpg);
        RelativeLayout mfoundpg = (RelativeLayout) findViewById(R.id.mfoundpg);
        if (i == 0) {
            msearchpg.setVisibility(View.VISIBLE);
            mfoundpg.setVisibility(View.GONE);
            BTController.getInstance().send(new PhoneFindPacket(0, 0));
            mHandler.sendEmptyMessageDelayed(0, 1000);
        } else if (i == 1) {
            msearchpg.setVisibility(View.GONE);
            mfoundpg.setVisibility(View.VISIBLE);
            stopRotate();
            stopShake();
        }
    }

    private interface OnPhoneFoundListener {
        void response();

        void connectState(boolean isEnable);
    }
}
