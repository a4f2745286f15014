/*
 * Callback that reports whether one data transfer succeeded.
 */
package com.garvefen.hp.ble;

public interface OnSendListener {
	/**
	 * 传递数据成功
	 */
	void onSendResult(boolean success);
}
