/*
 * A single callback that reports an error as an integer code and a message.
 */
package com.garvefen.hp.ble;

public interface OnErrorListener {
	void onError(int errorCode,String msg);
}
