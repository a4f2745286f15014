package com.garvefen.hp.app.ecg;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.account.EcgSession;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.sensor.EcgFiles;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FileDirUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The printable reports of a JKCare 24-hour recording tapped in the ECG list and shown full-screen
 * (BigECGActivityV2, JKCBigECGPresenter): gain stability (the filtered wave at 1, 2, 5, 10, 20, 30, 45 min and every
 * hour up to 24 h, six rows a page) and time accuracy (a minute around the chosen point and 1 h, 8 h, 23 h after it, a
 * page each), drawn as A4 landscape pages and written by iText into the share folder. The screen-capture report
 * (ScreenCaptureHelper, MediaProjection) gets no frame under Robolectric and is not tested.
 */
@RunWith(RobolectricTestRunner.class)
public class BigECGReportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void dayRecordingReportsArePrinted() throws Exception {
        BackendServer server = Backend.start();
        EcgSession.logIn("13800340002");
        int seconds = 24 * 3600 + 60;
        long start = System.currentTimeMillis() / 1000 * 1000 - (seconds + 3600) * 1000L;
        File day = EcgFiles.jkcall(folder.getRoot(), start, seconds);
        String id = EcgSession.upload(server, day, start, start + seconds * 1000L).get("id").getAsString();

        Intent open = EcgSession.tapInList(id);
        assertEquals(BigECGActivityV2.class.getName(), open.getComponent().getClassName());
        ECGInfo listed = JsonUtils.fromJson(open.getStringExtra("key_data"), ECGInfo.class);
        BigECGActivityV2 activity = Robolectric.buildActivity(BigECGActivityV2.class, open).setup().get();
        RecyclerView blocks = activity.findViewById(R.id.recycle_view);
        assertTrue(AccountSession.idleUntil(() -> blocks.getAdapter().getItemCount() > 0));
        // the 8 s after the start, 2 s (at the file's 256 Hz) a block
        assertEquals(4, blocks.getAdapter().getItemCount());

        activity.findViewById(R.id.iv_gain_stability).performClick();
        // named by the start the list shows and the gain (10 mm/mV)
        String name = DateUtils.getTimeString(DateUtils.parse_yyyyMMddHHmmss(listed.startTime).getTime(), 6) + "_10.0mm_mv" + id + ".pdf";
        // 31 waves, six to a page
        assertReport(new File(FileDirUtils.getDirFilePath("share"), "增益稳定性" + name), 6);

        // time accuracy starts at least 30 s in: the user first steps a minute on
        activity.findViewById(R.id.iv_1min_right).performClick();
        AccountSession.idle();
        activity.findViewById(R.id.iv_time_veracity).performClick();
        // four points, a page (six rows of 10 s) each
        assertReport(new File(FileDirUtils.getDirFilePath("share"), "计时准确性" + name), 4);
    }

    /** Waits for the report (its page pictures gone), then reads it: pages of A4 landscape, one full-page picture each. */
    private static void assertReport(File pdf, int pages) throws Exception {
        boolean done = false;
        for (int i = 0; i < 6 && !done; i++) {
            done = AccountSession.idleUntil(() -> pdf.exists() && pictures(pdf.getParentFile()) == 0);
        }
        assertTrue(pdf.getName(), done);
        PdfReader reader = new PdfReader(pdf.getPath());
        assertEquals(pages, reader.getNumberOfPages());
        for (int p = 1; p <= pages; p++) {
            Rectangle size = reader.getPageSize(p);
            assertEquals(842, size.getWidth(), 0.5);
            assertEquals(595, size.getHeight(), 0.5);
            assertEquals(1, reader.getPageN(p).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT).size());
        }
        reader.close();
    }

    private static int pictures(File dir) {
        File[] files = dir.listFiles((d, n) -> n.endsWith(".png"));
        return files == null ? 0 : files.length;
    }
}
