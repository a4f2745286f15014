/*
 * Stores per-ECG channel display preferences, a walking speed plus per-channel settings serialized
 * as JSON, in a local SQLite table keyed by ecg_id. save replaces any earlier row for the id. get
 * parses it back or falls back to defaults, and getColorInt turns the colors from get into
 * integers.
 */
package com.garvefen.hp.app.ecg.data;

import android.support.annotation.Keep;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvefen.hp.db.SqlController;
import com.garvefen.hp.db.bean.ChannelSettingBean;

import java.util.ArrayList;
import java.util.List;

/**
 * @desc: 通道个人偏好设置保存
 */
public class ChannelSetting {
    /**
     * Deleting first keeps at most one row per ecgId from this method.
     */
    public static void save(String ecgId, float walkSpeed, List<ItemSetting> data) {
        SqlController.getInstance().getSqLiteUtil()
                .model(ChannelSettingBean.class)
                .where("ecg_id", ecgId)
                .delete();
        ChannelSettingBean bean = new ChannelSettingBean();
        bean.ecgId = ecgId;
        bean.walkingSpeed = walkSpeed;
        bean.setting = new Gson().toJson(data);
        SqlController.getInstance().getSqLiteUtil()
                .model(ChannelSettingBean.class)
                .save(bean);
    }

    public static ChannelSettingBean get(String ecgId) {
        ChannelSettingBean bean = SqlController.getInstance().getSqLiteUtil().model(ChannelSettingBean.class)
                .where("ecg_id", ecgId)
                .first();
        // A stored row is returned only when its JSON parses to a non-empty list; otherwise a new
        // bean with speed 25 and ten default items is built, dropping the stored speed and leaving
        // ecgId unset.
        if (bean != null) {
            if (bean.walkingSpeed == 0) {
                bean.walkingSpeed = 25;//防止为0
            }
            String json = bean.setting;
            if (!TextUtils.isEmpty(json)) {
                bean.itemSettings = new Gson().fromJson(json, new TypeToken<ArrayList<ItemSetting>>() {
                }.getType());
                if (!bean.itemSettings.isEmpty()) {
                    return bean;
                }
            }
        }
        bean = new ChannelSettingBean();
        bean.walkingSpeed = 25;
        bean.itemSettings = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            bean.itemSettings.add(ItemSetting.generateDefault());
        }

        return bean;
    }

    public static int[] getColorInt(String ecgId) {
        List<ItemSetting> setting = get(ecgId).itemSettings;
        int[] color = new int[setting.size()];
        for (int i = 0; i < color.length; i++) {
            // Each item's color name is looked up in TXJ3ItemData.COLORS, keeping the item order.
            color[i] = TXJ3ItemData.COLORS.get(setting.get(i).color);
        }
        return color;
    }

    @Keep
    public static class ItemSetting {
        public boolean on;
        public float gain;
        public String color;

        public static ItemSetting generateDefault() {
            ItemSetting setting = new ItemSetting();
            // Default color name; getColorInt resolves it through TXJ3ItemData.COLORS.
            setting.color = "黑";
            setting.gain = 10;
            setting.on = true;
            return setting;
        }
    }
}
