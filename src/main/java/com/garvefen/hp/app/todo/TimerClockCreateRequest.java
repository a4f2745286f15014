package com.garvefen.hp.app.todo;

import java.util.ArrayList;

/**
 * Explain: 定时闹钟创建请求字段
 */
public class TimerClockCreateRequest {
    /**
     * Holds the fields of a timer clock create request; nothing here is checked.
     */
    public String uid;

    // 定时闹钟类型
    public String type;

    // 定时闹钟标题
    public String title;

    // 定时闹钟内容
    public String desc;

    // 定时闹钟消息类型
    public String msgType;

    // 抖动类型
    public int shake;

    // 提醒的时间
    public ArrayList<NetTimerEntity> timeEntity;

    // 结束时间
    public String endtime;
}
