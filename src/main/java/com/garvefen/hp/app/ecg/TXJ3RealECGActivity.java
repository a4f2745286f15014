/*
 * Shows a live multi-channel ECG stream that MarkController delivers, then hands the finished
 * recording to the result screen. onCreate checks the intent's register message, the static
 * markController and the current lead info, builds the views and shows a waiting dialog. Each
 * onDataReceive call restarts the no-data timeout and queues decoding on a private HandlerThread:
 * decode, convert to voltages, optionally filter, keep enabled channels and pass them to the
 * adapter, and estimate heart rate once more than three seconds of samples have built up. The
 * first packet builds itemDataList from the settings saved under "-1"; the gain, walk-speed and
 * channel dialogs edit that list, save it and redraw. itemDataList, tempData, cacheLast and
 * mWalkSpeed are shared between the decoder thread and the main thread.
 */
package com.garvefen.hp.app.ecg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.garvefen.event.netty.bean.RTMessageProtoOuterClass;
import com.mivatec.lororutil.view.Find;
import com.mivatec.lororutil.view.ViewUtil;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.ecg.adapter.RefreshECGMultiDisplayAdapter;
import com.garvefen.hp.app.ecg.data.ChannelSetting;
import com.garvefen.hp.app.ecg.data.TXJ3ItemData;
import com.garvefen.hp.app.ecg.dialog.ChanelSettingDialog;
import com.garvefen.hp.app.ecg.dialog.MultiECGSettingDialog;
import com.garvefen.hp.app.ecg.ui.ECGMultiDisplayView;
import com.garvefen.hp.app.ecg.ui.ECGTableView;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.ble.OnBleInfoListener;
import com.garvefen.hp.ble.entity.SystemInfoBean;
import com.garvefen.hp.bt.packet.ConfigPacket;
import com.garvefen.hp.db.bean.ChannelSettingBean;
import com.garvefen.hp.db.bean.Txj3HeatResult;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.event.BTStateEvent;
import com.garvefen.hp.event.RealEcgUiState;
import com.garvefen.hp.event.TXJRealEcgFinish;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.stream.StreamList;
import com.garvefen.hp.stream.StrongReference;
import com.garvefen.hp.txj3.ble.Txj3Data;
import com.garvefen.hp.txj3.ble.Txj3SendCommand;
import com.garvefen.hp.txj3.ble.bean.Txj3InfoBean;
import com.garvefen.hp.txj3.ble.bean.Txj3LeedsBean;
import com.garvefen.hp.txj3.decode.Txj3ECGECGDataFilter;
import com.garvefen.hp.txj3.decode.Txj3HeatCalculator;
import com.garvefen.hp.txj3.decode.Txj3RealECGDecoder;
import com.garvefen.hp.txj3.mark.MarkController;
import com.garvefen.hp.txj3.utils.LeedsPolesUtils;
import com.garvefen.hp.utils.ArrayUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.ReflectUtils;
import com.garvefen.hp.view.CircleCountDownProgressView;
import com.garvefen.hp.view.CustomTransProgressDialog;
import com.garvefen.hp.websocket.WebSocketMessage;
import com.garvefen.hp.widget.CustomDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements OnReceiveMarkData, so markController calls onDataReceive, onDataFinish, onDataStop
 * and onTxjFileNotDownloadFromDevice once onCreate registers the activity.
 */
public class TXJ3RealECGActivity extends BaseActivity implements MarkController.OnReceiveMarkData {
    /**
     * Must be set before launch: onCreate finishes without it, and onDestroy destroys and clears
     * it, so every launch needs a new controller.
     */
    public static MarkController markController;
    /**
     * Samples per display frame come from the sample rate divided by this value, e.g. 256 / 20 =
     * 12.8 passed to setBaseNum.
     */
    private final float SHOW_FRAME = 20;
    /**
     * Subtracted from channel 0's adapter buffer size and divided by 60 to get the drift offset,
     * e.g. buffer 420 gives (420 - 300) / 60 = 2.0. A buffer under 300 gives a negative offset.
     */
    private static final int STANDARD_DIFF = 300;//正常显示扫点前后差值
    @Find
    ECGTableView ecgTable;
    @Find
    ECGMultiDisplayView ecgDisplayView;
    @Find
    TextView markTime;
    @Find
    TextView tvEcgSetting;
    @Find
    TextView tvHeartRate;
    @Find
    ImageView ivHeartIcon;
    @Find
    CircleCountDownProgressView cpvProgress;
    @Find
    TextView tvEcgInfo;

