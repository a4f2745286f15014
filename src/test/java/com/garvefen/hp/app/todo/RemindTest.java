/*
 * Tests reminders from the list screen, through the mode chooser and the time screens, to the
 * backend's "clock" records, and the alarm scheduling done by RemindPresenter and RemindManager.
 * The screen tests chain activities by hand, building each one from the intent the previous one
 * started and sending results back with receiveResult. The scheduling tests build server-style
 * clocks with the clock helper and turn them into reminders and an alarm map with
 * getRemindAlarmInfo. They set these with setAndSendAllToWatch and read the outcome from
 * Robolectric's alarm manager through alarms(). All times are relative to the current minute, so
 * expected alarms are computed from the same base.
 */
package com.garvefen.hp.app.todo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.IgnoreRemind;
import com.garvefen.hp.entity.RemindInfo;
import com.garvefen.hp.event.ClosestAlarmEvent;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemindTest {

    /**
     * One day in milliseconds (86,400,000), used for all the repeat arithmetic below.
     */
    private static final long DAY = AlarmManager.INTERVAL_DAY;

    /** A VIP user adds a medicine reminder (three preset times, every day) through the reminder list, the mode
     * chooser and the medicine screen; the backend keeps it, the list shows it back and the sync service sets one
     * alarm per time. */
    @Test
    public void medicineReminderIsSavedListedAndScheduled() throws Exception {
        String userId = AccountSession.logIn("13811000002");
        SharedUtils.putInt("key_vip_type", 1);

        // The controller stops after create so that rows can be taken before the later lifecycle
        // steps load the list and swap in the empty page.
        ActivityController<RemindActivity> controller = Robolectric.buildActivity(RemindActivity.class).create();
        RemindActivity list = controller.get();
        // 列表为空时整个列表区换成空页，所以先留住列表
        ListView rows = list.findViewById(R.id.list_view);
        controller.start().postCreate(null).resume().visible();
        // The list view leaving the hierarchy shows the empty page is up; rows still refers to the
        // detached ListView, through which the later reload is checked.
        AccountSession.idleUntil(() -> list.findViewById(R.id.list_view) == null);
        assertEquals(0, rows.getAdapter().getCount());
        list.findViewById(R.id.btn_add_todo).performClick();
        // Each screen is built from the intent the previous one started for result, so its extras
        // arrive as they do in the app.
        Intent toChoose = shadowOf(list).getNextStartedActivityForResult().intent;
        ChooseRemindModeActivity choose = Robolectric.buildActivity(ChooseRemindModeActivity.class, toChoose).setup().get();
        choose.findViewById(R.id.rl_medicine).performClick();
        Intent toMedicine = shadowOf(choose).getNextStartedActivityForResult().intent;
        MedicineRemindActivty medicine = Robolectric.buildActivity(MedicineRemindActivty.class, toMedicine).setup().get();
        // Saving without edits keeps the medicine screen's preset times, which later show as three
        // time rows and three alarms.
        medicine.findViewById(R.id.tv_save).performClick();
        AccountSession.idleUntil(medicine::isFinishing);
        assertTrue(medicine.isFinishing());
        // RESULT_OK is the result that is then handed back to the chooser and to the list.
        assertEquals(Activity.RESULT_OK, shadowOf(medicine).getResultCode());

        List<JsonObject> clocks = Backend.start().store().list("clock");
        // The newest clock record is the one just saved.
        JsonObject clock = clocks.get(clocks.size() - 1);
        assertEquals(userId, clock.get("_owner").getAsString());
        assertEquals(medicine.getString(R.string.medicine_remind), clock.get("title").getAsString());

        // Results are delivered by hand in the app's order: the medicine screen's to the chooser,
        // which then finishes, and the chooser's to the list, which reloads.
        shadowOf(choose).receiveResult(toMedicine, Activity.RESULT_OK, null);
        assertTrue(choose.isFinishing());
        shadowOf(list).receiveResult(toChoose, Activity.RESULT_OK, null);
        AccountSession.idleUntil(() -> rows.getAdapter().getCount() > 0);
        assertEquals(1, rows.getAdapter().getCount());
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(medicine.getString(R.string.medicine_remind), ((TextView) row.findViewById(R.id.tv_desc)).getText().toString());
        assertEquals(3, ((LinearLayout) row.findViewById(R.id.ll_todo_container)).getChildCount());

        // 保存后启动的同步服务从后台取回提醒，在手机上为每个时间设置闹钟（每天重复：下一次在 24 小时内）
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Other services may have been started as well; the loop skips them until it reaches the
        // SyncRemindService intent, or ends with null.
        while (sync != null && !SyncRemindService.class.getName().equals(sync.getComponent().getClassName())) {
            sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull(sync);
        // held as Android holds a started service until it stops itself: its presenter keeps it only weakly
        SyncRemindService service = Robolectric.buildService(SyncRemindService.class, sync).create().startCommand(0, 1).get();
        // The test waits for at least three alarms and then idles once more, so any extra alarm
        // would show up in the exact count.
        AccountSession.idleUntil(() -> alarms().size() >= 3);
        AccountSession.idle();
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        assertEquals(3, alarms.size());
        Set<Integer> hours = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            // Each alarm must be in the future and at most one day away, as the next ring of a
            // daily reminder is.
            long wait = alarm.triggerAtTime - System.currentTimeMillis();
            assertTrue(wait > 0 && wait <= DAY);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            // hour*100+minute encodes the time of day, so 900, 1200 and 1800 stand for 9:00, 12:00
            // and 18:00.
            hours.add(at.get(Calendar.HOUR_OF_DAY) * 100 + at.get(Calendar.MINUTE));
        }
        assertEquals(new HashSet<>(Arrays.asList(900, 1200, 1800)), hours);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** A custom reminder: the user picks "every week" and a title tag, adds one time of day on the time
     * screen and saves; the backend keeps a weekly reminder with that title and time. */
    @Test
    public void customWeeklyReminderIsSaved() throws Exception {
        String userId = AccountSession.logIn("13811000010");
        ChooseRemindModeActivity choose = Robolectric.buildActivity(ChooseRemindModeActivity.class).setup().get();
        choose.findViewById(R.id.rl_custom).performClick();
        CustomRemindActivity custom = Robolectric.buildActivity(CustomRemindActivity.class,
                shadowOf(choose).getNextStartedActivityForResult().intent).setup().get();
        custom.findViewById(R.id.ll_repeat_type).performClick();
        RecyclerView repeat = ShadowDialog.getLatestDialog().findViewById(R.id.rv_repeat_type);
        layOut(repeat);
        // REPRT_TYPE_WEEKLY is used directly as the row's position in the repeat dialog.
        repeat.getLayoutManager().findViewByPosition(RemindInfo.REPRT_TYPE_WEEKLY).findViewById(R.id.ll_repeat_type).performClick();
        RecyclerView tags = custom.findViewById(R.id.rv_title);
        layOut(tags);
        // The tag at position 4 is the one the saved title is later checked against,
        // week_up_remind.
        tags.getLayoutManager().findViewByPosition(4).findViewById(R.id.tv_title).performClick();
        custom.findViewById(R.id.tv_next).performClick();

        MedicineRemindActivty times = Robolectric.buildActivity(MedicineRemindActivty.class,
                shadowOf(custom).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView rows = times.findViewById(R.id.rv_remind);
        layOut(rows);
        // The add button sits in row 0 of the times list.
        rows.getLayoutManager().findViewByPosition(0).findViewById(R.id.ll_add).performClick();
        Intent toTime = shadowOf(times).getNextStartedActivityForResult().intent;
        MedicineRemindEditActivity time = Robolectric.buildActivity(MedicineRemindEditActivity.class, toTime).setup().get();
        time.findViewById(R.id.tv_save).performClick();
        // The edit screen's own result intent is handed back, so the chosen time reaches the times
        // screen, whose list then holds two items.
        shadowOf(times).receiveResult(toTime, Activity.RESULT_OK, shadowOf(time).getResultIntent());
        assertEquals(2, rows.getAdapter().getItemCount());
        times.findViewById(R.id.tv_save).performClick();
        AccountSession.idleUntil(times::isFinishing);

        List<JsonObject> clocks = Backend.start().store().list("clock");
        JsonObject clock = clocks.get(clocks.size() - 1);
        assertEquals(userId, clock.get("_owner").getAsString());
        assertEquals(custom.getString(R.string.week_up_remind), clock.get("title").getAsString());
        // Type "2" is the weekly repeat, the same code clock() uses.
        assertEquals("2", clock.get("type").getAsString());
        assertEquals(1, JsonParser.parseString(clock.get("timeEntity").getAsString()).getAsJsonArray().size());
    }

    /**
     * An exact width of 1080 and a height of at most 1920 let a RecyclerView lay out its rows, so
     * findViewByPosition returns views instead of null.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    /** The alarm rule, from the clocks as the server lists them: past times of a one-time reminder are dropped (one
     * left with none is reported for deletion), a daily one rings at its next time of day, a weekly one on its next
     * weekday; a switched-off reminder and an ignored occurrence get no alarm; the closest alarm is posted. */
    @Test
    public void nextAlarmFollowsTheRepeatType() {
        Context context = RuntimeEnvironment.getApplication();
        // Ignore records left by other tests are removed, so only the one inserted here applies.
        DataBaseHelper.getInstance().deleteAll(IgnoreRemind.class);
        long now = System.currentTimeMillis();
        // The base is rounded down to the minute because clock() formats times to the minute; an
        // unrounded base would lose its seconds and break the exact comparisons.
        long base = now - now % 60_000;
        long futureOnce = base + 2 * DAY;
        long pastDaily = base - 3 * DAY - 60_000;     // 每天：下一次在明天同一时刻前 1 分钟
        long pastWeekly = base - 9 * DAY + 3_600_000; // 每周：下一次在 5 天又 1 小时后
        // ignoredOnce is one hour ahead and one-time, so only the IgnoreRemind record keeps it
        // from ringing.
        long ignoredOnce = base + 3_600_000;
        // Clock 1 is once, with a past time and futureOnce; 6 is once with only a past time; 2 is
        // daily; 3 is weekly; 4 is daily with shake 0; 5 is once at ignoredOnce.
        String clocks = "[" + clock(1, 0, 1, 11, base - DAY, 12, futureOnce) + "," + clock(6, 0, 1, 61, base - 7_200_000)
                + "," + clock(2, 1, 1, 21, pastDaily) + "," + clock(3, 2, 1, 31, pastWeekly) + "," + clock(4, 1, 0, 41, base)
                + "," + clock(5, 0, 1, 51, ignoredOnce) + "]";
        ArrayList<TimerClockInfo> list = new Gson().fromJson(clocks, new TypeToken<ArrayList<TimerClockInfo>>() {
        }.getType());
        RemindManager.RemindAlarmInfo info = new RemindPresenter(null).getRemindAlarmInfo(list);
        // Clock 6 has no future time left, so it alone is listed for deletion, followed by a
        // comma.
        assertEquals("6,", info.invalidRemind);
        RemindInfo ignored = null;
        // Picks the reminder with id 5; it stays null if none has that id.
        for (RemindInfo r : info.remindInfos) {
            ignored = r.id == 5 ? r : ignored;
        }
        IgnoreRemind skip = new IgnoreRemind();
        skip.setRemindTime(ignoredOnce);
        skip.setRemindInfo(ignored);
        // The ignore record is inserted after getRemindAlarmInfo and before setAndSendAllToWatch,
        // so the skip takes effect when the alarms are set.
        DataBaseHelper.getInstance().insert(skip);

        RemindManager.getInstance(context).setAndSendAllToWatch(info.remindInfos, info.alarmMap);

        Set<Long> at = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            at.add(alarm.triggerAtTime);
        }
        // Worked example: pastDaily is base minus 3 days and 1 minute, so adding 4 days gives base
        // plus 1 day minus 1 minute, the first future daily ring. pastWeekly is base minus 9 days
        // plus 1 hour, so adding 14 days gives base plus 5 days and 1 hour. Clocks 4, 5 and 6, and
        // clock 1's past time, add no alarm.
        assertEquals(new HashSet<>(Arrays.asList(futureOnce, pastDaily + 4 * DAY, pastWeekly + 14 * DAY)), at);
        ClosestAlarmEvent closest = EventBus.getDefault().getStickyEvent(ClosestAlarmEvent.class);
        // Of base plus 2 days, base plus 1 day minus 1 minute, and base plus 5 days and 1 hour,
        // the daily time is closest, so the event carries alarm 21 of reminder 2.
        assertEquals(pastDaily + 4 * DAY, closest.time);
        assertEquals(21, closest.alarmId);
        assertEquals(2, closest.remindInfo.id);

        // Setting an empty list cancels every alarm and posts a sticky event with no reminder.
        RemindManager.getInstance(context).setAndSendAllToWatch(new ArrayList<>(), new HashMap<>());
        assertTrue(alarms().isEmpty());
        assertNull(EventBus.getDefault().getStickyEvent(ClosestAlarmEvent.class).remindInfo);
    }

    /** A reminder's time is moved (its alarm keeps its id): the alarm set again carries the new time, so it rings; the alarm service then ends. */
    @Test
    public void aMovedTimeRingsWhenItsAlarmFiresAndTheServiceEnds() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        long base = now - now % 60_000;
        // The same clock 7 and alarm 71 are set twice, first one day ahead and then two days
        // ahead.
        for (long at : new long[]{base + DAY, base + 2 * DAY}) {
            ArrayList<TimerClockInfo> list = new Gson().fromJson("[" + clock(7, 0, 1, 71, at) + "]",
                    new TypeToken<ArrayList<TimerClockInfo>>() {
                    }.getType());
            RemindManager.RemindAlarmInfo info = new RemindPresenter(null).getRemindAlarmInfo(list);
            RemindManager.getInstance(context).setAndSendAllToWatch(info.remindInfos, info.alarmMap);
        }
        // Setting the alarm again replaces the earlier one instead of adding a second alarm.
        assertEquals(1, alarms().size());
        assertEquals(base + 2 * DAY, alarms().get(0).triggerAtTime);

        // The service is started with the intent saved in the alarm's PendingIntent, as the alarm
        // firing would start it.
        AlarmService ring = Robolectric.buildService(AlarmService.class, shadowOf(alarms().get(0).operation).getSavedIntent())
                .create().startCommand(0, 1).get();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The firing alarm posts exactly one notification for the moved reminder.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // once the reminder is shown the service ends within its 20 s
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertTrue(shadowOf(ring).isStoppedBySelf());
    }

    /** A reminder from the backend (e.g. a doctor's) whose times the app cannot read: the list says it failed instead of
     * waiting on. */
    @Test
    public void anUnreadableReminderShowsTheErrorPage() throws Exception {
        String userId = AccountSession.logIn("13811000011");
        JsonObject clock = new JsonObject();
        // The times go in "timeEntity" as a plain date string, not in the "timeEntitys" array that
        // clock() builds, and this is what makes the reminder unreadable.
        clock.addProperty("clockId", "1");
        clock.addProperty("title", "复诊");
        clock.addProperty("msgType", 1);
        clock.addProperty("timeEntity", "2024-05-01 09:00");
        // The clock is stored under the user's id, so it is listed for this account.
        Backend.start().store().add("clock", userId, clock);

        RemindActivity list = Robolectric.buildActivity(RemindActivity.class).setup().get();
        // The list shows its no-data tips view carrying the network-error text instead of the
        // reminders.
        assertTrue(AccountSession.idleUntil(() -> list.findViewById(R.id.tv_title_no_data_tips) != null));
        assertEquals(list.getString(R.string.wlan_connection_abnormal_please_check),
                ((TextView) list.findViewById(R.id.tv_title_no_data_tips)).getText().toString());
    }

    /** A clock as queryTimerClockList leaves it: type 0 once / 1 daily / 2 weekly, shake 1 on, its times parsed. */
    private static String clock(int id, int type, int shake, Object... idAndTime) {
        JsonArray times = new JsonArray();
        // idAndTime alternates an Integer alarm id and a Long time in milliseconds; an odd length
        // or other types make the loop throw.
        for (int i = 0; i < idAndTime.length; i += 2) {
            JsonObject t = new JsonObject();
            t.addProperty("id", (Integer) idAndTime[i]);
            // SimpleDateFormat uses the default time zone and keeps only minutes, which is why the
            // callers round their base to the minute.
            t.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format((Long) idAndTime[i + 1]));
            t.addProperty("content", "");
            times.add(t);
        }
        JsonObject c = new JsonObject();
        c.addProperty("clockId", String.valueOf(id));
        c.addProperty("title", "提醒" + id);
        c.addProperty("type", type);
        c.addProperty("shake", shake);
        c.addProperty("createTime", "2024-01-01 08:00:00");
        c.add("timeEntitys", times);
        return c.toString();
    }

    /**
     * Robolectric's shadow of the alarm manager lists the alarms currently scheduled; cancelled
     * ones are gone from it.
     */
    private static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(manager).getScheduledAlarms();
    }
}
