/*
 * Hub screen for history data: six tappable rows each open a record screen, and three of them are
 * gated. onCreate caches the last known device once. On every tap, onClick derives a device type
 * from it, and for one device type it refuses the heart-rate and rhythm charts. The heart-rate,
 * rhythm and report rows also need a non-zero VIP type in shared preferences. Otherwise
 * showUserDialog picks a bound watch and offers either card activation for it or a route to the
 * VIP centre.
 */
package com.garvefen.hp.app.hisdata;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.diseasedetect.DiseaseDetectConfig;
import com.garvefen.hp.app.hisdata.bloodpressure.AddBPRecordActivity;
import com.garvefen.hp.app.hisdata.ecgrecord.ECGRecord1Activity;
import com.garvefen.hp.app.hisdata.notepad.NotepadActivity;
import com.garvefen.hp.app.set.aboutus.FuncWebActivity;
import com.garvefen.hp.app.user.ActivationCardActivity;
import com.garvefen.hp.app.user.VipCenterActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.utils.ToastUtils;
import com.garvefen.hp.widget.NoticeDialog;
import com.garvefen.hp.widget.VIPActivationTipDialog;

import java.util.List;

/**
 * 历史数据
 */
public class HisDataActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read only once in onCreate, so a device bound while this screen stays open is not seen by
     * onClick; it may be null, in which case onClick keeps its default device type.
     */
    private DeviceInfo lastDeviceInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_his_data);
        // Loaded before the listeners are attached, so onClick never runs before this field has
        // been assigned.
        lastDeviceInfo = XJKDeviceManager.getLastDeviceInfo();
        title().setTitle(getString(R.string.title_hisdata));
        initListener();
    }
    /**
     * All six history rows share the single onClick below, which switches on the clicked view's
     * id.
     */
    private void initListener(){
        findViewById(R.id.ll_hisdata_ecg).setOnClickListener(this);
        findViewById(R.id.ll_hisdata_bp).setOnClickListener(this);
        findViewById(R.id.ll_hisdata_notepad).setOnClickListener(this);
        findViewById(R.id.ll_hisdata_heartrate).setOnClickListener(this);
        findViewById(R.id.ll_hisdata_rhythm).setOnClickListener(this);
        findViewById(R.id.ll_hisdata_report).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Fallback device type used when no last device is known; it is only ever compared against
        // the unsupported type below.
        int deviceBrand = 1000;
        if (lastDeviceInfo != null) {
            deviceBrand = XJKDevice.getDeviceTypeById(lastDeviceInfo.number);
        }
        switch (v.getId()) {
            case R.id.ll_hisdata_ecg:
                intent = new Intent(this, ECGRecord1Activity.class);
                startActivity(intent);
                break;
            case R.id.ll_hisdata_bp:
                intent = new Intent(this, AddBPRecordActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_hisdata_notepad:
                intent = new Intent(this, NotepadActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_hisdata_heartrate:
                // The bound device type cannot show this chart, so the tap ends with a toast and
                // neither the VIP check nor navigation runs.
                if(deviceBrand==XJKDevice.XJK_DEVICE_TXJ_RXD){
                    ToastUtils.showLong(this, getString(R.string.current_bind_device_unsurpport));
                    return;
                }
                // A stored VIP type of 0, which is also the default when the key is absent, sends
                // the user to the membership dialog instead of the chart.
                if(SharedUtils.getInt("key_vip_type", 0) == 0){

                    showUserDialog();
                }else {
                    intent = new Intent(this, CartogramWebActivity.class);
                    // The integer extra selects what CartogramWebActivity loads; the rhythm row
                    // below passes 5 instead.
                    intent.putExtra("key_data",4);
                    startActivity(intent);
                }
                break;
            case R.id.ll_hisdata_rhythm:
                if(deviceBrand==XJKDevice.XJK_DEVICE_TXJ_RXD){
                    ToastUtils.showLong(this, getString(R.string.current_bind_device_unsurpport));
                    return;
                }
                // Rhythm records have a further per-device switch; when the config says not to
                // show them, a function-in-development toast appears and the VIP check is skipped.
                if(DiseaseDetectConfig.getInstance().getShowForRecordRhythm(lastDeviceInfo) == DiseaseDetectConfig.CONFIG_NOT_SHOW){
                    toast(R.string.func_development);
                    return;
                }
                if(SharedUtils.getInt("key_vip_type", 0) == 0){
                    showUserDialog();
                }else {
                        intent = new Intent(this, CartogramWebActivity.class);
                        intent.putExtra("key_data",5);
                        startActivity(intent);
                }
                break;
            // The report row has no device-type or config check, only the VIP gate, and it opens
            // FuncWebActivity rather than the chart screen.
            case R.id.ll_hisdata_report:
                if(SharedUtils.getInt("key_vip_type", 0) == 0){
                    showUserDialog();
                }else {
                    intent = new Intent(this, FuncWebActivity.class);
                    intent.putExtra("key_data",8);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Chooses which prompt a non-member sees. It first looks up local info for the connected watch
     * by its name, and if none is found it falls back to the first bound watch whose type is 0.
     * For example, with an unknown connected watch and bound types [1, 0, 0], the second entry is
     * used.
     */
    private void showUserDialog(){
        WatchInfoPacket packet = BTController.getInstance().getCurrentDevice();
        BTInfo btInfo = null;
        if(packet != null){
            btInfo = LocalModel.getLocalInfo(packet.name);
        }
        if(btInfo == null){
            List<BTInfo> list = LocalModel.getAllBoundWatches();
            if(list != null && list.size() >0){
                for(int index = 0;index < list.size();index ++){
                    if(list.get(index).type == 0){
                        btInfo = list.get(index);
                        break;
                    }
                }
            }
        }
        // Only a found watch whose activateVipStatus is 0 gets the activation dialog; a null watch
        // or any other status falls through to the generic VIP-centre notice.
        if(btInfo != null && btInfo.activateVipStatus == 0){
            VIPActivationTipDialog vipDialog = new VIPActivationTipDialog(this);
            Intent intent = new Intent(this, ActivationCardActivity.class);
            Gson gson = new Gson();
            // The whole BTInfo is serialised with Gson and passed under ext_watch_info to the
            // activation screen the dialog will open.
            intent.putExtra("ext_watch_info", gson.toJson(btInfo));
            vipDialog.setIntent(intent);
            vipDialog.show();
        }else {
            NoticeDialog d = new NoticeDialog(this);
            d.setOnConfirmClickListen(new NoticeDialog.OnConfirmListener() {
                @Override
                public void confirm(NoticeDialog dialog, boolean clickOk) {
                    // Confirm opens the VIP centre; both outcomes dismiss the dialog.
                    if (clickOk) {
                        Intent intent = new Intent(HisDataActivity.this, VipCenterActivity.class);
                        HisDataActivity.this.startActivity(intent);
                        dialog.dismiss();
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            d.show();
        }
    }
}