    private RefreshECGMultiDisplayAdapter mAdapter;
    private ChanelSettingDialog chanelSettingDialog;
    private MultiECGSettingDialog multiEcgSettingDialog;
    private Animation heartAnimation;
    private CustomTransProgressDialog mProgressDialog;
    /**
     * One entry per decoded channel, built on the decoder thread from the first packet. It stays
     * null until then, so the setting actions show a loading toast.
     */
    private List<TXJ3ItemData> itemDataList;
    /**
     * Holds samples of channel 1, or of channel 0 when only one channel exists, until more than
     * three seconds of them feed the heart-rate calculation. Then it is reset to null.
     */
    private int[] tempData;
    // 导联，无放大
    private float[][] cacheLast;
    private RTMessageProtoOuterClass.RegisterInfo registerInfo;

    private Txj3LeedsBean txj3LeedsBean;
    /**
     * A separate copy of the current lead bytes with positions 7 to 9 overwritten. It is given to
     * the decoder on every packet and used for the lead names.
     */
    private byte[] leedsPoles;

    /**
     * Every UI change made from the decoder thread is posted here, because views may only be
     * touched on the main looper.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * initView first schedules this at outTime() + 50000 ms. Each packet reschedules it to
     * outTime(), so it fires only when packets stop arriving.
     */
    private final Runnable timeOutExitRunner = () -> {
        XJKLog.e(TAG, "从测量开始70s以上无数据");
        finish();
    };
    /**
     * Exits through onBackPressed rather than finish so that marking is stopped and the device
     * stop command is sent.
     */
    private final Runnable timeCalculateOutExitRunner = () -> {
        XJKLog.e(TAG, "倒计时结束，未退出，可能连接中断");
        if (!isFinishing()) {
            onBackPressed();
        }
    };
    /**
     * index cycles 0, 1, 2, so the text shows one, two, then three dots and starts over each
     * second. The first data packet removes it.
     */
    private final Runnable waiteWaveRunner = new Runnable() {
        int index;

        @Override
        public void run() {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            mProgressDialog.setMsgTxt(getString(R.string.waveform_acquisition));
            String text = "";
            for (int i = 0; i <= index; i++) {
                text += "•";
            }
            index = (index + 1) % 3;
            mProgressDialog.setProgressText(text);
            mHandler.postDelayed(this, 1000);
        }
    };
    private final Runnable showTimeRunner = new Runnable() {
        final SimpleDateFormat HH_MM_SS = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

        @Override
        public void run() {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            markTime.setText(HH_MM_SS.format(new Date()));
            // The delay ends just past the next whole second, e.g. at 400 ms past the second it
            // waits 1000 - 400 + 1 = 601 ms, so the clock ticks on second boundaries.
            long ms = System.currentTimeMillis() % 1000;
            mHandler.postDelayed(this, 1000 - ms + 1);
        }
    };
    private long time;
    /**
     * All decode, filter and heart-rate work runs on this handler's thread, one packet at a time
     * in arrival order.
     */
    private final Handler mDecoderHandler;

    {
        // 开启解码线程
        HandlerThread thread = new HandlerThread("TXJ3RealECGActivity");
        // The thread starts in an instance initializer so the handler exists before any callback.
        // onDestroy quits its looper, which drops any decode tasks still queued.
        thread.start();
        mDecoderHandler = new Handler(thread.getLooper());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keepScreenOn();
        fullScreen();
        setContentView(R.layout.activity_txj3_real_ecg);
        // Raw register-message bytes. Missing bytes, a missing controller, a zero channel count or
        // missing lead info all end the activity before any view is built.
        byte[] data = getIntent().getByteArrayExtra("data");
        if (data == null) {
            toast(R.string.server_leeds_error);
            finish();
            return;
        }
        if (markController == null) {
            toast("缺少操作信息");
            finish();
            return;
        }
        registerInfo = WebSocketMessage.parseRegisterMessage(data);
        // A channel count of zero is rejected because the adapter and the table are sized from it.
        if (registerInfo == null || registerInfo.getByChannels() == 0) {
            toast(R.string.server_leeds_error);
            finish();
            return;
        }
        txj3LeedsBean = Txj3Data.getCurrentLeedsInfo();
        if (txj3LeedsBean == null) {
            toast(R.string.txj3_leeds_error);
            finish();
            return;
        }
        Log.e(TAG, ReflectUtils.fieldToString(registerInfo));
        mDefaultUnit = DensityUtils.getEcgUnit(this);
        // Copying keeps the writes below off the array held by txj3LeedsBean. The lead array needs
        // at least ten entries or the writes throw.
        leedsPoles = Arrays.copyOf(txj3LeedsBean.getLeeds(), txj3LeedsBean.getLeeds().length);
        leedsPoles[7] = (byte) 0xAA;
        leedsPoles[8] = (byte) 0xAB;
        leedsPoles[9] = (byte) 0xAC;
        initView();
        BLEController.setEcg(true);
        BLEController.getController().addOnBleInfoListener(mOnBleInfoListener);
        EventBus.getDefault().register(this);
        // Tells subscribers a live ECG screen is open; onDestroy posts state 0.
        EventBus.getDefault().post(new RealEcgUiState(1));
        // Baseline for the first packet's buffTime in onDataReceive.
        time = System.currentTimeMillis();
        // Registered last, so packets can only arrive once views, the adapter and the BLE listener
        // are ready.
        markController.setOnReceiveMarkData(this);
    }

