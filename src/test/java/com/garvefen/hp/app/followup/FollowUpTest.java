/*
 * Drives the follow-up screens: FollowUpActivity with its plan and advice fragments, and
 * DataActivity, which shows one stage's inspection items. Each test seeds "visit" plans built by
 * plan() and stage() into the backend store, and "advice" records where it needs them. Stage dates
 * are set relative to the current clock, so a test controls whether a stage has started.
 * Activities are then built, idled until their loads finish, and read through fragment(), stages()
 * and texts(). Seeding must come before an activity is built, because the loads run during setup
 * and the first idle.
 */
package com.garvefen.hp.app.followup;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.followup.datafragments.BloodPressureListFragment;
import com.garvefen.hp.app.followup.datafragments.EcgListFragment;
import com.garvefen.hp.app.followup.mainfragment.AdviceFragment;
import com.garvefen.hp.app.followup.mainfragment.FollowupFragment;
import com.garvefen.hp.app.hisdata.bloodpressure.AddBPActivity;
import com.garvefen.hp.app.hisdata.ecgrecord.SelectEcgActivity;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.view.ViewPager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import server.Store;

import static com.garvefen.hp.app.account.AccountSession.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FollowUpTest {

    /**
     * One day in milliseconds, 86,400,000. The last factor is long, so products such as 60 * DAY
     * (5,184,000,000) are computed in long and stay past the int range.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * A doctor's follow-up plan shows with its current stage, whose blood-pressure item opens with the doctor's
     * advice for the plan; the advice list opens an advice, which is then marked read.
     */
    @Test
    public void aFollowUpPlanAndItsAdviceAreShown() throws Exception {
        String me = AccountSession.logIn("13810048001");
        long now = System.currentTimeMillis();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Store store = Backend.start().store();
        JsonArray stages = new JsonArray();
        // The first stage began three days ago and the second is 60 days away, so the first stage
        // is the one under way.
        stages.add(stage("48V1", day.format(now - 3 * DAY), "术后复查"));
        stages.add(stage("48V2", day.format(now + 60 * DAY), "三月复查"));
        store.add("visit", me, plan("48001", now, stages));
        JsonObject advice = new JsonObject();
        advice.addProperty("adviceid", "48A1");
        // The advice belongs to the plan through visitPlanId, which equals the plan's flowId
        // "48001".
        advice.addProperty("visitPlanId", "48001");
        advice.addProperty("doctorId", "48001");
        advice.addProperty("doctorName", "吴医生");
        advice.addProperty("adviceTime", day.format(now - DAY) + " 09:00:00");
        advice.addProperty("context", "低盐饮食");
        advice.addProperty("readFlag", 0);
        store.add("advice", me, advice);

        FollowUpActivity follow = Robolectric.buildActivity(FollowUpActivity.class).setup().get();
        idle();
        ListView plans = fragment(follow, FollowupFragment.class).getView().findViewById(R.id.listView);
        // The plan row is read at adapter position 1, the same position stages() uses.
        View planRow = plans.getAdapter().getView(1, null, plans);
        assertEquals("吴医生", ((TextView) planRow.findViewById(R.id.tv_doc_name)).getText().toString());
        ListView stageList = planRow.findViewById(R.id.listView);
        // Tapping a started stage's content queues a DataActivity start instead of opening it in
        // place.
        stageList.getAdapter().getView(0, null, stageList).findViewById(R.id.item_content).performClick();
        Intent item = shadowOf(follow).getNextStartedActivity();
        assertEquals(DataActivity.class.getName(), item.getComponent().getClassName());

        // The captured intent is passed unchanged, so the data screen gets the stage's extras
        // exactly as the follow-up page sent them.
        DataActivity data = Robolectric.buildActivity(DataActivity.class, item).setup().get();
        idle();
        ListView bp = fragment(data, BloodPressureListFragment.class).getView().findViewById(R.id.listView);
        assertTrue(texts(bp, R.id.tv_comment).contains("低盐饮食"));

        AdviceFragment advices = (AdviceFragment) fragment(follow, AdviceFragment.class);
        // The advice list loads asynchronously; idleUntil returns whether the condition became
        // true, and the assertion fails the test on a timeout.
        assertTrue(AccountSession.idleUntil(() -> advices.getAdapter().getCount() > 0));
        ListView adviceList = advices.getView().findViewById(R.id.listView);
        adviceList.performItemClick(adviceList.getAdapter().getView(0, null, adviceList), 0, 0);
        Intent open = shadowOf(follow).getNextStartedActivity();
        DefualtAdviceDetailActivity detail = Robolectric.buildActivity(DefualtAdviceDetailActivity.class, open).setup().get();
        idle();
        assertEquals("低盐饮食", ((TextView) detail.findViewById(R.id.tv_comment)).getText().toString());
        // The assertion reads the same object that was passed to store.add, so it relies on the
        // store keeping and updating that object when the advice is opened.
        assertEquals(1, advice.get("readFlag").getAsInt());
    }

    /**
     * In a stage with two inspection items, tapping the second item shows its page in place of the first one's.
     */
    @Test
    public void anotherInspectionItemReplacesTheShownOne() throws Exception {
        String me = AccountSession.logIn("13810048002");
        long now = System.currentTimeMillis();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Store store = Backend.start().store();
        JsonObject stage = stage("48V3", day.format(now - 3 * DAY), "术后复查");
        // The second item is a deep copy of the first, so changing its id and name leaves the
        // first item untouched.
        JsonObject second = stage.getAsJsonArray("inspectionProject").get(0).getAsJsonObject().deepCopy();
        second.addProperty("inspectionProjectId", "48V3Q");
        second.addProperty("inspectionProjectName", "血压复测");
        stage.getAsJsonArray("inspectionProject").add(second);
        JsonArray stages = new JsonArray();
        stages.add(stage);
        store.add("visit", me, plan("48002", now, stages));

        DataActivity data = openFirstStage();
        ViewGroup frame = data.findViewById(R.id.frame_layout);
        // Only the first item's page sits in the frame at the start.
        assertEquals(1, frame.getChildCount());

        RecyclerView items = data.findViewById(R.id.rv_inspectproject);
        // The RecyclerView makes view holders only after measure and layout; a 1080 by 600 box
        // leaves room for position 1, so findViewHolderForAdapterPosition does not return null.
        items.measure(0, 0);
        items.layout(0, 0, 1080, 600);
        items.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_inspectproject).performClick();
        idle();
        // Still one child: the second item's page replaced the first instead of being added beside
        // it.
        assertEquals(1, frame.getChildCount());
    }

    /**
     * A plan whose first stage is still to come: no stage has started, so the first stage shows as still to do and a
     * tap on it tells the user it has not started instead of opening it as an overdue stage.
     */
    @Test
    public void aPlanBeforeItsFirstStageHasNothingStarted() throws Exception {
        String me = AccountSession.logIn("13810048004");
        long now = System.currentTimeMillis();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        JsonArray stages = new JsonArray();
        // Both stages lie in the future, at 5 and 60 days, so no stage has started yet.
        stages.add(stage("48V3", day.format(now + 5 * DAY), "术后复查"));
        stages.add(stage("48V4", day.format(now + 60 * DAY), "三月复查"));
        Backend.start().store().add("visit", me, plan("48002", now, stages));

        FollowUpActivity follow = Robolectric.buildActivity(FollowUpActivity.class).setup().get();
        idle();
        ListView stageList = stages(follow);
        View first = stageList.getAdapter().getView(0, null, stageList);
        assertEquals(View.VISIBLE, first.findViewById(R.id.tv_yet_to_be_do).getVisibility());
        first.findViewById(R.id.item_content).performClick();
        idle();
        // No screen was queued; the not-started toast was shown instead.
        assertNull(shadowOf(follow).getNextStartedActivity());
        assertEquals(follow.getString(R.string.followup_un_start_notice), ShadowToast.getTextOfLatestToast());
    }

    /** In the plan's last stage, its blood-pressure item lists the readings taken since the stage began. */
    @Test
    public void theLastStageListsItsReadings() throws Exception {
        String me = AccountSession.logIn("13810048005");
        long now = System.currentTimeMillis();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        JsonArray stages = new JsonArray();
        stages.add(stage("48V5", day.format(now - 3 * DAY), "术后复查"));
        Backend.start().store().add("visit", me, plan("48005", now, stages));
        // The reading goes through the add screen, so it is stored the way the app stores it, with
        // the current time, which falls after the stage began three days ago.
        AddBPActivity add = Robolectric.buildActivity(AddBPActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.et_high_pressure)).setText("150");
        ((EditText) add.findViewById(R.id.et_low_pressure)).setText("95");
        add.findViewById(R.id.btn_ok).performClick();
        // The add screen finishes once the save succeeds, so waiting on isFinishing waits for the
        // stored reading.
        assertTrue(AccountSession.idleUntil(add::isFinishing));

        DataActivity data = openFirstStage();
        ListView bp = fragment(data, BloodPressureListFragment.class).getView().findViewById(R.id.listView);
        assertTrue(texts(bp, R.id.tv_high_pressure).contains("150"));
    }

    /**
     * An ECG picked for the plan's ECG item after the doctor has withdrawn the plan: the server does not save it, so
     * the item does not show it as attached and the user is told the operation failed.
     */
    @Test
    public void anEcgPickTheServerDidNotSaveIsNotShownAttached() throws Exception {
        String me = AccountSession.logIn("13810048006");
        long now = System.currentTimeMillis();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Store store = Backend.start().store();
        JsonObject stage = stage("48V6", day.format(now - 3 * DAY), "术后复查");
        // Type 1, against the 2 that stage() sets, gives this stage the ECG list fragment looked
        // up below.
        stage.getAsJsonArray("inspectionProject").get(0).getAsJsonObject().addProperty("type", 1);
        JsonArray stages = new JsonArray();
        stages.add(stage);
        // store.add returns the stored object; it is kept so the plan can be removed from the
        // "visit" list later.
        JsonObject plan = store.add("visit", me, plan("48006", now, stages));

        DataActivity data = openFirstStage();
        ListView ecgs = fragment(data, EcgListFragment.class).getView().findViewById(R.id.listView);
        // The add button on the first row opens the ECG picker, whose intent is captured to send
        // back a result.
        ecgs.getAdapter().getView(0, null, ecgs).findViewById(R.id.ll_add_pic).performClick();
        Intent select = shadowOf(data).getNextStartedActivity();
        assertEquals(SelectEcgActivity.class.getName(), select.getComponent().getClassName());

        // The row count is taken before the pick, so the test can show that the failed save added
        // no row.
        int rows = ecgs.getAdapter().getCount();
        // Removing the plan from the store leaves the server nothing to attach the picked ECG to,
        // which is how the withdrawn plan is set up.
        store.list("visit").remove(plan);
        ECGInfo ecg = new ECGInfo();
        ecg.id = "48E1";
        ecg.startTime = day.format(now - DAY) + " 08:00:00";
        List<ECGInfo> picked = new ArrayList<>();
        picked.add(ecg);
        // The pick is returned as the picker would return it: code 200, with the chosen ECGs as a
        // JSON list under "result".
        shadowOf(data).receiveResult(select, 200, new Intent().putExtra("result", JsonUtils.toJson(picked)));
        idle();
        assertEquals(rows, ecgs.getAdapter().getCount());
        assertEquals(data.getString(R.string.operation_failed), ShadowToast.getTextOfLatestToast());
        data.onBackPressed();
        // After the failed pick, leaving the stage reports result code 400 to its caller.
        assertEquals(400, shadowOf(data).getResultCode());
    }

    /** More advice than one page: pulling up at the end of the list brings the next page. */
    @Test
    public void moreAdviceLoadsPageByPage() throws Exception {
        String me = AccountSession.logIn("13810048003");
        long now = System.currentTimeMillis();
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Store store = Backend.start().store();
        // Sixteen advices, each one day older than the last, so the newest comes first and one
        // advice is left over past a first page of 15.
        for (int i = 0; i < 16; i++) {
            JsonObject advice = new JsonObject();
            advice.addProperty("adviceid", "48B" + i);
            advice.addProperty("doctorId", "48001");
            advice.addProperty("doctorName", "吴医生");
            advice.addProperty("adviceTime", time.format(now - i * DAY));
            advice.addProperty("context", "建议" + i);
            advice.addProperty("readFlag", 1);
            store.add("advice", me, advice);
        }

        FollowUpActivity follow = Robolectric.buildActivity(FollowUpActivity.class).setup().get();
        ((ViewPager) follow.findViewById(R.id.viewpager)).setCurrentItem(1);
        AdviceFragment advices = (AdviceFragment) fragment(follow, AdviceFragment.class);
        // The first load fills the list with exactly 15 of the 16 advices.
        assertTrue(AccountSession.idleUntil(() -> advices.getAdapter().getCount() == 15));
        ((SmartRefreshLayout) advices.getView().findViewById(R.id.springView)).autoLoadMore();
        assertTrue(AccountSession.idleUntil(() -> advices.getAdapter().getCount() == 16));
    }

    /** A follow-up plan of the doctor 48001 with these stages, as the backend keeps it. */
    private static JsonObject plan(String flowId, long now, JsonArray stages) {
        // Every plan comes from doctor 48001, the same doctor id the advice records use.
        JsonObject plan = new JsonObject();
        plan.addProperty("flowId", flowId);
        plan.addProperty("doctorId", "48001");
        plan.addProperty("doctorName", "吴医生");
        plan.addProperty("doctorWork", "人民医院");
        plan.addProperty("operationType", "支架术");
        // currentSystemTime carries the same now that the stage dates were computed from.
        plan.addProperty("currentSystemTime", now);
        plan.add("visitPlanContent", stages);
        return plan;
    }

    /** Opens the follow-up page and, from it, the plan's first stage. */
    private static DataActivity openFirstStage() {
        // This needs a plan in the store with a started first stage; otherwise no activity is
        // queued and building DataActivity from a null intent fails.
        FollowUpActivity follow = Robolectric.buildActivity(FollowUpActivity.class).setup().get();
        idle();
        ListView stageList = stages(follow);
        stageList.getAdapter().getView(0, null, stageList).findViewById(R.id.item_content).performClick();
        DataActivity data = Robolectric.buildActivity(DataActivity.class, shadowOf(follow).getNextStartedActivity()).setup().get();
        idle();
        return data;
    }

    /** The stage list of the plan shown on the follow-up page. */
    private static ListView stages(FollowUpActivity follow) {
        ListView plans = fragment(follow, FollowupFragment.class).getView().findViewById(R.id.listView);
        // The stage list is the ListView nested inside the plan row at position 1.
        return plans.getAdapter().getView(1, null, plans).findViewById(R.id.listView);
    }

    /**
     * Builds a stage with one blood-pressure inspection item of type 2, whose ids are derived from
     * the stage id: "48V1" gives item id "48V1P" and inspection id "48V1I".
     */
    private static JsonObject stage(String id, String date, String name) {
        JsonObject item = new JsonObject();
        item.addProperty("inspectionProjectId", id + "P");
        item.addProperty("vpcInspectionId", id + "I");
        item.addProperty("inspectionProjectName", "血压");
        item.addProperty("type", 2);
        item.addProperty("doctorInspectionReadFlag", 1);
        JsonArray items = new JsonArray();
        items.add(item);
        JsonObject stage = new JsonObject();
        stage.addProperty("vpContentId", id);
        stage.addProperty("afterOperationTime", date);
        stage.addProperty("afterOperationDesc", name);
        stage.add("inspectionProject", items);
        return stage;
    }

    /**
     * Returns the first fragment of the given type from the support fragment manager, or fails
     * with its simple name if none is attached.
     */
    private static Fragment fragment(android.support.v4.app.FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /**
     * Collects the text of the given view id from every row. Rows that lack the view, or where it
     * is not visible, add nothing.
     */
    private static List<String> texts(ListView list, int id) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView t = row == null ? null : row.findViewById(id);
            if (t != null && t.getVisibility() == View.VISIBLE) out.add(t.getText().toString());
        }
        return out;
    }
}
