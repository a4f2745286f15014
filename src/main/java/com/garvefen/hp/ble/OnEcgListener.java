/*
 * Delivers decoded ECG beans with two boolean flags, and an onLost notice.
 */
package com.garvefen.hp.ble;

import com.garvefen.hp.ble.entity.ECGBean;

public interface OnEcgListener {
  void onEcgData(ECGBean msg, boolean status, boolean isStart);

  void onLost();
}
