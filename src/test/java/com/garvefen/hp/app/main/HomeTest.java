package com.garvefen.hp.app.main;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.bt.FakeWatch;
import com.garvefen.hp.bt.packet.DeviceCompatiblePacket;
import com.garvefen.hp.bt.packet.PacketType;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.lanuchmodule.LanuchModule;
import com.garvefen.hp.lanuchmodule.MoreActivity;
import com.garvefen.hp.view.TitleLayout;
import com.garvefen.hp.view.marqueeview.MarqueeView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** A fresh install: no stored tile placement, no bound device (the database outlives a test in this process). */
    @Before
    public void setUp() {
        DataBaseHelper.getInstance().deleteAll(LanuchModule.Module.class);
        DataBaseHelper.getInstance().deleteAll(DeviceInfo.class);
    }

    /** The home screen shows the simple page with its tiles, the device state and the backend's rolling ads;
     * after the mode changes to normal, coming back shows the normal page with the health news. */
    @Test
    public void homeShowsTheModesPageWithAdsAndDeviceState() throws Exception {
        advert(5, "今日健康提示");
        advert(3, "心脏健康资讯");
        AccountSession.logIn("13811000001");

        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        ViewGroup pages = main.findViewById(R.id.fl_page_container);
        AccountSession.idleUntil(() -> ((MarqueeView) pages.findViewById(R.id.marquee_view)).getChildCount() > 0);
        assertEquals(1, pages.getChildCount());
        // 简单模式：简单页（没有心率卡片），宫格为简单模式的默认功能加“更多”
        assertNull(pages.findViewById(R.id.ll_check_hr_chart));
        GridView menu = pages.findViewById(R.id.gv_menu);
        assertEquals(main.getString(R.string.function_main_func_consult_doc), tileName(menu, 0));
        assertEquals(main.getString(R.string.function_title_more), tileName(menu, menu.getAdapter().getCount() - 1));
        assertEquals(main.getString(R.string.device_not_bind), ((TextView) main.findViewById(R.id.tv_device_state)).getText().toString());
        MarqueeView marquee = pages.findViewById(R.id.marquee_view);
        assertEquals(View.VISIBLE, marquee.getVisibility());
        assertEquals("今日健康提示", ((TextView) marquee.getCurrentView()).getText().toString());

        LanuchModule.setMode(LanuchModule.LAUNCH_MODE_NORMAL);
        home.pause().stop().restart().start().resume();
        AccountSession.idleUntil(() -> pages.findViewById(R.id.rv_health_news) != null
                && ((RecyclerView) pages.findViewById(R.id.rv_health_news)).getAdapter().getItemCount() > 0);
        assertEquals(1, pages.getChildCount());
        assertNotNull(pages.findViewById(R.id.ll_check_hr_chart));
        assertEquals(View.VISIBLE, pages.findViewById(R.id.cl_health_news).getVisibility());
        home.pause().stop().destroy();
    }

    /** "编辑" on the more page, opened from the home's "更多" tile, takes the first tile off the home; back on
     * the home, the open page shows the saved tiles. */
    @Test
    public void homeTilesFollowTheMorePagesEdit() throws Exception {
        AccountSession.logIn("13811000002");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        GridView menu = main.findViewById(R.id.gv_menu);
        String consult = main.getString(R.string.function_main_func_consult_doc);
        assertEquals(consult, tileName(menu, 0));

        menu.performItemClick(null, menu.getAdapter().getCount() - 1, 0);
        Intent toMore = shadowOf(main).getNextStartedActivity();
        home.pause().stop();
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, toMore).setup().get();
        View edit = (View) ((TitleLayout) more.findViewById(R.id.title)).getmTvRight().getParent();
        edit.performClick();
        ((GridView) more.findViewById(R.id.gv_main)).performItemClick(null, 0, 0);
        edit.performClick();
        more.finish();

        home.restart().start().resume();
        assertEquals(main.getString(R.string.function_ecg_record), tileName(menu, 0));
        home.pause().stop().destroy();
    }

    /** A home whose tiles fit in one row (only "问医生" kept on it, and "更多"): the simple page sizes its tiles to
     * the menu, as it does for more rows, instead of leaving them at their own height. */
    @Test
    public void oneRowOfTilesIsSizedToTheMenu() throws Exception {
        AccountSession.logIn("13811000004");
        String consult = RuntimeEnvironment.getApplication().getString(R.string.function_main_func_consult_doc);
        DataBaseHelper.getInstance().save(new LanuchModule.Module(consult, 0, 0, 0, null));
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        GridView menu = home.get().findViewById(R.id.gv_menu);
        assertEquals(2, menu.getAdapter().getCount());

        assertTrue(AccountSession.idleUntil(() -> menu.getChildCount() > 0
                && menu.getChildAt(0).getLayoutParams().height > 0));
        home.pause().stop().destroy();
    }

    /** The simple page's menu, wider than it is tall on this screen: its rows of tiles share the menu's height, not
     * its width, so they fit in it. */
    @Test
    public void tilesFitTheMenusHeight() throws Exception {
        AccountSession.logIn("13811000005");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        GridView menu = home.get().findViewById(R.id.gv_menu);
        assertTrue(AccountSession.idleUntil(() -> menu.getChildCount() > 0
                && menu.getChildAt(0).getLayoutParams().height > 0));
        int rows = (menu.getAdapter().getCount() + menu.getNumColumns() - 1) / menu.getNumColumns();
        assertTrue(menu.getWidth() > menu.getHeight() && rows > 1);
        assertTrue(rows * menu.getChildAt(0).getLayoutParams().height + (rows - 1) * menu.getVerticalSpacing()
                <= menu.getHeight());
        home.pause().stop().destroy();
    }

    /** A watch whose software does not match the app: the home screen says it must be upgraded. */
    @Test
    public void aWatchThatDoesNotMatchIsToBeUpgraded() throws Exception {
        AccountSession.logIn("13811000003");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        FakeWatch watch = new FakeWatch("JKW2000011002", "00:11:22:33:11:02");
        try {
            watch.connect(watch.info(56, "v1.0.0.3"));
            watch.next(PacketType.WATCH_COMPATIBLE_ID);   // the app asks whether the watch matches
            watch.send(new DeviceCompatiblePacket(DeviceCompatiblePacket.TYPE_RESPONSE, (short) 2));
            FakeWatch.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            assertEquals(home.get().getString(R.string.watch_not_compatible_need_upgrade),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString());
        } finally {
            watch.close();
            home.pause().stop().destroy();
        }
    }

    private static void advert(int locationType, String desc) throws Exception {
        JsonObject ad = new JsonObject();
        ad.addProperty("advertId", "ad" + locationType);
        ad.addProperty("advertDesc", desc);
        ad.addProperty("advertLocationType", locationType);
        ad.addProperty("advertUrl", "http://news.example/" + locationType);
        ad.addProperty("createTime", "2024-03-01 08:00:00");
        Backend.start().store().add("advert", null, ad);
    }

    private static String tileName(GridView menu, int position) {
        return ((LanuchModule.Module) menu.getAdapter().getItem(position)).name;
    }
}
