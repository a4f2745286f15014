/*
 * Runs the expert-reading flow against the in-process backend store, then checks the list of read
 * ECGs. A fee record and one ECG of the logged-in user are seeded first. The read screen is then
 * opened on that ECG and its confirm button is clicked. The test asserts the pay screen that
 * starts and the order written to the store. The steps must run in this order: the read screen
 * already shows the fee after its first idle, so both records have to be in the store before it is
 * built.
 */
package com.garvefen.hp.app.expertread;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.consult.ConfirmPayActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.garvefen.hp.app.account.AccountSession.idle;
import static com.garvefen.hp.app.account.AccountSession.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExpertReadTest {

    /** Ordering an expert reading of an ECG makes an unpaid order at the expert fee; read ECGs are listed. */
    @Test
    public void anExpertReadingIsOrderedAndReadEcgsAreListed() throws Exception {
        String me = AccountSession.logIn("13810045001");
        JsonObject fee = new JsonObject();
        fee.addProperty("payCost", 19.9);
        fee.addProperty("doctorLevel", 1);
        // The fee is stored with a null owner, unlike the ECG below, which is stored under the
        // logged-in user's id.
        Backend.start().store().add("expertFee", null, fee);
        JsonObject ecg = new JsonObject();
        ecg.addProperty("id", "45001");
        ecg.addProperty("userId", me);
        ecg.addProperty("startTime", "2024-05-01 10:15:30");
        ecg.addProperty("endTime", "2024-05-01 10:16:00");
        ecg.addProperty("createDay", "2024-05-01");
        ecg.addProperty("day", 20240501);
        ecg.addProperty("_start", 1714529730000L);
        ecg.addProperty("dhrStatus", 101);
        ecg.addProperty("doctorReviseResult", "窦性心律");
        Backend.start().store().add("ecg", me, ecg);

        // The read screen gets the ECG as its JSON text under "key_data", not as an id to look up.
        ECGReadActivity read = Robolectric.buildActivity(ECGReadActivity.class,
                new Intent().putExtra("key_data", ecg.toString())).setup().get();
        idle();
        // The time label shows startTime cut to minutes: "2024-05-01 10:15:30" is shown as
        // "2024-05-01 10:15".
        assertEquals("2024-05-01 10:15", ((TextView) read.findViewById(R.id.tv_time)).getText().toString());
        assertTrue(((TextView) read.findViewById(R.id.tv_confirm)).getText().toString().contains("19.9"));
        read.findViewById(R.id.tv_confirm).performClick();
        // The pay screen is started only after the order request completes, so a single idle is
        // not enough; the test waits until a start is queued.
        idleUntil(() -> shadowOf(read).peekNextStartedActivity() != null);
        Intent pay = shadowOf(read).getNextStartedActivity();
        assertEquals(ConfirmPayActivity.class.getName(), pay.getComponent().getClassName());
        // The order is found by an _owner equal to the logged-in id; findFirst().get() throws if
        // no such order was written.
        JsonObject order = Backend.start().store().list("order").stream()
                .filter(o -> o.get("_owner").getAsString().equals(me)).findFirst().get();
        assertEquals("45001", order.get("fileId").getAsString());
        assertEquals(19.9, order.get("amount").getAsDouble(), 0.001);
        // payStatus 0 marks the order as still unpaid, while fileId and amount carry the ECG id
        // and the 19.9 fee.
        assertEquals(0, order.get("payStatus").getAsInt());

        ExpertReadActivity list = Robolectric.buildActivity(ExpertReadActivity.class).setup().get();
        idle();
        ListView rows = list.findViewById(R.id.lv_expert_read);
        assertEquals(1, rows.getAdapter().getCount());
        TextView result = rows.getAdapter().getView(0, null, rows).findViewById(R.id.tv_result);
        // The row's result text is the doctorReviseResult seeded on the ECG above.
        assertEquals("窦性心律", result.getText().toString());
    }
}
