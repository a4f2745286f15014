/*
 * Shows the detachment state the device reports for each point. The activity registers as a BLE
 * info listener in onCreate and unregisters in onDestroy, and every onResume sends
 * commandLeedsOff, logging when the send fails. Replies reach onTxj3InfoBean, which unpacks the
 * status bits and updates the views on the UI thread.
 */
package com.garvefen.hp.txj3;

import android.os.Bundle;
import android.view.View;

import com.mivatec.lororutil.view.Find;
import com.mivatec.lororutil.view.ViewUtil;
import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.ble.OnBleInfoListener;
import com.garvefen.hp.ble.entity.SystemInfoBean;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.txj3.ble.Txj3SendCommand;
import com.garvefen.hp.txj3.ble.bean.Txj3InfoBean;
import com.garvefen.hp.view.LeedsPointView;

public class LeedsStateActivity extends BaseActivity implements OnBleInfoListener {

    @Find
    LeedsPointView leedsInfo;
    @Find
    View leedsNoticeError;
    @Find
    View leedsNoticeNormal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leeds_state);

        title().setTitle(R.string.connection_state);

        initView();

        BLEController.getController().addOnBleInfoListener(this);
    }

    private void initView() {
        ViewUtil.find(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!BLEController.getController().sendCommand(Txj3SendCommand.commandLeedsOff())) {
            XJKLog.i(TAG, "获取脱落发送失败");
        }
    }

    @Override
    protected void onDestroy() {
        BLEController.getController().removeOnBleInfoListener(this);
        super.onDestroy();
    }

    @Override
    public void onTxj3InfoBean(Txj3InfoBean txjInfoBean) {
        int type = txjInfoBean.getType();
        // Only this type is handled, and all other replies are ignored; the constant is the byte
        // 0x97 sign-extended to int.
        if (type == 0xffffff97) {
            int states = txjInfoBean.getData();
            // 按位拆分脱落状态，高位在前
            byte[] result = new byte[10];
            for (int i = 0, size = result.length; i < size; i++) {
                // result[9] gets bit 0 and result[0] gets bit 9, so states 0x200 sets only
                // result[0]; bits above 9 are not read.
                result[size - i - 1] = (byte) ((states >> i) & 0x1);
            }
            boolean dataIsError = false;
            // Only bits 9 down to 2 decide the warning, so states 0x3, which sets only result[8]
            // and result[9], still shows the normal notice.
            for (int i = 0; i < 8; i++) {
                if (result[i] == 1) {
                    dataIsError = true;
                    break;
                }
            }
            final byte[] finalResult = result;
            final boolean finalDataIsError = dataIsError;
            runOnUiThread(() -> {
                if (finalDataIsError) {
                    leedsNoticeError.setVisibility(View.VISIBLE);
                    leedsNoticeNormal.setVisibility(View.GONE);
                } else {
                    leedsNoticeError.setVisibility(View.GONE);
                    leedsNoticeNormal.setVisibility(View.VISIBLE);
                }
                // Passes eight flags taken from result in the fixed order 1, 0, 4, 5, 6, 7, 3, 2;
                // result[8] and result[9] are not passed.
                leedsInfo.setStates(new int[]{finalResult[1], finalResult[0], finalResult[4], finalResult[5], finalResult[6], finalResult[7], finalResult[3], finalResult[2]});
            });
        }
    }

    /**
     * Timeouts and system info are ignored on this screen.
     */
    @Override
    public void onTimeOut(int workMode, String typeTip) {

    }

    @Override
    public void onSystemInfoBean(SystemInfoBean systemInfoBean) {

    }
}
