package com.garvefen.hp.app.main;

import android.content.Intent;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.R;
import com.garvefen.hp.app.ecg.TXJRealECGActivity;
import com.garvefen.hp.app.user.TxjUserGuideActivity;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.ble.OnBleInfoListener;
import com.garvefen.hp.ble.connect.BLEConnector;
import com.garvefen.hp.ble.entity.SystemInfoBean;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.entity.RefreshTXJPower;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.model.UploadModel;
import com.garvefen.hp.txj.TXJEventManager;
import com.garvefen.hp.txj3.ble.bean.Txj3InfoBean;
import com.garvefen.hp.txj3.mark.BluetoothMarkController;
import com.garvefen.hp.utils.AppUtils;
import com.garvefen.hp.websocket.WebSocketController;

import java.util.List;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

/**
 * Reacts to device info arriving over BLE; both info callbacks move to the UI thread before
 * touching views or the current device.
 */
class MainActivity$30 implements OnBleInfoListener {
    final MainActivity mainActivity;

    MainActivity$30(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onSystemInfoBean(SystemInfoBean systemInfo) {
        // Loading is dismissed on the calling thread, before the UI work runs.
        mainActivity.dismissLoading();
        mainActivity.runOnUiThread(() -> {
            WatchInfoPacket deviceInfo = XJKDeviceManager.getManager().getCurrentDevice();
            if (deviceInfo != null) {
                EventBus.getDefault().post(new RefreshTXJPower(systemInfo.getMv()));
                // getMv() must be a decimal integer string, otherwise parseInt throws inside the
                // UI runnable; the power event has already been posted by then.
                deviceInfo.power = Integer.parseInt(systemInfo.getMv());
                deviceInfo.txjLeadStatus = systemInfo.statuKey;
                deviceInfo.txjVersion = systemInfo.getXjkVersion();
                // statuKey 0 shows the normal icon; any other value shows the falloff icon.
                if (systemInfo.statuKey == 0) {
                    mainActivity.mIvDevice.setImageResource(R.drawable.icon_txj);
                } else {
                    mainActivity.mIvDevice.setImageResource(R.drawable.txj_binding_falloff);
                }

                // Only the first record whose number matches the device name is updated, saved
                // locally and uploaded.
                List<DeviceInfo> deviceInfos = DataBaseHelper.getInstance().query(new QueryBuilder<DeviceInfo>(DeviceInfo.class).whereEquals("number", deviceInfo.name));
                if (deviceInfos != null && deviceInfos.size() > 0) {
                    DeviceInfo info = deviceInfos.get(0);
                    info.version = deviceInfo.txjVersion;
                    LocalModel.putDeviceInfo(info);
                    UploadModel.updateWatchVersion(info.id, info.version)
                            .compose(mainActivity.applyDestroyEvent())
                            .subscribe(new MainActivity$30$1(this, mainActivity).withLoading(false));
                }
            }
            // This part runs even with no current device; deviceInfo is null-checked wherever it
            // is used below.
            if (systemInfo.getBySoftMode() == 0x32) {
                if (systemInfo.getHasUserInfo() == 1) {
                    // needCheckUpdate 3 opens real-time or history views; 1 starts an upgrade
                    // check and moves to 2 first, so the next info does not check again.
                    if (mainActivity.needCheckUpdate == 3) {
                        if (mainActivity.mIsRealTime) {

                            // statuKey 0 opens the ECG screen; otherwise the guide opens only
                            // while MainActivity is in the foreground, and only then is
                            // mIsRealTime cleared.
                            if (systemInfo.statuKey == 0) {
                                TXJEventManager.getInstance().cancelHistoryMenu();
                                Intent intent = new Intent(mainActivity,
                                        TXJRealECGActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mainActivity.startActivity(intent);
                            } else {
                                if (AppUtils.isForeground(mainActivity, MainActivity.class.getName())) {
                                    Intent intent = new Intent(mainActivity, TxjUserGuideActivity.class);
                                    intent.putExtra("ext_videos_type", 6);
                                    mainActivity.startActivity(intent);
                                    mainActivity.toast(mainActivity.getString(R.string.main_lead_fall_tips));
                                    mainActivity.mIsRealTime = false;
                                }
                            }

                        } else {
                            mainActivity.getHistoryMenu();
                        }

                    } else if (mainActivity.needCheckUpdate == 1) {

                        if (deviceInfo != null) {
                            // No upgrade check while the connect spec is query-bind.
                            if (BLEController.connectSpec != BLEController.TXJ_CONNECT_QUERY_BIND) {
                                mainActivity.needCheckUpdate = 2;
                                mainActivity.mUpgradePresenter.checkTxj(deviceInfo);
                            }

                        }
                    }

                } else {//当前无用户信息
                    // Without user info, a bind prompt appears only for a last device of type 3
                    // under auto connect.
                    DeviceInfo d = null;
                    //是否有上次连接的设备 有的话提示用户连接设备
                    if ((d = XJKDeviceManager.getLastDeviceInfo()) != null && 3 == XJKDevice.getDeviceTypeById(d.name)
                    ) {
                        String deviceName = d.name;
                        if (BLEController.connectSpec == BLEController.TXJ_CONNECT_AUTO) {
                            mainActivity.notifyBindTxj(deviceName, true);
                        }
                    }
                }

            } else {
                XJKLog.i(mainActivity.TAG, "系统未在APP状态运行");
                // Other modes go straight to the upgrade check, with the same query-bind
                // exclusion.
                if (deviceInfo != null && BLEController.connectSpec != BLEController.TXJ_CONNECT_QUERY_BIND) {
                    mainActivity.needCheckUpdate = 2;
                    mainActivity.mUpgradePresenter.checkTxj(deviceInfo);
                }
            }
            // Runs after every system info, whichever branch was taken.
            mainActivity.checkHasBoundDevice();
        });

    }

    @Override
    public void onTxj3InfoBean(Txj3InfoBean txj3InfoBean) {
        mainActivity.runOnUiThread(() -> {
            // Type 14 refreshes power, checks binding, then sends the startup command off the UI
            // thread.
            if (txj3InfoBean.getType() == 14) {
                mainActivity.dismissLoading();
                WatchInfoPacket deviceInfo = XJKDeviceManager.getManager().getCurrentDevice();
                if (deviceInfo != null) {
                    EventBus.getDefault().post(new RefreshTXJPower(String.valueOf(txj3InfoBean.getPower())));
                    deviceInfo.power = txj3InfoBean.getPower();
                }
                mainActivity.checkHasBoundDevice();
                // 开机配置
                Executors.newFixedThreadPool(1).execute(new MainActivity$30$2(this));
            } else if (txj3InfoBean.getType() == -106) {

                mainActivity.dismissLoading();

                // Data packs two digits: the units digit picks the category, the tens digit the
                // reason. For example, 32 gives category 2, reason 3, and a web server failure
                // toast.
                int num = txj3InfoBean.getData() % 10;
                switch (num) {
                    case 1:
                        // Category 1 shows nothing and keeps the websocket running.
                        break;
                    case 2:
                    {
                        num = txj3InfoBean.getData() / 10;
                        switch (num) {
                            case 2:
                                mainActivity.toast("设备网络连接失败，请检查网络");
                                break;
                            case 3:
                                mainActivity.toast("连接web服务器失败");
                                break;
                            case 4:
                                mainActivity.toast("设备模组启动失败");
                                break;
                            case 5:
                                mainActivity.toast("设备网络连接不稳定");
                                break;
                            default:
                                break;
                        }
                        WebSocketController.getInstance().stop();
                        break;
                    }
                    // Tens digit 1 to 3 picks a text, for example 21 gives the second one; 0 or
                    // above 3 gives the unknown-reason text. This case and case 2 both stop the
                    // websocket.
                    default: {
                        num = txj3InfoBean.getData() / 10;
                        String[] txtList = new String[]{
                                "未配置wifi",
                                "连接wifi失败",
                                "连接web服务器失败"
                        };
                        mainActivity.toast((num <= 0 || num > txtList.length) ? "mark准备失败，未知原因" : txtList[num - 1]);
                        WebSocketController.getInstance().stop();
                        break;
                    }
                }

            } else if (txj3InfoBean.getType() == -104) {
                // The MAC is applied only to a Bluetooth mark controller, and the object is cast
                // to String.
                if (mainActivity.markController instanceof BluetoothMarkController) {
                    String mac = (String) txj3InfoBean.getObj();
                    ((BluetoothMarkController) mainActivity.markController).setDeviceMac(mac);
                }
            }
        });

    }

    @Override
    public void onTimeOut(int type, String message) {
        mainActivity.dismissLoading();
        mainActivity.toast(R.string.txj_no_response_please_retry);
        BLEConnector.getBleManager().release();
    }
}
