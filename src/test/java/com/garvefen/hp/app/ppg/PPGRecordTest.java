/*
 * End-to-end Robolectric checks of the PPG screens against the local backend. In the first case,
 * MainActivity is up while a zipped green-light file goes through WatchTransfer. The case then
 * waits for the backend's "ppg" list to hold the record and sets AF fields on that stored object.
 * Next it opens the record list, clicks the first non-header row and builds PPGActivity from the
 * intent that was started, counting its wave blocks. The second case builds PPGActivity directly
 * from a serialized list item and checks the report-title dialog. grnZip builds the upload bytes,
 * position and item read the list adapter, and tearDown drops the watch connection after every
 * case.
 */
package com.garvefen.hp.app.ppg;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.account.EcgSession;
import com.garvefen.hp.app.main.MainActivity;
import com.garvefen.hp.http.bean.response.PPGListItem;
import com.garvefen.hp.sensor.EcgFiles;
import com.garvefen.hp.sensor.WatchTransfer;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.widget.RenameDialog;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A green-light PPG recording the watch hands over (DeviceFileUploadManager, zipped upload) is listed in the
 * PPG records (PPGRecordActivity), marked AF once analysed, and opened (PPGActivity): downloaded by type and its
 * wave laid out in 2-second blocks.
 */
@RunWith(RobolectricTestRunner.class)
public class PPGRecordTest {

    /**
     * Sample rate in Hz. grnZip writes it into the file head and uses it to generate samples, and
     * the block-count assertion uses it too, so all three stay in step.
     */
    private static final int RATE = 25;

    @After
    public void tearDown() {
        // Runs after both cases, including the one that never connected, so no watch connection
        // carries over into the next case.
        WatchTransfer.disconnect();
    }

    @Test
    public void watchPpgIsListedAndOpened() throws Exception {
        BackendServer server = Backend.start();
        String userId = EcgSession.logIn("13800390001");
        Robolectric.buildActivity(MainActivity.class).setup();   // the home, where the app receives the watch's files
        WatchTransfer.connect();
        // The current time is cut to whole seconds, then moved back one hour. Example:
        // 1700000123456 becomes 1700000123000, then 1699996523000. The endTime check below
        // compares exact milliseconds against start plus 60000.
        long start = System.currentTimeMillis() / 1000 * 1000 - 3600000L;
        WatchTransfer.send(7, start, grnZip("20231114221320.jkwgrn", start, 60));
        // idleUntil returns whether the condition became true, so the assertion fails if the
        // upload never reaches the backend store.
        assertTrue(AccountSession.idleUntil(() -> !server.store().list("ppg").isEmpty()));
        JsonObject record = server.store().list("ppg").get(0);
        assertEquals(userId, record.get("_owner").getAsString());
        // The head written by grnZip gives an end of start plus 60 × 1000 ms, and the stored
        // record must carry that value.
        assertEquals(start + 60000, record.get("endTime").getAsLong());
        // the analysis service's verdict: AF
        record.addProperty("analysis", 1);
        // Both properties are set on the object taken from the store's list before the list screen
        // is built, so the record is already marked when the list loads it.
        record.addProperty("diseaseType", "1");

        PPGRecordActivity list = Robolectric.buildActivity(PPGRecordActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv_list);
        // item returns null until the adapter holds a non-header entry, so this waits for the
        // first data row.
        assertTrue(AccountSession.idleUntil(() -> item(rows) != null));
        PPGListItem shown = item(rows);
        assertEquals(record.get("id").getAsString(), shown.fileId);
        // AFUtils.getType turns the listed item into its brief label, which must be the AF text
        // once the analysis fields are set.
        assertEquals(list.getString(R.string.af_brief_ecg_af), com.garvefen.hp.utils.AFUtils.getType(list, shown));

        // The click goes to the view holder at the first non-header position, because header rows
        // carry no item.
        rows.findViewHolderForAdapterPosition(position(rows)).itemView.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(PPGActivity.class.getName(), open.getComponent().getClassName());
        PPGActivity ppg = Robolectric.buildActivity(PPGActivity.class, open).setup().get();
        RecyclerView blocks = ppg.findViewById(R.id.recycle_view);
        assertTrue(AccountSession.idleUntil(() -> blocks.getAdapter().getItemCount() > 0));
        // 60 s at 25 Hz, less the first 2 s, in blocks of 2 s (50 mm at 25 mm/s)
        assertEquals((int) Math.ceil((60 - 2) * RATE / 50.0), blocks.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, ppg.findViewById(R.id.tv_ysfc).getVisibility());
    }

