package com.garvefen.hp.app.ecg;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.location.LocationManager;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.SyntheticEcg;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.account.EcgSession;
import com.garvefen.hp.app.ecg.ui.ECGDisplayView;
import com.garvefen.hp.app.main.MainActivity;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.ble.connect.BLEConnector;
import com.garvefen.hp.bt.FakeWatch;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.entity.ECGRealDataCacheEntity;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.request.BindWatchBean;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.txj.ble.TxjSendCommand;
import com.garvefen.hp.utils.JsonUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A bound TXJ's live ECG. The home screen links the recorder and, on "measure", asks its state; leads on, it opens
 * TXJRealECGActivity, which starts the recorder's real-time stream (256 Hz, 12-bit pairs, 10 samples a notification),
 * filters and draws it with the heart rate; at the end it fetches the recorder's minute around the start (23 sections of
 * 1024 bytes) and shows it whole, filtered, in RealECGTempShowActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class TXJRealECGTest {

    private static final int RATE = 256;
    private ActivityController<MainActivity> home;
    private ActivityController<TXJRealECGActivity> live;
    private BleRecorder recorder;
    private long opened;
    private float tallest;

    @After
    public void tearDown() {
        if (live != null) {
            live.pause().stop().destroy();
        }
        if (home != null) {
            home.pause().stop().destroy();
        }
        BLEController.getController().destory();
    }

    @Test
    public void aLiveRecordingIsDrawnWithItsHeartRateThenShownWhole() throws Exception {
        TXJRealECGActivity screen = record("13800290001");
        assertTrue("wave height " + tallest, tallest > 20 && tallest < screen.findViewById(R.id.ecg_display_view).getHeight());
        String rate = ((TextView) screen.findViewById(R.id.tv_heart_rate)).getText().toString();
        assertTrue("rate " + rate, rate.matches("\\d+") && Math.abs(Integer.parseInt(rate) - 72) <= 2);

        // the recording's end: the recorder's minute around the start, section by section as the app asks
        byte[] minute = pack(SyntheticEcg.make(RATE, 72, 62));
        for (int s = 0; s < 23; s++) {
            byte[] ask = next(0x03);
            assertEquals(s, ask[6]);
            assertTrue(Math.abs(ByteBuffer.wrap(ask, 7, 4).getInt() - opened) <= 2);   // the minute of the live start
            byte[] kb = new byte[1024];
            System.arraycopy(minute, s * 1020, kb, 0, 510);
            System.arraycopy(minute, s * 1020 + 510, kb, 512, 510);
            for (int p = 0; p * 15 < 1024; p++) {
                recorder.notify(frame((byte) 0xA3, p + 1, Math.min(15, 1024 - p * 15), kb, p * 15));
            }
        }
        FakeWatch.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent shown = shadowOf(screen).getNextStartedActivity();
        assertEquals(RealECGTempShowActivity.class.getName(), shown.getComponent().getClassName());
        FakeWatch.until(screen::isFinishing);   // finish() follows the start on the screen's own thread
        assertEquals(15640, ((ECGRealDataCacheEntity) shown.getSerializableExtra("data.key")).len);
        RealECGTempShowActivity result = Robolectric.buildActivity(RealECGTempShowActivity.class, shown).setup().get();
        assertEquals("72", ((TextView) result.findViewById(R.id.tv_avg_hr)).getText().toString());
        assertEquals(result.getString(R.string.date_min_second, 0, 58), ((TextView) result.findViewById(R.id.tv_duration)).getText().toString());
    }

    /** A recorder that never sends the recording: asked again each 1.5 s, 30 times, then the screen says so and goes. */
    @Test
    public void aRecordingTheRecorderNeverSendsEndsTheScreen() throws Exception {
        TXJRealECGActivity screen = record("13800290002");
        byte[] ask = next(0x03);
        ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
        assertEquals(30, recorder.written.stream().filter(c -> Arrays.equals(c, ask)).count());
        assertEquals("文件保存失败", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }

    /**
     * A logged-in user with a bound TXJ on the home screen, which links it; "measure" with the leads on opens the live
     * screen, and the recorder streams a 72 bpm ECG until the screen ends the recording and asks for it (the display
     * running a frame each 50 ms meanwhile; the tallest wave drawn is kept).
     */
    private TXJRealECGActivity record(String phone) throws Exception {
        EcgSession.logIn(phone);
        String number = "RXD" + phone.substring(1);
        BindWatchBean bind = new BindWatchBean();
        bind.number = bind.name = number;
        bind.type = 2;
        bind.model = "txj";
        LocalModel.putDeviceInfo(JsonUtils.fromJson(HttpEngine.api().boundWatch(bind.form()).blockingFirst().result, BTInfo.class));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        BluetoothAdapter adapter = FakeWatch.bluetoothOn();
        BluetoothDevice txj = adapter.getRemoteDevice("00:11:22:33:02:9" + phone.charAt(10));
        shadowOf(txj).setType(BluetoothDevice.DEVICE_TYPE_LE);
        recorder = new BleRecorder(txj, number, BLEConnector.RX_SERVICE_UUID, BLEConnector.RX_CHAR_UUID, BLEConnector.TX_CHAR_UUID);

        // the home screen finds the recorder by its advertisement (a tap on the device icon) and links it
        home = Robolectric.buildActivity(MainActivity.class).setup();
        home.get().findViewById(R.id.iv_device).performClick();
        assertTrue(AccountSession.idleUntil(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty()));
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            scan.onLeScan(txj, -60, new byte[0]);
        }
        assertTrue(AccountSession.idleUntil(() -> !shadowOf(txj).getBluetoothGatts().isEmpty()));
        recorder.linkUp();
        next(0x05);
        recorder.notify(systemInfo());   // running its app, a user stored, leads on
        assertTrue(AccountSession.idleUntil(() -> ReflectionHelpers.<Integer>getField(home.get(), "needCheckUpdate") == 3));
        home.get().findViewById(R.id.tv_measure).performClick();
        next(0x05);
        recorder.notify(systemInfo());
        assertTrue(AccountSession.idleUntil(() -> shadowOf(home.get()).peekNextStartedActivity() != null));
        Intent open = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(TXJRealECGActivity.class.getName(), open.getComponent().getClassName());
        opened = System.currentTimeMillis() / 1000;
        live = Robolectric.buildActivity(TXJRealECGActivity.class, open).setup();
        assertArrayEquals(TxjSendCommand.commandRealtimeEcg(), next(0x01));

        ECGDisplayView display = live.get().findViewById(R.id.ecg_display_view);
        // its surface comes up once shown (the host has no GPU surface: the framework's call to its listener)
        display.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), display.getWidth(), display.getHeight());
        int[] ecg = SyntheticEcg.make(RATE, 72, 60);
        for (int step = 1, sent = 0; step < 1000 && recorder.written.stream().noneMatch(c -> c[1] == 3); step++) {
            for (; sent < step * RATE / 20; sent += 10) {
                recorder.notify(frame((byte) 0xA1, sent / 10, 15, pack(Arrays.copyOfRange(ecg, sent, sent + 10)), 0));
            }
            Thread.sleep(4);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Canvas canvas = new Canvas(Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.ARGB_8888));
            ReflectionHelpers.callInstanceMethod(display, "doDraw", ClassParameter.from(Canvas.class, canvas));
            ShadowLegacyCanvas drawn = Shadow.extract(canvas);
            for (int p = 0; p < drawn.getPathPaintHistoryCount(); p++) {
                RectF wave = new RectF();
                drawn.getDrawnPath(p).computeBounds(wave, true);
                tallest = Math.max(tallest, wave.height());
            }
        }
        return live.get();
    }

    /** The next command of this type the app writes (others skipped), waiting up to 10 s without moving the clock. */
    private byte[] next(int type) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            byte[] c = recorder.written.poll(10, TimeUnit.MILLISECONDS);
            if (c != null && c[1] == type) {
                return c;
            }
        }
        throw new AssertionError("the app wrote no command " + type);
    }

    /** A 20-byte frame: kind, number (2 bytes), length, up to 15 payload bytes, checksum. */
    private static byte[] frame(byte kind, int number, int length, byte[] data, int from) {
        byte[] f = new byte[20];
        f[0] = kind;
        f[1] = (byte) (number >> 8);
        f[2] = (byte) number;
        f[3] = (byte) length;
        System.arraycopy(data, from, f, 4, length);
        f[19] = TxjSendCommand.getCheckSum(f);
        return f;
    }

    /** System info: mode 0x32 (its app running), 800 mV, leads on, version 1.2, user stored. */
    private static byte[] systemInfo() {
        byte[] f = {(byte) 0xA5, 0x32, 0, 3, 0x20, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 1, 1, 3, 0, 0};
        f[19] = TxjSendCommand.getCheckSum(f);
        return f;
    }

    /** Samples as the recorder packs them: 12 bits each, offset by 2048, two in three bytes (whole pairs only). */
    private static byte[] pack(int[] samples) {
        byte[] b = new byte[samples.length / 2 * 3];
        for (int i = 0; i + 1 < samples.length; i += 2) {
            int a = samples[i] + 2048, c = samples[i + 1] + 2048;
            b[i / 2 * 3] = (byte) (a >> 4);
            b[i / 2 * 3 + 1] = (byte) ((a << 4) | (c >> 8));
            b[i / 2 * 3 + 2] = (byte) c;
        }
        return b;
    }
}
