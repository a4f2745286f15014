/*
 * Delivers device information as a SystemInfoBean or a Txj3InfoBean, or reports a timeout with a
 * code and message.
 */
package com.garvefen.hp.ble;

import com.garvefen.hp.ble.entity.SystemInfoBean;
import com.garvefen.hp.txj3.ble.bean.Txj3InfoBean;

public interface OnBleInfoListener {
  void onTimeOut(int errorCode, String msg);

  void onSystemInfoBean(SystemInfoBean systemInfoBean);

  void onTxj3InfoBean(Txj3InfoBean txj3InfoBean);
}
