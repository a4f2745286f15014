/*
 * Exercises SQLiteUtil on the app database from SqlController, through ChannelSetting for channel
 * settings and directly through model(...) for FallOffNotice. Row counts come from a raw query on
 * the same database, so each test checks what is stored, not only what the API returns.
 */
package com.mivatec.lororutil.sql;

import android.database.Cursor;

import com.garvefen.hp.app.ecg.data.ChannelSetting;
import com.garvefen.hp.db.SqlController;
import com.garvefen.hp.db.bean.ChannelSettingBean;
import com.garvefen.hp.db.bean.FallOffNotice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * SQLiteUtil over the app's annotated beans in xjkmobile.db (SqlController), as their callers use it.
 */
@RunWith(RobolectricTestRunner.class)
public class SQLiteUtilTest {

    @Test
    public void channelSettingsAreKeptOnePerEcg() {
        ChannelSetting.save("ecg-1", 50f, settings(false, 20f, "红"));
        // Saving the same ecgId again replaces the earlier setting: the asserts find one row
        // holding 12.5 and the second color.
        ChannelSetting.save("ecg-1", 12.5f, settings(true, 5f, "蓝"));
        // 值作为参数绑定：引号和 SQL 片段只是一个 ecgId
        String odd = "x' OR '1'='1";
        // Stored and read back as a plain id, with its own row and color.
        ChannelSetting.save(odd, 25f, settings(false, 10f, "黄"));

        ChannelSettingBean one = ChannelSetting.get("ecg-1");
        assertEquals(12.5f, one.walkingSpeed, 0f);
        assertTrue(one.itemSettings.get(0).on);
        assertEquals(5f, one.itemSettings.get(0).gain, 0f);
        assertEquals("蓝", one.itemSettings.get(0).color);
        assertEquals(1, rows("channel_setting_bean", "ecg_id", "ecg-1"));
        assertEquals("黄", ChannelSetting.get(odd).itemSettings.get(0).color);

        // 没有保存过的心电：默认 25mm/s、10 个通道
        ChannelSettingBean none = ChannelSetting.get("ecg-2");
        // An ecgId never saved gets a default bean, not null: no ecgId, speed 25 and 10 channel
        // items.
        assertNull(none.ecgId);
        assertEquals(25f, none.walkingSpeed, 0f);
        assertEquals(10, none.itemSettings.size());
    }

    @Test
    public void fallOffNoticeIsSavedAndReplacedByMac() {
        SQLiteUtil sql = SqlController.getInstance().getSqLiteUtil();
        FallOffNotice notice = new FallOffNotice();
        notice.setMac("C0:FF:EE:00:00:01");
        notice.setOn(1);
        assertTrue(sql.model(FallOffNotice.class).save(notice) > 0);
        // save returns a positive value and also writes the new id into the bean.
        assertTrue(notice.getId() > 0);

        notice.setOn(0);
        // The bean now carries its id, so this save changes the same row; the count below stays 1.
        sql.model(FallOffNotice.class).save(notice);

        FallOffNotice stored = sql.model(FallOffNotice.class).where("mac", "C0:FF:EE:00:00:01").first();
        assertEquals(notice.getId(), stored.getId());
        assertEquals(0, stored.getOn());
        assertEquals(1, rows("fall_off_notice", "mac", "C0:FF:EE:00:00:01"));
        // A mac with no row gives null from first().
        assertNull(sql.model(FallOffNotice.class).where("mac", "C0:FF:EE:00:00:02").first());

        // delete returns the number of rows removed.
        assertEquals(1, sql.model(FallOffNotice.class).where("mac", "C0:FF:EE:00:00:01").delete());
        assertFalse(rows("fall_off_notice", "mac", "C0:FF:EE:00:00:01") > 0);
    }

    private static List<ChannelSetting.ItemSetting> settings(boolean on, float gain, String color) {
        List<ChannelSetting.ItemSetting> list = new ArrayList<>();
        ChannelSetting.ItemSetting s = new ChannelSetting.ItemSetting();
        s.on = on;
        s.gain = gain;
        s.color = color;
        list.add(s);
        return list;
    }

    private static int rows(String table, String column, String value) {
        // The value is bound as a parameter, but table and column are concatenated into the query,
        // so only constant names are passed.
        try (Cursor c = SqlController.getInstance().getDatabase()
                .query(table, null, column + " = ?", new String[]{value}, null, null, null)) {
            return c.getCount();
        }
    }
}
