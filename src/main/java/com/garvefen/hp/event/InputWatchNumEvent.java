/*
 * Carries the device id the user entered.
 */
package com.garvefen.hp.event;

public class InputWatchNumEvent {
  /** 设备ID */
  public String watchId;

  public InputWatchNumEvent(String watchId) {
    this.watchId = watchId;
  }
}
