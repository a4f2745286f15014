/*
 * Shows the confirmation screen after a device is linked and decides how the user may leave it. A
 * sticky JKCWifiConfig event records whether the device has its network configured. Leaving
 * through back, the title's left button or the finish button is intercepted for a JKCare device
 * without that configuration, unless Config.isManufacturer() holds; in that case a dialog leads to
 * WifiConnectionActivity instead. The other button opens wrist setup, and this screen closes when
 * that setup returns RESULT_OK. On destroy, a sticky BindAndSetSuccessEvent is posted.
 */
package com.garvefen.hp.app.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.main.JKCWifiConfig;
import com.garvefen.hp.app.set.watchset.WifiConnectionActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.event.BindAndSetSuccessEvent;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.widget.CustomDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BindSuccessActivity extends BaseActivity {

    /**
     * Request code for the wrist setup screen, matched in onActivityResult.
     */
    private static final int RQ_WATCH_NEXT = 33;
    CustomDialog jkcWifiNotConfigDialog;
    /**
     * Stays false until a config event reports a configured network; handleBack reads it.
     */
    boolean mJkcConfigWifi = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_success);
        title().setTitle(R.string.link_success);

        findViewById(R.id.tv_finish).setOnClickListener(this);
        findViewById(R.id.tv_watch_set).setOnClickListener(this);
        EventBus.getDefault().register(this);

        title().setLeftClick(new Runnable() {
            @Override
            public void run() {
                handleBack();
            }
        });
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receivedJkcWifiConfig(JKCWifiConfig wifiConfig) {
        // Removed on delivery so that a later subscriber does not receive the same sticky config
        // again.
        EventBus.getDefault().removeStickyEvent(wifiConfig);
        XJKLog.i("JKCWIFIPacket", "BindSuccessActivity receivedJKCWIFIPacket " + (wifiConfig != null && wifiConfig.packet != null ? wifiConfig.packet.toString() : ""));

        if (wifiConfig != null) {
            // Any nonzero hasConfigWifi value counts as configured.
            if (wifiConfig.packet.hasConfigWifi == 0) {
                mJkcConfigWifi = false;
            } else {//配网成功
                mJkcConfigWifi = true;
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_finish:
                handleBack();
                break;
            case R.id.tv_watch_set:
                Intent watchIntent=new Intent(this,WatchSetUpWristActivity.class);
                startActivityForResult(watchIntent,RQ_WATCH_NEXT);
                break;
        }
    }


    private void showWifiNotConfig() {
        boolean needCreate = true;
        // An existing dialog is reused only while its owner activity is alive and not finishing.
        // Otherwise a new dialog is built for this activity.
        if (jkcWifiNotConfigDialog != null) {
            Activity ownerActivity = jkcWifiNotConfigDialog.getOwnerActivity();
            if (ownerActivity == null || ownerActivity.isDestroyed() || ownerActivity.isFinishing()) {
                needCreate = true;
            } else {
                needCreate = false;
            }
        }
        if (needCreate) {
            jkcWifiNotConfigDialog = new CustomDialog(this);
            jkcWifiNotConfigDialog.setContent(getString(R.string.wifinotconfig));
            jkcWifiNotConfigDialog.setFirstButton(getString(R.string.go_set), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent i = new Intent(BindSuccessActivity.this, WifiConnectionActivity.class);
                    startActivity(i);
                    // Calling finish() after starting the network screen removes this screen from
                    // the back stack.
                    finish();
                }
            });
        }
        jkcWifiNotConfigDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from wrist setup closes this screen; any other result returns the user
        // here.
        if(requestCode == RQ_WATCH_NEXT && resultCode == RESULT_OK){
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sends the screen-on setting and the night screen-off setting to the watch. It shows a toast
     * for each send that returns false.
     */
    private void syncScreenData() {
        boolean isOpen = SharedUtils.getBoolean("key_light_screen");
        //同步常亮
        boolean suc = BTController.getInstance().updateScreenState(isOpen);
        if (!suc) {
            toast(R.string.bt_unlink);
        }
        //同步夜间关闭屏幕
        isOpen = SharedUtils.getBoolean("key_night_close_light_screen");
        // The night window defaults to 21 to 7. These defaults are used when the night option is
        // off, a time is missing, or parsing throws.
        byte startTime = 21;
        byte endTime = 7;
        if (isOpen) {
            String mEditOnTime = SharedUtils.getString("key_dont_disrupt_start");
            String mEditOffTime = SharedUtils.getString("key_dont_disrupt_end");

            SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.CHINA);
            try {
                if (!TextUtils.isEmpty(mEditOnTime)) {
                    Date time = df.parse(mEditOnTime);
                    Calendar calendar = Calendar.getInstance();
                    if (time != null) {
                        calendar.setTime(time);
                        // Only the hour is kept; for example, "22:30" gives 22 and the minutes are
                        // dropped.
                        startTime = (byte) calendar.get(Calendar.HOUR_OF_DAY);
                    }
                }

                if (!TextUtils.isEmpty(mEditOffTime)) {
                    Date time = df.parse(mEditOffTime);

                    Calendar calendar = Calendar.getInstance();
                    if (time != null) {
                        calendar.setTime(time);
                        endTime = (byte) calendar.get(Calendar.HOUR_OF_DAY);
                    }
                }
            } catch (Exception e) {

            }
        }
        suc = BTController.getInstance().updateNightScreenState(isOpen, startTime, endTime);
        if (!suc) {
            toast(R.string.bt_unlink);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Posted sticky on every destroy, whichever way the screen was left, so a subscriber that
        // registers later still receives it.
        EventBus.getDefault().postSticky(new BindAndSetSuccessEvent(1));
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    private void handleBack() {
        // The dialog is shown only when all three conditions hold: the device is JKCare, no
        // network is configured and the build is not a manufacturer build. Any other case simply
        // finishes.
        if (XJKDeviceManager.getManager().getCurrentDeviceType() == XJKDevice.XJK_DEVICE_JKCARE && !mJkcConfigWifi && !Config.isManufacturer()) {
            showWifiNotConfig();
        } else {
            finish();
        }
    }
}
