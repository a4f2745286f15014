package com.garvefen.hp.app.ecg;

import android.content.Intent;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.SyntheticEcg;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.account.EcgSession;
import com.garvefen.hp.app.main.MainActivity;
import com.garvefen.hp.bt.FakeWatch;
import com.garvefen.hp.entity.ECGRealDataCacheEntity;
import com.garvefen.hp.sensor.EcgFiles;
import com.garvefen.hp.sensor.WatchTransfer;
import com.garvefen.hp.utils.DateUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The watch starts a real-time ECG file over its Bluetooth socket, the app opens RealECGActivity from the home
 * screen, the file's frames are decoded (SensorControllerEX), filtered in blocks and drawn with their heart rate; at
 * the end the drawn recording opens in RealECGTempShowActivity and the file is kept and uploaded (FileController).
 */
@RunWith(RobolectricTestRunner.class)
public class RealECGTest {

    private static final long START = 1699971200000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final boolean encryptWas = XJKApplication.enableEncypt;
    private ActivityController<MainActivity> home;
    private ActivityController<RealECGActivity> screen;
    private FakeWatch watch;
    private long start = START;
    private String checksum;

    @After
    public void tearDown() {
        if (screen != null) {
            screen.destroy();
            home.destroy();
        }
        XJKApplication.enableEncypt = encryptWas;
        WatchTransfer.disconnect();
    }

    @Test
    public void liveRecordingIsDrawnAndShownWithItsHeartRate() throws Exception {
        BackendServer server = Backend.start();
        String userId = EcgSession.logIn("13800280001");
        RealECGActivity ecg = record(15);

        FakeWatch.until(() -> shadowOf(ecg).peekNextStartedActivity() != null);
        Intent next = shadowOf(ecg).getNextStartedActivity();
        assertEquals(RealECGTempShowActivity.class.getName(), next.getComponent().getClassName());
        // drawn at 256 Hz (pairs of 512 Hz samples), the first second left out while the filter settles
        ECGRealDataCacheEntity drawn = (ECGRealDataCacheEntity) next.getSerializableExtra("data.key");
        assertEquals(14 * 256, drawn.len);
        // the R waves of 0.3 s + k × 60/72 s within 1..15 s: k = 1..17
        assertEquals(17, beats(drawn));
        assertEquals(72, drawn.ecgHrInfo.maxHr);
        assertEquals(72, drawn.ecgHrInfo.minHr);
        RealECGTempShowActivity shown = Robolectric.buildActivity(RealECGTempShowActivity.class, next).setup().get();
        assertEquals("72", ((TextView) shown.findViewById(R.id.tv_avg_hr)).getText().toString());
        assertEquals(shown.getString(R.string.date_min_second, 0, 13), ((TextView) shown.findViewById(R.id.tv_duration)).getText().toString());
        // the recording itself is kept and uploaded
        EcgSession.awaitRecord(server, userId, DateUtils.getTimeString(START, 6) + ".jkwall");
    }

    /** Under 12 s the recording is neither shown nor kept: the screen says it was too short and goes. */
    @Test
    public void tooShortRecordingIsDropped() throws Exception {
        EcgSession.logIn("13800280002");
        RealECGActivity ecg = record(9);

        FakeWatch.until(() -> ecg.getString(R.string.ecg_to_short_we_well_not_do_anything).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(ecg).peekNextStartedActivity());
    }

    /** An end with an all-zero checksum: the app asks the watch for the whole file again, from its first body. */
    @Test
    public void zeroChecksumAsksForTheFileAgain() throws Exception {
        EcgSession.logIn("13800280003");
        start = START + 60000;
        checksum = String.format("%032d", 0);
        record(15);

        ByteBuffer ask = ByteBuffer.wrap(watch.next(21).data);
        assertEquals(1, ask.get());
        assertEquals(3, ask.get());
        assertEquals(start, ask.getLong());
        assertEquals(1, ask.getShort());
        assertEquals(0, ask.getInt());
    }

    /**
     * A logged-in user on the home screen, the watch connected; the watch starts a real-time file, sends it (V3 head
     * and framed 512 Hz samples of a 72 bpm ECG) in 170-byte bodies as it records, then ends it.
     */
    private RealECGActivity record(int seconds) throws Exception {
        FakeWatch.bluetoothOn();
        home = Robolectric.buildActivity(MainActivity.class).setup();
        watch = WatchTransfer.connect();
        long end = start + seconds * 1000L;
        int[] samples = SyntheticEcg.make(512, 72, seconds);
        XJKApplication.enableEncypt = false;
        byte[] file = Files.readAllBytes(EcgFiles.write(folder.newFile(), EcgFiles.head(14, 512, 300, 1, start, end),
                EcgFiles.watchFrames(samples, 120)).toPath());
        XJKApplication.enableEncypt = encryptWas;
        WatchTransfer.sendHead(fileHead(0, 0, "", 0));
        FakeWatch.idle(50);   // the screen opens a moment later
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(RealECGActivity.class.getName(), started.getComponent().getClassName());
        screen = Robolectric.buildActivity(RealECGActivity.class, started).setup();
        RealECGActivity ecg = screen.get();
        // about 0.157 s of signal a body; this watch sends no sync message, so the phone starts drawing after 6 s
        for (int pos = 0; pos * 170 < file.length; pos++) {
            WatchTransfer.sendBody(pos, Arrays.copyOfRange(file, pos * 170, Math.min(file.length, pos * 170 + 170)));
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(157, TimeUnit.MILLISECONDS);
        }
        FakeWatch.until(() -> ecg.mEcgCurrentIndex == samples.length && ecg.mFilterData.isEmpty());
        String md5 = checksum != null ? checksum : String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(file)));
        WatchTransfer.sendHead(fileHead(1, file.length, md5, end));
        return ecg;
    }

    /**
     * A real-time file message: status, type 3, name, length, MD5 text, start, end (0 while recording),
     * magnification, unique id.
     */
    private byte[] fileHead(int status, int length, String md5, long end) {
        return ByteBuffer.allocate(65).put((byte) status).put((byte) 3).putLong(start).putInt(length)
                .put(Arrays.copyOf(md5.getBytes(StandardCharsets.US_ASCII), 32)).putLong(start).putLong(end)
                .putShort((short) 300).put((byte) (status + 1)).array();
    }

    /** R waves in the drawn wave: rises above half its highest point. */
    private static int beats(ECGRealDataCacheEntity drawn) {
        float max = 0;
        for (float[] part : drawn.datas) {
            for (float v : part) {
                max = Math.max(max, v);
            }
        }
        int beats = 0;
        float last = max;
        for (float[] part : drawn.datas) {
            for (float v : part) {
                beats += v > max / 2 && last <= max / 2 ? 1 : 0;
                last = v;
            }
        }
        return beats;
    }
}