    private void initView() {
        ViewUtil.find(this);
        ecgTable.setUnit(mDefaultUnit);
        ecgTable.setDrawGainText(true);
        // The display runs at 256 Hz whatever rate the decoder is set to for a packet.
        ecgDisplayView.setSampleRate(256);
        ecgDisplayView.setUnitX(mDefaultUnit);
        ecgDisplayView.setUnitY(mDefaultUnit);
        ecgDisplayView.setGain(mDefalutGain);
        ecgTable.setGain(mDefalutGain);
        ecgDisplayView.setWalkSpeed(mWalkSpeed);
        //默认走纸速度
        tvEcgInfo.setText(mWalkSpeed + "mm/s");
        ecgDisplayView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Sized from the register message's channel count until the first packet sets the
        // enabled-channel count.
        mAdapter = new RefreshECGMultiDisplayAdapter(registerInfo.getByChannels());
        mAdapter.setBtNoData(false);
        // "-1" is the settings id used for this live screen; a finished recording saves under its
        // own id.
        mAdapter.setWaveColor(ChannelSetting.getColorInt("-1"));
        mAdapter.setWaveSize((int) DensityUtils.dp2px(this, 1));
        ecgDisplayView.addAdapter(mAdapter);

        String[] leedsNames = LeedsPolesUtils.getLeedsNames(leedsPoles);
        ecgTable.setLeedsNames(leedsNames);
        heartAnimation = AnimationUtils.loadAnimation(this, R.anim.heart_in_to_out_anim);
        cpvProgress.addAnimCallback(new CircleCountDownProgressView.AnimCallback() {
            @Override
            public void onStop() {
                cpvProgress.setVisibility(View.GONE);
            }

            @Override
            public void onProcessOver() {
                cpvProgress.setVisibility(View.GONE);
            }
        });
        cpvProgress.setMaxProgressNum(60);
        mProgressDialog = new CustomTransProgressDialog(this, R.style.CustomDialog);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        // The waiting dialog can't be dismissed for the first 10 seconds, then the back key may
        // close it.
        mHandler.postDelayed(() -> mProgressDialog.setCancelable(true), 10000);
        mHandler.post(waiteWaveRunner);
        mHandler.postDelayed(timeOutExitRunner, markController.outTime() + 50000L);
        ecgTable.setChanelCount(registerInfo.getByChannels());
        ecgDisplayView.setKeepScreenOn(true);
        // The wall clock is shown only when this preference equals 1. The first tick is aligned to
        // the next second, as in showTimeRunner.
        if (SharedUtils.getInt("key_mark_show_time", 0) == 1) {
            mHandler.postDelayed(showTimeRunner, 1000 - (System.currentTimeMillis() % 1000));
        }
        bindClick(new int[]{R.id.ib_back, R.id.tv_ecg_setting, R.id.ecg_gain_add, R.id.ecg_gain_minus, R.id.end_mark, R.id.tv_ecg_info});
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Views are bound only in initView, which is skipped when onCreate finishes early, so they
        // may be null here. The display is rebuilt from index 0 and restarted.
        if (ecgDisplayView != null) {
            ecgDisplayView.pause();
            ecgDisplayView.setIndex(0);
            ecgDisplayView.create();
            ecgDisplayView.clear();
            ecgDisplayView.start();
            ecgDisplayView.setIsRun(true);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.end_mark: {
                // Ends the recording from the UI: the countdown and drawing stop, and a loading
                // view stays until onDataFinish opens the result or reports failure.
                markController.stopMark(true, true);
                cpvProgress.stop();
                ecgDisplayView.pause();
                showLoading();
                break;
            }
            case R.id.ecg_gain_add: {
                changeGain(1);
                break;
            }
            case R.id.ecg_gain_minus: {
                changeGain(-1);
                break;
            }
            case R.id.ib_back: {
                onBackPressed();
                break;
            }
            case R.id.tv_ecg_info: {
                if (multiEcgSettingDialog == null) {
                    // Built once and reused. A new walk speed updates the display and label, is
                    // saved under "-1", and the last cached packet is redrawn at the new speed.
                    multiEcgSettingDialog = new MultiECGSettingDialog(this, mWalkSpeed, -1, (speed, gainLevel) -> {
                        mWalkSpeed = speed;
                        ecgDisplayView.setWalkSpeed(mWalkSpeed);
                        tvEcgInfo.setText(mWalkSpeed + "mm/s");
                        mAdapter.setEnable(false);
                        mAdapter.setEnable(true);
                        saveSetting("-1");
                        showLast();
                    });
                }
                multiEcgSettingDialog.show();
                break;
            }
            case R.id.tv_ecg_setting: {
                // Channel settings need itemDataList, which exists only after the first packet has
                // been decoded.
                if (itemDataList == null) {
                    toast(getResources().getString(R.string.ecg_loading));
                    return;
                }
                if (chanelSettingDialog == null) {
                    // Changes made in the dialog act on the same itemDataList objects, so saving
                    // and setShow pick them up directly.
                    chanelSettingDialog = new ChanelSettingDialog(
                            this, itemDataList, itemDatas -> {
                        mAdapter.setEnable(false);
                        mAdapter.setEnable(true);
                        saveSetting("-1");
                        setShow();
                    });
                }
                chanelSettingDialog.show();
                break;
            }
        }
    }

