/*
 * Shows a bottom-anchored choice between GPRS and WiFi upload, with the currently active option
 * highlighted. When the dialog is created it reads the connection type that Txj3Data last decoded
 * from the device and colours the two labels to match. Tapping either option sends the matching
 * connect-type command over BLE and closes the dialog, whether or not the write succeeded. Cancel
 * only closes it.
 */
package com.garvefen.hp.txj3;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseDialog;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.txj3.ble.Txj3Data;
import com.garvefen.hp.txj3.ble.Txj3SendCommand;

public class UploadSettingDialog extends BaseDialog {

    private final String TAG = "UploadSettingDialog";
    public UploadSettingDialog(@NonNull Context context) {
        super(context, R.style.Dialog_Bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_upload_setting);
        UploadSettingDialog that = this;

        int connectType = Txj3Data.getConnectType();
        TextView textView = (TextView) findViewById(R.id.chose_gprs_text);
        TextView textView1 = (TextView) findViewById(R.id.chose_wifi_text);
        // connectType is 1 only after the device reports WiFi; any other value, including the
        // initial 0, shows GPRS as current.
        if (connectType == 1) {
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.c252525));
            textView1.setTextColor(ContextCompat.getColor(getContext(), R.color.c1476d9));
        } else  {
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.c1476d9));
            textView1.setTextColor(ContextCompat.getColor(getContext(), R.color.c252525));
        }

        // GPRS:2
        findViewById(R.id.chose_gprs).setOnClickListener(v -> {
            // This does not change Txj3Data.connectType; that only changes when the device's 0x33
            // reply is parsed. A failed write is only logged, and the dialog closes either way.
            if (!BLEController.getController().sendCommand(Txj3SendCommand.commandSwitchConnect(2))) {
                XJKLog.i(TAG,"发送设置连接方式失败");
            }
            that.dismiss();
        });
        // WIFI:1
        findViewById(R.id.chose_wifi).setOnClickListener(v -> {
            if (!BLEController.getController().sendCommand(Txj3SendCommand.commandSwitchConnect(1))) {
                XJKLog.i(TAG,"发送设置连接方式失败");
            }
            that.dismiss();
        });
        findViewById(R.id.chose_cancel).setOnClickListener(v -> {
            that.dismiss();
        });
    }

    @Override
    public void show() {
        super.show();
        // Called after super.show(), so the window exists before it is positioned.
        showAtBottom();
    }
}
