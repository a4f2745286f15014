package com.garvefen.hp.event;

/** 记步刷新 */
public class RefreshStep {
}
