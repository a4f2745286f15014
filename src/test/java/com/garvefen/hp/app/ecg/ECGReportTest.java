/*
 * Runs the report-centre screens against an in-process backend: reports are put straight into the
 * backend's store under the logged-in user, and the list screen is then driven through
 * Robolectric. The first test follows one report from its store entry to a list row and on to the
 * file that the row's detail screen saves. The second checks that the list comes in pages of ten
 * and that load-more and refresh behave as expected.
 */
package com.garvefen.hp.app.ecg;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.account.EcgSession;
import com.garvefen.hp.utils.FileUtils;
import com.google.gson.JsonObject;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ECG report centre (ECGReportActivity and its rows) lists the reports made for the user, and a report
 * opened (ECGReportDetailActivity) is downloaded into the share folder under its name.
 */
@RunWith(RobolectricTestRunner.class)
public class ECGReportTest {

    @Test
    public void reportIsListedAndDownloaded() throws Exception {
        BackendServer server = Backend.start();
        String userId = EcgSession.logIn("13800380001");
        // the report service's work: a PDF and its entry for this user
        byte[] pdf = "%PDF-1.4\n% ECG report\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
        // The PDF bytes go into the file store first, because the report entry's reportUrl has to
        // carry the file id the store hands back.
        String fileId = server.store().addFile(null, "report.pdf", pdf);
        JsonObject report = new JsonObject();
        report.addProperty("url", "ecg-report-20231114.pdf");
        // reportUrl is built from the hp.backend.url system property, so the detail screen
        // downloads from this same backend; url is the name the file is saved under in the share
        // folder, as checked further down.
        report.addProperty("reportUrl", System.getProperty("hp.backend.url") + "download?fileId=" + fileId);
        report.addProperty("uploadTime", "2023-11-14 22:00:00");
        // The entry is filed under "ecgReport" with the user id that logIn returned, so the list
        // request made as that user finds it.
        server.store().add("ecgReport", userId, report);

        ECGReportActivity activity = Robolectric.buildActivity(ECGReportActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.ecg_list);
        // The list loads asynchronously; the assertion fails if the adapter never reaches exactly
        // the one stored report.
        assertTrue(AccountSession.idleUntil(() -> list.getAdapter().getItemCount() == 1));
        // Measuring and laying out with a screen-sized box makes the RecyclerView bind its rows;
        // without a layout pass, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        // The row shows uploadTime exactly as it was stored.
        assertEquals("2023-11-14 22:00:00", ((TextView) row.itemView.findViewById(R.id.tv_date)).getText().toString());

        row.itemView.performClick();
        // Robolectric records the started activity rather than launching it, so the detail screen
        // is built from the captured intent below.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ECGReportDetailActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(ECGReportDetailActivity.class, open).setup();
        File saved = new File(FileUtils.getShareDirectory(), "ecg-report-20231114.pdf");
        // The download writes asynchronously, so the test waits for the full length before
        // reading; reading earlier could compare a partly written file.
        assertTrue(AccountSession.idleUntil(() -> saved.length() == pdf.length));
        assertArrayEquals(pdf, Files.readAllBytes(saved.toPath()));
    }

    /** Eleven reports come in pages of ten: loading more adds the eleventh, a pull to refresh shows the first page again. */
    @Test
    public void reportsArePagedAndRefreshed() throws Exception {
        BackendServer server = Backend.start();
        String userId = EcgSession.logIn("13800380002");
        // i runs from 10 to 20, giving eleven reports with distinct names and times; none has a
        // reportUrl because only the list is checked.
        for (int i = 10; i <= 20; i++) {
            JsonObject report = new JsonObject();
            report.addProperty("url", "ecg-report-202311" + i + ".pdf");
            report.addProperty("uploadTime", "2023-11-" + i + " 22:00:00");
            server.store().add("ecgReport", userId, report);
        }

        ECGReportActivity activity = Robolectric.buildActivity(ECGReportActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.ecg_list);
        SmartRefreshLayout refresh = activity.findViewById(R.id.ecg_refresh);
        // Also waiting for RefreshState.None means the first load has settled before autoLoadMore
        // is called.
        assertTrue(AccountSession.idleUntil(() -> list.getAdapter().getItemCount() == 10 && refresh.getState() == RefreshState.None));
        refresh.autoLoadMore();
        // The second page holds only the eleventh report, which is appended to the first ten.
        assertTrue(AccountSession.idleUntil(() -> list.getAdapter().getItemCount() == 11 && refresh.getState() == RefreshState.None));
        refresh.autoRefresh();
        // Refresh reloads page one in place of the whole list, so the count falls back from 11 to
        // 10.
        assertTrue(AccountSession.idleUntil(() -> list.getAdapter().getItemCount() == 10));
    }
}
