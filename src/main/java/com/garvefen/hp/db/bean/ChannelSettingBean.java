/*
 * Maps one channel_setting_bean row keyed by id, storing an ECG id, a settings string and a
 * walking speed; itemSettings has no Column annotation and is marked transient.
 */
package com.garvefen.hp.db.bean;

import com.mivatec.lororutil.sql.Column;
import com.mivatec.lororutil.sql.Id;
import com.mivatec.lororutil.sql.Table;
import com.garvefen.hp.app.ecg.data.ChannelSetting;

import java.util.ArrayList;

@Table(name = "channel_setting_bean")
public class ChannelSettingBean {
    @Id
    public int id;

    @Column(name = "ecg_id")
    public String ecgId;

    @Column(name = "setting")
    public String setting;

    @Column(name = "walking_speed")
    public float walkingSpeed;

    public transient ArrayList<ChannelSetting.ItemSetting> itemSettings;
}
