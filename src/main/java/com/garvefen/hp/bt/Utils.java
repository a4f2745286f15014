/*
 * Static Bluetooth helpers with no state of their own. They frame outgoing command packets with a
 * length field and a checksum (wrapPacket calls calcCheckSum), read JSON ints with a fallback of
 * zero, prompt to turn Bluetooth on or open its settings, and filter found devices by comparing
 * names with an expected name. They also decide from the firmware version whether Wi-Fi updates
 * are supported. The two scanner helpers check the network first, then Bluetooth, then camera
 * permission before opening the QR scanner screen.
 */
package com.garvefen.hp.bt;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.garvefen.hp.PermissionUtil;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.activity.WatchQRScannerActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.NetworkUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.widget.CustomDialog;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Request code for the enable prompt started by enableBluetooth; the result comes back to the
     * caller's onActivityResult under this code.
     */
    public static final int REQUEST_ENABLE_BLUETOOTH = 1000;
    public static final int REQUEST_DISABLE_BLUETOOTH = 1001;

    /**
     * 组装成完整的数据包
     *
     * @return 数据为空时返回null
     */
    public static byte[] wrapPacket(byte mainCmd, short subCmd, byte[] data) {
        // A null or empty payload gives no packet, so callers must handle a null return.
        if (data == null || data.length == 0) {
            return null;
        }
        // Layout: two header bytes, two length bytes, two sub-command bytes, one main-command
        // byte, the payload, one checksum byte and two trailer bytes, which is 10 bytes of
        // framing.
        byte[] bytes = new byte[10 + data.length];
        bytes[0] = (byte) 0x7E;
        bytes[1] = (byte) 0x7F;
        int len = data.length;
        // The length is big-endian in two bytes, so only its low 16 bits are kept; a 300-byte
        // payload gives 0x01, 0x2C.
        bytes[2] = (byte) ((len >> 8) & 0xFF);
        bytes[3] = (byte) (len & 0xFF);
        bytes[4] = (byte) ((subCmd >> 8) & 0xFF);
        bytes[5] = (byte) (subCmd & 0xFF);
        bytes[6] = mainCmd;
        System.arraycopy(data, 0, bytes, 7, data.length);
        // The sum runs from index 0 through the last payload byte (length - 4). Example: mainCmd
        // 0x02, subCmd 0x0003, data {0x10} gives 7E 7F 00 01 00 03 02 10, which sums to 275 =
        // 0x113, so the checksum byte is 0x13.
        bytes[bytes.length - 3] = calcCheckSum(bytes, 0, bytes.length - 4);
        bytes[bytes.length - 2] = (byte) 0x80;
        bytes[bytes.length - 1] = (byte) 0x81;
        return bytes;
    }

    /**
     * 计算校验和的方式指示数据包字段是否有错误
     * 计算方式：从start到end（含）的字节累加，只取低八位
     */
    public static byte calcCheckSum(byte[] bytes, int start, int end) {
        int sum = 0;
        // The end index is inclusive, and start > end returns 0. Masking with 0xFF makes negative
        // Java bytes count as 128..255.
        for (int i = start; i <= end; ++i) {
            sum += (bytes[i] & 0xFF);
        }
        // Only the low eight bits are kept: 0xFF + 0x02 = 0x101 gives 0x01.
        return (byte) (sum & 0xFF);
    }

    public static int getInt(JSONObject obj, String key) {
        // A missing key or a value that can't be read as an int leaves 0, so callers can't tell it
        // apart from a real zero.
        int value = 0;
        try {
            value = obj.getInt(key);
        } catch (JSONException e) {
        }
        return value;
    }

    public static void enableBluetooth(BaseActivity activity) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Does nothing, and delivers no result, when Bluetooth is already on.
        if (!adapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
        }
    }

    public static void disableBluetooth(BaseActivity activity) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled()) {
            // Bluetooth is not switched off here; the user is only taken to the system Bluetooth
            // settings screen.
            activity.startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
        }
    }

    public static boolean getBondAudioStatus() {
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            return false;
        }
        Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        if (bondedDevices == null) {
            return false;
        }
        // Returns true on the first bonded device whose major class is AUDIO_VIDEO; with no bonded
        // devices it returns false.
        for (BluetoothDevice device : bondedDevices) {
            BluetoothClass blueClass = device.getBluetoothClass();
            if (blueClass.getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkDevice(String addressBridge, BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        // A device is accepted only with a non-empty name, a non-null expected name, and "jk" in
        // its name in any case.
        if (TextUtils.isEmpty(device.getName())) {
            return false;
        }
        if (addressBridge == null) {
            return false;
        }
        if (!device.getName().toLowerCase().contains("jk")) {
            return false;
        }

        String name = device.getName();
        // A name that has a SharedUtils entry stored under it and equals the expected name is
        // accepted without the class check below.
        if (!StringUtils.isEmpty(name) && SharedUtils.getString(name) != null && name.equals(addressBridge)) {
            XJKLog.d("LINK LOG -------------------", "1");
            return true;
        }
        // Otherwise the name must contain "JKC" in any case, or the device must report the phone
        // major class together with the cellular-phone device class. For example, "JKC-01" passes
        // on its name alone, while "JKW-01" needs the cellular class.
        if(!name.toUpperCase().contains("JKC") && (device.getBluetoothClass().getMajorDeviceClass() != BluetoothClass.Device.Major.PHONE || device.getBluetoothClass().getDeviceClass() != BluetoothClass.Device.PHONE_CELLULAR)){
            return false;
        }
        // Both ways to accept a device still need an exact, case-sensitive match with
        // addressBridge.
        if (!addressBridge.equals(name)) {
            return false;
        }

        XJKLog.d("LINK LOG -------------------", "22");
        return true;
    }

    public static boolean checkTxjDevice(String addressBridge, BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        if (TextUtils.isEmpty(device.getName())) {
            return false;
        }
        if (addressBridge == null) {
            return false;
        }

        String name = device.getName();
        // Without the "jk" and class filters, both branches need the name to equal addressBridge,
        // so after the null and empty checks the result is that equality.
        if (!StringUtils.isEmpty(name) && SharedUtils.getString(name) != null && name.equals(addressBridge)) {
            XJKLog.d("LINK LOG -------------------", "1");
            return true;
        }
        if (!addressBridge.equals(name)) {
            return false;
        }

        XJKLog.d("LINK LOG -------------------", "22");
        return true;
    }


    /**
     * 通过版本号,判断硬件是否支持wifi升级
     *
     * @param currentVersion 硬件版本名称
     * @return 返回是否支持
     */
    public static boolean checkIsSupportWifi(String currentVersion) {
        boolean isSupportWifiUpdate = false;
        try {
            // Every lowercase "v" is removed before splitting on dots. Fewer than four parts, a
            // non-numeric part or a null argument throws, which the catch below turns into false.
            currentVersion = currentVersion.replaceAll("v", "");
            String[] splitVersionName = currentVersion.split("\\.");
            int[] tempIntArray = new int[4];
            tempIntArray[0] = Integer.parseInt(splitVersionName[0]);
            tempIntArray[1] = Integer.parseInt(splitVersionName[1]);
            tempIntArray[2] = Integer.parseInt(splitVersionName[2]);
            tempIntArray[3] = Integer.parseInt(splitVersionName[3]);
            isSupportWifiUpdate = (tempIntArray[0] > 1) || (tempIntArray[0] == 1 && (tempIntArray[1] > 0
                    || (tempIntArray[1] == 0 && (tempIntArray[2] > 0 || (tempIntArray[2] == 0 && tempIntArray[3] >= 2)))));
        } catch (Exception e) {
            e.printStackTrace();
            XJKLog.i("Utils", "通过版本名称检查是否支持wifi升级:" + e.getLocalizedMessage());
            isSupportWifiUpdate = false;
        }
        return isSupportWifiUpdate;
    }

    /**
     * 跳转搜索设备
     *
     * @param isFinish 跳转后是否关闭当前页面
     */
    public static void goScannerDevice(final FragmentActivity context, final boolean isFinish) {

        // With no network, the dialog offers the system settings. Bluetooth counts as ready when
        // it is already on or when enable() reports that switching on has started. Only the last
        // branch shows the dialog saying Bluetooth is needed.
        if (!NetworkUtils.isWork()) {
            new CustomDialog(context).setContent(XJKApplication.getInstance().getString(R.string.this_func_need_network_please_open)).setFirstButton(XJKApplication.getInstance().getString(R.string.i_know), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setSecondButton(XJKApplication.getInstance().getString(R.string.go_set), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Only going to settings finishes the page when isFinish is set; the plain
                    // dismiss button never does.
                    context.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                    if (isFinish)
                        context.finish();
                }
            }).show();
        } else if (BluetoothAdapter.getDefaultAdapter().isEnabled() || BluetoothAdapter.getDefaultAdapter().enable()) {
            //扫描二维码判断版本区分
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android M on, camera access is a runtime permission, so the scanner opens
                // only once it is granted; on refusal the page stays open whatever isFinish says.
                PermissionUtil.requestPermission(context, Manifest.permission.CAMERA, new PermissionUtil.CallBack() {
                    @Override
                    public void granted() {
                        context.startActivity(new Intent(context, WatchQRScannerActivity.class));
                        if (isFinish)
                            context.finish();
                    }

                    @Override
                    public void refuse(int result) {
                    }
                });
            } else {
                // Below M the permission is granted at install time, so the scanner opens
                // directly.
                context.startActivity(new Intent(context, WatchQRScannerActivity.class));
                if (isFinish)
                    context.finish();
            }
        } else {
            new CustomDialog(context).setContent(XJKApplication.getInstance().getString(R.string.this_func_need_bt_please_open)).setFirstButton(XJKApplication.getInstance().getString(R.string.i_know), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /**
     * Runs the same checks as goScannerDevice, but it never finishes the caller, always goes
     * through the permission request, and opens the scanner for a result.
     */
    public static void goScannerDeviceForVip(final FragmentActivity context) {
        if (!NetworkUtils.isWork()) {
            new CustomDialog(context).setContent(XJKApplication.getInstance().getString(R.string.this_func_need_network_please_open)).setFirstButton(XJKApplication.getInstance().getString(R.string.i_know), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setSecondButton(XJKApplication.getInstance().getString(R.string.go_set), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    context.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                }
            }).show();
        } else if (BluetoothAdapter.getDefaultAdapter().isEnabled() || BluetoothAdapter.getDefaultAdapter().enable()) {
            PermissionUtil.requestPermission(context, Manifest.permission.CAMERA, () -> {
                Intent mIntent = new Intent(context, WatchQRScannerActivity.class);
                // The extra flags a VIP scan, and request code 18 routes the scanner's result to
                // the caller's onActivityResult.
                mIntent.putExtra("ext_is_vip_scan", true);
                context.startActivityForResult(mIntent, 18);
            });
        } else {
            new CustomDialog(context).setContent(XJKApplication.getInstance().getString(R.string.this_func_need_bt_please_open)).setFirstButton(XJKApplication.getInstance().getString(R.string.i_know), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

}
