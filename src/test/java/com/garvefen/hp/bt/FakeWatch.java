package com.garvefen.hp.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.garvefen.hp.ble.connect.BLEConnector;
import com.garvefen.hp.bt.decode.MessageDecoder;
import com.garvefen.hp.bt.packet.AuthPacket;
import com.garvefen.hp.bt.packet.BasePacket;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.BTController;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The watch end of the RFCOMM link, over Robolectric's Bluetooth shadows (the watch itself is a device and is not
 * rebuilt): the frames the app writes are split back into (type, idx, data) by the app's own MessageDecoder, and the
 * watch's answers are framed with the packets' own wrapPacket and fed to the app's socket.
 */
public final class FakeWatch implements MessageDecoder.OnDecodeListener {

    public static final class Frame {
        public final byte type;
        public final short idx;
        public final byte[] data;

        Frame(byte type, short idx, byte[] data) {
            this.type = type;
            this.idx = idx;
            this.data = data;
        }
    }

    public final String number;
    public final BluetoothDevice device;
    private final LinkedBlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
    private final MessageDecoder decoder = new MessageDecoder(this);
    private OutputStream toApp;
    private short idx = 1;

    /** A bonded watch in range, Bluetooth on. */
    public FakeWatch(String number, String mac) {
        BluetoothAdapter adapter = bluetoothOn();
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(number);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        this.number = number;
    }

    /** Listens on the RFCOMM socket the app opens (Robolectric hands the same socket to every caller in a test). */
    public FakeWatch listen() throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BTConfig.BT_SERVER_UUID_JKWEARE);
        toApp = shadowOf(socket).getInputStreamFeeder();
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                int n;
                while ((n = fromApp.read(buf)) != -1) {
                    decoder.decode(Arrays.copyOf(buf, n));
                }
            } catch (IOException ignored) {
            }
        }, "FakeWatch");
        reader.setDaemon(true);
        reader.start();
        return this;
    }

    @Override
    public void onDecoded(byte type, short idx, byte[] data) {
        frames.add(new Frame(type, idx, data));
    }

    /** Sends a packet to the app as the watch frames it. */
    public void send(BasePacket packet) throws IOException {
        sendRaw(packet.wrapPacket(idx++));
    }

    public void sendRaw(byte[] bytes) throws IOException {
        toApp.write(bytes);
        toApp.flush();
    }

    /** The next frame of this type the app sends (others are skipped), waiting up to 10 s. */
    public Frame next(int type) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Frame f = poll();
            if (f != null && f.type == (byte) type) {
                return f;
            }
        }
        throw new AssertionError("the app sent no frame of type " + type);
    }

    /** As next, while the app's clock runs on (its delayed work is done), up to 20 s of its time. */
    public Frame nextLater(int type) {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Frame f = poll();
            if (f != null && f.type == (byte) type) {
                return f;
            }
        }
        throw new AssertionError("the app sent no frame of type " + type);
    }

    /** Whether the app sends a frame of this type within the time (others are skipped). */
    public boolean sends(int type, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Frame f = poll();
            if (f != null && f.type == (byte) type) {
                return true;
            }
        }
        return false;
    }

    private Frame poll() {
        ShadowLooper.idleMainLooper();
        try {
            return frames.poll(20, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Connects the app to this watch as its settings screens find it: BTController's connect, the watch agreeing to the
     * app's auth request and reporting its info (state 301, SYNC_SUCCESS).
     */
    public void connect(WatchInfoPacket info) throws IOException {
        BTController.getInstance().disconnect();   // no link left over from an earlier test
        idle(50);
        listen();
        BTController.getInstance().connect(device, 0, number);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        next(2);
        send(new AuthPacket(null, AuthPacket.TYPE_DEFAULT, AuthPacket.STATE_SUCCESS));
        send(info);
        until(() -> BTController.getInstance().getBtState() >= 301 && BTController.getInstance().getCurrentDevice() != null
                && number.equals(BTController.getInstance().getCurrentDevice().id));
    }

    /** Info as a watch reports it after the auth step. */
    public WatchInfoPacket info(int heartRateApkVersion, String systemVersion) {
        WatchInfoPacket info = new WatchInfoPacket();
        info.id = number;
        info.mac = device.getAddress();
        info.power = 80;
        info.systemVersion = systemVersion;
        info.heartRateApkVersion = heartRateApkVersion;
        info.hasConfigWifi = "0";
        return info;
    }

    /** Drops the link the way the app does (the socket closes), then ends the app's reader; a next link has a new socket. */
    public void close() throws IOException {
        BTController.getInstance().disconnect();
        if (toApp != null) {
            toApp.close();
        }
        ShadowBluetoothDevice.reset();
        idle(200);
    }

    /**
     * Switches Bluetooth on. On a phone there is one adapter for the process; under the host each test gets a new
     * one, while the BLE connector (a singleton) keeps the adapter of the test that created it, so that one is
     * switched on too.
     */
    public static BluetoothAdapter bluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf((BluetoothAdapter) ReflectionHelpers.getField(BLEConnector.getBleManager(), "mBlueToothAdapter")).setEnabled(true);
        return adapter;
    }

    /** Waits (delivering main-looper work) until the condition holds, up to 10 s. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(20);
        }
    }

    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }
}
