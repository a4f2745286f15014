/*
 * Adds stage callbacks (discovery, connecting, connected, on133) to OnBleConnectListenner's
 * outcome callbacks.
 */
package com.garvefen.hp.ble;

public interface OnBleConnectDetailListenner extends OnBleConnectListenner {
  void onServicesDiscovered();

  void onConnected();

  void on133();

  void onConnecting();
}
