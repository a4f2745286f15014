/*
 * Tests the ECG history and the ECG picker against recordings the backend holds. Recordings are
 * either uploaded through EcgSession.record into a temporary folder or added straight to the store
 * through kept(). Each test opens a screen, works the filter popup or row actions, and waits until
 * the ids read by shownIds() or listed() match. Store writes must come before a screen is built,
 * because the screen's first load reads them. Each test logs in with its own number, so the owner
 * of every record is known.
 */
package com.garvefen.hp.app.hisdata.ecgrecord;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.account.EcgSession;
import com.garvefen.hp.app.ecg.adapter.ECGRecordDataAdapter;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.MySession;
import com.garvefen.hp.view.TitleLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ECG history (ECGRecord1Activity, ECGRecordPresenter) lists the user's uploaded recordings, filters them
 * (collected only) and deletes one on the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ECGRecordTest {

    /**
     * A fresh folder for each test holds the recording files EcgSession.record writes; JUnit
     * deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void uploadedRecordingsAreListedFilteredAndDeleted() throws Exception {
        BackendServer server = Backend.start();
        String userId = EcgSession.logIn("13800320001");
        // Now is cut to whole seconds, for example 1,700,000,123,456 becomes 1,700,000,123,000, so
        // start times match the second-precision time strings.
        long now = System.currentTimeMillis() / 1000 * 1000;
        String older = EcgSession.record(server, folder.getRoot(), now - 3 * 3600000L, 20).get("id").getAsString();
        String newer = EcgSession.record(server, folder.getRoot(), now - 2 * 3600000L, 20).get("id").getAsString();

        ECGRecord1Activity activity = Robolectric.buildActivity(ECGRecord1Activity.class).setup().get();
        AccountSession.idleUntil(() -> shownIds(activity).size() == 2);
        // The newest recording is listed first.
        assertEquals(Arrays.asList(newer, older), shownIds(activity));

        // collect the newer one (its star), then filter on "collected"
        activity.saveClick(shown(activity).get(0), new ImageView(activity), 1);
        // Collecting writes isCollect onto the stored record; the test waits for the field to
        // appear before checking that its value is 1.
        assertTrue(AccountSession.idleUntil(() -> EcgSession.stored(server, "ecg", newer).has("isCollect")));
        assertEquals(1, EcgSession.stored(server, "ecg", newer).get("isCollect").getAsInt());
        activity.findViewById(R.id.btn_select).performClick();
        // The filter opens as a popup window, taken from the application's shadow as the latest
        // one shown.
        PopupWindow filter = shadowOf(activity.getApplication()).getLatestPopupWindow();
        filter.getContentView().findViewById(R.id.tv_my_faverate).performClick();
        filter.getContentView().findViewById(R.id.tv_ok).performClick();
        AccountSession.idleUntil(() -> shownIds(activity).size() == 1);
        assertEquals(Arrays.asList(newer), shownIds(activity));
        // The result bar is visible while a filter applies.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_result).getVisibility());

        // delete it from the long-click menu
        activity.onLongClick(3, 1);
        // The long-click delete asks for confirmation in a dialog, whose tv_ok confirms it.
        Dialog sure = ShadowDialog.getLatestDialog();
        sure.findViewById(R.id.tv_ok).performClick();
        // The test waits for both the server delete and the list refresh, since either may finish
        // first.
        AccountSession.idleUntil(() -> EcgSession.stored(server, "ecg", newer) == null && shownIds(activity).isEmpty());
        assertEquals(null, EcgSession.stored(server, "ecg", newer));
        // The older recording stays stored, under the logged-in user.
        assertEquals(userId, EcgSession.stored(server, "ecg", older).get("_owner").getAsString());
        assertTrue(shownIds(activity).isEmpty());
        assertEquals(activity.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
    }

    /** Opened for suspected atrial fibrillation, as the heart-rate page opens it, the history lists only those. */
    @Test
    public void openedForSuspectedAfItListsOnlyThoseRecordings() throws Exception {
        BackendServer server = Backend.start();
        EcgSession.logIn("13800320002");
        long now = System.currentTimeMillis() / 1000 * 1000;
        EcgSession.record(server, folder.getRoot(), now - 3 * 3600000L, 20);
        String af = EcgSession.record(server, folder.getRoot(), now - 2 * 3600000L, 20).get("id").getAsString();
        // The record is changed in place while the store's monitor is held, so the change does not
        // interleave with other code synchronized on the same store.
        synchronized (server.store()) {
            EcgSession.stored(server, "ecg", af).add("disease",
                    JsonParser.parseString("[{\"rhythmDistype\":1,\"start\":512,\"end\":4096}]"));
        }

        Intent suspectedAf = new Intent(RuntimeEnvironment.getApplication(), ECGRecord1Activity.class)
                .putExtra(ECGRecord1Activity.EXT_SCREEN_CONDITION, ECGRecord1Activity.STATUS_CODE_YISIFANGCHAN);
        ECGRecord1Activity activity = Robolectric.buildActivity(ECGRecord1Activity.class, suspectedAf).setup().get();
        // Waiting only until the AF recording appears could let other rows arrive later; the extra
        // idle lets them show before the exact list is checked.
        AccountSession.idleUntil(() -> shownIds(activity).contains(af));
        AccountSession.idle();
        assertEquals(Arrays.asList(af), shownIds(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_result).getVisibility());
    }

    /** Filtered on "no AF", the history lists the recordings no doctor has reviewed yet. */
    @Test
    public void filteredOnNoAfItListsUnreviewedRecordings() throws Exception {
        BackendServer server = Backend.start();
        EcgSession.logIn("13800320003");
        long now = System.currentTimeMillis() / 1000 * 1000;
        String plain = EcgSession.record(server, folder.getRoot(), now - 3 * 3600000L, 20).get("id").getAsString();

        ECGRecord1Activity activity = Robolectric.buildActivity(ECGRecord1Activity.class).setup().get();
        AccountSession.idleUntil(() -> shownIds(activity).size() == 1);
        activity.findViewById(R.id.btn_select).performClick();
        PopupWindow filter = shadowOf(activity.getApplication()).getLatestPopupWindow();
        // The "no AF" choice lists recordings without a doctor's review, which here is the single
        // uploaded one.
        filter.getContentView().findViewById(R.id.tv_disease_none).performClick();
        filter.getContentView().findViewById(R.id.tv_ok).performClick();
        // The result bar shows once the filter has applied; the idle that follows lets the list
        // settle.
        AccountSession.idleUntil(() -> activity.findViewById(R.id.ly_result).getVisibility() == View.VISIBLE);
        AccountSession.idle();
        assertEquals(Arrays.asList(plain), shownIds(activity));
    }

    /**
     * Filtered on suspected AF, the ECG picker goes on past a page of newer recordings that the filter leaves out
     * (a doctor's AF text without AF in their analysis) and lists the AF recording behind them.
     */
    @Test
    public void pickerFilteredOnAfGoesOnPastAPageFilteredOut() throws Exception {
        BackendServer server = Backend.start();
        String me = AccountSession.logIn("13800320004");
        long now = System.currentTimeMillis() / 1000 * 1000;
        // Ten recordings, one to ten hours old, carry the doctor's AF text but no AF in their
        // disease data, so the filter drops them. The AF recording, twelve hours old, sorts behind
        // all ten.
        for (int i = 1; i <= 10; i++) {
            // store.add returns the stored object, so addProperty changes the record the backend
            // serves.
            server.store().add("ecg", me, kept("32E" + i, me, now - i * 3600000L)).addProperty("doctorReviseResult",
                    RuntimeEnvironment.getApplication().getString(R.string.af_brief_ecg_af));
        }
        server.store().add("ecg", me, kept("32E0", me, now - 12 * 3600000L))
                .add("disease", JsonParser.parseString("[{\"rhythmDistype\":1,\"start\":512,\"end\":4096}]"));

        SelectEcgActivity select = Robolectric.buildActivity(SelectEcgActivity.class).setup().get();
        AccountSession.idle();
        ((View) ((TitleLayout) select.findViewById(R.id.title)).getmTvRight().getParent()).performClick();
        PopupWindow filter = shadowOf(select.getApplication()).getLatestPopupWindow();
        filter.getContentView().findViewById(R.id.tv_disease_fangchan).performClick();
        filter.getContentView().findViewById(R.id.tv_ok).performClick();
        assertTrue(AccountSession.idleUntil(() -> listed(select).contains("32E0")));
    }

    /** A recording of the user kept on the backend (made on another phone), starting at start. */
    private static JsonObject kept(String id, String me, long start) {
        // A 30-second recording whose times are formatted in the local zone from start; day is the
        // date as an int, for example 20240501.
        JsonObject ecg = new JsonObject();
        ecg.addProperty("id", id);
        ecg.addProperty("userId", me);
        ecg.addProperty("startTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start));
        ecg.addProperty("endTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start + 30000));
        ecg.addProperty("createDay", new SimpleDateFormat("yyyy-MM-dd").format(start));
        ecg.addProperty("day", Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(start)));
        ecg.addProperty("_start", start);
        ecg.addProperty("saveFilePayType", 2);
        return ecg;
    }

    /** The ids of the recordings the ECG picker lists. */
    private static List<String> listed(SelectEcgActivity select) {
        List<String> ids = new ArrayList<>();
        ListAdapter adapter = ((ListView) select.findViewById(R.id.listview)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only items that are ECGInfo are collected; other adapter items are skipped.
            if (adapter.getItem(i) instanceof ECGInfo) ids.add(((ECGInfo) adapter.getItem(i)).id);
        }
        return ids;
    }

    /** The records the list shows (none while the empty view stands in for it). */
    private static List<ECGInfo> shown(ECGRecord1Activity activity) {
        List<ECGInfo> out = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.rv_list);
        if (list != null) {
            for (MySession s : ((ECGRecordDataAdapter) list.getAdapter()).getData()) {
                // Header entries group the rows and carry no recording, so only non-header entries
                // are collected.
                if (!s.isHeader) {
                    out.add(s.t);
                }
            }
        }
        return out;
    }

    private static List<String> shownIds(ECGRecord1Activity activity) {
        List<String> ids = new ArrayList<>();
        for (ECGInfo e : shown(activity)) {
            ids.add(e.id);
        }
        return ids;
    }
}
