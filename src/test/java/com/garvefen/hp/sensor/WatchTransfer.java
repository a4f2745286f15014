package com.garvefen.hp.sensor;

import com.garvefen.hp.bt.FakeWatch;
import com.garvefen.hp.bt.packet.FileBodyPacket;
import com.garvefen.hp.bt.packet.FilePacket;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * A watch handing a file to the phone over its Bluetooth socket (FakeWatch), as the watch does: a file head (status 0),
 * and once the phone asks for it (a file request), the file in 170-byte bodies and a file end (status 1).
 */
public final class WatchTransfer {

    private static FakeWatch watch;

    private WatchTransfer() {
    }

    /** The watch (EcgFiles.WATCH_ID, heart-rate app version 50) connected through BTController as the app connects it. */
    public static FakeWatch connect() throws IOException {
        watch = new FakeWatch(EcgFiles.WATCH_ID, "00:11:22:33:44:55");
        watch.connect(watch.info(50, "1.0.0"));
        return watch;
    }

    /** The watch's Bluetooth link is dropped. */
    public static void disconnect() {
        try {
            if (watch != null) {
                watch.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            watch = null;
        }
    }

    /** Sends a file of a type (4 history ECG, 7 green PPG, ...) named by a time (ms). */
    public static void send(int type, long name, byte[] file) throws Exception {
        String md5 = toHex(MessageDigest.getInstance("MD5").digest(file));
        sendHead(fileHead(0, type, name, file.length, md5));
        for (int pos = 0; pos * 170 < file.length; pos++) {
            sendBody(pos, Arrays.copyOfRange(file, pos * 170, Math.min(file.length, pos * 170 + 170)));
        }
        sendHead(fileHead(1, type, name, file.length, md5));
    }

    /** Sends a file message (type 20); at a file's start waits for the phone's request for its bodies (type 21). */
    public static void sendHead(byte[] head) throws IOException {
        watch.send(new FilePacket(head) {
            @Override
            public byte[] read() {
                return head;
            }
        });
        if (head[0] == 0) {
            watch.next(21);
        }
    }

    /** Sends a body message (type 22) holding a piece of the file at a position (in 170-byte pieces). */
    public static void sendBody(int pos, byte[] piece) throws IOException {
        byte[] body = body(pos, piece);
        watch.send(new FileBodyPacket(body) {
            @Override
            public byte[] read() {
                return body;
            }
        });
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
    private static byte[] body(int pos, byte[] piece) {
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
