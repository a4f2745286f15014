package com.garvefen.hp.app.ecg;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.SyntheticEcg;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.account.EcgSession;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.model.ECGModel;
import com.garvefen.hp.sensor.EcgFiles;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.google.gson.JsonObject;

import com.itextpdf.text.pdf.PdfReader;
import com.litesuits.orm.db.assit.QueryBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import server.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A recording listed from the backend is opened on a phone that does not hold its file (ECGActivity,
 * ECGPresenter): it is downloaded, decrypted, filtered, decoded and shown with its heart rate; shared as a PDF.
 */
@RunWith(RobolectricTestRunner.class)
public class ECGActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listedRecordingIsDownloadedDecodedAndShown() throws Exception {
        ECGActivity activity = openUploaded("13800330001");
        TextView rate = activity.findViewById(R.id.tv_avg_hr);

        int bpm = Integer.parseInt(rate.getText().toString());
        assertTrue("rate " + bpm, Math.abs(bpm - 72) <= 2);
        // the wave, in blocks side by side
        RecyclerView blocks = activity.findViewById(R.id.recycle_view);
        assertTrue(blocks.getAdapter().getItemCount() > 1);
        blocks.measure(0, 0);
        blocks.layout(0, 0, 1080, 600);
        assertTrue(blocks.getChildCount() > 0);
        ECGInfo stored = DataBaseHelper.getInstance().query(new QueryBuilder<>(ECGInfo.class).whereEquals("id", id)).get(0);
        assertTrue(FileUtils.checkFileExists(stored.path));
        assertTrue(stored.path.endsWith(".jkwall"));
        assertTrue(FileUtils.checkFileExists(stored.filterPath));
    }

    /** PDFCreator: the shown recording is written to a PDF by iText and shared through the app's FileProvider. */
    @Test
    public void shownRecordingIsSharedAsPdf() throws Exception {
        ECGActivity activity = openUploaded("13800360001");

        activity.findViewById(R.id.iv_share).performClick();
        assertTrue(AccountSession.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(sharePdqPreviewActivity.class.getName(), preview.getComponent().getClassName());
        File pdf = new File(preview.getStringExtra(sharePdqPreviewActivity.PDF_PATH));
        PdfReader reader = new PdfReader(pdf.getPath());
        assertTrue(reader.getNumberOfPages() >= 1);
        reader.close();

        sharePdqPreviewActivity share = Robolectric.buildActivity(sharePdqPreviewActivity.class, preview).setup().get();
        share.findViewById(R.id.iv_share).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.garvefen.hp.common.GenericFileProvider", uri.getAuthority());
        try (Cursor shared = share.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            assertEquals(pdf.getName(), shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(pdf.length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /** A volume key pressed while the recording is shown leaves it open. */
    @Test
    public void volumeKeyLeavesTheRecordingOpen() throws Exception {
        ECGActivity activity = openUploaded("13800330002");

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(activity.isFinishing());
    }

    /** A recording of a few seconds (shorter than the filter's lead-in) is filtered and shown too. */
    @Test
    public void shortRecordingIsFilteredAndShown() throws Exception {
        ECGActivity activity = openUploaded("13800330003", 3);

        assertTrue(activity.<RecyclerView>findViewById(R.id.recycle_view).getAdapter().getItemCount() > 0);
        ECGInfo stored = DataBaseHelper.getInstance().query(new QueryBuilder<>(ECGInfo.class).whereEquals("id", id)).get(0);
        assertTrue(FileUtils.checkFileExists(stored.filterPath));
    }

    /** A watch ECG file stored unencrypted and cut short of the length its packet head gives is reported, not padded with zeros. */
    @Test
    public void cutShortRecordingIsReported() throws Exception {
        BackendServer server = Backend.start();
        EcgSession.logIn("13800330004");
        long start = System.currentTimeMillis() / 1000 * 1000 - 3600000L;
        boolean encryptWas = XJKApplication.enableEncypt;
        XJKApplication.enableEncypt = false;   // the watch stored it unencrypted
        File file = EcgFiles.write(new File(folder.getRoot(), DateUtils.getTimeString(start, 6) + ".jkwecg"),
                EcgFiles.head(16, 512, 300, 1, start, start + 20000), EcgFiles.signed16(SyntheticEcg.make(512, 72, 20)));
        XJKApplication.enableEncypt = encryptWas;
        byte[] whole = Files.readAllBytes(file.toPath());
        Files.write(file.toPath(), Arrays.copyOf(whole, whole.length - 5 * 512 * 2));   // its last 5 s are missing
        id = EcgSession.upload(server, file, start, start + 20000).get("id").getAsString();
        ECGInfo listed = ECGModel.getEcgList(1, 10, "", null, 0, 0, 0, 0, 0).blockingFirst().result.get(0).getList().get(0);
        assertTrue(file.delete());

        Intent open = new Intent(RuntimeEnvironment.getApplication(), ECGActivity.class).putExtra("key_data", JsonUtils.toJson(listed));
        ECGActivity activity = Robolectric.buildActivity(ECGActivity.class, open).setup().get();
        TextView rate = activity.findViewById(R.id.tv_avg_hr);
        assertTrue(AccountSession.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null || rate.getText().toString().matches("\\d+")));
        assertEquals(activity.getString(R.string.file_download_failed), ShadowToast.getTextOfLatestToast());
    }

    /** The recording's green-light file (agr), kept beside it on the backend, is saved under its start when it is opened. */
    @Test
    public void keptAgrFileIsSaved() throws Exception {
        agr = Files.readAllBytes(EcgFiles.write(folder.newFile("agr"), EcgFiles.head(0xD4, 0, 0, 1, 0, 0), new byte[50]).toPath());
        openUploaded("13800330005");

        long begins = DateUtils.parse_yyyyMMddHHmmss(DataBaseHelper.getInstance().query(new QueryBuilder<>(ECGInfo.class).whereEquals("id", id)).get(0).startTime).getTime();
        File saved = new File(FileUtils.getSensorPath(begins), DateUtils.getTimeString(begins, 6) + ".jkwagr");
        assertTrue(AccountSession.idleUntil(saved::exists));
        assertArrayEquals(agr, Files.readAllBytes(saved.toPath()));
    }

    private String id;
    /** A green-light file the backend keeps with the next recording uploaded, if set. */
    private byte[] agr;

    /**
     * A recording uploaded by a new user (with the green-light file agr kept beside it, if set), listed back and opened
     * on a phone that no longer holds its file; answers the screen once it shows the recording's heart rate.
     */
    private ECGActivity openUploaded(String phone) throws Exception {
        return openUploaded(phone, 20);
    }

    private ECGActivity openUploaded(String phone, int seconds) throws Exception {
        BackendServer server = Backend.start();
        EcgSession.logIn(phone);
        long start = System.currentTimeMillis() / 1000 * 1000 - 3600000L;
        JsonObject record = EcgSession.record(server, folder.getRoot(), start, seconds);
        id = record.get("id").getAsString();
        if (agr != null) {
            synchronized (server.store()) {
                record.getAsJsonObject("_files").addProperty("agr", server.store().addFile(null, "x.agr", agr));
            }
        }
        ECGInfo listed = ECGModel.getEcgList(1, 10, "", null, 0, 0, 0, 0, 0).blockingFirst().result.get(0).getList().get(0);
        assertEquals(id, listed.id);
        // this phone no longer holds the recording
        for (File f : folder.getRoot().listFiles()) {
            assertTrue(f.delete());
        }

        Intent open = new Intent(RuntimeEnvironment.getApplication(), ECGActivity.class).putExtra("key_data", JsonUtils.toJson(listed));
        ECGActivity activity = Robolectric.buildActivity(ECGActivity.class, open).setup().get();
        TextView rate = activity.findViewById(R.id.tv_avg_hr);
        assertTrue(AccountSession.idleUntil(() -> rate.getText().toString().matches("\\d+")));
        return activity;
    }
}
