/*
 * Callbacks a view implements to follow app and device firmware update checks: the start and
 * finish of a check, app version results including a mandatory update, whether firmware needs
 * updating, the start of a download, and errors.
 */
package com.garvefen.hp.app.main;

import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.http.bean.response.DeviceSystemUpdateInfo;
import com.garvefen.hp.http.bean.response.SyncDataInfo;

/**
 * APP升级与设备固件升级接口
 */
public interface UpgradeView extends BaseView {

    /**
     * 设备固件升级出错回调
     */
    void onDeviceSystemUpdateError();

    void onError(String code);

    /**
     * 下载应用开始回调
     */
    void onDownload(String content);

    /**
     * 系统不升级回调
     */
    void onDeviceSystemNoUpdate();

    /**
     * 系统需要升级回调
     */
    void onDeviceSystemNeedUpdate(DeviceSystemUpdateInfo systemUpdateInfo);

    /**
     * App版本信息正常返回.
     *
     * @param systemCheckInfo the system check info
     */
    void onCheckApp(SyncDataInfo systemCheckInfo);

    /**
     * 开始检查回调
     */
    void onStartCheck();

    /**
     * 显示顶部提示框
     */
    void showTopHint();

    /**
     * 结束检查回调
     */
    void onFinishCheck();

    void mandatoryUpdate(SyncDataInfo systemCheckInfo);
}
