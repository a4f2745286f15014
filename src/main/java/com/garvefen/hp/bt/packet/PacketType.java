/*
 * Shared table of message type codes that each packet's getType returns to tag what it carries.
 * Most codes up to 0x7f are declared int. Every code from 0x80 up is a byte cast, so its runtime
 * value is negative.
 */
package com.garvefen.hp.bt.packet;

/**
 * Interface fields are implicitly public static final, so these are compile-time constants. An int
 * constant can be returned from a byte getType only because its value fits in -128 to 127.
 */
public interface PacketType {
    //同步信息包
    int ADORN = 1;
    //认证包
    byte AUTHENTICATION = 2;
    //配置包
    int CONFIG = 3;
    //心率包
    int HEART_RATE = 4;
    //电量包
    int POWER = 5;
    //睡眠包
    int SLEEP = 6;
    //手表信息
    int WATCH_INFO = 7;
    //测试时包
    int TEST = 8;
    //sensor数据
    int WATCH_SENSOR = 9;
    //下载watch file
    int WATCH_FILE = 10;
    //watch下载head
    int WATCH_FILE_HEAD = 11;
    //更新
    int WATCH_UPDATE = 12;
    //手表文件列表
    int WATCH_FILE_LIST = 13;
    int POINT_HR = 14;
    //起搏器模式
    int PACEMAKER = 15;
    int OPEN_WIFI = 16;
    int WATCH_OPEN_WIFI_SUCCESS = 17;
    int CREATE_HTTP_SUCCESS = 18;
    //手表下载app文件状态
    int WATCH_DOWNLOAD_STATE = 19;
    //手表下载文件头(PPG只有json类型)
    int FILE_HEAD = 20;
    //向手表发起传输ppg文件的请求
    int FILE_REQUEST_MSG = 21;
    //文件体
    int FILE_BODY = 22;
    //手表版本号
    int WATCH_VERSION_INFO = 23;
    //时钟风格
    int CLOCK_ID = 24;
    //手表常亮屏幕
    int LIGHT_SCREEN = 25;

    //健康待办事项
    int WATCH_TODO = 26;

    //回复
    int WATCH_RESPONSE = 27;
    //关闭夜灯屏
    int CLOSE_NIGHT_LIGHT_SCREEN = 28;

    //pairUsingData与手表通信
    byte SYS_SN_TYPE = (byte) 0xfe;

    //特指向手表写ppg文件数据的类型
    byte FILE_DATA_TYPE = (byte) 0xfd;
    /**
     * 全量更新文件头类型
     */
    byte FILE_HEAD_TYPE = (byte) 0xfc;

    /**
     * (byte) 0xfa is -6 at runtime. A received type byte must be compared with these byte
     * constants, not with the int 0xfa, which is 250.
     */
    byte WATCH_FILE_END = (byte) 0xfa;

    byte WATCH_COMPATIBLE_ID = (byte) 0xf0;

    //向手表发送压缩包文件
    byte SEND_PPG_FILE_LIST_SUCCESS = (byte) 0x98;

    //接收压缩包文件列表
    byte PPG_FILE_LIST = (byte) 0x99;
    //手机是否能升级0、直接更新 1、禁止更新 2、是否允许更新
    byte WATCH_ASK_PHONE_UPGRADE = (byte) 0xf2;
    //天气反转经纬度
    byte JKC_WIFI = (byte) 0x93;
    byte JKC_REMIND_CONTROLL = (byte) 0x90;
    byte JKC_REMIND_DATA = (byte) 0x91;

    byte WATCH_DEBUG_SETTING = (byte) 0x90;
    //手机同步ECG状态
    byte WATCH_SYNC_ECG = (byte) 0xf3;
    //手表地址和wifi
    byte WATCH_NET_SELECT = (byte) 0xf4;
    /**
     * Declared byte without a cast, because 0x76 already fits the byte range.
     */
    byte UPDATE_FINISH = (byte) 0x76;

    //添加wifi
    int WATCH_WIFI_CONNECTION = 0x79;
    //添加wifi列表
    int WATCH_WIFI_LIST = 0x7a;
    //添加wifi列表结束
    int WATCH_WIFI_LIST_END = 0x7b;
    //关闭wifi列表
    int WATCH_WIFI_STOP_SEARCH = 0x7e;
    //配置wifi地址和密码
    int WATCH_WIFI_SET_PWD = 0x7c;
    //发送wifi 地址和密码成功
    int WATCH_WIFI_SET_SUCCESS = 0x7d;
    //设置wifi删除-远程数据删除
    int WATCH_WIFI_DELETE = 0x7f;

    /**
     * Likewise, 0xF5 reads back as -11.
     */
    byte WATCH_PEDOMETER = (byte) 0xF5;//计步

    byte WATCH_AQIBYCITY = (byte) 0xF6;//PM2.5
    //寻找手机
    byte WATCH_FIND_PHONE = (byte) 0xf7;
    //开始下载OTA
    byte WATCH_SEND_OTA = (byte) 0xf8;
    //文件传输完成状态
    byte WATCH_UPDATE_FAIL = (byte) 0xf9;
    //通知手表升级
    byte NOTIFY_WATCH_UPGRADE = (byte) 0xf1;

    byte ADORN_DRY = (byte) 0x77;

    byte JKWEAR_FILE_PROGRESS = (byte) 0xee;
    byte WATCH_WEATHER_DATA = (byte) 0x92;
    /**
     * 文件总数，手表开始传文件时先下发文件总数给APP
     */
    byte WATCH_FILE_TOTAL = (byte) 0xef;

    byte SYNC_TXJ_NUMBER = (byte) 0xdf;

    /**
     * 手表发送告警和时间戳给手机端
     */
    byte WATCH_AF_REPORT = (byte) 0xe0;

}
