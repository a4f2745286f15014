/*
 * Shows five watch debug switches, with the value stored on the phone and whether the watch has
 * confirmed it. Builder-style setters store the title, content, button texts and listeners, and
 * onCreate applies them, so they must be called before the first show. Each onStart re-reads the
 * preferences into the value column, and the presenter calls setSettingStatus to move a status
 * cell from placeholder to OK or FAIL. The status views exist only after onCreate has run.
 */
package com.garvefen.manufacturer;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;

public class WatchDebugSettingDialog extends AlertDialog implements View.OnClickListener {
    private String mTitle;
    private String mFirstButton;
    private String mSecondButton;
    private String mContent;
    private TextView switchMeasureEcgScreenoffValue;
    private TextView switchMeasureEcgScreenoffStatus;
    private TextView switchPacemakerStatus;
    private TextView switchPacemakerValue;
    private TextView switchAutoSreenoffStatus;
    private TextView switchAutoSreenoffValue;
    private TextView switchEcgOfflineStatus;
    private TextView switchEcgOfflineValue;
    private TextView switchWatchDebugStatus;
    private TextView switchWatchDebugValue;
    private DialogInterface.OnClickListener mFirstListener;
    private DialogInterface.OnClickListener mSecondListener;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Defaults to true; onCreate applies it, so a value set through the two-argument constructor
     * takes effect on first show.
     */
    private boolean isOutCanceled = true;

    public WatchDebugSettingDialog(@NonNull Context context) {
        super(context, R.style.AppDialog);
    }

    /**
     * 设置标题
     *
     * @param title 标题文字
     * @return WatchDebugSettingDialog
     */
    public WatchDebugSettingDialog setTitle(String title) {
        // Only stored; onCreate reads it, so a call after the dialog has been created does not
        // change the shown title.
        mTitle = title;
        return this;
    }

    /**
     * 设置具体的内容
     *
     * @param content 显示提示内容
     * @return WatchDebugSettingDialog
     */
    public WatchDebugSettingDialog setContent(String content) {
        mContent = content;
        return this;
    }

    /**
     * 设置第一个按钮
     *
     * @param btnName  按钮上显示的具体内容
     * @param listener 设置的监听事件
     * @return WatchDebugSettingDialog
     */
    public WatchDebugSettingDialog setFirstButton(String btnName, DialogInterface.OnClickListener listener) {
        mFirstButton = btnName;
        mFirstListener = listener;
        return this;
    }

    public WatchDebugSettingDialog setDismissCallback(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        // Unlike the other setters, this one takes effect immediately because it is set on the
        // dialog itself.
        setOnDismissListener(dismissListener);
        return this;
    }

    /**
     * 设置第二个按钮
     *
     * @param btnName  按钮上显示的具体内容
     * @param listener 设置的监听事件
     * @return WatchDebugSettingDialog
     */
    public WatchDebugSettingDialog setSecondButton(String btnName, DialogInterface.OnClickListener listener) {
        mSecondListener = listener;
        mSecondButton = btnName;
        return this;
    }

    public WatchDebugSettingDialog(@NonNull Context context, boolean bool) {
        this(context);
        this.isOutCanceled = bool;
    }

    public WatchDebugSettingDialog setCanceledOnTouchOut(boolean bool) {
        this.isOutCanceled = bool;
        // Updates the live dialog as well as the field that onCreate will apply.
        setCanceledOnTouchOutside(bool);
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_watch_debug_settings);

        TextView tvTitle = findViewById(R.id.tv_title);
        TextView tvContent = findViewById(R.id.tv_content);
        View btnLine = findViewById(R.id.btn_line);
        TextView cancelTv = findViewById(R.id.tv_cancel);
        TextView okTv = findViewById(R.id.tv_ok);
        switchWatchDebugValue = findViewById(R.id.switch_watch_debug_value);
        switchWatchDebugStatus = findViewById(R.id.switch_watch_debug_status);
        switchEcgOfflineValue = findViewById(R.id.switch_ecg_offline_value);
        switchEcgOfflineStatus = findViewById(R.id.switch_ecg_offline_status);
        switchAutoSreenoffValue = findViewById(R.id.switch_auto_sreenoff_value);
        switchAutoSreenoffStatus = findViewById(R.id.switch_auto_sreenoff_status);
        switchPacemakerValue = findViewById(R.id.switch_pacemaker_value);
        switchPacemakerStatus = findViewById(R.id.switch_pacemaker_status);
        switchMeasureEcgScreenoffValue = findViewById(R.id.switch_measure_ecg_screenoff_value);
        switchMeasureEcgScreenoffStatus = findViewById(R.id.switch_measure_ecg_screenoff_status);

