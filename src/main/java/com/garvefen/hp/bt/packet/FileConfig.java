/*
 * Integer codes for file categories, numbered 0 to 7 with one distinct value each.
 */
package com.garvefen.hp.bt.packet;

/**
 * 文件相关配置
 */

public class FileConfig {
    public static final int LOG_FILE_TYPE = 0;//日志文件
    public static final int PPG_FILE_TYPE = 1;//PPG存储文件
    public static final int BHR_FILE_TYPE = 2;//BHR存储文件
    public static final int REALTIME_ECG_FILE_TYPE = 3;//实时ECG记录文件
    public static final int HISTORY_ECG_FILE_TYPE = 4;//历史ECG记录文件
    public static final int HISTORY_PEDOMETER_FILE_TYPE = 5;//运动记录文件
    public static final int SENSOR_ERROR_LOG_FILE_TYPE = 6;//sensor错误日志文件
    public static final int GRN_FILE_TYPE = 7;           //绿光运动文件


}
