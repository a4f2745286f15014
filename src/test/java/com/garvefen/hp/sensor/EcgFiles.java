package com.garvefen.hp.sensor;

import com.garvefen.DataEncryptor.DataEncrypt;
import com.garvefen.hp.SyntheticEcg;
import com.garvefen.hp.bt.Utils;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.utils.DateUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Small recordings in the devices' own format for the ECG tests: a V3 head filled through ECGFileHeadV3's setters,
 * packets of a 20-byte head (data length at 12 and 16) and their data, stored through
 * DataEncrypt.bigPacketEncryptFromBytes as the recorders store them (encrypted when XJKApplication.enableEncypt).
 */
public final class EcgFiles {

    public static final String WATCH_ID = "JKW0000000001";

    private EcgFiles() {
    }

    /** A V3 head: data type (e.g. 14 jkwall, 16 jkwecg, 0x18 jkcall, 34 txjall, 46 tx3ecg), ECG rate, gain, channels, times. */
    public static ECGFileHeadV3 head(int dataType, float rate, int gain, int channels, long start, long end) {
        ECGFileHeadV3 head = new ECGFileHeadV3();
        head.parse(new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN]);
        head.setFileVersion(3);
        head.reSetByMask();
        head.reSetByHeadLen();
        head.setDataType((byte) dataType);
        head.setfEcgSample(rate);
        head.setStartTime(start);
        head.setEndTime(end);
        head.setByWatchId(WATCH_ID);
        head.setByChannels((byte) channels);
        head.setByChannelBits((byte) 16);
        head.headData[104] = (byte) (gain >> 8);
        head.headData[105] = (byte) gain;
        return head;
    }

    /** Writes the head and one packet per payload to file, as the recorders store a recording. */
    public static File write(File file, ECGFileHeadV3 head, byte[]... payloads) throws IOException {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        plain.write(head.read());
        List<Integer> packetHeads = new ArrayList<>();
        for (byte[] payload : payloads) {
            packetHeads.add(plain.size());
            byte[] packetHead = new byte[ECGFileHeadV3.V3_FILE_PACKET_HEAD_LEN];
            putInt(packetHead, 12, payload.length);
            putInt(packetHead, 16, payload.length);
            plain.write(packetHead);
            plain.write(payload);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            DataEncrypt.bigPacketEncryptFromBytes(out, plain.toByteArray(), packetHeads, new ArrayList<>());
        }
        return file;
    }

    /**
     * A JKCare recording (jkcall, 256 Hz, 72 bpm) of that many seconds named by its start in dir: one packet of 16-bit
     * samples stored unsigned with 32767 added, as the JKCare keeps a day's recording.
     */
    public static File jkcall(File dir, long start, int seconds) throws IOException {
        int[] samples = SyntheticEcg.make(256, 72, seconds);
        byte[] data = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            int u = samples[i] + 32767;
            data[2 * i] = (byte) (u >> 8);
            data[2 * i + 1] = (byte) u;
        }
        return write(new File(dir, DateUtils.getTimeString(start, 6) + ".jkcall"),
                head(0x18, 256, 300, 1, start, start + seconds * 1000L), data);
    }

    /**
     * A TXJ3 file (tx3all, no motion data) named by its start in dir: leads I and II (the second at half the first)
     * of a 70 bpm SyntheticEcg, one packet a second of both leads' 16-bit samples (stored with 32768 added) and
     * 2 status bytes.
     */
    public static File txj3(File dir, long start, int seconds, int rate) throws IOException {
        int[] one = SyntheticEcg.make(rate, 70, seconds);
        byte[][] packets = new byte[seconds][];
        for (int s = 0; s < seconds; s++) {
            byte[] p = new byte[rate * 4 + 2];
            for (int j = 0; j < rate; j++) {
                int a = one[s * rate + j] + 32768;
                int b = one[s * rate + j] / 2 + 32768;
                p[4 * j] = (byte) (a >> 8);
                p[4 * j + 1] = (byte) a;
                p[4 * j + 2] = (byte) (b >> 8);
                p[4 * j + 3] = (byte) b;
            }
            packets[s] = p;
        }
        ECGFileHeadV3 head = head(44, rate, 400, 2, start, start + seconds * 1000L);
        // the recorder names its electrodes: leads I and II
        head.setByElectrodeIndex(new byte[]{0x12, 0x32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        return write(new File(dir, DateUtils.getTimeString(start, 6) + ".tx3all"), head, packets);
    }

    /** Signed 16-bit big-endian samples (the ECG types ending in 6). */
    public static byte[] signed16(int[] samples) {
        byte[] b = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            b[2 * i] = (byte) (samples[i] >> 8);
            b[2 * i + 1] = (byte) samples[i];
        }
        return b;
    }

    /**
     * The watch's framed stream (jkwall, type 14): each frame 1B DF, length, sequence, message id, check, items of
     * type 2 carrying samples stored unsigned with 32767 added, the checksum, 9B DF.
     */
    public static byte[] watchFrames(int[] samples, int perFrame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int at = 0, seq = 0; at < samples.length; at += perFrame, seq++) {
            int n = Math.min(perFrame, samples.length - at);
            byte[] item = new byte[2 + 2 * n];
            item[0] = 2;
            item[1] = (byte) (2 * n);
            for (int i = 0; i < n; i++) {
                int u = samples[at + i] + 32767;
                item[2 + 2 * i] = (byte) (u >> 8);
                item[3 + 2 * i] = (byte) u;
            }
            out.write(watchFrame(seq, item), 0, item.length + 11);
        }
        return out.toByteArray();
    }

    /** One frame of the watch's stream around a payload. */
    public static byte[] watchFrame(int seq, byte[] payload) {
        int blockLen = payload.length + 4;
        byte[] f = new byte[blockLen + 7];
        f[0] = 0x1B;
        f[1] = (byte) 0xDF;
        f[2] = (byte) (blockLen >> 8);
        f[3] = (byte) blockLen;
        f[4] = (byte) (seq >> 8);
        f[5] = (byte) seq;
        f[6] = 1;
        System.arraycopy(payload, 0, f, 8, payload.length);
        f[blockLen + 4] = Utils.calcCheckSum(f, 0, blockLen + 3);
        f[blockLen + 5] = (byte) 0x9B;
        f[blockLen + 6] = (byte) 0xDF;
        return f;
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 24);
        b[at + 1] = (byte) (v >> 16);
        b[at + 2] = (byte) (v >> 8);
        b[at + 3] = (byte) v;
    }
}
