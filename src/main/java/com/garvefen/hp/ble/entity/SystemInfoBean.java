/*
 * Holds information read from a device: software mode byte, name, versions, sync code, mv value, a
 * status with its key byte, time, address, key bytes, device name and a user-info byte. Fields are
 * private behind getters and setters, except statuKey, which is public and has no accessor.
 */
package com.garvefen.hp.ble.entity;

import java.util.Arrays;

public class SystemInfoBean extends BaseBean {

	private byte bySoftMode; // 区分不同版本软件
	private String name;
	private String version;
	private String synchronousCode;
	private String mv;
	/**
	 * Public with no accessors; callers read and write it directly, and it appears in toString.
	 */
	public byte statuKey;
	private long time;
	private String statu;

	private String address;
	/**
	 * setKey stores the caller's array reference and getKey returns that same reference, so later
	 * changes to the array are visible through this bean.
	 */
	private byte[] key;
	private String deviceName;
	private String xjkVersion;
	/**
	 * Stored as a raw byte; the code here attaches no meaning to its values.
	 */
	private byte hasUserInfo;


	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public byte[] getKey() {
		return key;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSynchronousCode() {
		return synchronousCode;
	}

	public void setSynchronousCode(String synchronousCode) {
		this.synchronousCode = synchronousCode;
	}

	public String getMv() {
		return mv;
	}

	public void setMv(String mv) {
		this.mv = mv;
	}

	public String getStatu() {
		return statu;
	}

	public void setStatu(String statu) {
		this.statu = statu;
	}

	public String getXjkVersion() {
		return xjkVersion;
	}

	public void setXjkVersion(String xjkVersion) {
		this.xjkVersion = xjkVersion;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public byte getBySoftMode() {
		return bySoftMode;
	}

	public void setBySoftMode(byte bySoftMode) {
		this.bySoftMode = bySoftMode;
	}

	public void setHasUserInfo(byte hasUserInfo) {
		this.hasUserInfo = hasUserInfo;
	}

	public byte getHasUserInfo() {
		return hasUserInfo;
	}

	@Override
	public String toString() {
		// Arrays.toString renders key as a list of signed byte values, or null if the key was
		// never set.
		return "SystemInfoBean{" +
				"bySoftMode=" + bySoftMode +
				", name='" + name + '\'' +
				", version='" + version + '\'' +
				", synchronousCode='" + synchronousCode + '\'' +
				", mv='" + mv + '\'' +
				", statuKey=" + statuKey +
				", time=" + time +
				", statu='" + statu + '\'' +
				", address='" + address + '\'' +
				", key=" + Arrays.toString(key) +
				", deviceName='" + deviceName + '\'' +
				", xjkVersion='" + xjkVersion + '\'' +
				", hasUserInfo=" + hasUserInfo +
				'}';
	}
}
