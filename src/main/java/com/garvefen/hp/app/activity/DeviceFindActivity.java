/*
 * Runs a two-way "find" screen over Bluetooth, and the static find_which value picks which side it
 * plays. With find_which 1, another party is looking for this phone: the screen plays the default
 * ringtone in a loop, vibrates and counts down from 30 seconds until the user or a packet closes
 * it. With find_which 2, this phone looks for the device: it connects if needed, then sends
 * PhoneFindPacket(0, 0) once a second through mHandler while a search icon circles a map image,
 * and a reply with state 1 switches to the found view. mMainHandler drives a one-second countdown
 * in mVibrateTime whose end, like every close path, goes through stopAndCloseFind, which sends
 * PhoneFindPacket(0, 1) and finishes. Bluetooth state events and reply packets arrive through
 * EventBus on the main thread between onCreate and onDestroy.
 */
package com.garvefen.hp.app.activity;

import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BaseActivity;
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
import com.garvefen.hp.utils.SystemUtils;

import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceFindActivity extends BaseActivity {

    private static final String TAG = "DeviceFindActivity";
    /**
     * Static, so it outlives the instance; handleIntent reads it from the intent only while it is
     * -1, and onDestroy puts it back to -1.
     */
    private static int find_which = -1;//寻找设备，还是寻找手机
    TextView mTimeCount;
    private BTDiscover mBtDiscover;
    private DeviceInfoEntity deviceInfoEntity;

    private static  int mRetryCount = 0;
    private static final int MAX_RETRY_TIMES = Integer.MAX_VALUE;
    private Context mContext;
    ImageView close;
    LinearLayout llFindPhone;
    RelativeLayout rlFindDevice;
    TextView tvCancel;
    TextView tvOk;
    TextView tvTimecountFindDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mMainHandler must exist before handleIntent, because both branches of handleIntent post
        // the countdown to it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_phone_found);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        needClose = false;
        mContext = this;
        rlFindDevice = (RelativeLayout) findViewById(R.id.rl_content_find_device);
        llFindPhone = (LinearLayout) findViewById(R.id.ll_content_find_phone);
        mMainHandler = new Handler();
        mTimeCount = (TextView) findViewById(R.id.tv_timecount);
        handleIntent();
        // Registration comes after handleIntent, so no event reaches the subscribers until the
        // views of the chosen branch are looked up.
        EventBus.getDefault().register(this);
    }

    /**
     * Re-run on every new intent: mode is always re-read, while find_which keeps the kind chosen
     * first, so a later intent can only start or stop that same kind of search.
     */
    private void handleIntent() {
        mode = getIntent().getIntExtra("mode", -1);
        if(find_which == -1) {
            find_which = getIntent().getIntExtra("find_which", -1);
        }
        if (find_which == 1) {
            llFindPhone.setVisibility(View.VISIBLE);
            rlFindDevice.setVisibility(View.GONE);
            tvCancel = (TextView) findViewById(R.id.tv_cancel);
            tvCancel.setOnClickListener(this);
            tvOk = (TextView) findViewById(R.id.tv_ok);
            tvOk.setOnClickListener(this);
            // Mode 0 starts ringing; any other mode in this branch means the remote side ended the
            // search, so the screen closes at once.
            if (mode == 0) {
                startSound();
                startVibrate();
                mVibrateTime = MAX_VIBRATE_TIME_WHEN_FOUND;
                setTimeCount(mVibrateTime);
                mMainHandler.removeCallbacks(mRunnableVibrateTimeOut);
                // The countdown is removed before it is posted, so a repeated intent restarts it
                // rather than running two countdowns that each take one second off.
                mMainHandler.postDelayed(mRunnableVibrateTimeOut, 1000);
            } else {
                stopAndCloseFind();
            }
        } else if (find_which == 2) {
            llFindPhone.setVisibility(View.GONE);
            rlFindDevice.setVisibility(View.VISIBLE);
            msearch = (ImageView) findViewById(R.id.msearch);
            mmap = (ImageView) findViewById(R.id.mmap);
            mphone = (ImageView) findViewById(R.id.mphone);
            ViewGroup mct = (ViewGroup) findViewById(R.id.mct);
            tvTimecountFindDevice = (TextView) findViewById(R.id.tv_timecount_find_device);

            // This listener removes itself, so startRotate runs on the first global layout pass
            // only.
            msearch.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    msearch.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    startRotate();
                }
            });
            mphone.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    startShake();
                }
            });
            close = (ImageView) findViewById(R.id.cancle);
            close.setOnClickListener(this);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Mode 1 cancels the device search; any other mode starts or restarts it.
            if (mode == 1) {
                stopAndCloseFind();

            } else {
                startFind();
            }
        } else {
            if (mode == 1) { // 模式为1时关闭界面
                finish();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        XJKLog.i(TAG, "onNewIntent");
        setIntent(intent);
        handleIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBtDiscover != null) {
            mBtDiscover = null;
        }
        // Both statics go back to their start values so the next launch reads its intent afresh.
        mode = -1;
        find_which = -1;
        mMainHandler.removeCallbacks(mRunnableVibrateTimeOut);
        stopVibrator();
        stopSound();
        stopRotate();
        // Ends the one-second send loop; any message still queued would otherwise send another
        // packet after the screen is gone.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Each message sends one search packet and queues the next one a second later, forming a 1 Hz
     * loop that runs while find_which is 2; returning false leaves the message to the Handler's
     * own handleMessage as well.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (find_which == 2) {
                BTController.getInstance().send(new PhoneFindPacket(0, 0));

                mHandler.sendEmptyMessageDelayed(0, 1000);
            }
            return false;
        }
    });

    /**
     * Loads the 50-second search countdown, then either connects first or starts the send loop
     * right away.
     */
    private void startFind() {
        mVibrateTime = MAX_VIBRATE_TIME_FIND_DEVICE;
        setTimeCount(mVibrateTime);
        mMainHandler.removeCallbacks(mRunnableVibrateTimeOut);
        mMainHandler.postDelayed(mRunnableVibrateTimeOut, 1000);

        // A state of 205 or more is the level at which this class sends packets; below it, a
        // connection is attempted first and receivedBtStateChange starts the loop once the state
        // rises.
        if (BTController.getInstance().getBtState() < 205) {
            connectBt();
        } else {
            // Queued messages are cleared first so only one send loop runs.
            mHandler.removeCallbacksAndMessages(null);
            BTController.getInstance().send(new PhoneFindPacket(0, 0));
            mHandler.sendEmptyMessageDelayed(0, 1000);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedBtStateChange(BTStateEvent event) {
        XJKLog.i(TAG, "receivedBTStateChange:" + event.toString());
        // A state of 205 or more restarts the send loop; a negative state starts a new connection;
        // states from 0 to 204 change nothing.
        if (BTController.getInstance().getBtState() >= 205) {
            if (find_which == 2) {
                mHandler.removeCallbacksAndMessages(null);
                BTController.getInstance().send(new PhoneFindPacket(0, 0));

                mHandler.sendEmptyMessageDelayed(0, 1000);
            }
        } else if (BTController.getInstance().getBtState() < 0) {
            connectBt();
        }

    }

    @Nullable
    private String getAutoConnectDevice() {

        List<DeviceInfo> deviceInfoList = LocalModel.getAllBoundDevices();
        DeviceInfo defaultDev = null;
        if (deviceInfoList != null && deviceInfoList.size() > 0) {
            defaultDev = deviceInfoList.get(0);
        }

        String device = SharedUtils.getString("last_bind_device");
        if ((TextUtils.isEmpty(device) || StringUtils.equals(device, DeviceInfo.STR_INVALID_VALUE)) && (defaultDev != null)) {
            device = defaultDev.number;
        }
        return device;
    }

    /**
     * Marks the status as linking, then looks up the BTInfo for the chosen device; a valid record
     * leads to a direct connect or a discovery, an invalid one opens the scanner.
     */
    private void connectBt() {
        final String device = getAutoConnectDevice();
        SharedUtils.putString("device_connect_status", getString(R.string.device_linking));
        EventBus.getDefault().post(new SetConnectingEvent());
        LocalModel.getBtInfo(device).subscribe(new SampleObserver<BTInfo>() {


            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                SharedUtils.putString("device_connect_status", getString(R.string.bt_unlink));
            }

            @Override
            public void onNext(BTInfo info) {
                String threadName = Thread.currentThread().getName();
                // A null record or one with an invalid id counts as no usable device and goes to
                // the else branch below.
                if (info != null && !DeviceInfo.isValueInvalid(info.id)) {
                    final String savedMac = SharedUtils.getString(info.number);
                    // When a MAC is stored under the device number and mRetryCount is 0, discovery
                    // is skipped: it is cancelled and the stored address is connected to directly.
                    if (mRetryCount == 0 && !StringUtils.isEmpty(savedMac)
                            && !StringUtils.equals(savedMac, DeviceInfo.STR_INVALID_VALUE)) {
                        deviceInfoEntity = new DeviceInfoEntity();
                        deviceInfoEntity.uid = SharedUtils.getString("key_user_id");
                        // Both first-stage fields are set to 1 because no discovery takes place on
                        // this path; only startTime2 holds a real timestamp.
                        deviceInfoEntity.startTime1 = 1;
                        deviceInfoEntity.time1 = 1;
                        deviceInfoEntity.deviceName = info.number;
                        deviceInfoEntity.startTime2 = System.currentTimeMillis();
                        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                        BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(savedMac);
                        BTController.getInstance().connect(dev, 0, info.number);
                        XJKLog.d("BTController", "蓝牙连接MainActivity mac");
                        return;
                    }

                    deviceInfoEntity = new DeviceInfoEntity();
                    deviceInfoEntity.uid = SharedUtils.getString("key_user_id");
                    deviceInfoEntity.deviceName = info.number;
                    deviceInfoEntity.startTime1 = System.currentTimeMillis();
                    mBtDiscover = BTDiscover.getBtDiscover();

                    // Discovery reports each device found; returning true from onDiscover marks a
                    // match.
                    mBtDiscover.discover(0, new BTDiscover.Listener() {

                        @Override
                        public boolean onDiscover(BluetoothDevice dev, short rssi, double power) {
                            // On the first matching device the listener removes itself and stops
                            // all discovery, so connect is called for that match only.
                            if (info.checkDevice(dev)) {
                                mBtDiscover.removeDiscoverListener(this);
                                mBtDiscover.cancelDiscoverAll();
                                if (deviceInfoEntity != null) {
                                    // time1 holds the milliseconds from the start of discovery to
                                    // the match, for example 4200 if the device appeared 4.2 s
                                    // after startTime1.
                                    deviceInfoEntity.time1 = (int) (System.currentTimeMillis() - deviceInfoEntity.startTime1);
                                    deviceInfoEntity.power = power;
                                    deviceInfoEntity.startTime2 = System.currentTimeMillis();
                                }
                                String savedMac = SharedUtils.getString(info.number);
                                BluetoothDevice device = dev;
                                // A stored MAC that differs from the found address wins, so the
                                // connection goes to the stored address.
                                if (!StringUtils.isEmpty(savedMac) && !dev.getAddress().equals(savedMac)
                                        && !StringUtils.equals(savedMac, DeviceInfo.STR_INVALID_VALUE)) {
                                    device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(savedMac);
                                }
                                XJKLog.d("BTController", "蓝牙连接MainActivity discover");
                                BTController.getInstance().connect(device, 0, info.number);
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void onFinishedBt() {
                            // Discovery ended without a match: the entity is dropped and the
                            // status shows as unlinked.
                            deviceInfoEntity = null;
                            SharedUtils.putString("device_connect_status", getString(R.string.bt_unlink));
                        }

                        @Override
                        public void onFinishedBle() {

                        }
                    }, Integer.MAX_VALUE, mRetryCount == 0);
                } else {
                    Utils.goScannerDevice(DeviceFindActivity.this, false);
                }
            }
        });
    }

    /**
     * Countdown lengths in seconds, counted down by mRunnableVibrateTimeOut: 50 while searching,
     * 30 after the device answers.
     */
    final int MAX_VIBRATE_TIME_FIND_DEVICE = 50;
    final int MAX_VIBRATE_TIME_WHEN_FOUND_DEVICE = 30;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel:
                if (find_which == 1) {
                    // Cancel in ringing mode opens the system whitelist settings before closing
                    // the screen.
                    SystemUtils.enterWhiteListSetting(XJKApplication.getInstance().getApplicationContext());
                    needClose = true;
                    stopAndCloseFind();
                }
                break;
            case R.id.tv_ok:
                if (find_which == 1) {
                    stopAndCloseFind();
                }
                break;
            case R.id.cancle:
                if (find_which == 2) {
                    stopAndCloseFind();
                }
                break;
            default:
                break;
        }
    }

    final int MAX_VIBRATE_TIME_WHEN_FOUND = 30;
    boolean needClose = false;
    private static int mode;

    ImageView msearch;
    ImageView mphone;
    ImageView mmap;

    private ValueAnimator valueAnimator;
    private  Animation translateAnimationR ;
    private  Animation translateAnimationL ;
    private  Animation rotateAnimation ;

    /**
     * Reused buffer that receives each point from getPosTan, so animation frames allocate no
     * array.
     */
    float[] curPos = new float[2];
    private PathMeasure pathMeasure;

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

    /**
     * Cancels and drops the path animator so startRotate can build a new one.
     */
    private void stopRotate() {

        if (valueAnimator != null) {

            valueAnimator.cancel();
            valueAnimator = null;
        }

    }

    private void startShake() {

    }



    /**
     * Reads mmap's position and size, so it must run after layout; before that both are zero and
     * the path collapses to a point.
     */
    private void startRotate() {
        stopRotate();
        int[] mapLocation = new int[2];
        mapLocation[0] = (int) mmap.getX();
        mapLocation[1] = (int) mmap.getY();

        int mapRight = mapLocation[0] + mmap.getWidth();
        int mapBottom = mapLocation[1] + mmap.getHeight();


        Path path = new Path();

        //画圆弧
        RectF rectf = new RectF((float) (mapLocation[0] + mmap.getWidth() * 0.4),
                (float) (mapLocation[1] + mmap.getHeight() * 0.4),
                (float) (mapRight - mmap.getWidth() * 0.2),
                (float) (mapBottom - mmap.getHeight() * 0.3));
        path.addArc(rectf, 0, 360);

        Matrix matrix = new Matrix();
        // The rotation is about the origin (0, 0), not the ellipse centre, so the path is moved as
        // well as tilted.
        matrix.setRotate(-14, 0, 0);
        path.transform(matrix);


        pathMeasure = new PathMeasure(path, true);

        // 属性动画，动画时间为10秒，设置循环为重复，设置动画监听器，在动画更新时获取当前的x值和y值
        valueAnimator = ValueAnimator.ofFloat(0, pathMeasure.getLength());
        valueAnimator.setDuration(10000);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The animated value is a distance along the path from 0 to its full length, not a
                // fraction.
                float fraction = (float) valueAnimator.getAnimatedValue();
                pathMeasure.getPosTan(fraction, curPos, null);
                float x = curPos[0];
                float y = curPos[1];
                // setX and setY place the icon's top-left corner on the path point, not its
                // centre.
                msearch.setX(x);
                msearch.setY(y);
            }
        });

        valueAnimator.start();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceivePhoneFindPacket(PhoneFindPacket packet) {
        XJKLog.i(TAG, "onReceivePhoneFindPacket,state:" + packet.state + " mode:" + packet.mode);
        // While ringing, only a state 0 and mode 1 packet closes the screen.
        if (find_which == 1) {
            if(packet.state == 0 && packet.mode ==1){
                stopAndCloseFind();
            }
        } else if (find_which == 2) {
            // Every reply cancels the queued send, so after a packet the loop keeps going only if
            // something restarts it.
            mHandler.removeMessages(0);
            if (packet.state == 0) {
                if(packet.mode ==1){
                    stopAndCloseFind();
                }
            } else if (packet.state == 1) {
                // State 1 means the device answered: the loop stops, the phone vibrates, the found
                // view appears and the 30-second countdown starts.
                mHandler.removeCallbacksAndMessages(null);
                VibrateHelper.getInstance(mContext).vibrate();
                setViewVisible(1);
                mVibrateTime = MAX_VIBRATE_TIME_WHEN_FOUND_DEVICE;
                setTimeCount(mVibrateTime);
                mMainHandler.removeCallbacks(mRunnableVibrateTimeOut);
                mMainHandler.postDelayed(mRunnableVibrateTimeOut, 1000);
            }
        }
    }

    private Handler mMainHandler;
    private int mVibrateTime = MAX_VIBRATE_TIME_WHEN_FOUND;

    /**
     * Ticks once a second: with mVibrateTime at 30 it shows 29 after the first second and closes
     * the screen on the 30th tick, when the value reaches 0.
     */
    private Runnable mRunnableVibrateTimeOut = new Runnable() {
        @Override
        public void run() {
            mVibrateTime--;
            if (mVibrateTime == 0) {
                stopAndCloseFind();
            } else {
                mMainHandler.postDelayed(mRunnableVibrateTimeOut, 1000);
                setTimeCount(mVibrateTime);
            }
        }
    };

    /**
     * Both kinds of search send PhoneFindPacket(0, 1) before finishing; the ringing kind also
     * stops the sound, the vibration and the countdown, while the searching kind stops the
     * animations and leaves the rest to onDestroy.
     */
    private void stopAndCloseFind() {
        if (find_which == 1) {
            stopVibrator();
            stopSound();
            mMainHandler.removeCallbacks(mRunnableVibrateTimeOut);
            BTController.getInstance().send(new PhoneFindPacket(0, 1));
            finish();
        } else {
            stopRotate();
            stopShake();
            BTController.getInstance().send(new PhoneFindPacket(0, 1));
            finish();
        }
    }

    private void stopFind() {
        if (find_which == 1) {
            stopVibrator();
            stopSound();
            mMainHandler.removeCallbacks(mRunnableVibrateTimeOut);
            BTController.getInstance().send(new PhoneFindPacket(0, 1));
        } else {
            stopRotate();
            stopShake();
            BTController.getInstance().send(new PhoneFindPacket(0, 1));
        }
    }

    /**
     * State 0 shows the searching view and resumes the send loop; state 1 shows the found view and
     * stops the animations; any other value changes nothing.
     */
    private void setViewVisible(int state) {
        RelativeLayout searchLayout = (RelativeLayout) findViewById(R.id.msearchpg);
        RelativeLayout foundLayout = (RelativeLayout) findViewById(R.id.mfoundpg);
        if (state == 0) {
            searchLayout.setVisibility(View.VISIBLE);
            foundLayout.setVisibility(View.GONE);
            BTController.getInstance().send(new PhoneFindPacket(0, 0));
            mHandler.sendEmptyMessageDelayed(0, 1000);
        } else if (state == 1) {
            searchLayout.setVisibility(View.GONE);
            foundLayout.setVisibility(View.VISIBLE);
            stopRotate();
            stopShake();
        }

    }

    private interface OnPhoneFoundListener {
        void response();

        void connectState(boolean state);
    }

    int times = 0;
    protected static final float BEEP_VOLUME = 0.98f;
    protected MediaPlayer mediaPlayer;
    /**
     * Restarts playback each time the ringtone ends, so it loops until stopSound.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.start();

        }
    };

    /**
     * Builds the player only once, on the ring stream with the default ringtone;
     * setVolumeControlStream lets the volume keys change that stream. If preparing throws
     * IOException the player is dropped and no sound plays.
     */
    protected void startSound() {
        if (mediaPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_RING);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mediaPlayer.setOnCompletionListener(beepListener);
            try {

                Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                mediaPlayer.setDataSource(this, alert);
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }

    }

    /**
     * Stops and releases the player and clears the field, so the next startSound builds a fresh
     * player.
     */
    private void stopSound() {
        times = 0;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    Vibrator vibrator;

    private void startVibrate() {
        if (vibrator == null) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (vibrator != null) {
            // The pattern waits 300 ms, vibrates 500 ms, waits 300 ms and vibrates 500 ms; repeat
            // index 0 loops it until stopVibrator cancels it.
            long[] pattern = {300, 500, 300, 500};
            vibrator.vibrate(pattern, 0);
        }
    }

    private void stopVibrator() {
        if (vibrator != null)
            vibrator.cancel();
    }

    /**
     * Shows the seconds left in the view of the current kind: for example 75 gives 1 minute and 15
     * seconds and uses the minute string, while 50 gives 0 minutes and uses the seconds-only
     * string.
     */
    public void setTimeCount(int time){
        TextView mwhichTimeCount;
        if(find_which == 1){
            mwhichTimeCount = mTimeCount;
        }else{
            mwhichTimeCount = tvTimecountFindDevice;
        }
        long minutes = time /60;
        long second = time %60;
        if(minutes!=0){
            mwhichTimeCount.setText(getString(R.string.countdown_link_time_notice_min, minutes,second));
        }else{
            mwhichTimeCount.setText(getString(R.string.countdown_link_time_notice_second,  second));
        }
    }

}
