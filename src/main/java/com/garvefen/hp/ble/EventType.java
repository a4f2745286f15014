package com.garvefen.hp.ble;

/**
 * 事件类型
 */

public interface EventType {
    /**
     * 手动事件
     */
    byte HAND = 0x01;
    /**
     * 其他事件，其他异常
     */
    byte OTHER = 0x02;
    /**
     * APP手动打的标签
     */
    byte APP = 0x03;
}
