/*
 * Empty class; its type is its only content.
 */
package com.garvefen.hp.event;

public class InputWatchNumErrorEvent {
  /**
   * 绑定设备时，输入设备编号错误的事件
   */
}
