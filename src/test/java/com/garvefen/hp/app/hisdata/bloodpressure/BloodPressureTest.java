/*
 * Tests blood-pressure readings on both entry screens and checks their grading. Readings are
 * entered on AddBPActivity, on AddBPRecordActivity, or stored directly through BPModel. The stored
 * record is then read from the backend's "blood" list by owner. levels() reads the record screen's
 * list into a map from "high/low" to the level text shown on each row. Each test logs in with its
 * own number, so the owner filter finds only that test's reading.
 */
package com.garvefen.hp.app.hisdata.bloodpressure;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.newecgconsultactivitys.manageritemviews.BloodTableFragment;
import com.garvefen.hp.model.BPModel;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import static com.garvefen.hp.app.account.AccountSession.idle;
import static com.garvefen.hp.app.account.AccountSession.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BloodPressureTest {

    /** A reading entered on the add screen is stored, listed with its level and charted. */
    @Test
    public void aReadingIsAddedListedAndCharted() throws Exception {
        String me = AccountSession.logIn("13810051001");
        AddBPActivity add = Robolectric.buildActivity(AddBPActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.et_high_pressure)).setText("150");
        ((EditText) add.findViewById(R.id.et_low_pressure)).setText("95");
        add.findViewById(R.id.btn_ok).performClick();
        // idleUntil gives up after its timeout, so the next line asserts that the screen really
        // finished.
        idleUntil(add::isFinishing);
        assertTrue(add.isFinishing());
        JsonObject stored = Backend.start().store().list("blood").stream()
                .filter(o -> o.get("_owner").getAsString().equals(me)).findFirst().get();
        // Both values are compared as text; Gson's getAsString also turns a stored whole number
        // into the same digits.
        assertEquals("150", stored.get("highPressure").getAsString());
        assertEquals("95", stored.get("lowPressure").getAsString());

        AddBPRecordActivity record = Robolectric.buildActivity(AddBPRecordActivity.class).setup().get();
        idle();
        // 150/95 is grade 2, because 150 reaches the 140 threshold while staying under 180 and 95
        // is under 120.
        assertEquals(record.getString(R.string.blood_pressure_high_2), levels(record).get("150/95"));
        boolean charted = false;
        // charted becomes true if any attached BloodTableFragment has its table view; the other
        // fragments are ignored.
        for (Fragment f : record.getSupportFragmentManager().getFragments()) {
            charted |= f instanceof BloodTableFragment && f.getView().findViewById(R.id.table) != null;
        }
        assertTrue(charted);
    }

    /** A reading entered on the blood-pressure screen itself is saved by its "保存" button and listed there. */
    @Test
    public void aReadingIsSavedOnTheRecordScreen() throws Exception {
        String me = AccountSession.logIn("13810051003");
        AddBPRecordActivity record = Robolectric.buildActivity(AddBPRecordActivity.class).setup().get();
        idle();
        ((EditText) record.findViewById(R.id.et_high_pressure)).setText("135");
        ((EditText) record.findViewById(R.id.et_low_pressure)).setText("85");
        // tv_add_desc is the save button of the record screen.
        record.findViewById(R.id.tv_add_desc).performClick();
        idleUntil(() -> levels(record).containsKey("135/85"));
        // 135/85 is grade 1: 135 is at least 130 and 85 at least 80, but neither reaches 140/90.
        assertEquals(record.getString(R.string.blood_pressure_high_1), levels(record).get("135/85"));
        JsonObject stored = Backend.start().store().list("blood").stream()
                .filter(o -> o.get("_owner").getAsString().equals(me)).findFirst().get();
        assertEquals("135", stored.get("highPressure").getAsString());
        assertEquals("85", stored.get("lowPressure").getAsString());
    }

    /** Levels: normal below 120/80, high-normal from 120, grade 1 from 130/80, grade 2 from 140/90, grade 3 from 180/120. */
    @Test
    public void readingsAreGradedByTheThresholds() throws Exception {
        AccountSession.logIn("13810051002");
        // Pairs of {high, low} on either side of each threshold; the higher grade of the two
        // numbers wins. For example, {129, 80} is grade 1 through its low value, and {120, 90} is
        // grade 2 through its low value.
        int[][] readings = {{119, 79}, {120, 79}, {129, 80}, {130, 70}, {139, 89}, {140, 60}, {120, 90}, {179, 119}, {180, 70}, {130, 120}};
        // Times start an hour back and step back one minute per reading, so every reading has its
        // own past time.
        long t = System.currentTimeMillis() - 3600 * 1000L;
        for (int[] r : readings) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(t -= 60 * 1000L);
            // addBloodPressure takes the low value before the high one, hence r[1] then r[0];
            // blockingFirst waits for the save to return.
            assertTrue(BPModel.addBloodPressure(time, r[1], r[0]).blockingFirst().isSuccess());
        }
        AddBPRecordActivity record = Robolectric.buildActivity(AddBPRecordActivity.class).setup().get();
        idle();
        Map<String, String> levels = levels(record);
        String normal = record.getString(R.string.blood_pressure_nomal);
        String highNormal = record.getString(R.string.blood_pressure_high_nomal);
        String grade1 = record.getString(R.string.blood_pressure_high_1);
        String grade2 = record.getString(R.string.blood_pressure_high_2);
        String grade3 = record.getString(R.string.blood_pressure_high_3);
        assertEquals(normal, levels.get("119/79"));
        assertEquals(highNormal, levels.get("120/79"));
        assertEquals(grade1, levels.get("129/80"));
        assertEquals(grade1, levels.get("130/70"));
        assertEquals(grade1, levels.get("139/89"));
        assertEquals(grade2, levels.get("140/60"));
        assertEquals(grade2, levels.get("120/90"));
        assertEquals(grade2, levels.get("179/119"));
        assertEquals(grade3, levels.get("180/70"));
        assertEquals(grade3, levels.get("130/120"));
    }

    /** The level shown on each listed reading, by "high/low". */
    private static Map<String, String> levels(AddBPRecordActivity record) {
        // Rows without a systolic view are skipped. Keys are "high/low", and LinkedHashMap keeps
        // list order; a pair listed twice keeps the level of its last row.
        ListView list = record.findViewById(R.id.list_view);
        ListAdapter adapter = list.getAdapter();
        Map<String, String> out = new LinkedHashMap<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView high = row == null ? null : row.findViewById(R.id.tv_sys_pressure);
            if (high == null) continue;
            String low = ((TextView) row.findViewById(R.id.tv_map_pressure)).getText().toString();
            out.put(high.getText() + "/" + low, ((TextView) row.findViewById(R.id.tv_level)).getText().toString());
        }
        return out;
    }
}
