/*
 * Delivers a parsed event directory, or a timeout with a code and message.
 */
package com.garvefen.hp.ble;

import com.garvefen.hp.ble.entity.EventDirBean;

public interface OnEventDirListener {
	void onEventDir(EventDirBean edb);
	void onTimeOut(int errorCode,String msg);
}
