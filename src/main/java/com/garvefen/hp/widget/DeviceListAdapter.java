/*
 * Binds each BTInfo row of a device list: it shows a display name and number and styles the row as
 * either highlighted or dimmed. The highlight follows mSelectedPos once setSelect has given a
 * position. Until then, it follows a match against the connected device or, when none is
 * connected, against the last device info from XJKDeviceManager. Separately from the highlight,
 * the row whose number equals the connected device's id shows the connected text and, when power
 * is known, a battery level. refresh swaps the data and keeps mSelectedPos; setSelect changes
 * mSelectedPos and redraws every row.
 */
package com.garvefen.hp.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.garvefen.baseutils.androidtools.uadapter.BaseQuickAdapter;
import com.garvefen.baseutils.androidtools.uadapter.BaseViewHolder;
import com.garvefen.hp.JKWearNumberConfig;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.main.data.TXJPowerShow;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.view.BatteryView;

import java.util.List;

public class DeviceListAdapter extends BaseQuickAdapter<BTInfo> {
    //当前选中的位置   -1是第一次进入界面获取上次连接的设备，0至count是点击 切换的位置。
    private int mSelectedPos = -1;
    //从外部传入用以获取资源的Context
    private final Context mContext;

    /**
     * The context is kept to look up colors, drawables and strings while binding rows.
     */
    public DeviceListAdapter(int layoutResId, List<BTInfo> list,Context context) {
        super(layoutResId, list);
        mContext = context;
    }

    @Override
    protected void convert(BaseViewHolder holder, BTInfo data) {
        String deviceName = data.name;
        String deviceNumber = data.number;
        //设备号对应的设备类型
        int deviceType = XJKDevice.getDeviceTypeById(deviceNumber);
        //根据设备类型获取显示名称
        deviceName = XJKDevice.getNameByDeviceType(deviceType, deviceName);
        // The shown name comes from XJKDevice, given the device type looked up from the number
        // together with the stored name.
        holder.setText(R.id.device_name, deviceName);
        //转换为显示用的设备号
        deviceNumber = JKWearNumberConfig.getDisplayNumber(deviceNumber);
        //设置蓝牙ID
        holder.setText(R.id.device_no, deviceNumber);
        
        mContext.getResources();
        
        //当前设备
        WatchInfoPacket device = XJKDeviceManager.getManager().getCurrentDevice();
        DeviceInfo lastDeviceInfo = XJKDeviceManager.getLastDeviceInfo();
        // While nothing is selected (-1), a row is current when its number equals the connected
        // device's id. With no device connected, the row is compared with the last device info
        // using either the raw number or the display number, since deviceNumber has already been
        // converted above. Once setSelect gives any other position, this is false for every row.
        boolean mIsCurrent = mSelectedPos == -1
                ? device != null
                ? device.id.equals(data.number)
                : (lastDeviceInfo != null && (StringUtils.equals(data.number, lastDeviceInfo.number) || StringUtils.equals(deviceNumber,lastDeviceInfo.number)))
                : false;

        // A row is highlighted when its adapter position equals mSelectedPos, and otherwise when
        // mIsCurrent holds. For example, with mSelectedPos 2 only row 2 is highlighted; with -1,
        // the connected or last device's row is.
        if (mSelectedPos == holder.getAdapterPosition()?true:mIsCurrent) {
            //选中状态背景
            holder.setBackgroundRes(R.id.root, R.drawable.current_device_small_bg);
            // The overlay is fully transparent on the highlighted row and 0.7 opaque on the other
            // rows.
            holder.setAlpha(R.id.view_transparent, 0f);

            // The icon is chosen by device type, with the watch image for any other type; dimmed
            // rows use the matching _disable images.
            if (deviceType == XJKDevice.XJK_DEVICE_TXJ_RXD) {
                holder.setImageResource(R.id.iv_device, R.drawable.icon_txj);
            }else if(deviceType == XJKDevice.XJK_DEVICE_TXJ3_RXD){
                holder.setImageResource(R.id.iv_device, R.drawable.icon_txj3);
            }else if(deviceType == XJKDevice.XJK_DEVICE_JKCARE){
                holder.setImageResource(R.id.iv_device, R.drawable.binding_jkcare_bg);
            } else {
                holder.setImageResource(R.id.iv_device, R.drawable.watch_img);
            }

            int mSelectedColor = ContextCompat.getColor(mContext, R.color.c444444);
            holder.setTextColor(R.id.device_name, mSelectedColor);

            int mSelectedTextColor = ContextCompat.getColor(mContext, R.color.c787878);
            holder.setTextColor(R.id.device_no, mSelectedTextColor);

            int mSelectedGreenColor = ContextCompat.getColor(mContext, R.color.green_forlist);
            holder.setTextColor(R.id.device_link_status, mSelectedGreenColor);
            
            holder.setTextColor(R.id.battery_value, mSelectedGreenColor);
            ((TextView) holder.getView(R.id.device_link_status)).setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(mContext, R.drawable.bluetooth_enable), null, null, null);

            BatteryView mBatteryStatus = (BatteryView) holder.getView(R.id.battery_status);
            mBatteryStatus.setColor(mSelectedGreenColor);



            // Connection state is checked apart from the highlight, so a highlighted row can still
            // be shown as not connected.
            if (device != null && device.id.equals(data.number)) {
                holder.setText(R.id.device_link_status, mContext.getString(R.string.bt_connectioned));
                int powerValues = device.power;
                if (deviceType == XJKDevice.XJK_DEVICE_TXJ_RXD) {

                    // For TXJ_RXD devices, TXJPowerShow converts the raw power into the bar level
                    // and its text. A power of 0 or DeviceInfo.INVALID_VALUE hides both battery
                    // views.
                    if(powerValues!=0&&powerValues!=DeviceInfo.INVALID_VALUE){
                        TXJPowerShow powerShow = new TXJPowerShow(powerValues).invoke();
                        mBatteryStatus.setPower(powerShow.getPower());
                        holder.setText(R.id.battery_value,powerShow.getPowerShow());
                        holder.setVisible(R.id.battery_value,true);
                        holder.setVisible(R.id.battery_status,true);
                    }else {
                        holder.setVisible(R.id.battery_value,false);
                        holder.setVisible(R.id.battery_status,false);
                    }
                }else {
                    // Other device types use the power directly as a percentage: 85 sets the bar
                    // to 85 and shows "85%".
                    mBatteryStatus.setPower(device.power);
                    if(powerValues!=0&&powerValues!=DeviceInfo.INVALID_VALUE){
                        holder.setText(R.id.battery_value,powerValues+"%");
                        holder.setVisible(R.id.battery_value,true);
                        holder.setVisible(R.id.battery_status,true);
                    }else {
                        holder.setVisible(R.id.battery_value,false);
                        holder.setVisible(R.id.battery_status,false);
                    }
                }
                holder.setTextColor(R.id.battery_value,mSelectedGreenColor);
            } else {
                holder.setText(R.id.device_link_status, "蓝牙未连接");
                // A highlighted row that is not connected hides its battery and saves its number
                // under "last_bind_device" through SharedUtils, every time the row is bound.
                mBatteryStatus.setPower(100);

                mBatteryStatus.setVisibility(View.GONE);
                holder.setVisible(R.id.battery_value,false);
                holder.setVisible(R.id.battery_status,false);

                SharedUtils.putString("last_bind_device", data.number);
            }

        } else {
            //未选中

            if (deviceType == XJKDevice.XJK_DEVICE_TXJ_RXD) {
                holder.setImageResource(R.id.iv_device, R.drawable.icon_txj_disable);
            }else if(deviceType == XJKDevice.XJK_DEVICE_TXJ3_RXD){
                holder.setImageResource(R.id.iv_device, R.drawable.icon_txj3_disable);
            }else if(deviceType == XJKDevice.XJK_DEVICE_JKCARE){
                holder.setImageResource(R.id.iv_device, R.drawable.binding_jkcare_bg_disable);
            }else {
                holder.setImageResource(R.id.iv_device, R.drawable.watch_img_disable);
            }

            holder.setAlpha(R.id.view_transparent, 0.7f);
            //设置背景
            holder.setBackgroundRes(R.id.root, R.drawable.current_device_big_bg);


            //设置字体颜色
            int color = ContextCompat.getColor(mContext, R.color.cbcbcbc);
            holder.setTextColor(R.id.device_name, color);
            holder.setTextColor(R.id.device_no, color);
            holder.setTextColor(R.id.device_link_status, color);
            
            holder.setTextColor(R.id.battery_value,color);

            // 设置蓝牙的图标 和 电池的图标
            ((TextView) holder.getView(R.id.device_link_status)).setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(mContext, R.drawable.bluetooth_disable), null, null, null);