        // Status cells start as a placeholder and change only when setSettingStatus is called.
        switchWatchDebugStatus.setText("----");
        switchEcgOfflineStatus.setText("----");
        switchAutoSreenoffStatus.setText("----");
        switchPacemakerStatus.setText("----");
        switchMeasureEcgScreenoffStatus.setText("----");
        //设置点击外部是否消失
        setCanceledOnTouchOutside(isOutCanceled);
        // A null title keeps the layout's text, but the content is always set, even when null.
        if (mTitle != null) {
            tvTitle.setText(mTitle);
        }
        tvContent.setText(mContent);
        // A missing button is hidden, and either one missing also hides the divider line between
        // them.
        if (mFirstButton != null) {
            cancelTv.setText(mFirstButton);
            cancelTv.setOnClickListener(this);
        } else {
            cancelTv.setVisibility(View.GONE);
            btnLine.setVisibility(View.GONE);
        }
        if (mSecondButton != null) {
            okTv.setText(mSecondButton);
            okTv.setOnClickListener(this);
        } else {
            okTv.setVisibility(View.GONE);
            btnLine.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every show, so preference changes made since the last show appear in the value
        // column.
        initSettings();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 第一个按钮的点击采取监听
            case R.id.tv_cancel:
                // The listener passed with the button text must be non-null; the first button
                // reports which = 0 and the second which = 1.
                mFirstListener.onClick(this, 0);
                break;
            // 第二个按钮的点击的监听
            case R.id.tv_ok:
                mSecondListener.onClick(this, 1);
                break;
            default:
                break;
        }
    }

    public void initSettings() {
        // Keys and defaults match those the presenter sends, so the values shown are the ones sent
        // to the watch.
        byte current_watch_debug = (byte) (SharedUtils.getBoolean("switch_watch_debug", false) ? 1 : 0);
        byte current_debug_ecg_offline = (byte) (SharedUtils.getBoolean("switch_ecg_offline", true) ? 1 : 0);
        byte current_debug_auto_screenoff = (byte) (SharedUtils.getBoolean("switch_auto_sreenoff", true) ? 1 : 0);
        byte current_debug_pacemaker = (byte) (SharedUtils.getBoolean("switch_pacemaker", false) ? 1 : 0);
        byte current_debug_measure_ecg_screenoff = (byte) (SharedUtils.getBoolean("switch_measure_ecg_screenoff", false) ? 1 : 0);

        setCurrentConfig(switchWatchDebugValue, current_watch_debug);
        // When watch debug is off, the four sub-switches show the placeholder (value 2) rather
        // than their stored values.
        if (current_watch_debug == 1) {
            setCurrentConfig(switchEcgOfflineValue, current_debug_ecg_offline);
            setCurrentConfig(switchAutoSreenoffValue, current_debug_auto_screenoff);
            setCurrentConfig(switchPacemakerValue, current_debug_pacemaker);
            setCurrentConfig(switchMeasureEcgScreenoffValue, current_debug_measure_ecg_screenoff);
        } else {
            setCurrentConfig(switchEcgOfflineValue, (byte) 2);
            setCurrentConfig(switchAutoSreenoffValue, (byte) 2);
            setCurrentConfig(switchPacemakerValue, (byte) 2);
            setCurrentConfig(switchMeasureEcgScreenoffValue, (byte) 2);
        }
    }

    public void setSettingStatus(WatchDebugSettingsPacket packet, boolean isOk) {
        // Unknown switch codes are ignored and no view is changed.
        switch (packet.settingSwitch) {
            case WatchDebugSettingsPacket.SETTING_SWITCH_WATCH_DEBUG:
                setStatus(switchWatchDebugStatus, isOk);
                break;
            case WatchDebugSettingsPacket.SETTING_SWITCH_ECG_OFFLINE:
                setStatus(switchEcgOfflineStatus, isOk);
                break;
            case WatchDebugSettingsPacket.SETTING_SWITCH_PACEMAKER:
                setStatus(switchPacemakerStatus, isOk);
                break;
            case WatchDebugSettingsPacket.SETTING_SWITCH_AUTO_SREENOFF:
                setStatus(switchAutoSreenoffStatus, isOk);
                break;
            case WatchDebugSettingsPacket.SETTING_SWITCH_MEASURE_ECG_SCREENOFF:
                setStatus(switchMeasureEcgScreenoffStatus, isOk);
                break;
            default:
                break;
        }
    }

    private void setStatus(TextView textView, boolean isOk) {
        if (isOk)
            textView.setText("手表OK");
        else
            textView.setText("手表FAIL");
    }

    private void setCurrentConfig(TextView target, byte value) {
        // 0 shows off and 1 shows on; any other value, such as the 2 used in initSettings, shows a
        // placeholder.
        if (value == 0) {
            target.setText("（关闭）");
        } else if (value == 1) {
            target.setText("（打开）");
        } else {
            target.setText("（----）");
        }
    }

}
