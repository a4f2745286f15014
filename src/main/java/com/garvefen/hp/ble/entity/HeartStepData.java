package com.garvefen.hp.ble.entity;

/**
 * Heart rate and step data pushed by a device alongside its ECG packets (OnrtPushData). No field
 * of it is read.
 */
public class HeartStepData extends BaseBean {
}
