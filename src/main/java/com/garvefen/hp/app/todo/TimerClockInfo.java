package com.garvefen.hp.app.todo;

import java.util.ArrayList;

/**
 * 定时提醒 as the server sends it (createTimerClock / updateTimerClockInfo / queryTimerClockList).
 * timeEntity is the escaped JSON text of the reminder times; the app parses it into timeEntitys.
 * clockId is numeric text; createTime and endtime are "yyyy-MM-dd HH:mm:ss".
 */
public class TimerClockInfo {
    private String clockId;
    private String title;
    private String desc;
    //提醒类型
    private int msgType;
    //是否开启提醒
    private int shake;
    //0一次性 1每天 2每周
    private int type;
    private String time;
    private String createTime;
    //结束时间，可以为空
    private String endtime;
    private String timeEntity;
    private ArrayList<NetTimerEntity> timeEntitys;

    public String getClockId() {
        return clockId;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public int getMsgType() {
        return msgType;
    }

    public int getShake() {
        return shake;
    }

    public int getType() {
        return type;
    }

    public String getTime() {
        return time;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getEndtime() {
        return endtime;
    }

    public String getTimeEntity() {
        return timeEntity;
    }

    public ArrayList<NetTimerEntity> getTimeEntitys() {
        return timeEntitys;
    }

    public void setTimeEntitys(ArrayList<NetTimerEntity> timeEntitys) {
        this.timeEntitys = timeEntitys;
    }
}
