/*
 * Tests the message center, its settings screen and push handling. Messages are seeded straight
 * into the backend store through inform, and the objects it returns are the ones the backend
 * updates, so a test reads read-status changes from them directly. Push tests go through
 * PushReceiver: an arriving push starts JPushMsgDealServicer, which runService runs to completion,
 * and a tap comes either from onNotifyMessageOpened or from the shown notification's saved intent.
 * The screen that opens is read from the application's next started activity. Loads and updates
 * finish asynchronously, so checks wait with AccountSession.idleUntil.
 */
package com.garvefen.hp.app.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.ecg.ECGDetailActivity;
import com.garvefen.hp.app.set.aboutus.FuncWebActivity;
import com.garvefen.hp.app.user.MyCouponsActivity;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.jpush.JPushMsgDealServicer;
import com.garvefen.hp.jpush.PushReceiver;
import com.garvefen.hp.utils.DataFormatUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.view.TitleLayout;
import com.google.gson.JsonObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;
import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    /** The message center lists the backend's messages, system ones first; opening one marks it read; the
     * menu leads to the settings, where a new account has every category on, and switching one off is saved on the
     * backend. */
    @Test
    public void centerListsMarksReadAndSettingsAreSaved() throws Exception {
        String phone = "13811000003";
        String userId = AccountSession.logIn(phone);
        BackendServer server = Backend.start();
        JsonObject pay = inform(userId, "m1", "3", "支付成功");
        JsonObject update = inform(userId, "m2", "4", "版本更新");

        MessageCenterActivity center = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
        ListView list = center.findViewById(R.id.list_view);
        // The list loads in the background, so the test waits for it to grow past one row before
        // counting.
        AccountSession.idleUntil(() -> list.getAdapter().getCount() > 1);
        // 头部、系统消息、分隔、个人消息、“没有更多”
        assertEquals(5, list.getAdapter().getCount());
        // The version-update message (type 4) lands in the system section at position 1, and the
        // payment one (type 3) in the personal section at position 3.
        assertEquals("版本更新", title(list, 1));
        assertEquals("支付成功", title(list, 3));
        // getView with a null convertView builds a fresh row, so the click reaches the row the
        // adapter would show at that position.
        list.getAdapter().getView(3, null, list).findViewById(R.id.rl_item_message).performClick();
        // Opening the payment message sets its status from 0 to 1 on the backend, while the update
        // message stays at 0.
        AccountSession.idleUntil(() -> pay.get("status").getAsInt() == 1);
        assertEquals(1, pay.get("status").getAsInt());
        assertEquals(0, update.get("status").getAsInt());

        ((View) ((TitleLayout) center.findViewById(R.id.title)).getmTvRight().getParent()).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.ly_set).performClick();
        Intent toSetting = shadowOf(center).getNextStartedActivity();
        assertEquals(MessageSettingActivity.class.getName(), toSetting.getComponent().getClassName());

        MessageSettingActivity setting = Robolectric.buildActivity(MessageSettingActivity.class, toSetting).setup().get();
        CheckBox all = setting.findViewById(R.id.cb_all_message);
        CheckBox ecg = setting.findViewById(R.id.cb_ecg_analysis);
        // A new account's settings arrive asynchronously; once the all switch is checked they have
        // loaded, and the ECG switch is expected on as well.
        AccountSession.idleUntil(all::isChecked);
        assertEquals(true, ecg.isChecked());
        all.performClick();
        ecg.performClick();
        // Back goes through onKeyDown, after which the screen saves the switches and finishes; the
        // backend is read only after that finish.
        setting.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AccountSession.idleUntil(setting::isFinishing);
        assertEquals("010111", server.store().userByPhone(phone).get("informStatus").getAsString());
        assertEquals(setting.getString(R.string.update_message_setting_success), ShadowToast.getTextOfLatestToast());

        ((View) ((TitleLayout) center.findViewById(R.id.title)).getmTvRight().getParent()).performClick();
        // The menu's all item marks every message read, so the update message left unread above
        // turns to status 1.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ly_all).performClick();
        AccountSession.idleUntil(() -> update.get("status").getAsInt() == 1);
        assertEquals(1, update.get("status").getAsInt());
    }

    /** Messages removed on the backend are gone from the center after a pull to refresh, which shows it empty. */
    @Test
    public void refreshAfterTheMessagesWereRemovedShowsNone() throws Exception {
        String userId = AccountSession.logIn("13811000054");
        JsonObject pay = inform(userId, "r1", "3", "支付成功");

        MessageCenterActivity center = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
        ListView list = center.findViewById(R.id.list_view);
        AccountSession.idleUntil(() -> list.getAdapter().getCount() > 1);
        SmartRefreshLayout data = center.findViewById(R.id.layout_swipe_date);
        SmartRefreshLayout empty = center.findViewById(R.id.layout_swipe_empty);
        assertEquals(View.VISIBLE, data.getVisibility());

        // Removes the message behind the app's back, so only a fresh load can notice it is gone.
        Backend.start().store().list("inform").remove(pay);
        data.autoRefresh();
        // After the refresh the empty layout takes over and the data layout is hidden.
        AccountSession.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, data.getVisibility());
    }

    /** Tapping an ECG result message opens its viewer with the record's start time shifted as the viewer needs,
     * once on every tap. */
    @Test
    public void ecgMessageOpensItsViewerWithTheShiftedStartTime() throws Exception {
        String userId = AccountSession.logIn("13811000055");
        JsonObject ecg = inform(userId, "e1", "2", "心电分析结果");
        // The viewer opens from these two fields, which the stored message needs only for this
        // test.
        ecg.addProperty("startTime", "2024-03-01 08:00:00");
        ecg.addProperty("dataUrl", "ecg/20240301080000.jkwecg");

        MessageCenterActivity center = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
        ListView list = center.findViewById(R.id.list_view);
        AccountSession.idleUntil(() -> list.getAdapter().getCount() > 1);
        // Tapping twice checks the shift is made from the stored start time each time; a shift
        // kept on the message would give a second, larger shift on the second tap.
        for (int tap = 0; tap < 2; tap++) {
            list.getAdapter().getView(1, null, list).findViewById(R.id.rl_item_message).performClick();
            Intent viewer = shadowOf(center).getNextStartedActivity();
            // The expected time comes from the same helper the app uses, so the test checks that
            // the shift is applied and not its size.
            assertEquals(DataFormatUtils.frameDataStartTimeSub6Sec("2024-03-01 08:00:00"),
                    JsonUtils.fromJson(viewer.getStringExtra("key_data"), ECGInfo.class).startTime);
        }
    }

    /** Tapping a push notification marks its message read and opens the screen of its type: coupons (10),
     * expert reading (12), health weekly report (13), otherwise the message center. */
    @Test
    public void tappedPushOpensTheScreenOfItsType() throws Exception {
        String userId = AccountSession.logIn("13811000004");
        JsonObject coupon = inform(userId, "p1", "10", "优惠券到账");

        // Type 10 opens coupons and marks message p1 read; the later ids are not in the store, yet
        // their screens still open.
        tap("{\"informType\":10,\"iid\":\"p1\"}");
        AccountSession.idleUntil(() -> coupon.get("status").getAsInt() == 1);
        assertEquals(MyCouponsActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals(1, coupon.get("status").getAsInt());

        tap("{\"informType\":12,\"iid\":\"p2\"}");
        assertEquals(ECGDetailActivity.class.getName(), nextScreen().getComponent().getClassName());
        tap("{\"informType\":13,\"iid\":\"p3\"}");
        Intent report = nextScreen();
        assertEquals(FuncWebActivity.class.getName(), report.getComponent().getClassName());
        // getIntExtra falls back to 0, so the screen must carry the health-report constant itself.
        assertEquals(FuncWebActivity.URL_HEALTH_REPORT, report.getIntExtra("key_data", 0));
        // Type 5 has no screen of its own and falls through to the message center.
        tap("{\"informType\":5,\"iid\":\"p4\"}");
        assertEquals(MessageCenterActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    /** A push that arrives is shown as a notification that stays once its service has stopped; tapping it opens
     * the screen of its type. */
    @Test
    public void arrivedPushStaysShownAndItsTapOpensItsScreen() throws Exception {
        AccountSession.logIn("13811000055");
        arrive("{\"informType\":10,\"iid\":\"p5\"}");
        Notification shown = shownPush();
        assertNotNull(shown);
        // The notification's content intent leads to the same service, which on a tap opens the
        // screen.
        runService(shadowOf(shown.contentIntent).getSavedIntent());
        assertEquals(MyCouponsActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    /** A later push replaces the shown notification; tapping it opens the later push's screen. */
    @Test
    public void tapOnALaterPushOpensItsOwnScreen() throws Exception {
        AccountSession.logIn("13811000056");
        arrive("{\"informType\":10,\"iid\":\"p6\"}");
        // Both pushes share one notification id, so the second replaces the first, and its content
        // intent carries the later push.
        arrive("{\"informType\":13,\"iid\":\"p7\"}");
        runService(shadowOf(shownPush().contentIntent).getSavedIntent());
        assertEquals(FuncWebActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    /** A custom message does not hold up the main thread it arrives on; its event still reaches the app, which
     * keeps an expert reading's message as the newest unread one. */
    @Test
    public void customMessageLeavesTheMainThreadFree() throws Exception {
        AccountSession.logIn("13811000057");
        CustomMessage custom = new CustomMessage();
        custom.extra = "{\"informType\":12,\"iid\":\"p8\"}";
        long start = System.currentTimeMillis();
        // onMessage is called on the test's main thread; it must return within two seconds while
        // the handling itself continues later.
        new PushReceiver().onMessage(RuntimeEnvironment.getApplication(), custom);
        assertTrue(System.currentTimeMillis() - start < 2000);
        // idleUntil returns whether the condition came true; the raw extras string is kept as the
        // newest unread expert message.
        assertTrue(AccountSession.idleUntil(() -> custom.extra.equals(SharedUtils.getString("key_unread_expert_newest_message"))));
    }

    /**
     * An arriving push starts the service instead of showing anything itself; running that service
     * is what posts the notification.
     */
    private static void arrive(String extras) {
        new PushReceiver().onNotifyMessageArrived(RuntimeEnvironment.getApplication(), message(extras));
        runService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** The notification JPushMsgDealServicer shows, under its id 10066. */
    private static Notification shownPush() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10066);
    }

    /** Runs a started service as the system does, destroying it once it has stopped itself. */
    private static void runService(Intent intent) {
        // startCommand uses flags 0 and start id 1, as for a first start.
        ServiceController<JPushMsgDealServicer> service = Robolectric.buildService(JPushMsgDealServicer.class, intent)
                .create().startCommand(0, 1);
        // A service that has stopped itself is destroyed here, so a notification that outlives the
        // service must have been posted to the manager.
        if (shadowOf(service.get()).isStoppedBySelf()) service.destroy();
    }

    private static void tap(String extras) {
        new PushReceiver().onNotifyMessageOpened(RuntimeEnvironment.getApplication(), message(extras));
    }

    /**
     * Only the extras vary between pushes; the fixed title and content are enough for the
     * receiver.
     */
    private static NotificationMessage message(String extras) {
        NotificationMessage message = new NotificationMessage();
        message.notificationTitle = "通知";
        message.notificationContent = "内容";
        message.notificationExtras = extras;
        return message;
    }

    private static Intent nextScreen() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Seeds an unread (status 0) message owned by userId, with the current time as its creation
     * time and context derived from the title.
     */
    private static JsonObject inform(String userId, String id, String type, String title) throws Exception {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("informType", type);
        o.addProperty("title", title);
        o.addProperty("context", title + "的内容");
        o.addProperty("createTime", System.currentTimeMillis());
        o.addProperty("status", 0);
        return Backend.start().store().add("inform", userId, o);
    }

    /**
     * Reads a row's title from a freshly built view, independent of what the list has laid out on
     * screen.
     */
    private static String title(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_title)).getText().toString();
    }
}
