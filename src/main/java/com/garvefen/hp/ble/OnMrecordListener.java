/*
 * Callback contract for parsed measurement records, timeout notices carrying a time and device
 * text, and download progress counts.
 */
package com.garvefen.hp.ble;

import com.garvefen.hp.ble.entity.MrecordBean;

public interface OnMrecordListener {

	/**
	 * 返回一条数组对象
	 */
	void onMrecor(MrecordBean bean);
	
	/**
	 * 超时消息
	 */
	void onTimeOut(int time, String deviceInfo);
	/**
	 * 下载进度
	 */
	void onProgress(int all, int index, int progress);
}
