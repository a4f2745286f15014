/*
 * Tests the day-file flow end to end against the in-process backend. Each test logs in a new
 * number, uploads two synthetic files ten seconds apart and deletes their local copies, so the
 * list must search the backend. It then taps the first row to open the day screen. Waiting on the
 * duration text or the latest toast is how a test knows the background load has ended. Only then
 * are the joined file on disk, the view sizes or the drawn lead labels checked. The helpers share
 * the temporary folder, so every upload has to happen before searchWithoutLocalFiles empties it.
 */
package com.garvefen.hp.app.ecg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.SyntheticEcg;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.account.EcgSession;
import com.garvefen.hp.sensor.EcgFiles;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FileUtils;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 24-hour TXJ3 files (BigFileListActivity) are found on the backend in time order, and opened
 * (TXJ3BigEcgActivity, TXJ3BigEcgPresenter) they are downloaded, decrypted, filtered lead by lead and joined into
 * one recording whose length the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class BigFileTest {

    /**
     * Samples per second of every synthetic file here.
     */
    private static final int RATE = 256;
    /**
     * Length in seconds of each uploaded file.
     */
    private static final int SECONDS = 10;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void dayFilesAreListedAndJoined() throws Exception {
        BackendServer server = Backend.start();
        EcgSession.logIn("13800370001");
        long start = System.currentTimeMillis() / 1000 * 1000 - 3600000L;
        // uploaded out of order: the later file first
        EcgSession.upload(server, EcgFiles.txj3(folder.getRoot(), start + SECONDS * 1000L, SECONDS, RATE), start + SECONDS * 1000L, start + 2 * SECONDS * 1000L);
        EcgSession.upload(server, EcgFiles.txj3(folder.getRoot(), start, SECONDS, RATE), start, start + SECONDS * 1000L);
        BigFileListActivity list = searchWithoutLocalFiles();
        RecyclerView rows = list.findViewById(R.id.rv_ecg);
        TextView firstStart = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_start_Time);
        // Although this file was uploaded second, it must come first, since the list is in time
        // order.
        assertEquals(DateUtils.getTimeString(start, 1), firstStart.getText().toString());
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cl_all_item).performClick();
        // The intent the row tap fired, captured by the activity shadow instead of being started.
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(TXJ3BigEcgActivity.class.getName(), open.getComponent().getClassName());

        TXJ3BigEcgActivity day = Robolectric.buildActivity(TXJ3BigEcgActivity.class, open).setup().get();
        // Where the joined, filtered recording is expected: the sensor path for the start time,
        // named by the first file's start and the second file's end.
        File joined = new File(FileUtils.getSensorPath(start), DateUtils.getTimeString(start, 6) + "_"
                + DateUtils.getTimeString(start + 2 * SECONDS * 1000L, 6) + "_filter.tx3ecg");
        TextView duration = day.findViewById(R.id.tv_duration);
        assertTrue(AccountSession.idleUntil(() -> duration.getText().length() > 0));
        // the wave fills the frame it shares with the grid, as its layout asks
        View table = day.findViewById(R.id.ecg_table);
        View blockView = day.findViewById(R.id.block_view);
        // Equal width and height show the wave view was laid out over the whole grid view.
        assertEquals(table.getWidth(), blockView.getWidth());
        assertEquals(table.getHeight(), blockView.getHeight());
        // both files' filtered seconds (2 leads, kept as 32 bits) after the heads, then 2 bytes a second and the trailer
        assertEquals(151 + 20 + 2 * SECONDS * RATE * 2 * 4 + 2 * SECONDS * 2 + 4, joined.length());
        // Hours and minutes are 0 and the seconds 2 × 10 + 2 = 22.
        assertEquals(String.format(day.getString(R.string.date_hour_min_second), 0L, 0L, 2L * SECONDS + 2), duration.getText().toString());
        // Bytes 171 to 2219 are the first second of both leads (256 × 2 × 4 = 2048 bytes); a
        // non-zero BigInteger proves they are not all zero.
        byte[] wave = Arrays.copyOfRange(Files.readAllBytes(joined.toPath()), 171, 171 + RATE * 2 * 4);
        assertTrue(new BigInteger(1, wave).signum() != 0);
    }

    /** A day file that is no TXJ3 recording (here the JKCare's) cannot be filtered: the screen says so and stops loading. */
    @Test
    public void dayFileThatCannotBeFilteredIsReported() throws Exception {
        BackendServer server = Backend.start();
        EcgSession.logIn("13800370002");
        long start = System.currentTimeMillis() / 1000 * 1000 - 3600000L;
        EcgSession.upload(server, EcgFiles.txj3(folder.getRoot(), start, SECONDS, RATE), start, start + SECONDS * 1000L);
        // The second file is written in the JKCare format, although it sits in the same day list.
        EcgSession.upload(server, EcgFiles.jkcall(folder.getRoot(), start + SECONDS * 1000L, SECONDS), start + SECONDS * 1000L, start + 2 * SECONDS * 1000L);
        TXJ3BigEcgActivity day = openFirstDay(searchWithoutLocalFiles());
        String failed = day.getString(R.string.file_analysis_failed);
        // The toast text is the signal that loading stopped on the failure.
        assertTrue(AccountSession.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * A day file the backend no longer has cannot be downloaded: the screen says so and stops loading. The user then
     * confirms the speed and drags the empty wave to the start: the screen stays open; a good day opened next on the
     * phone shows its leads.
     */
    @Test
    public void dayFileThatCannotBeDownloadedIsReported() throws Exception {
        BackendServer server = Backend.start();
        EcgSession.logIn("13800370004");
        long start = System.currentTimeMillis() / 1000 * 1000 - 3600000L;
        JsonObject only = EcgSession.upload(server, EcgFiles.txj3(folder.getRoot(), start, SECONDS, RATE), start, start + SECONDS * 1000L);
        // Points the first file's url at "missing"; the test then expects its download to fail.
        only.addProperty("url", "missing");
        EcgSession.upload(server, EcgFiles.txj3(folder.getRoot(), start + SECONDS * 1000L, SECONDS, RATE), start + SECONDS * 1000L, start + 2 * SECONDS * 1000L);
        TXJ3BigEcgActivity day = openFirstDay(searchWithoutLocalFiles());
        String failed = day.getString(R.string.file_download_failed);
        assertTrue(AccountSession.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
        // Opens the speed setting dialog and confirms it with its sure button.
        day.findViewById(R.id.tv_setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        View wave = day.findViewById(R.id.block_view);
        // A drag from x 100 to x 300 at a fixed y, with event times 0, 10 and 20 ms, made over a
        // wave that has no data.
        wave.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        wave.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 300, 100, 0));
        wave.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 300, 100, 0));
        // The screen must still be open after the empty-wave drag.
        assertFalse(day.isFinishing());

        // A new number, so its list holds only the two good files uploaded next.
        EcgSession.logIn("13800370005");
        long next = start + 2 * SECONDS * 1000L;
        EcgSession.upload(server, EcgFiles.txj3(folder.getRoot(), next, SECONDS, RATE), next, next + SECONDS * 1000L);
        EcgSession.upload(server, EcgFiles.txj3(folder.getRoot(), next + SECONDS * 1000L, SECONDS, RATE), next + SECONDS * 1000L, next + 2 * SECONDS * 1000L);
        TXJ3BigEcgActivity good = openFirstDay(searchWithoutLocalFiles());
        TextView duration = good.findViewById(R.id.tv_duration);
        assertTrue(AccountSession.idleUntil(() -> duration.getText().length() > 0));
        View table = good.findViewById(R.id.ecg_table);
        // Draws the grid into an off-screen bitmap at the view's laid-out size.
        Canvas canvas = new Canvas(Bitmap.createBitmap(table.getWidth(), table.getHeight(), Bitmap.Config.ARGB_8888));
        table.draw(canvas);
        // The legacy canvas shadow records every drawText call, so the lead labels can be read
        // back in drawing order.
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        List<String> leads = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            leads.add(drawn.getDrawnTextEvent(i).text);
        }
        // The labels must appear in exactly this order.
        assertEquals(Arrays.asList("Ⅰ", "Ⅱ", "aVR", "aVL", "aVF"), leads);
    }

    /** Day files of 24-bit samples are filtered to 32 bits as the others are: the joined recording is as long as they are. */
    @Test
    public void dayFilesOf24BitSamplesAreJoined() throws Exception {
        BackendServer server = Backend.start();
        EcgSession.logIn("13800370007");
        long start = System.currentTimeMillis() / 1000 * 1000 - 3600000L;
        EcgSession.upload(server, txj3Of24Bits(start), start, start + SECONDS * 1000L);
        EcgSession.upload(server, txj3Of24Bits(start + SECONDS * 1000L), start + SECONDS * 1000L, start + 2 * SECONDS * 1000L);
        TXJ3BigEcgActivity day = openFirstDay(searchWithoutLocalFiles());
        TextView duration = day.findViewById(R.id.tv_duration);
        assertTrue(AccountSession.idleUntil(() -> duration.getText().length() > 0));
        assertEquals(String.format(day.getString(R.string.date_hour_min_second), 0L, 0L, 2L * SECONDS + 2), duration.getText().toString());
    }

    /** EcgFiles.txj3's recording with its samples stored as 24 bits (8388607 added). */
    private File txj3Of24Bits(long start) throws Exception {
        // Reused for both channels: the first channel gets the sample itself, the second half of
        // it.
        int[] one = SyntheticEcg.make(RATE, 70, SECONDS);
        // One packet per second: 256 samples × 2 channels × 3 bytes = 1536 bytes, plus 2 trailing
        // bytes that stay zero.
        byte[][] packets = new byte[SECONDS][RATE * 6 + 2];
        for (int i = 0; i < one.length; i++) {
            // The offset 8388607 (0x7FFFFF) keeps a sample positive in 24 bits; for example a
            // sample of 100 becomes 0x800063, stored as 0x80, 0x00, 0x63.
            int a = one[i] + 8388607;
            int b = one[i] / 2 + 8388607;
            // Sample i goes into packet i / RATE at byte offset (i % RATE) × 6, most significant
            // byte first for each channel.
            byte[] p = packets[i / RATE];
            int at = i % RATE * 6;
            p[at] = (byte) (a >> 16);
            p[at + 1] = (byte) (a >> 8);
            p[at + 2] = (byte) a;
            p[at + 3] = (byte) (b >> 16);
            p[at + 4] = (byte) (b >> 8);
            p[at + 5] = (byte) b;
        }
        ECGFileHeadV3 head = EcgFiles.head(44, RATE, 400, 2, start, start + SECONDS * 1000L);
        // Marks the samples as 24 bits wide, so the reader must widen them to 32 bits the same way
        // as the other tests' samples.
        head.setByChannelBits((byte) 24);
        // Only the first two of the twelve electrode entries are non-zero.
        head.setByElectrodeIndex(new byte[]{0x12, 0x32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        return EcgFiles.write(new File(folder.getRoot(), DateUtils.getTimeString(start, 6) + ".tx3all"), head, packets);
    }

    /** Taps the list's first day and opens it. */
    private static TXJ3BigEcgActivity openFirstDay(BigFileListActivity list) {
        RecyclerView rows = list.findViewById(R.id.rv_ecg);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cl_all_item).performClick();
        // setup() runs the activity through resume, so the day starts loading at once.
        return Robolectric.buildActivity(TXJ3BigEcgActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /** Deletes the uploaded files from the phone, then opens the day list, searches and lays out its two rows. */
    private BigFileListActivity searchWithoutLocalFiles() {
        // Removes every uploaded file from the phone, so opening a day has to download it; each
        // delete is asserted.
        for (File f : folder.getRoot().listFiles()) {
            assertTrue(f.delete());
        }
        BigFileListActivity list = Robolectric.buildActivity(BigFileListActivity.class).setup().get();
        list.findViewById(R.id.tv_search).performClick();
        RecyclerView rows = list.findViewById(R.id.rv_ecg);
        // Waits until the search has filled the list with both uploaded files.
        assertTrue(AccountSession.idleUntil(() -> rows.getAdapter().getItemCount() == 2));
        // A fixed 1080x1920 layout makes the rows exist, so findViewHolderForAdapterPosition
        // returns a holder instead of null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        return list;
    }
}
