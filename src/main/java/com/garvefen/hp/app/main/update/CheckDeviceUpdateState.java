/*
 * Handles the watch-update step that tells the watch an update exists and then waits for the
 * watch's answer. The update info must be set before start runs, because start reads its version
 * and force flag to build the notification packet it sends through BTController. The instance
 * subscribes to EventBus when it is constructed. When the watch replies asking for OTA, the same
 * info is handed to the manager's download step, and control moves there.
 */
package com.garvefen.hp.app.main.update;

import com.garvefen.hp.bt.packet.NotifyWatchUpgradePacket;
import com.garvefen.hp.bt.packet.WatchAskPhoneUpgradePacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.http.bean.response.DeviceSystemUpdateInfo;
import com.garvefen.hp.logger.XJKLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CheckDeviceUpdateState extends DeviceSystemUpdateState {
    private final String TAG = "手表升级.CheckDeviceUpdateState";
    /**
     * Must be set before start, which dereferences it; it is also passed on to the download step.
     */
    DeviceSystemUpdateInfo info;
    String path;

    public CheckDeviceUpdateState(WatchUpgradeManager.SystemUpdateTaskManager manager) {
        super(manager);
        // The check avoids a second register call, which EventBus rejects by throwing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void setSystemUpdateInfo(DeviceSystemUpdateInfo info) {
        this.info = info;
    }

    public void setSystemFilePath(String zipFilePath) {
        this.path = zipFilePath;
    }

    /**
     * Delivered on the main thread; only isOta == 1 advances the update, and any other value is
     * just logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveWatchAskPhoneUpgrade(WatchAskPhoneUpgradePacket packet) {
        XJKLog.i(TAG, "收到手表发送的OTA消息：" + packet.toString());
        if (packet.isOta == 1) {
            DownloadUpdateFileState downloadUpdateFileState = mManager.getStep3();
            downloadUpdateFileState.setSystemDownloadInfo(info);
            mManager.doNextStep(downloadUpdateFileState);
        }
    }

    @Override
    protected void stop() {
        super.stop();
    }

    @Override
    protected void start() {
        super.start();
        XJKLog.i(TAG, "通知手表系统需要升级");

        String version = info.getVersion();
        String string = version.toUpperCase().replaceAll("V", "");
        String[] split = string.split("\\.");
        // Versions without exactly four dot-separated parts are sent as 0, and a non-numeric part
        // makes parseInt throw NumberFormatException.
        int i = 0;
        if (split.length == 4) {
            int primary = Integer.parseInt(split[0]);
            int secondary = Integer.parseInt(split[1]);
            int minor = Integer.parseInt(split[2]);
            int smallest = Integer.parseInt(split[3]);
            i = primary * 1000000 + secondary * 10000 + minor * 100 + smallest;
        }
        // The force flag is narrowed to a byte, and the middle argument is fixed at 1.
        NotifyWatchUpgradePacket packet = new NotifyWatchUpgradePacket((byte) info.getForceUpdate(),(byte) 1,i);
        BTController.getInstance().send(packet);
    }
}
