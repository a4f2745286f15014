package com.garvefen.hp.event;

/**
 * 退出设备绑定界面事件
 */
public class QuitBindEvent {
}
