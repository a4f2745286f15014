/*
 * Plain record of one measurement with public string fields, a download timestamp, and ECG data
 * held as floats, raw bytes and a string.
 */
package com.garvefen.hp.ble.entity;

import java.util.Arrays;

public class MrecordBean extends BaseBean {

	public String meaid;

	public String heartrate;

	public String bodystatus;

	public String sportsstatus;

	public String createtime;

	// 记录下载时间
	public long downloadTime;

	public String userid;

	public String meaimage;

	public String devname;

	public float[] ecgData;

	public byte[] rawData;

	/**
	 * Differs from ecgData above only by letter case: this one is a String, that one a float
	 * array.
	 */
	public String ecgdata;

	/**
	 * Arrays.toString prints a null array as null, so unset arrays do not throw here.
	 */
	@Override
	public String toString() {
		return "MrecordBean{" +
				"meaid='" + meaid + '\'' +
				", heartrate='" + heartrate + '\'' +
				", bodystatus='" + bodystatus + '\'' +
				", sportsstatus='" + sportsstatus + '\'' +
				", createtime='" + createtime + '\'' +
				", downloadTime=" + downloadTime +
				", userid='" + userid + '\'' +
				", meaimage='" + meaimage + '\'' +
				", devname='" + devname + '\'' +
				", ecgData=" + Arrays.toString(ecgData) +
				", rawData=" + Arrays.toString(rawData) +
				", ecgdata='" + ecgdata + '\'' +
				'}';
	}

}
