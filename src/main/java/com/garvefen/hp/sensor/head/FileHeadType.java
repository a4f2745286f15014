/*
 * Int constants for header types; FileHead.wrap writes the type into byte 3 of a frame.
 */
package com.garvefen.hp.sensor.head;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 类型
 */
@Retention(RetentionPolicy.SOURCE)
public @interface FileHeadType {
    int HR = 1;
    int ECG = 2;
    int DATA = 3;
}
