/*
 * Maps one confirmation to a LiteOrm row in table_afconfirm. The COLUMN_* constants hold the
 * column names so queries can refer to them. timestamp is the primary key, so each row needs a
 * distinct timestamp.
 */
package com.garvefen.hp.entity;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

/**
 * 房颤确认信息的本地记录，notifyWatch 标记是否已通知手环
 */

@Table("table_afconfirm")
public class AFConfirm {
    public static final String COLUMN_TIME = "timestamp";
    public static final String COLUMN_NOTIFY_WATCH = "notify_watch";
    public static final String COLUMN_DEVICE_NUMBER = "device_number";
    public static final String COLUMN_USER_ID = "userId";

    @Column(value = COLUMN_USER_ID)
    public String userId;

    @Column(value = COLUMN_DEVICE_NUMBER)
    public String deviceNumber;

    /**
     * The key is assigned BY_MYSELF: LiteOrm does not generate it, so timestamp must be set before
     * the object is saved.
     */
    @Column(value = COLUMN_TIME)
    @PrimaryKey(AssignType.BY_MYSELF)
    public long timestamp;

    @Column(value = COLUMN_NOTIFY_WATCH)
    public boolean notifyWatch;

    @Override
    public String toString() {
        return "AFConfirm{" +
                "userId='" + userId + '\'' +
                ", deviceNumber='" + deviceNumber + '\'' +
                ", time='" + timestamp + '\'' +
                ", notifyWatch=" + notifyWatch +
                '}';
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceNumber() {
        return deviceNumber;
    }

    public void setDeviceNumber(String deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    /**
     * getTime and setTime read and write timestamp, which is the primary key; toString also labels
     * it time.
     */
    public long getTime() {
        return timestamp;
    }

    public void setTime(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isNotifyWatch() {
        return notifyWatch;
    }

    public void setNotifyWatch(boolean notifyWatch) {
        this.notifyWatch = notifyWatch;
    }
}