    /**
     * 修改增益
     */
    private void changeGain(int direction) {
        if (itemDataList == null) {
            toast(getResources().getString(R.string.ecg_loading));
            return;
        }
        // Only enabled channels change gain; direction is +1 for the add button and -1 for minus.
        List<TXJ3ItemData> list = StreamList.of(itemDataList).filter(TXJ3ItemData::isOn);
        for (int i = 0; i < list.size(); i++) {
            list.get(i).gainChange(direction);
        }
        mAdapter.setEnable(false);
        mAdapter.setEnable(true);
        setShow();
        saveSetting("-1");
        //优先展示上次的数据
        showLast();
    }

    //显示上一次未展示的数据
    private void showLast() {
        // Maps each enabled item to its row in cacheLast, e.g. enabled items with channel indexes
        // 2 and 5 give {cacheLast[2], cacheLast[5]}.
        List<TXJ3ItemData> list = StreamList.of(itemDataList).filter(TXJ3ItemData::isOn);
        // Read into a local because the decoder thread may replace cacheLast meanwhile.
        float[][] lastTemp = cacheLast;
        if (lastTemp != null && list.size() > 0) {
            float[][] input = new float[list.size()][];
            for (int i = 0; i < input.length; i++) {
                input[i] = lastTemp[list.get(i).getChannelIndex()];
            }
            mAdapter.add(input);
        }
    }

    /**
     * Writes one setting per item in list order, the order onDataReceive reads them back with
     * itemSettings.get(i).
     */
    private void saveSetting(String id) {
        List<ChannelSetting.ItemSetting> settingList =
                StreamList.of(itemDataList).map(itemData -> {
                    ChannelSetting.ItemSetting setting = new ChannelSetting.ItemSetting();
                    setting.on = itemData.isOn();
                    setting.gain = itemData.getGain();
                    setting.color = itemData.getColor();
                    return setting;
                });
        ChannelSetting.save(id, mWalkSpeed, settingList);
    }

