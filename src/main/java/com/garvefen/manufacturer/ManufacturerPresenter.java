/*
 * Sends the phone's stored watch-debug switch values to the connected watch and shows which of
 * them the watch has confirmed, and also loads the production test item list. Each send goes
 * through setWatchDebug, which records the packet in mSetParam under its switch code and restarts
 * a five-second check on the main-thread handler; watch responses arrive through
 * onReceiveWatchDebugSettingsResponse and replace the entry for the same switch. When the check
 * fires, every entry in mSetParam is marked OK in WatchDebugSettingDialog and passed to the view.
 * sendWatchDebugOnBtConnect is the entry point after a connection: it clears mSetParam, sends the
 * switches, and shows a dialog at once if the presenter's activity is in front, or waits until
 * that activity resumes.
 */
package com.garvefen.manufacturer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.activity.DebugSetActivity;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.ActivityController;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.ManufacturerModel;
import com.garvefen.hp.utils.ActivityLifecycleCallbacksAdapter;
import com.garvefen.hp.widget.CustomDialog;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ManufacturerPresenter extends BasePresenter<WatchDebugSettingsView> {
    private static final String TAG = ManufacturerPresenter.class.getSimpleName();
    /**
     * Bound to the context's main looper, so the check runs on the UI thread, where the dialog and
     * the view can be touched.
     */
    Handler mHandler;
    Context mContext;
    String bundleSettingDebug = "DebugSetting";
    /**
     * Holds at most one packet per switch code (0 to 4), either the request last sent or the
     * response last received; a later put for the same switch replaces the earlier one.
     */
    Hashtable<Integer, WatchDebugSettingsPacket> mSetParam = new Hashtable<>();
    /**
     * Created lazily by the connect runnable and reused on later connections, so its buttons are
     * wired only once.
     */
    WatchDebugSettingDialog watchDebugSettingDialog;
    /**
     * Non-null once the pacemaker tip has been shown; while it stays set, later connections do not
     * show the tip again until resetDialog clears it.
     */
    CustomDialog mDialogPacer;
    /**
     * At most one pending lifecycle callback; a newer one unregisters the older one first.
     */
    private ActivityLifecycleCallbacksAdapter mResumeCallback;
    private final int checkId = 1000;

    public ManufacturerPresenter(Context context) {
        // The context must also implement WatchDebugSettingsView, or this cast throws
        // ClassCastException.
        super.attach((WatchDebugSettingsView) context);
        this.mContext = context;
        mHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                XJKLog.i(TAG, "ManufacturerPresenter:" + msg.what + " " + mHandler);
                try {
                    // Entries are reported OK whether they hold the sent request or the watch's
                    // response, and the packet value is not checked.
                    if (msg.what == checkId) {
                        for (int key : mSetParam.keySet()) {
                            WatchDebugSettingsPacket packet = mSetParam.get(key);
                            if (packet != null) {
                                if (watchDebugSettingDialog != null) {
                                    watchDebugSettingDialog.setSettingStatus(packet, true);
                                }
                                view().onWatchSettingOk(packet);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the dialog or the view is logged here, so it does not
                    // escape handleMessage.
                    e.printStackTrace();
                    XJKLog.i(TAG, "ManufacturerPresenter:" + e.getLocalizedMessage());
                }

            }
        };
    }

    private void setWatchDebug(WatchDebugSettingsPacket packet) {
        // The packet is sent before it is recorded, so a response handled in between would be
        // replaced in the map by the request.
        BTController.getInstance().send(packet);
        int key = getMsgId(packet);
        XJKLog.i(TAG, "setWatchDebug:" + key);
        mSetParam.put(key, packet);

        // Removing the pending check before posting a new one leaves one check, 5000 ms after the
        // last send. For example, setWatchDebugSwitch sends four packets in a row, and only one
        // check fires, five seconds after the fourth.
        mHandler.removeMessages(checkId);
        Message msg = Message.obtain();
        msg.what = checkId;
        mHandler.sendMessageDelayed(msg, 5000);
        XJKLog.i(TAG, "setWatchDebug:" + key + " hasMessages:" + mHandler.hasMessages(key) + " " + mHandler);

    }


    public void setWatchDebugSwitch() {
        if (Config.isManufacturer() || DebugController.beProducMode) {
            // A stored true becomes 1, and false or a missing key becomes 0 (the default here is
            // off).
            byte value = (byte) (SharedUtils.getBoolean("switch_watch_debug", false) ? 1 : 0);
            WatchDebugSettingsPacket packet = new WatchDebugSettingsPacket(WatchDebugSettingsPacket.MSGTYPE_REQUEST, WatchDebugSettingsPacket.SETTING_SWITCH_WATCH_DEBUG, value);
            setWatchDebug(packet);

            // The three sub-switches always follow the master switch; the pacemaker switch is not
            // part of this chain and is sent on its own.
            setWatchDebugEcgOffline();
            setWatchDebugAutoScreenoff();
            setWatchDebugMeasureEcgScreenoff();
        }
    }

    public void setWatchDebugEcgOffline() {
        if (Config.isManufacturer() || DebugController.beProducMode) {
            // This switch and auto screen-off default to on (1) when no preference is stored; the
            // others default to off.
            byte value = (byte) (SharedUtils.getBoolean("switch_ecg_offline", true) ? 1 : 0);
            WatchDebugSettingsPacket packet = new WatchDebugSettingsPacket(WatchDebugSettingsPacket.MSGTYPE_REQUEST,
                    WatchDebugSettingsPacket.SETTING_SWITCH_ECG_OFFLINE, value);
            setWatchDebug(packet);
        }
    }

    public void setWatchDebugAutoScreenoff() {
        if (Config.isManufacturer() || DebugController.beProducMode) {
            byte value = (byte) (SharedUtils.getBoolean("switch_auto_sreenoff", true) ? 1 : 0);
            WatchDebugSettingsPacket packet = new WatchDebugSettingsPacket(WatchDebugSettingsPacket.MSGTYPE_REQUEST,
                    WatchDebugSettingsPacket.SETTING_SWITCH_AUTO_SREENOFF, value);
            setWatchDebug(packet);
        }
    }

    public void setWatchDebugMeasureEcgScreenoff() {
        if (Config.isManufacturer() || DebugController.beProducMode) {
            byte value = (byte) (SharedUtils.getBoolean("switch_measure_ecg_screenoff", false) ? 1 : 0);
            WatchDebugSettingsPacket packet = new WatchDebugSettingsPacket(WatchDebugSettingsPacket.MSGTYPE_REQUEST,
                    WatchDebugSettingsPacket.SETTING_SWITCH_MEASURE_ECG_SCREENOFF, value);
            setWatchDebug(packet);
        }
    }

    public void setWatchDebugPacemaker() {
        if (Config.isManufacturer() || DebugController.beProducMode) {
            byte value = (byte) (SharedUtils.getBoolean("switch_pacemaker", false) ? 1 : 0);
            WatchDebugSettingsPacket packet = new WatchDebugSettingsPacket(WatchDebugSettingsPacket.MSGTYPE_REQUEST,
                    WatchDebugSettingsPacket.SETTING_SWITCH_PACEMAKER, value);
            setWatchDebug(packet);
        }
    }

    /**
     * 连接成功并且开启debug模式，将手机调试项发送给手表
     */
    public void sendWatchDebugOnBtConnect() {
        // Outside manufacturer builds and production mode, nothing is sent and no dialog is shown.
        if (Config.isManufacturer() || DebugController.beProducMode) {
            // Clears entries from an earlier connection, so the check reports only packets sent
            // for this one.
            mSetParam.clear();
            Runnable runnable = null;
            WatchInfoPacket watchInfoPacket = BTController.getInstance().getCurrentDevice();
            if (watchInfoPacket != null) {
                // Watches reporting version 53 or higher get the settings dialog, and only when
                // phone debug is on; lower versions get the pacemaker tip dialog instead.
                if (watchInfoPacket.heartRateApkVersion >= 53) {
                    if (SharedUtils.getBoolean("switch_phone_debug", false)) {
                        // Switch packets are sent only when watch debug is on, but the settings
                        // dialog is still prepared when it is off.
                        if (SharedUtils.getBoolean("switch_watch_debug", false)) {
                            setWatchDebugSwitch();
                            setWatchDebugPacemaker();
                        }
                        runnable = () -> {
                            if (watchDebugSettingDialog == null) {
                                watchDebugSettingDialog = new WatchDebugSettingDialog(mContext);
                                watchDebugSettingDialog.setFirstButton(mContext.getString(R.string.i_know),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                watchDebugSettingDialog.dismiss();
                                            }
                                        });
                                watchDebugSettingDialog.setSecondButton(mContext.getString(R.string.go_set),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                                mContext.startActivity(new Intent(mContext,DebugSetActivity.class));
                                            }
                                        });
                                // Done only when the dialog is first built: if packets are already
                                // recorded, a check is posted at once, so their status is filled
                                // in without waiting for the delayed check, which stays queued.
                                if (mSetParam.size() != 0) {
                                    Message msg = Message.obtain();
                                    msg.what = checkId;
                                    mHandler.sendMessage(msg);
                                }
                            }
                            // Dismissing before show makes an already visible dialog show again
                            // with fresh values, because onStart re-reads the preferences.
                            if (watchDebugSettingDialog.isShowing())
                                watchDebugSettingDialog.dismiss();

                            watchDebugSettingDialog.show();
                        };
                    }
                } else {
                    runnable = () -> {
                        if (mDialogPacer != null)
                            return;
                        mDialogPacer = new CustomDialog(mContext);
                        mDialogPacer.setFirstButton(mContext.getString(R.string.i_know),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        mDialogPacer.setContent(mContext.getString(R.string.pacemaker_tips));
                        mDialogPacer.show();
                    };
                }
            }
            // No runnable means no current device, or phone debug is off on a newer watch, so
            // there is nothing to show.
            if (runnable == null)
                return;
            // Dialogs are shown only while this presenter's activity is the current one; otherwise
            // showing waits for it to resume.
            if (ActivityController.getInstance().currentActivity() == mContext) {
                runnable.run();
            } else {
                Runnable finalRunnable = runnable;
                // A callback still pending from an earlier connection is dropped, so only the
                // latest runnable can run.
                if (mResumeCallback != null) {
                    XJKApplication.getInstance().unregisterActivityLifecycleCallbacks(mResumeCallback);
                }
                mResumeCallback = new ActivityLifecycleCallbacksAdapter() {
                    @Override
                    public void onActivityResumed(Activity activity) {
                        // Runs the deferred dialog once, on the first resume of this activity, and
                        // then unregisters itself.
                        if (activity == mContext) {
                            //弹窗显示检验
                            finalRunnable.run();
                            // 解绑监听
                            XJKApplication.getInstance().unregisterActivityLifecycleCallbacks(this);
                            mResumeCallback = null;
                        }
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        // If the activity is destroyed before it resumes, the callback is removed
                        // without showing anything.
                        if (activity == mContext) {
                            XJKApplication.getInstance().unregisterActivityLifecycleCallbacks(this);
                            mResumeCallback = null;
                        }
                    }
                };
                XJKApplication.getInstance().registerActivityLifecycleCallbacks(mResumeCallback);
            }
        }
    }

    /**
     * 手表回复测试项是否设置成功，做相应的提示
     */
    public void onReceiveWatchDebugSettingsResponse(WatchDebugSettingsPacket packet) {
        try {
            if (Config.isManufacturer() || DebugController.beProducMode) {
                // Only response packets are taken; request-type packets received here are ignored.
                if (packet.msgType == WatchDebugSettingsPacket.MSGTYPE_RESPONSE) {
                    int key = getMsgId(packet);
                    XJKLog.i(TAG, "ReceiveResponse:" + key + " hasMessages:" + mHandler.hasMessages(key) + " " + mHandler);
                    // The response replaces the request stored under the same switch code, so a
                    // later check reports the watch's packet.
                    mSetParam.put(key, packet);
                    XJKLog.i(TAG, "ReceiveResponse:" + key + "after remove hasMessages:" + mHandler.hasMessages(key));
                    if (watchDebugSettingDialog != null) {
                        // The status is marked OK as soon as any response arrives, whatever value
                        // it carries.
                        watchDebugSettingDialog.setSettingStatus(packet, true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            XJKLog.i(TAG, "ManufacturerPresenter:" + e.getLocalizedMessage());
        }
    }


    private int getMsgId(WatchDebugSettingsPacket packet) {
        XJKLog.i(TAG, "getMsgId:" + packet.toString());

        // The switch code is the map key, so each setting has one slot whatever its value or
        // message type.
        return packet.settingSwitch;
    }

    /**
     * 改变弹窗状态，使其重新弹出
     */
    public void resetDialog() {
        // After this, the next connection to an older watch can show the pacemaker tip again.
        this.mDialogPacer = null;
    }

    /**
     * 获取生产测试项数据库
     */
    public List<TestItem> getTestItems() {
        // Returns the locally stored items straight away; the server refresh runs on an IO thread
        // and reports through the view callbacks, and loading is dismissed on both the success and
        // the error path.
        view().showLoading();
        List<TestItem> testItems = DataBaseHelper.getInstance().queryAll(TestItem.class);
        ManufacturerModel.manufacturerGetTestItemConfig()
                .subscribeOn(Schedulers.io())
                .subscribe(new SampleObserver<Result<ArrayList<TestItem>>>() {
                    @Override
                    public void onNext(Result<ArrayList<TestItem>> listResult) {
                        try {
                            // The table is cleared before insert, so a null or empty server list
                            // leaves it empty, and the view still receives that list.
                            DataBaseHelper.getInstance().deleteAll(TestItem.class);
                            ArrayList<TestItem> testItems = listResult.result;
                            if (testItems != null && testItems.size() > 0) {
                                DataBaseHelper.getInstance().insertAll(testItems);
                            }
                            view().onGetTestItemConfig(testItems);
                        } catch (Exception e) {
                            // A failure while replacing rows reports failure to the view, and
                            // loading is still dismissed below.
                            view().onGetTestItemFailed();
                            e.printStackTrace();
                            XJKLog.i(TAG, "解析生产测试项配置失败：" + e.getLocalizedMessage());
                        }
                        view().dismissLoading();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        view().onGetTestItemFailed();
                        view().dismissLoading();
                        XJKLog.d(TAG, "获取生产测试项配置失败：" + e.getMessage());
                    }
                });
        // This is the list read before the refresh, not the server's result.
        return testItems;
    }
}
