/*
 * Offers four device types to bind. Each tile opens a connect or open screen for a result and
 * passes ext_device_type 1 to 4. The activity finishes when a child returns RESULT_OK, or when a
 * BindSuccessEvent or QuitBindEvent arrives on the main thread. In those event cases it sets
 * RESULT_OK for its own caller. It registers with EventBus in onCreate and unregisters in
 * onDestroy, so events stop reaching it once it is destroyed.
 */
package com.garvefen.hp.app.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garvefen.hp.R;
import com.garvefen.hp.app.activity.OpenTXJActivty;
import com.garvefen.hp.app.watch.ConnectWatchActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.event.BindSuccessEvent;
import com.garvefen.hp.event.QuitBindEvent;
import com.garvefen.hp.utils.FileDirUtils;
import com.garvefen.hp.widget.NewGuideGifDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 绑定设备
 */
public class BindDeviceActivity extends BaseActivity implements View.OnClickListener {
    private NewGuideGifDialog mGifDialog;
    /**
     * Request codes go with each launch, but onActivityResult checks only resultCode.
     */
    private int jkwearRequestCode = 1;
    private int jkcareRequestCode = 2;
    private int txjRequestCode = 3;
    private int txj3RequestCode = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device);
        EventBus.getDefault().register(this);
        bindClick(
                R.id.device_jkwear,
                R.id.device_jkcare,
                R.id.device_txj,
                R.id.device_tx3
        );
        title().setTitle(getString(R.string.bind_device));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.device_jkwear:
                //添加手表
                Intent intent1 = new Intent(this, ConnectWatchActivity.class);
                // ext_device_type tells apart devices that share a screen: 1 and 2 open
                // ConnectWatchActivity, 3 and 4 open OpenTXJActivty.
                intent1.putExtra("ext_device_type", 1);
                startActivityForResult(intent1, jkwearRequestCode);
                break;
            case R.id.device_jkcare:
                //添加健康宝
                Intent intent2 = new Intent(this, ConnectWatchActivity.class);
                intent2.putExtra("ext_device_type", 2);
                startActivityForResult(intent2, jkcareRequestCode);
                break;
            case R.id.device_txj:
                Intent intent4 = new Intent(this, OpenTXJActivty.class);
                intent4.putExtra("ext_device_type", 3);
                startActivityForResult(intent4, txjRequestCode);
                break;
            case R.id.device_tx3:
                Intent intent5 = new Intent(this, OpenTXJActivty.class);
                intent5.putExtra("ext_device_type", 4);
                startActivityForResult(intent5, txjRequestCode);
                break;
            case R.id.common_id_title:
                showNewGuideGifDialog();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child result of RESULT_OK closes this picker too. This path finishes without calling
        // setResult, unlike the two event handlers.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveBindSuccess(BindSuccessEvent event) {
        // RESULT_OK tells the activity that launched this one that binding ended.
        setResult(RESULT_OK);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuitBindEvent(QuitBindEvent event) {
        setResult(RESULT_OK);
        finish();
    }


    /**
     * 显示引导
     */
    private void showNewGuideGifDialog() {
        // The dialog is built once, on the first request, and reused. Its GIF path is the "gif"
        // directory from FileDirUtils plus deviceBind.gif.
        if (mGifDialog == null)
            mGifDialog = new NewGuideGifDialog(this, FileDirUtils.getDirFilePath("gif") + "deviceBind.gif");
        mGifDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Unregister before super.onDestroy, matching the register in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