    /**
     * Sends the colors, gains and lead names of enabled channels, in itemDataList order, to the
     * adapter, table and display. This matches the row order that showLast and onDataReceive add.
     */
    private void setShow() {
        List<TXJ3ItemData> dataList = StreamList.of(itemDataList).filter(TXJ3ItemData::isOn);
        int[] channelColor = new int[dataList.size()];
        float[] gainLevel = new float[dataList.size()];
        String[] leedsNames = new String[dataList.size()];
        StrongReference<Integer> reference = new StrongReference<>(0);
        for (int i = 0; i < dataList.size(); i++) {
            TXJ3ItemData data = dataList.get(i);
            channelColor[i] = data.getColorResource();
            gainLevel[i] = data.getGain();
            leedsNames[i] = data.getLeedsName();
            if (data.isOn()) {
                reference.set(reference.get() + 1);
            }
        }
        mAdapter.setChannel(reference.get());
        mAdapter.setWaveColor(channelColor);
        ecgTable.setChanelCount(reference.get());
        ecgTable.setGain(gainLevel);
        ecgTable.setLeedsNames(leedsNames);
        ecgTable.invalidate();
        ecgDisplayView.setGain(gainLevel);
    }

    private void setHeartRate(int heartRate) {
        String strHeartRate = "--";
        // Only 25 to 300 bpm is shown; anything else shows "--".
        if (heartRate >= 25 && heartRate <= 300) {
            strHeartRate = String.valueOf(heartRate);
        }
        tvHeartRate.setText(strHeartRate);
        // Any value except -1 pulses the icon, even when out of range and shown as "--". A running
        // animation is not restarted.
        if (heartRate != -1) {
            if (ivHeartIcon.getAnimation() == null ||
                    !ivHeartIcon.getAnimation().hasStarted()) {
                ivHeartIcon.startAnimation(heartAnimation);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedBTStateEvent(BTStateEvent event) {
        // A negative state only shows a toast; recording and timeouts continue.
        if (event.state < 0) {
            toast(R.string.real_ecg_bt_disconnect);
        }
    }

    @Override
    public void onDataReceive(byte[] data) {
        // Which preference is read depends on the analysis-result switch. Either branch can turn
        // filtering off, and nothing in this class turns it back on.
        if (SharedUtils.getInt("key_is_show_analysis_result", 1) == 1) {
            DeviceInfo deviceInfo = XJKDeviceManager.getLastDeviceInfo();
            if (deviceInfo != null) {
                ConfigPacket configPacket = LocalModel.getWatchConfig(deviceInfo.number);
                if (configPacket != null) {
                    if (configPacket.pacemakerStatus == 1) {
                        mIsFilter = false;
                    }
                }
            }
        } else {
            if (SharedUtils.getBoolean("switch_pacemaker_for_register", false)) {
                mIsFilter = false;
            }
        }
        if (isFinishing()) return;
        if (mDecoderHandler == null) {
            return;
        }
        // Each packet pushes the no-data exit back by outTime() from now.
        mHandler.removeCallbacks(timeOutExitRunner);
        mHandler.postDelayed(timeOutExitRunner, markController.outTime());
        mHandler.removeCallbacks(waiteWaveRunner);
        // Dismissal is posted to the main thread and skipped if the activity is finishing by then.
        if (mProgressDialog.isShowing()) {
            mHandler.post(() -> {
                if (isFinishing()) {
                    return;
                }
                mProgressDialog.dismiss();
            });
        }
        mDecoderHandler.post(() -> {
            long startMs = System.currentTimeMillis();
            // The decoder is reconfigured from registerInfo and the lead bytes before every
            // packet.
            txj3RealECGDecoder.setChannel((byte) registerInfo.getByChannels());
            txj3RealECGDecoder.setChannelBits((byte) registerInfo.getByChannelBits());
            txj3RealECGDecoder.setHardVer(registerInfo.getByHardVer());
            txj3RealECGDecoder.setLeedsPoles(leedsPoles);
            txj3RealECGDecoder.setCenterPoles((byte) txj3LeedsBean.getCenterPoles());
            // 32-bit channel data is decoded at 250 Hz with gain 6, any other bit width at 256 Hz
            // with gain 300.
            if (registerInfo.getByChannelBits() == 32) {
                txj3RealECGDecoder.setfEcgSample(250);
                txj3RealECGDecoder.setGain(6);
            } else {
                txj3RealECGDecoder.setfEcgSample(256);
                txj3RealECGDecoder.setGain(300);
            }
            txj3RealECGDecoder.decode(data);
            Log.i("Txj3ECGDataFilter", txj3RealECGDecoder + "");
            if (txj3RealECGDecoder.getData() == null) {
                return;
            }
            int[][] input;
            float baseNum = txj3RealECGDecoder.getfEcgSample() / SHOW_FRAME;
            // The first packet builds the channel list and starts drawing; later packets only
            // append heart-rate samples.
            if (first) {
                first = false;
                mAdapter.setBaseNum(baseNum);
                mAdapter.setAdjustOffset(0);
                XJKLog.d(TAG, "---------" + ArrayUtils.toHexString(txj3RealECGDecoder.getData()));
                // Over six seconds of data per channel, e.g. more than 256 x 8 x 6 = 12288 entries
                // for eight channels at 256 Hz, is read with getData(3) instead of getData().
                if (txj3RealECGDecoder.getData().length > txj3RealECGDecoder.getfEcgSample() * txj3RealECGDecoder.getChannel() * 6f) {
                    input = txj3RealECGDecoder.convertMulti(txj3RealECGDecoder.getData(3));
                } else {
                    input = txj3RealECGDecoder.convertMulti(txj3RealECGDecoder.getData());
                }
                if (input.length == 1) {
                    tempData = input[0];
                } else {
                    tempData = input[1];
                }
                itemDataList = new ArrayList<>(input.length);
                byte[] display = LeedsPolesUtils.getShowLeeds(txj3RealECGDecoder.getLeedsPoles());
                // The saved list must have at least input.length entries, since it is read by
                // position.
                ChannelSettingBean defaultBean = ChannelSetting.get("-1");
                mWalkSpeed = defaultBean.walkingSpeed;
                List<ChannelSetting.ItemSetting> itemSettings = defaultBean.itemSettings;
                StrongReference<Integer> reference = new StrongReference<>(0);
                for (int i = 0; i < input.length; i++) {
                    TXJ3ItemData itemData = new TXJ3ItemData();
                    ChannelSetting.ItemSetting setting = itemSettings.get(i);
                    itemData.setOn(setting.on);
                    itemData.setGain(setting.gain);
                    itemData.setColor(setting.color);
                    // Maps display position i to the decoded channel carrying lead display[i], so
                    // display order can differ from decoded order. Without lead poles it is
                    // position i itself.
                    itemData.setChannelIndex(
                            txj3RealECGDecoder.getLeedsPoles() == null ? i :
                                    ArrayUtils.search(txj3RealECGDecoder.getLeedsPoles(), display[i]));
                    itemData.setLeeds(display[i]);
                    if (itemData.isOn()) {
                        reference.set(reference.get() + 1);
                    }
                    itemDataList.add(itemData);
                }
                mAdapter.setChannel(reference.get());
                // View setup runs on the main thread; the adapter's channel count was set above on
                // this thread.
                mHandler.post(() -> {
                    ecgDisplayView.setWalkSpeed(mWalkSpeed);
                    tvEcgInfo.setText(mWalkSpeed + "mm/s");
                    //设置展示内容
                    setShow();
                    ecgDisplayView.create();
                    ecgDisplayView.clear();
                    ecgDisplayView.start();
                    ecgDisplayView.setIsRun(true);
                });
            } else {
                input = txj3RealECGDecoder.convertMulti(txj3RealECGDecoder.getData());
                int[] testData;
                if (input.length == 1) {
                    testData = input[0];
                } else {
                    testData = input[1];
                }
                // In beta builds, a packet with more than one second of samples on a channel shows
                // its length in the settings label.
                if (Config.isBetaExternal() && testData.length > txj3RealECGDecoder.getfEcgSample()) {
                    mHandler.post(() -> tvEcgSetting.setText("长度异常：" + testData.length));
                }
                if (tempData == null) {
                    tempData = testData;
                } else {
                    tempData = ArrayUtils.append(tempData, testData);
                }
            }
            // Raw voltages are cached first, so showLast works even if filtering fails below.
            float[][] floatVoltages = txj3RealECGDecoder.convertToMultiVoltage(input);
            cacheLast = floatVoltages;
            // From here getfEcgSample() returns 256 for the filter, subArrays and the three-second
            // check, even when this packet was decoded at 250.
            txj3RealECGDecoder.setfEcgSample(256);
            try {
                // A true result means filtered output is ready. It replaces the raw voltages only
                // while filtering is enabled, and an exception keeps the raw ones.
                if (txj3ECGDataFilter.filter(txj3RealECGDecoder, input)) {
                    if (mIsFilter) {
                        floatVoltages = txj3ECGDataFilter.getMultiFilterData();
                    }
                    cacheLast = floatVoltages;
                }
            } catch (Exception e) {
                XJKLog.e(TAG, "滤波出错:", e);
            }
            if (floatVoltages == null) {
                //滤波出错会出现段异常
                XJKLog.e(TAG, "数据错误");
                return;
            }
            XJKLog.i(TAG, "滤波结果：" + floatVoltages.length + "," + floatVoltages[0].length);
            if (floatVoltages[0].length > 0) {
                // Measures how far channel 0's buffer runs ahead of the STANDARD_DIFF target.
                float offset = (float) (mAdapter.getBufferSize(0) - STANDARD_DIFF) / 60f;
                mAdapter.setBaseNum(baseNum);
                mAdapter.setAdjustOffset(offset);
                // buffTime is the time since the previous packet started decoding, or since
                // onCreate for the first one.
                long endMs = startMs;
                long buffTime = endMs - time;
                time = endMs;
                List<TXJ3ItemData> list = StreamList.of(itemDataList)
                        .filter(TXJ3ItemData::isOn);
                if (list.size() > 0) {
                    float[][] newFloatVoltages = new float[list.size()][];
                    for (int i = 0; i < newFloatVoltages.length; i++) {
                        newFloatVoltages[i] = floatVoltages[list.get(i).getChannelIndex()];
                    }
                    // Keeps only the newest samples that fit the elapsed time, so a backlog
                    // doesn't lag the display.
                    floatVoltages = subArrays(newFloatVoltages, (int) txj3RealECGDecoder.getfEcgSample(), buffTime);
                    mAdapter.add(floatVoltages);
                }
            }
            mHandler.post(() -> {
                if (!cpvProgress.isRunning()) {
                    cpvProgress.setVisibility(View.VISIBLE);
                    cpvProgress.start();
                }
            });
            // Heart rate needs more than three seconds of samples, e.g. over 768 at 256 Hz; until
            // then only the countdown is started.
            if (tempData == null || tempData.length <= txj3RealECGDecoder.getfEcgSample() * 3.0f) {
                return;
            }
            // Consumes the buffered samples; the next estimate starts from empty.
            Txj3HeatResult result = txj3HeatCalculator.calculate(txj3RealECGDecoder, new int[][]{tempData});
            tempData = null;
            mHandler.post(() -> {
                if (!cpvProgress.isRunning()) {
                    cpvProgress.setVisibility(View.VISIBLE);
                    cpvProgress.start();
                }
                setHeartRate(result.getHeartRate());
            });
        });
    }

    @Override
    public void onDataFinish(String id, ECGInfo ecgInfo) {
        if (isFinishing()) return;
        if (mDecoderHandler == null) {
            return;
        }
        // A finished recording cancels both exit timers.
        mHandler.removeCallbacks(timeCalculateOutExitRunner);
        mHandler.removeCallbacks(timeOutExitRunner);
        // Posted to the decoder thread, so it runs after packets already queued and adds the
        // filter's remaining output before the filter stops.
        if (mIsFilter) {
            mDecoderHandler.post(() -> {
                if (txj3ECGDataFilter.flush()) {
                    float[][] floatVoltages = txj3ECGDataFilter.getMultiFilterData();
                    mAdapter.add(floatVoltages);
                }
                txj3ECGDataFilter.stop();
            });
        }
        // A non-null result saves the current settings under the recording's id and opens the
        // result screen with it as JSON. Either way the activity then finishes.
        mHandler.post(() -> {
            if (ecgInfo != null) {
                saveSetting(id);
                startActivity(new Intent(TXJ3RealECGActivity.this, TXJ3ECGActivity.class)
                        .putExtra("key_data", JsonUtils.toJson(ecgInfo)));
            } else {
                toast(R.string.file_download_failed);
            }
            finish();
        });

    }

    @Override
    public void onDataStop() {
        if (isFinishing()) return;
        if (mDecoderHandler == null) {
            return;
        }
        // Only the countdown stops; drawing and timeouts carry on.
        mHandler.post(() -> cpvProgress.stop());
    }

    /**
     * 截取数据，取最新值
     *
     * @param input ：二维数据
     */
    private float[][] subArrays(float[][] input, int num, long time) {
        // Integer division rounds elapsed time down to whole seconds before adding one, e.g. num
        // 256 and time 1500 give 256 x (1 + 1) = 512 samples.
        int size = (int) (num * (time / 1000 + 1));
        //如果接收到的实时数据包长度不足，则全部展示
        if (input[0].length <= size) {
            return input;
        }
        float[][] output = new float[input.length][size];
        for (int i = 0; i < output.length; i++) {
            // Copies the last size samples of each row, keeping the newest data.
            System.arraycopy(input[i], input[i].length - size, output[i], 0, size);
        }
        return output;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onCreate already registers, so the check avoids a second registration; onStop
        // unregisters and onStart registers again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Stops marking only if it is still running, then sends the device ECG stop command.
        if (markController != null && !markController.isStopped()) {
            markController.stopMark(false, false);
        }
        BLEController.getController().sendCommand(Txj3SendCommand.commandEcgStop(3));
        showLoading();
        // The real back action waits one second behind a loading view, and an exception there
        // falls back to finish.
        mHandler.postDelayed(() -> {
            dismissLoading();
            try {
                super.onBackPressed();
            } catch (Exception e) {
                finish();
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(waiteWaveRunner);
        mHandler.removeCallbacks(timeOutExitRunner);
        mHandler.removeCallbacks(timeCalculateOutExitRunner);
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (markController != null) {
            markController.destroy();
        }
        // Clearing the static reference keeps a later launch from reusing a destroyed controller.
        markController = null;
        if (ecgDisplayView != null) {
            ecgDisplayView.stop();
        }
        if (cpvProgress != null) {
            cpvProgress.stop();
        }
        // RealEcgUiState(0) undoes the state posted in onCreate; the finish event follows it.
        EventBus.getDefault().post(new RealEcgUiState(0));
        EventBus.getDefault().post(new TXJRealEcgFinish());
        BLEController.getController().removeOnBleInfoListener(mOnBleInfoListener);
        // Restores the sample configuration for the connected device type.
        Config.setSampleByDeviceType(XJKDeviceManager.getManager().getCurrentDeviceType());
        if (mDecoderHandler != null) {
            mDecoderHandler.getLooper().quit();
        }
        txj3ECGDataFilter.stop();
    }

    @Override
    public void onTxjFileNotDownloadFromDevice() {

    }

    private CustomDialog mFalloffDialog;
    boolean showFalloff = false;

    private void showFalloff() {
        showFalloff = true;
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (mFalloffDialog == null) {
            mFalloffDialog = new CustomDialog(this, false);
        }
        if (mFalloffDialog.isShowing()) {
            mFalloffDialog.dismiss();
        }
        mFalloffDialog.setFirstButton(getString(R.string.ok), (dialogInterface, i) -> {
            showFalloff = false;
            mFalloffDialog.dismiss();
            finish();
        });
        mFalloffDialog.setContent(getString(R.string.txj_ecg_falloff));
        mFalloffDialog.show();
    }

    /**
     * Only the timeout callback acts: it clears the loading view and asks the user to retry. The
     * other callbacks ignore their data.
     */
    private final OnBleInfoListener mOnBleInfoListener = new OnBleInfoListener() {

        @Override
        public void onTimeOut(int lastWorkType, String lastBLEId) {
            dismissLoading();
            toast(R.string.txj_no_response_please_retry);
        }

        @Override
        public void onSystemInfoBean(SystemInfoBean bean) {

        }

        @Override
        public void onTxj3InfoBean(Txj3InfoBean infoBean) {

        }

    };

    private final Txj3ECGECGDataFilter txj3ECGDataFilter = new Txj3ECGECGDataFilter();

    {
        // Puts the shared filter in real-time mode before any packet uses it.
        txj3ECGDataFilter.setReal(true);
    }

    private final Txj3RealECGDecoder txj3RealECGDecoder = new Txj3RealECGDecoder();
    private final Txj3HeatCalculator txj3HeatCalculator = new Txj3HeatCalculator();
    private boolean mIsAdorn = true;
    /**
     * Initial gain level for the display and table.
     */
    private int mDefalutGain = 10;
    /**
     * In mm/s. The saved "-1" setting replaces it on the first packet, and the speed dialog
     * changes it.
     */
    private float mWalkSpeed = 25;
    private float mDefaultUnit;
    /**
     * Read and cleared only on the decoder thread.
     */
    private boolean first = true;
    private boolean mIsFilter = true;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceStopMark(DeviceStopMark stopMark) {
        cpvProgress.stop();
        ecgDisplayView.pause();
        showLoading();
    }
}