            BatteryView mBatteryStatus = (BatteryView) holder.getView(R.id.battery_status);
            mBatteryStatus.setColor(color);

            // Dimmed rows repeat the same connection and battery logic, using the grey color
            // instead of green.
            if (device != null && device.id.equals(data.number)) {
                holder.setText(R.id.device_link_status, mContext.getString(R.string.bt_connectioned));
                int powerValue = device.power;
                if (deviceType == XJKDevice.XJK_DEVICE_TXJ_RXD) {
                    if(powerValue!=0&&powerValue!=DeviceInfo.INVALID_VALUE){
                        TXJPowerShow powerShow = new TXJPowerShow(powerValue).invoke();
                        mBatteryStatus.setPower(powerShow.getPower());
                        holder.setText(R.id.battery_value,powerShow.getPowerShow());
                        holder.setVisible(R.id.battery_value,true);
                        holder.setVisible(R.id.battery_status,true);
                    }else {
                        holder.setVisible(R.id.battery_value,false);
                        holder.setVisible(R.id.battery_status,false);
                    }
                }else {
                    mBatteryStatus.setPower(device.power);
                    if(powerValue!=0&&powerValue!=DeviceInfo.INVALID_VALUE){
                        holder.setText(R.id.battery_value,powerValue+"%");
                        holder.setVisible(R.id.battery_value,true);
                        holder.setVisible(R.id.battery_status,true);
                    }else {
                        holder.setVisible(R.id.battery_value,false);
                        holder.setVisible(R.id.battery_status,false);
                    }
                }
                holder.setTextColor(R.id.battery_value,color);

            } else {
                holder.setText(R.id.device_link_status, mContext.getString(R.string.bt_unlink));
                mBatteryStatus.setVisibility(View.GONE);
                holder.setVisible(R.id.battery_value,false);
                holder.setVisible(R.id.battery_status,false);
            }

        }
    }

    /**
     * 刷新列表数据，不改变选中位置。
     */
    public void refresh(List<BTInfo> newData) {
        // Refills mData in place and keeps mSelectedPos as an index, so after the list changes
        // order the highlight can fall on a different device.
        mData.clear();
        mData.addAll(newData);
        notifyDataSetChanged();
    }

    /**
     * 获取当前选中位置
     */
    public int getSelectedPos() {
        // -1 means no row has been chosen yet.
        return mSelectedPos;
    }

    /**
     * 设置选中位置并重新绘制列表
     */
    public void setSelect(int mSelectedPos) {
        // Passing -1 goes back to picking the highlight from the connected or last device.
        this.mSelectedPos = mSelectedPos;
        //重新绘制View
        notifyDataSetChanged();
    }
}
