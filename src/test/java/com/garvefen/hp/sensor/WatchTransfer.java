package com.garvefen.hp.sensor;

import com.garvefen.hp.bt.packet.FileBodyPacket;
import com.garvefen.hp.bt.packet.FilePacket;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.event.BTStateEvent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * A watch handing a file to the phone, in its Bluetooth messages as the app receives them: the watch's info, then
 * a file head (status 0), the file in 170-byte bodies and a file end (status 1) to DeviceFileUploadManager.
 */
public final class WatchTransfer {

    private WatchTransfer() {
    }

    /** The watch (EcgFiles.WATCH_ID, heart-rate app version 50) has connected and sent its info. */
    public static void connect() {
        // its Bluetooth socket is open, as BTController.onConnected records it for a JKWear
        XJKDeviceManager.getManager().setCurrentDevice(1);
        BTController.getInstance().receivedWatchInfo(new WatchInfoPacket(("{\"h\":\"" + EcgFiles.WATCH_ID
                + "\",\"t\":50,\"m\":\"00:11:22:33:44:55\",\"n\":\"JKWear\"}").getBytes(StandardCharsets.UTF_8)));
    }

    /** The watch's Bluetooth link has dropped (state 0): the app forgets the watch it was talking to. */
    public static void disconnect() {
        BTController.getInstance().statusChanged(new BTStateEvent(0, 0));
        XJKDeviceManager.getManager().setCurrentDevice(XJKDeviceManager.DEVICE_NONE);
    }

    /** Sends a file of a type (4 history ECG, 7 green PPG, ...) named by a time (ms). */
    public static void send(int type, long name, byte[] file) throws Exception {
        String md5 = toHex(MessageDigest.getInstance("MD5").digest(file));
        DeviceFileUploadManager manager = DeviceFileUploadManager.getInstance();
        manager.receiveFileHead(new FilePacket(fileHead(0, type, name, file.length, md5)));
        for (int pos = 0; pos * 170 < file.length; pos++) {
            manager.receiveFileBody(new FileBodyPacket(body(pos, Arrays.copyOfRange(file, pos * 170, Math.min(file.length, pos * 170 + 170)))));
        }
        manager.receiveFileHead(new FilePacket(fileHead(1, type, name, file.length, md5)));
    }

    /** The file message: status (0 begin, 1 end), type, name, length, MD5 text, unique id. */
    private static byte[] fileHead(int status, int type, long name, int length, String md5) {
        byte[] b = new byte[47];
        b[0] = (byte) status;
        b[1] = (byte) type;
        for (int i = 0; i < 8; i++) {
            b[2 + i] = (byte) (name >> (56 - 8 * i));
        }
        for (int i = 0; i < 4; i++) {
            b[10 + i] = (byte) (length >> (24 - 8 * i));
        }
        System.arraycopy(md5.getBytes(StandardCharsets.US_ASCII), 0, b, 14, 32);
        b[46] = (byte) (status + 1);
        return b;
    }

    /** A body message: position (in 170-byte pieces), length, the piece's byte sum plus position, the piece. */
    public static byte[] body(int pos, byte[] piece) {
        int sum = pos;
        for (byte x : piece) {
            sum += x & 0xFF;
        }
        sum %= 65535;
        byte[] b = new byte[6 + piece.length];
        b[0] = (byte) (pos >> 16);
        b[1] = (byte) (pos >> 8);
        b[2] = (byte) pos;
        b[3] = (byte) piece.length;
        b[4] = (byte) (sum >> 8);
        b[5] = (byte) sum;
        System.arraycopy(piece, 0, b, 6, piece.length);
        return b;
    }

    private static String toHex(byte[] digest) {
        StringBuilder s = new StringBuilder();
        for (byte d : digest) {
            s.append(String.format("%02x", d & 0xFF));
        }
        return s.toString();
    }
}
