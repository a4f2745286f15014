/*
 * Callbacks for a BLE connection succeeding, failing with an int error, or disconnecting with a
 * code and message, plus failure-code constants 1 to 8.
 */
package com.garvefen.hp.ble;

public interface OnBleConnectListenner {
  int CODE_DISCOVER_FAIL = 1;
  int CODE_BT_DISABLED = 2;
  int CODE_SYNC_FAILED = 3;
  int CODE_INTERNET_ERROR = 4;
  /**
   * 断开连接
   */
  int CODE_CONNETION_DISCONNECT = 5;

  int CODE_ADDRESS_ERROR = 6;

  int CODE_CONNECT_FAIL = 7;

  int CODE_CONNECT_ADDRESS_EMPTY = 8;

  void onBleConnected();

  void onConnectFail(int error);

  /**
   * 蓝牙断开连接时调用,所有错误码详见上面的常量
   *
   * @param errorCode
   * @param msg
   */
  void onBleDisconnected(int errorCode, String msg);
}
