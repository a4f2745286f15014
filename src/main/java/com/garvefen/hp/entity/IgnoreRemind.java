/*
 * Pairs a reminder time with its RemindInfo, stored both as a LiteOrm row and as a Gson object.
 */
package com.garvefen.hp.entity;

import com.google.gson.annotations.SerializedName;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

@Table("ignore_remind")
public class IgnoreRemind {
    /**
     * The time itself is the primary key and the app sets it, so two entries with the same
     * remindTime map to one row.
     */
    @PrimaryKey(AssignType.BY_MYSELF)
    @SerializedName("remindTime")
    @Column("remindTime")
    private long remindTime;

    @SerializedName("remindInfo")
    @Column("remindInfo")
    private RemindInfo remindInfo;

    public IgnoreRemind() {
    }

    public long getRemindTime() {
        return remindTime;
    }

    public void setRemindTime(long remindTime) {
        this.remindTime = remindTime;
    }

    public RemindInfo getRemindInfo() {
        return remindInfo;
    }

    public void setRemindInfo(RemindInfo remindInfo) {
        this.remindInfo = remindInfo;
    }
}
