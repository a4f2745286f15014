/*
 * Maps a fall_off_notice row that stores a per-MAC reminder switch as an int; id has no setter, so
 * callers can only read it from a loaded row.
 */
package com.garvefen.hp.db.bean;

import com.mivatec.lororutil.sql.Column;
import com.mivatec.lororutil.sql.Id;
import com.mivatec.lororutil.sql.Table;

/**
 * 按设备 mac 保存的脱落提醒开关
 */
@Table(name = "fall_off_notice")
public class FallOffNotice {
    // 标识
    @Id
    private int id;

    @Column(name = "mac")
    private String mac;

    // 提醒开关
    @Column(name = "on")
    private int on;

    public int getId() {
        return id;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getOn() {
        return on;
    }

    public void setOn(int on) {
        this.on = on;
    }
}
