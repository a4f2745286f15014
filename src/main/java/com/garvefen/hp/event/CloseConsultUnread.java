package com.garvefen.hp.event;

// 关闭当前咨询小红点
public class CloseConsultUnread {
}