    /** "生成PDF", in the report bar that three long presses on "设置" bring up, asks for the report's title. */
    @Test
    public void createReportAsksForItsTitle() throws Exception {
        EcgSession.logIn("13800390002");
        PPGListItem item = new PPGListItem();
        item.fileId = "ppg-report";
        item.startTime = System.currentTimeMillis() - 60000;
        item.endTime = item.startTime + 60000;
        // The item travels as JSON under "key_data". No backend record exists for "ppg-report",
        // and only the report bar is checked.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PPGActivity.class)
                .putExtra("key_data", JsonUtils.toJson(item));
        PPGActivity ppg = Robolectric.buildActivity(PPGActivity.class, open).setup().get();
        // The loop count must reach three presses before the report bar is expected to be visible.
        for (int i = 0; i < 3; i++) {
            ppg.findViewById(R.id.tv_setting).performLongClick();
        }
        assertEquals(View.VISIBLE, ppg.findViewById(R.id.ecg_ll_out_pdf).getVisibility());

        ppg.findViewById(R.id.ecg_tv_create_pdf).performClick();
        // The newest dialog must be a RenameDialog, it must be showing, and its name field must
        // hold the title prompt.
        assertTrue(ShadowDialog.getLatestDialog() instanceof RenameDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ppg.getString(R.string.please_input_report_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.file_name_txt)).getText().toString());
    }

    /** The watch's green PPG file: a zip holding a V3 file (type 0xD3, green rate 25 Hz) and its 16-bit samples. */
    private static byte[] grnZip(String name, long start, int seconds) throws Exception {
        // seconds × 1000L is computed as a long, so the end time cannot overflow int: 60 s gives
        // start + 60000.
        ECGFileHeadV3 head = EcgFiles.head(0xD3, 0, 0, 1, start, start + seconds * 1000L);
        int bits = Float.floatToIntBits(RATE);
        // The float bits of 25 go into head bytes 75 to 78, most significant byte first, with
        // shifts of 24, 16, 8 and 0.
        for (int i = 0; i < 4; i++) {
            head.headData[75 + i] = (byte) (bits >> (24 - 8 * i));
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The head bytes come first and the samples follow directly after them in the same file.
        file.write(head.read());
        for (int i = 0; i < seconds * RATE; i++) {
            // This is a 1.2 Hz sine with amplitude 2000, so sample 0 is 0. At 25 Hz, 60 s gives
            // 1500 samples and 3000 bytes.
            int v = (int) (2000 * Math.sin(2 * Math.PI * 1.2 * i / RATE));
            // write(int) keeps only the low 8 bits, so the high byte then the low byte form a
            // big-endian 16-bit value, with negative samples in two's complement.
            file.write(v >> 8);
            file.write(v);
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // try-with-resources closes the zip stream, which finishes the archive before toByteArray
        // reads it.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(file.toByteArray());
            out.closeEntry();
        }
        return zip.toByteArray();
    }

    /**
     * Returns the index of the first entry that is not a header, or -1 when the data is empty or
     * holds only headers.
     */
    private static int position(RecyclerView rows) {
        PPGRecordDataAdapter adapter = (PPGRecordDataAdapter) rows.getAdapter();
        for (int i = 0; i < adapter.getData().size(); i++) {
            if (!adapter.getData().get(i).isHeader) {
                return i;
            }
        }
        return -1;
    }

    private static PPGListItem item(RecyclerView rows) {
        int at = position(rows);
        // Returns null while no data row exists, which lets the polling lambdas treat "not loaded
        // yet" as false; .t is the entry's item.
        return at < 0 ? null : ((PPGRecordDataAdapter) rows.getAdapter()).getData().get(at).t;
    }
}
