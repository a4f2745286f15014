package com.garvefen.hp.event;

// 清除所有消息小红点
public class ClearAllMsg {
}
