/*
 * Debug screen for registration builds that has only a pacemaker switch, kept in its own
 * preference key, switch_pacemaker_for_register. Each toggle asks BTController to update the
 * pacemaker state on the watch. On success it also updates the cached ConfigPacket in the
 * database; on failure it shows a disconnected toast. The preference is stored in both cases, and
 * the close button clears both debug flags and finishes with RESULT_OK.
 */
package com.garvefen.hp.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.bt.packet.ConfigPacket;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.widget.AndroidBug5497Workaround;
import com.garvefen.manufacturer.TestItem;
import com.garvefen.manufacturer.WatchDebugSettingsPacket;
import com.garvefen.manufacturer.WatchDebugSettingsView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DebugSetActivityForRegister extends BaseActivity implements CompoundButton.OnCheckedChangeListener, WatchDebugSettingsView {

    private CheckBox switchPacemaker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_set_for_register);
        title().setTitle(R.string.debug_set);
        AndroidBug5497Workaround.assistActivity(this);

        switchPacemaker = findViewById(R.id.switch_pacemaker);

        // The stored state is restored before the listener is attached on the next lines, so
        // opening the screen does not send a pacemaker update.
        switchConfig();
        EventBus.getDefault().register(this);
        switchPacemaker.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        WatchInfoPacket watchInfo = BTController.getInstance().getCurrentDevice();
        switch (buttonView.getId()) {
            case R.id.switch_pacemaker:
                // The state is sent as 1 or 0; a false return is reported as a disconnected watch
                // and leaves the database untouched.
                boolean togglePacemaker = BTController.getInstance().updatePacemakerState(isChecked ? 1 : 0);
                if (togglePacemaker) {
                    ConfigPacket configPacket = LocalModel.getWatchConfig(watchInfo.id);
                    // When no cached config exists for this watch id, only the preference below is
                    // updated.
                    if (configPacket != null) {
                        configPacket.pacemakerStatus = isChecked ? 1 : 0;
                        DataBaseHelper.getInstance().update(configPacket);
                    }
                } else {
                    toast(getString(R.string.tips_bt_is_disconnected));
                }

                //存储手机的记录
                SharedUtils.putBoolean("switch_pacemaker_for_register", isChecked);
                break;
        }
    }

    /**
     * 从手机缓存获取开关状态
     */
    private void switchConfig() {
        boolean isPacemaker = SharedUtils.getBoolean("switch_pacemaker_for_register", false);
        switchPacemaker.setChecked(isPacemaker);
    }

    /**
     * 点击关闭生产
     */
    @Override
    public void onClick(View v) {
        // Same close behaviour as the main debug screen: both flags are cleared in memory before
        // finishing.
        if (v.getId() == R.id.mclosedebug) {
            DebugController.beProducMode = false;
            DebugController.beDebug = false;
            setResult(RESULT_OK);
            finish();
        }
        super.onClick(v);
    }

    /**
     * 设置失败
     */
    @Override
    public void onWatchSettingFail(WatchDebugSettingsPacket settingsPacket) {
        // The toast is the failure prefix followed by the packet's label for the setting.
        String failedPrex = getString(R.string.set_failed);
        String type = settingsPacket.getSettingType(DebugSetActivityForRegister.this);
        toast(failedPrex + type);
    }


    /**
     * The remaining view callbacks are empty; only failures are shown.
     */
    @Override
    public void onGetTestItemConfig(List<TestItem> list) {

    }

    @Override
    public void onGetTestItemFailed() {

    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWatchResponse(WatchDebugSettingsPacket settingsPacket) {

    }


    @Override
    public void onWatchSettingOk(WatchDebugSettingsPacket settingsPacket) {

    }
}
