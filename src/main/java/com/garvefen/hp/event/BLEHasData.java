package com.garvefen.hp.event;

// 蓝牙有数据事件
public class BLEHasData {
}
