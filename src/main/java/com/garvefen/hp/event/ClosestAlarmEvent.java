/*
 * Describes the nearest alarm: its time, the alarm id and the RemindInfo record.
 */
package com.garvefen.hp.event;

import com.garvefen.hp.entity.RemindInfo;

public class ClosestAlarmEvent {

    /** 时间 */
    public long time;

    /** 需要提示闹钟的ID */
    public int alarmId;

    public RemindInfo remindInfo;

    /**
     * The id and the record are passed separately, and nothing checks that they refer to the same
     * alarm.
     */
    public ClosestAlarmEvent(long time, int alarmId,RemindInfo remindInfo) {
        this.time = time;
        this.alarmId = alarmId;
        this.remindInfo = remindInfo;
    }
}
