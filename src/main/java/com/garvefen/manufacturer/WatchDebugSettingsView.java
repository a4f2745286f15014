/*
 * Callback contract for a BaseView that receives either the loaded test-item list or a failure,
 * plus settings outcomes that each carry their WatchDebugSettingsPacket.
 */
package com.garvefen.manufacturer;

import com.garvefen.hp.base.BaseView;

import java.util.List;

public interface WatchDebugSettingsView  extends BaseView {

    void onGetTestItemConfig(List<TestItem> testItems);

    void onGetTestItemFailed();

    void onWatchSettingOk(WatchDebugSettingsPacket watchDebugSettingsPacket);

    void onWatchResponse(WatchDebugSettingsPacket watchDebugSettingsPacket);

    void onWatchSettingFail(WatchDebugSettingsPacket watchDebugSettingsPacket);

}
