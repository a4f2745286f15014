/*
 * Callbacks for each stage of a connection: service discovery, connecting, connected, system info,
 * timeouts, errors, on133 and disconnects with a code.
 */
package com.garvefen.hp.ble;

import com.garvefen.hp.ble.entity.SystemInfoBean;

public interface OnBLEConnectionListenner {
	void onServicesDiscovered();
	
	void onSystemInfoBean(SystemInfoBean systemInfoBean);
	void onConnected();
	void onTimeOut(int errorCode, String msg);
	void onError(int errorCode, String msg);
	void on133();
	void onConnecting();
	void onBleConnected();
	void onBleDisconnected(int code, String msg);
}
