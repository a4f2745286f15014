package com.garvefen.hp.app.todo;

/**
 * 发送给手表的单个提醒时间. Same names as NetTimerEntity, but time is already in milliseconds.
 * The watch reads the JSON keys id, time and content.
 */
public class TimeEntity {
    //id
    public int id;
    // 提醒时间（毫秒）
    public long time;
    // 备注
    public String content;

    public TimeEntity(int id, long time, String content) {
        this.id = id;
        this.time = time;
        this.content = content;
    }
}
