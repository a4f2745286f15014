package com.garvefen.hp.event;

/**
 * 选择病种刷新事件
 */
public class DiseaseConfigRefresh {
}
