/*
 * Drives one TXJ3 data-mark session end to end under Robolectric, with the bound recorder seeded
 * in the backend store, a BleRecorder answering the app's GATT link and a local Relay playing the
 * real-time server. The single test walks the launcher, login and home screens, triggers
 * measuring, answers the registration, then streams eight one-second frames built by frame. It
 * inspects drawn text and wave paths through draw, which renders a view onto an offscreen bitmap.
 * The recorder field is set by the test before wasSent reads it, and the finally block closes the
 * activities, then the BLE controller, then the relay.
 */
package com.garvefen.hp.app.ecg;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.cn.garvefen.event.netty.bean.RTMessageProtoOuterClass.MessageRequest;
import com.cn.garvefen.event.netty.bean.RTMessageProtoOuterClass.RegisterInfo;
import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.SyntheticEcg;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.account.EcgSession;
import com.garvefen.hp.app.account.LoginActivity;
import com.garvefen.hp.app.activity.WelcomeActivity;
import com.garvefen.hp.app.ecg.ui.ECGMultiDisplayView;
import com.garvefen.hp.app.main.MainActivity;
import com.garvefen.hp.ble.BLEController;
import com.garvefen.hp.ble.connect.BLEConnector;
import com.garvefen.hp.bt.FakeWatch;
import com.garvefen.hp.bt.Utils;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.sensor.EcgFiles;
import com.garvefen.hp.txj3.ble.Txj3SendCommand;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.websocket.WebSocketMessage;
import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static com.garvefen.hp.websocket.WebSocketMessage.FILE_END_CODE;
import static com.garvefen.hp.websocket.WebSocketMessage.LEAD_RESPONSE_WITHIN_CODE;
import static com.garvefen.hp.websocket.WebSocketMessage.MESS_CODE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A data-mark session with a bound TXJ3 over the network channel. The home screen's measure entry tells the
 * recorder (BLE) to get ready and registers user and recorder on the real-time server (WebSocket, port 9688 of the
 * backend's host); on its answer the live screen opens, names the leads and draws each of them from the recorder's
 * two-lead frames, with the heart rate; ending the mark has the recorder save, and the server's record is opened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class TXJ3RealECGTest {

    /**
     * The recorder's serial, used in the bound device record, the BleRecorder, the registration
     * check and every frame header, where its 13 ASCII bytes follow the two start bytes.
     */
    private static final String NUMBER = "TX30000000301";
    /**
     * Samples per second per lead; frame packs RATE sample pairs, so each frame covers exactly one
     * second, and the saved file is made at the same rate.
     */
    private static final int RATE = 256;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Null until the test builds it; wasSent reads its written commands.
     */
    private BleRecorder recorder;

    @Test
    public void aMarkSessionShowsEachLeadLiveAndOpensTheSavedRecord() throws Exception {
        ShadowChoreographer.setPaused(true);   // frames follow the clock (the countdown ring animates without end)
        String userId = EcgSession.logIn("13800330301");
        // Number and name are both NUMBER, the same serial given to BleRecorder and checked later
        // in the registration.
        JsonObject bound = JsonUtils.fromJson("{id:'d301',userDeviceId:'d301',type:3,model:'jka',number:'" + NUMBER + "',name:'" + NUMBER + "'}", JsonObject.class);
        Backend.start().store().add("device", userId, bound);
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so they are in place when the home screen starts
        // its BLE scan.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // Started before the home screen so the app finds port 9688 listening when it registers.
        Relay relay = new Relay();
        relay.start();
        BluetoothAdapter adapter = FakeWatch.bluetoothOn();
        BluetoothDevice txj3 = adapter.getRemoteDevice("00:11:22:33:03:01");
        shadowOf(txj3).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // Uses the TXJ3 service and characteristic UUIDs; every command the app writes is kept in
        // written, which wasSent and the stop check search.
        recorder = new BleRecorder(txj3, NUMBER, BLEConnector.RX3_SERVICE_UUID, BLEConnector.RX3_CHAR_UUID, BLEConnector.TX3_CHAR_UUID);
        // the user opens the app: the launcher (its guide seen before) goes through the login screen (its session
        // kept) to the home, which downloads the bound recorder and links it, finding it by its advertisement
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // The login intent is the one the launcher started; the launcher itself is stopped and
        // destroyed once the home controller exists.
        Intent login = shadowOf(welcome.pause().get()).getNextStartedActivity();
        // Only created, not resumed: the home intent it starts is taken straight from it.
        LoginActivity passed = Robolectric.buildActivity(LoginActivity.class, login).create().get();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(passed).getNextStartedActivity()).setup();
        welcome.stop().destroy();
        // Stays null if the test fails before the live screen opens, so the finally block only
        // tears it down when it was built.
        ActivityController<TXJ3RealECGActivity> live = null;
        MainActivity home = main.get();
        try {
            // The advertisement can only be delivered once the home screen has registered a scan
            // callback; each one gets the device at -60 dBm with an empty scan record.
            assertTrue(AccountSession.idleUntil(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty()));
            for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
                scan.onLeScan(txj3, -60, new byte[0]);
            }
            // A GATT exists once the app connects, and only then can the recorder's link be
            // brought up.
            assertTrue(AccountSession.idleUntil(() -> !shadowOf(txj3).getBluetoothGatts().isEmpty()));
            recorder.linkUp();
            recorder.notify(new byte[]{0x2d, 1, 0, 0, 25, 2, 16, 0x12, 0x32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}); // 256 Hz, 2x16 bit: I, II
            recorder.notify(new byte[]{0x0e, 80});   // its battery level
            View measure = home.findViewById(R.id.tv_measure);
            // The click is made only once the entry is visible.
            assertTrue(AccountSession.idleUntil(measure::isShown));
            measure.performClick();
            // Both halves are needed: the start-ready command written over BLE and a registration
            // received by the relay.
            assertTrue(AccountSession.idleUntil(() -> wasSent(Txj3SendCommand.commandEcgStartReady()) && !relay.registered.isEmpty()));
            RegisterInfo registration = relay.registered.poll();
            // Compared as one string so a failure shows user and device together.
            assertEquals(userId + "/" + NUMBER, registration.getUserId() + "/" + registration.getDeviceNumber());
            // Answers with the same device number and 2 channels of 16 bits, matching the two-lead
            // frames sent later; the home screen then starts the live activity.
            relay.send(LEAD_RESPONSE_WITHIN_CODE, RegisterInfo.newBuilder().setDeviceNumber(NUMBER).setByChannels(2).setByChannelBits(16).build().toByteArray());
            assertTrue(AccountSession.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null));
            Intent open = shadowOf(home).getNextStartedActivity();
            assertEquals(TXJ3RealECGActivity.class.getName(), open.getComponent().getClassName());
            live = Robolectric.buildActivity(TXJ3RealECGActivity.class, open).setup();
            TXJ3RealECGActivity screen = live.get();
            // no frame yet: the user closes the wait (it lets itself be closed after 10 s) and turns the gain up
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            Dialog wait = ShadowDialog.getLatestDialog();
            wait.onBackPressed();
            assertFalse(wait.isShowing());
            screen.findViewById(R.id.ecg_gain_add).performClick();
            // Before any frame arrives, the gain tap only yields the loading toast.
            assertEquals(screen.getString(R.string.ecg_loading), ShadowToast.getTextOfLatestToast());

            // Eight seconds of a 72 bpm wave; frame s takes samples s*RATE to s*RATE+RATE-1.
            int[] ecg = SyntheticEcg.make(RATE, 72, 8);
            // Base of each frame's timestamp and of the saved record's expected end time.
            long start = System.currentTimeMillis();
            for (int s = 0; s < 8; s++) {   // a frame a second, as the recorder streams them
                relay.send(MESS_CODE, frame(ecg, s, start));
                // Twenty 50 ms steps of real sleep plus looper idling, so each frame spans one
                // second on both the wall clock and the paused Robolectric clock.
                for (int t = 0; t < 20; t++) {
                    Thread.sleep(50);
                    ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                }
            }
            TextView rate = screen.findViewById(R.id.tv_heart_rate);
            assertTrue(AccountSession.idleUntil(() -> rate.getText().toString().matches("\\d+")));
            // Int arguments use the double overload, so 3 is a tolerance in bpm.
            assertEquals(72, Integer.parseInt(rate.getText().toString()), 3);
            View table = screen.findViewById(R.id.ecg_table);
            // The table's own draw records every text call, and the lead names are read back from
            // them.
            ShadowLegacyCanvas names = draw(table, table::draw);
            List<String> texts = IntStream.range(0, names.getTextHistoryCount()).mapToObj(i -> names.getDrawnTextEvent(i).text).collect(Collectors.toList());
            assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Ⅰ", "Ⅱ", "aVR", "aVL", "aVF")));
            // the display's frames (one each 50 ms, on the host's bitmap): each lead's band holds its wave, sized as
            // the lead is: I 2, II 6, aVR -(I+II)/2, aVL (I-III)/2, aVF (II+III)/2 with III = II-I
            View display = screen.findViewById(R.id.ecg_display_view);
            ShadowLegacyCanvas waves = null;
            // Sixty frames at the display's interval, each on a fresh bitmap; only the last
            // frame's canvas is kept, by then holding a screenful of wave.
            for (int f = 0; f < 60; f++, Thread.sleep(ECGMultiDisplayView.INTERVAL_TIME)) {
                waves = draw(display, c -> ReflectionHelpers.callInstanceMethod(display, "doDraw", ClassParameter.from(Canvas.class, c)));
            }
            // One slot per lead, in the order I, II, aVR, aVL, aVF.
            float[] tallest = new float[5];
            for (int p = 0; p < waves.getPathPaintHistoryCount(); p++) {
                List<Float> ys = ((ShadowLegacyPath) Shadow.extract(waves.getDrawnPath(p))).getPoints().stream()
                        .map(ShadowPath.Point::getY).sorted().collect(Collectors.toList());
                // Takes each path's median y as its baseline and assumes baselines at sixths of
                // the height; with height 600, median 100 gives round(1)-1=0 (lead I), median 350
                // gives round(3.5)-1=3 (aVL), and results are clamped to 0..4.
                int lead = Math.min(4, Math.max(0, Math.round(ys.get(ys.size() / 2) * 6 / display.getHeight()) - 1)); // median's baseline
                // Peak-to-peak height of this path, kept as the lead's largest.
                tallest[lead] = Math.max(tallest[lead], ys.get(ys.size() - 1) - ys.get(0));
            }
            // From I=2 and II=6: III=6-2=4, aVR=|-(2+6)/2|=4, aVL=|(2-4)/2|=1, aVF=(6+4)/2=5.
            float[] size = {2, 6, 4, 1, 5};
            for (int lead = 0; lead < 5; lead++) {
                // Dividing by lead II's height cancels the display's gain and scale, so each ratio
                // must be size/6 within 0.1, e.g. aVF 5/6.
                assertEquals(Arrays.toString(tallest), size[lead] / 6, tallest[lead] / tallest[1], 0.1);
            }

            screen.findViewById(R.id.end_mark).performClick();
            // Checked at once, without waiting: the tap must write the stop command synchronously.
            assertTrue(wasSent(Txj3SendCommand.commandEcgStop(4)));
            File mark = EcgFiles.txj3(folder.getRoot(), start, 8, RATE);   // what the server stored of the mark
            // The stored file's id is what FILE_END_CODE carries, as UTF-8.
            String id = Backend.start().store().addFile(userId, mark.getName(), Files.readAllBytes(mark.toPath()));
            relay.send(FILE_END_CODE, id.getBytes(StandardCharsets.UTF_8));
            assertTrue(AccountSession.idleUntil(screen::isFinishing));
            Intent record = shadowOf(screen).getNextStartedActivity();
            assertEquals(TXJ3ECGActivity.class.getName(), record.getComponent().getClassName());
            ECGInfo saved = JsonUtils.fromJson(record.getStringExtra("key_data"), ECGInfo.class);
            // The end time is start plus the eight seconds streamed, formatted as the app formats
            // it.
            assertEquals(id + " " + DateUtils.format_yyyyMMddHHmmss(start + 8000), saved.id + " " + saved.endTime);
            // The file at saved.path must hold the server's bytes, so the record screen was given
            // the stored recording.
            assertArrayEquals(Files.readAllBytes(mark.toPath()), Files.readAllBytes(new File(saved.path).toPath()));
        } finally {
            if (live != null) {
                live.pause().stop().destroy();
            }
            main.pause().stop().destroy();
            BLEController.getController().destory();
            // Waits up to 1000 ms for the relay to close; setReuseAddr lets a later run bind the
            // same port soon after.
            relay.stop(1000);
        }
    }

    /**
     * Matched by content, since byte arrays compare by identity with equals.
     */
    private boolean wasSent(byte[] command) {
        return recorder.written.stream().anyMatch(c -> Arrays.equals(c, command));
    }

    /**
     * The bitmap is sized to the view, so the view must be laid out; the returned shadow canvas
     * lists the text and paths drawn.
     */
    private static ShadowLegacyCanvas draw(View view, java.util.function.Consumer<Canvas> drawing) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        drawing.accept(canvas);
        return Shadow.extract(canvas);
    }

    /**
     * Second s of the recorder's real-time frame: 1B DF, number, start, type, length, item 1 (ECG: leads I and II
     * interleaved, unsigned 16 bit), checksum, 9B DF. Lead I is 2, lead II 6 times the synthetic wave (R about 0.9 mV).
     */
    private static byte[] frame(int[] ecg, int s, long start) {
        // The ECG item: type byte 1, an int length of RATE*4, then RATE pairs of 16-bit samples,
        // 1029 bytes in all.
        ByteBuffer data = ByteBuffer.allocate(5 + RATE * 4).put((byte) 1).putInt(RATE * 4);
        for (int j = 0; j < RATE; j++) {
            // Adding 32768 turns the signed wave into unsigned 16 bit; the short cast keeps the
            // low 16 bits.
            data.putShort((short) (2 * ecg[s * RATE + j] + 32768)).putShort((short) (6 * ecg[s * RATE + j] + 32768));
        }
        // 31 bytes around the item: 2 start, 13 number, 8 time, 1 type, 4 length, then 1 checksum
        // and 2 end bytes, so a frame is 1060 bytes; the last three are left zero here and filled
        // below.
        byte[] b = ByteBuffer.allocate(31 + data.capacity()).put((byte) 0x1B).put((byte) 0xDF).put(NUMBER.getBytes(StandardCharsets.US_ASCII))
                .putLong(start + s * 1000L).put((byte) 4).putInt(data.capacity()).put(data.array()).array();
        // Written after the buffer is filled, since it is computed from the bytes before it.
        b[b.length - 3] = Utils.calcCheckSum(b, 0, b.length - 4);
        b[b.length - 2] = (byte) 0x9B;
        b[b.length - 1] = (byte) 0xDF;
        return b;
    }

    /** The real-time server: takes the app's registration, sends it messages. */
    private static final class Relay extends WebSocketServer {
        /**
         * Registrations in arrival order, taken by the test with poll.
         */
        final LinkedBlockingQueue<RegisterInfo> registered = new LinkedBlockingQueue<>();
        /**
         * Set on the server's thread and read by send on the test thread, hence volatile; send
         * works only after a registration has arrived.
         */
        private volatile WebSocket app;

        Relay() {
            // Binds the host of the hp.backend.url system property, which must be set, at the
            // real-time port 9688.
            super(new InetSocketAddress(URI.create(System.getProperty("hp.backend.url")).getHost(), 9688));
            setReuseAddr(true);
        }

        /**
         * Wraps the payload in a MessageRequest of the given type, the form onMessage parses from
         * the app.
         */
        void send(int type, byte[] data) {
            app.send(MessageRequest.newBuilder().setMessageType(type).setMessageData(ByteString.copyFrom(data)).build().toByteArray());
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            // Only registrations are handled; any other binary message is ignored, and the last
            // registering connection becomes the one send uses.
            MessageRequest request = WebSocketMessage.parse(ByteString.copyFrom(message).toByteArray());
            if (request.getMessageType() == WebSocketMessage.REGISTER_CODE) {
                app = conn;
                registered.add(WebSocketMessage.parseRegisterMessage(request.getMessageData().toByteArray()));
            }
        }

        /**
         * The remaining callbacks do nothing; the test needs only binary messages.
         */
        @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
        @Override public void onMessage(WebSocket conn, String message) { }
        @Override public void onError(WebSocket conn, Exception ex) { }
        @Override public void onStart() { }
    }
}
