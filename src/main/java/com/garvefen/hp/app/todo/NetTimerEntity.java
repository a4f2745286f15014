package com.garvefen.hp.app.todo;

/**
 * 闹钟实体
 */
public class NetTimerEntity {
    //id
    public int id;
    // 备注
    public String content = "";
    // 提醒时间
    public String time;
    //药品名称
    public String medicine;
    //医院名称
    public String hospital;
}
