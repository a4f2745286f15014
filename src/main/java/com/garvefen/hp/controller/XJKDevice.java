/*
 * Maps between device ID prefixes, numeric device types, display names from string resources and
 * short version-type tags. Each static lookup is a chain of checks where the first match wins.
 * Unmatched input falls back to XJK_DEVICE_UNDEFINE, a caller-supplied default name, or an empty
 * string. Instances only hold a type and an optional WatchInfoPacket.
 */
package com.garvefen.hp.controller;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.entity.DeviceInfo;

public class XJKDevice {
	public int deviceType;
	public WatchInfoPacket watchInfoPacket;

	public static final int XJK_DEVICE_NO_DEVICE = 0;
	public static final int XJK_DEVICE_JKWEAR = 1;
	public static final int XJK_DEVICE_JKCARE = 2;
	public static final int XJK_DEVICE_TXJ_RXD = 3;
	public static final int XJK_DEVICE_TXJ3_RXD = 4;
	public static final int XJK_DEVICE_UNDEFINE = 1000;

	/**
	 * The fallback is the jkware_host string, so an unknown type gets the same name as
	 * XJK_DEVICE_JKWEAR.
	 */
	public static String getNameByDeviceType(int type) {
		return getNameByDeviceType(type,XJKApplication.getInstance().getString(R.string.jkware_host));
	}

	public static String getNameByDeviceType(int type, String defaultName) {
		if (type == XJK_DEVICE_JKWEAR) {
			return XJKApplication.getInstance().getString(R.string.jkware_host);
		} else if (type == XJK_DEVICE_JKCARE) {
			return XJKApplication.getInstance().getString(R.string.jkcare_host);
		} else if (type == XJK_DEVICE_TXJ_RXD) {
			return XJKApplication.getInstance().getString(R.string.txj);
		} else if (type == XJK_DEVICE_TXJ3_RXD) {
			return XJKApplication.getInstance().getString(R.string.txj3);
		}
		return defaultName;
	}
	
	/**
	 * Substring checks in order: "txj3" contains "txj", so it returns ecg_list_device_txj, not the
	 * txj3 name. A null type throws.
	 */
	public static String getNameByDeviceTypeName(String type, String defaultName) {
		if (type.contains("jkw")) {
			return XJKApplication.getInstance().getString(R.string.jkwear);
		} else if (type.contains("jkc")) {
			return XJKApplication.getInstance().getString(R.string.jkcare);
		} else if (type.contains("txj")) {
			return XJKApplication.getInstance().getString(R.string.ecg_list_device_txj);
		} else if (type.contains("jka") || type.contains("tx3")) {
			return XJKApplication.getInstance().getString(R.string.ecg_list_device_txj3);
		}
		return defaultName;
	}

	public XJKDevice(int type) {
		deviceType = type;
	}

	/**
	 * Prefixes are case-sensitive: "JK3…" maps to XJK_DEVICE_JKWEAR, and "jkw…" falls through to
	 * XJK_DEVICE_UNDEFINE.
	 */
	public static int getDeviceTypeById(String deviceId) {
		if (!DeviceInfo.isValueInvalid(deviceId)) {
			if (deviceId.startsWith("JKW") || deviceId.startsWith("JK3")) {
				return XJK_DEVICE_JKWEAR;
			} else if (deviceId.startsWith("JKC")) {
				return XJK_DEVICE_JKCARE;
			} else if (deviceId.startsWith("RXD") || deviceId.startsWith("R02") ||deviceId.startsWith("R00")) {
				return XJK_DEVICE_TXJ_RXD;
			} else if(deviceId.startsWith("TX3") || deviceId.startsWith("JKA")){
				return XJK_DEVICE_TXJ3_RXD;
			}
		}
		return XJK_DEVICE_UNDEFINE;
	}
	
	/**
	 * XJK_DEVICE_TXJ3_RXD gives "jka", which getNameByDeviceTypeName maps back to
	 * ecg_list_device_txj3. XJK_DEVICE_NO_DEVICE and XJK_DEVICE_UNDEFINE give "".
	 */
	public static String getTypeVerByDeviceType(int type) {
		String verType = "";
		if (type == XJK_DEVICE_JKWEAR) {
			verType = "jkw";
		} else if (type == XJK_DEVICE_JKCARE) {
			verType = "jkc";
		} else if (type == XJK_DEVICE_TXJ_RXD) {
			verType = "txj";
		} else if (type == XJK_DEVICE_TXJ3_RXD) {
			verType = "jka";
		}
		return verType;
	}

}
