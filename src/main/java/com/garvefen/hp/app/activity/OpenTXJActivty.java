/*
 * Shows the step before scanning a TXJ-type device. Its layout and title depend on the
 * "ext_device_type" extra. Next checks the network, Bluetooth and camera permission in turn, then
 * opens TXJQRScannerActivity marked as from main. Any RESULT_OK not under request 1000, or a
 * bind-success or quit event, closes this screen with RESULT_OK so the outcome reaches its caller.
 */
package com.garvefen.hp.app.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.event.BindSuccessEvent;
import com.garvefen.hp.event.QuitBindEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OpenTXJActivty extends BaseActivity {
    private int bindTxjRequestCode = 1;
    private int mDeviceType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 1 when the extra is absent. Only XJK_DEVICE_TXJ3_RXD gets the TXJ3 layout.
        mDeviceType = getIntent().getIntExtra("ext_device_type",1);
        setContentView(mDeviceType == XJKDevice.XJK_DEVICE_TXJ3_RXD? R.layout.activity_open_txj3:R.layout.activity_open_txj);
        initView();
    }

    private void initView() {
        // The title tests XJK_DEVICE_TXJ_RXD while the layout tests TXJ3. A TXJ3 device therefore
        // gets the TXJ3 layout with the open_device title.
        title().setTitle(mDeviceType == XJKDevice.XJK_DEVICE_TXJ_RXD?R.string.open_txj:R.string.open_device);
        findViewById(R.id.tv_next).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.tv_next:
                // Each check returns early, so the scanner opens only after both pass.
                if(!checkNetWork(false)){
                    return;
                }
                if(!checkBluetooth()){
                    return;
                }
                // The scanner launch is the callback given to runWithPermissions together with the
                // camera permission and its notice text.
                runWithPermissions(new String[]{Manifest.permission.CAMERA}, getString(R.string.permission_notice_camera), () -> {
                    Intent intent = new Intent(OpenTXJActivty.this, TXJQRScannerActivity.class);
                    intent.putExtra("ext_is_from_main", true);
                    intent.putExtra("deviceType",mDeviceType);
                    startActivityForResult(intent, bindTxjRequestCode);
                });
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1000 is excluded. Any other RESULT_OK, such as from the scanner, is passed
        // on to this screen's caller.
        if ( 1000 != requestCode && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }

    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveBindSuccess(BindSuccessEvent bindSuccessEvent) {
        setResult(RESULT_OK);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuitBindEvent(QuitBindEvent event) {
        setResult(RESULT_OK);
        finish();
    }
}
