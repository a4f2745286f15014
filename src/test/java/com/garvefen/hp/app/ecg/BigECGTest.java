/*
 * Tests the full-screen viewer of an uploaded day recording through the whole app. Each test logs
 * in a new number, uploads a synthetic file to the in-process backend and opens the screen with
 * the intent the ECG list would fire. The first test also deletes the local copy first, so the
 * file has to be downloaded. assertShown waits for the adapter to fill and then forces a layout,
 * so bound child views prove the blocks can be drawn. The share test follows the loading dialog
 * until it closes and then looks for the PDF.
 */
package com.garvefen.hp.app.ecg;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.account.EcgSession;
import com.garvefen.hp.sensor.EcgFiles;
import com.garvefen.hp.utils.FileDirUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A JKCare day recording tapped in the ECG list opens full-screen (BigECGActivityV2, JKCBigECGPresenter); on a
 * phone without its file it is downloaded, and its first page decoded, filtered (the default) and unfiltered, and laid
 * out in 2-second blocks.
 */
@RunWith(RobolectricTestRunner.class)
public class BigECGTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void firstPageOfALongRecordingIsShown() throws Exception {
        BackendServer server = Backend.start();
        EcgSession.logIn("13800340001");
        // Truncated to whole seconds and moved an hour back, so the 60 s recording lies wholly in
        // the past; for example 1000123456 becomes 1000123000 − 3600000.
        long start = System.currentTimeMillis() / 1000 * 1000 - 3600000L;
        String id = EcgSession.upload(server, EcgFiles.jkcall(folder.getRoot(), start, 60), start, start + 60000L)
                .get("id").getAsString();
        // Leaves only the backend's copy, so the screen must take the download path; each delete
        // is asserted so a leftover file cannot let the test pass from local data.
        for (File f : folder.getRoot().listFiles()) {
            assertTrue(f.delete());
        }

        Intent open = EcgSession.tapInList(id);
        assertEquals(BigECGActivityV2.class.getName(), open.getComponent().getClassName());
        // setup() runs create, start and resume, so the presenter starts loading before
        // assertShown waits.
        BigECGActivityV2 activity = Robolectric.buildActivity(BigECGActivityV2.class, open).setup().get();
        RecyclerView blocks = activity.findViewById(R.id.recycle_view);
        assertShown(blocks);
        // the unfiltered wave
        activity.findViewById(R.id.ecg_tv_filter_state).performClick();
        assertShown(blocks);
    }

    /** Sharing the shown page with WeChat installed: its PDF is made and handed on, and the wait ends. */
    @Test
    public void shownPageIsShared() throws Exception {
        BackendServer server = Backend.start();
        EcgSession.logIn("13800340003");
        long start = System.currentTimeMillis() / 1000 * 1000 - 3600000L;
        String id = EcgSession.upload(server, EcgFiles.jkcall(folder.getRoot(), start, 60), start, start + 60000L)
                .get("id").getAsString();
        // Only the package name is filled in; the package manager shadow then lists this package
        // as installed.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);

        BigECGActivityV2 activity = Robolectric.buildActivity(BigECGActivityV2.class, EcgSession.tapInList(id)).setup().get();
        assertShown(activity.findViewById(R.id.recycle_view));
        activity.findViewById(R.id.iv_share).performClick();
        // The dialog raised by the share click; it must be showing now and close once the PDF is
        // written.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertTrue(AccountSession.idleUntil(() -> !loading.isShowing()));
        File share = new File(FileDirUtils.getDirFilePath("share"));
        // Exactly one file in the share folder ends with the record id and .pdf.
        assertEquals(1, share.list((d, n) -> n.endsWith(id + ".pdf")).length);
    }

    private static void assertShown(RecyclerView blocks) {
        assertTrue(AccountSession.idleUntil(() -> blocks.getAdapter().getItemCount() > 0));
        // Robolectric does no layout by itself; measuring with unspecified specs and then laying
        // out at a fixed 1080x600 gives the list a size, otherwise it creates no child views and
        // getChildCount stays 0.
        blocks.measure(0, 0);
        blocks.layout(0, 0, 1080, 600);
        assertTrue(blocks.getChildCount() > 0);
    }
}
