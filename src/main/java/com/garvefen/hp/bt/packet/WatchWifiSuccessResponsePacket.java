/*
 * Turns a status payload into isSuccess (byte 0 equal to 1) and a failedReason. The reason comes
 * either from a localized string picked by byte 1 or from the text after byte 0, depending on the
 * device type XJKDeviceManager reports as connecting. read writes the status byte followed by the
 * reason bytes.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.utils.ByteParseUtils;

public class WatchWifiSuccessResponsePacket extends BasePacket {
	public boolean isSuccess;
	public String failedReason;

	public WatchWifiSuccessResponsePacket(byte[] data) {
		parse(data);
	}

	@Override
	public void parse(byte[] data) {
		
		// data must hold at least one byte or this index throws; every value other than 1,
		// including 0 and negative bytes, counts as failure.
		if(data[0] == 1){
			isSuccess = true;
		}else{
			isSuccess = false;
		}

		if (XJKDeviceManager.getManager().getConnectingType() == XJKDevice.XJK_DEVICE_JKCARE) {
			// On success, or on a failure payload of only one byte, failedReason stays null for
			// this device type.
			if(!isSuccess && data.length>1){
				if(data[1] == 100){ //密码错误
					failedReason = XJKApplication.getInstance().getString(R.string.wrong_wifi_pwd);
				} else {
					failedReason = XJKApplication.getInstance().getString(R.string.connect_wifi_failed);
				}
			}
		} else {
			// Here the reason is decoded from index 1 even when isSuccess is true.
			failedReason = ByteParseUtils.byteArraytoString(data, 1, data.length - 1);
		}

	}

	@Override
	public byte[] read() {
		byte[] failedReasonByte = ByteParseUtils.stringToByteArray(failedReason);

		byte[] data = new byte[failedReasonByte.length + 1];

		if(isSuccess){
			data[0] = 1;
		}else{
			data[0] = 0;
		}
		System.arraycopy(failedReasonByte, 0, data, 1, failedReasonByte.length);
		return data;
	}

	@Override
	public byte getType() {
		return PacketType.WATCH_WIFI_SET_SUCCESS;
	}

}
