// Stand-in for the native library "DataEncryptor-lib" (DataEncrypt's native methods), written from
// the callers: DataEncrypt's own helpers, ECGUploadWorker, FileLogger, DebugVerActivity. It is a
// Robolectric shadow, so DataEncrypt never loads the library in tests.
package com.garvefen.DataEncryptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in cipher XORs the data with a keystream made from a fixed seed. The keystream starts
 * again every BLOCK_SIZE_DIVIDE_BY_16 bytes, so each slice DataEncrypt.decryptFileBlock reads
 * decrypts on its own. Lengths do not change.
 * <p>
 * Modes (see DataEncrypt): 0 STRING, 1 BYTE and 3 LOG work on the data in buf; 2 FILE, 4
 * REBUILD_FILE_TAIL and 5 XJKPIC get a file path in buf. Results: the length (> 0), or -1 a middle
 * slice not a multiple of 16, -3 not an encrypted file, -4 already encrypted, -5 not an ECG V3
 * file, -7 the file cannot be opened.
 */
@Implements(DataEncrypt.class)
public class ShadowDataEncrypt {

    private static final int SEED = 0x5EED0001; // stand-in seed, not a product key
    private static final int HEAD_LEN = 151;
    private static final int PACKET_HEAD_LEN = 20;
    // Marker in front of an encrypted picture (mode 5)
    private static final byte[] PIC_MARK = "XJKPIC01".getBytes();

    @Implementation
    protected static void __staticInitializer__() {
        // Skips System.loadLibrary; keeps DataEncrypt's only other static field.
        ReflectionHelpers.setStaticField(DataEncrypt.class, "TAG", "DataEncrypt");
    }

    /** Version 1.0.0, two digits per part. */
    @Implementation
    protected static int GetVer() {
        return 10000;
    }

    @Implementation
    protected static int encrypt(int mode, byte[] buf, int inleng, String infile, int pub) {
        switch (mode) {
            case 0:
            case 1:
            case 3:
                xor(buf, 0, inleng, 0);
                return inleng;
            case 2:
                return encryptEcgFile(path(buf));
            case 4:
                return rebuildTail(path(buf));
            case 5:
                return encryptPicture(path(buf));
            default:
                return 0;
        }
    }

    @Implementation
    protected static int decrypt(int mode, byte[] buf, int inleng, String infile, int fileleng, int pub) {
        switch (mode) {
            case 0:
            case 1:
                // Only the last slice (pub 1) may end off a 16-byte boundary.
                if (pub == 0 && inleng % 16 != 0) {
                    return -1;
                }
                xor(buf, 0, inleng, 0);
                return inleng;
            case 2:
                return decryptEcgFile(path(buf), buf);
            case 5:
                return decryptPicture(path(buf), buf);
            default:
                // Mode 3 (a log file's path) has no caller.
                return 0;
        }
    }

    private static byte key(int i) {
        int x = SEED ^ (i * 0x9E3779B9);
        x ^= x >>> 16;
        x *= 0x85EBCA6B;
        x ^= x >>> 13;
        x *= 0xC2B2AE35;
        x ^= x >>> 16;
        return (byte) x;
    }

    /** XORs len bytes from off; pos is the position of buf[off] in the data. */
    private static void xor(byte[] buf, int off, int len, int pos) {
        for (int i = 0; i < len; i++) {
            buf[off + i] ^= key((pos + i) % DataEncrypt.BLOCK_SIZE_DIVIDE_BY_16);
        }
    }

    /** The path bytes end at the first 0 or at the end of buf. */
    private static String path(byte[] buf) {
        int n = 0;
        while (n < buf.length && buf[n] != 0) {
            n++;
        }
        return new String(buf, 0, n);
    }

    /** ECG V3 file: version >= 3 and "XJKDATA", as FileHead.parseHead checks. */
    private static boolean isV3(RandomAccessFile f) throws IOException {
        if (f.length() < HEAD_LEN) {
            return false;
        }
        byte[] head = new byte[8];
        f.seek(0);
        f.readFully(head);
        return head[0] >= 3 && "XJKDATA".equals(new String(head, 1, 7));
    }

    private static boolean isEncrypted(RandomAccessFile f) throws IOException {
        f.seek(107);
        int phone = f.read();
        int server = f.read();
        int mode = f.read();
        return (mode == 1 || mode == 2) && (phone != 0 || server != 0);
    }

    /**
     * Packet offsets, walking the 20-byte packet heads (length at bytes 16..19) from the end of the
     * file head up to the tail start of bytes 110..113, or up to the end of the file.
     */
    private static List<Integer> packets(RandomAccessFile f) throws IOException {
        f.seek(110);
        long end = f.readInt() & 0xFFFFFFFFL;
        if (end <= HEAD_LEN || end > f.length()) {
            end = f.length();
        }
        List<Integer> offsets = new ArrayList<>();
        long p = HEAD_LEN;
        while (p + PACKET_HEAD_LEN <= end) {
            f.seek(p + 16);
            long len = f.readInt() & 0xFFFFFFFFL;
            if (p + PACKET_HEAD_LEN + len > end) {
                break;
            }
            offsets.add((int) p);
            p += PACKET_HEAD_LEN + len;
        }
        return offsets;
    }

    private static int payloadLength(RandomAccessFile f, int packet) throws IOException {
        f.seek(packet + 16);
        return f.readInt();
    }

    /** Cuts the file after the last packet, writes the tail of packet offsets and its start. */
    private static int writeTail(RandomAccessFile f, List<Integer> offsets) throws IOException {
        int tail = HEAD_LEN;
        if (!offsets.isEmpty()) {
            int last = offsets.get(offsets.size() - 1);
            tail = last + PACKET_HEAD_LEN + payloadLength(f, last);
        }
        f.setLength(tail);
        f.seek(tail);
        for (int p : offsets) {
            f.writeInt(p);
        }
        f.seek(110);
        f.writeInt(tail);
        return (int) f.length();
    }

    private static int rebuildTail(String path) {
        if (!new File(path).isFile()) {
            return -7;
        }
        try (RandomAccessFile f = new RandomAccessFile(path, "rw")) {
            if (!isV3(f)) {
                return -5;
            }
            return writeTail(f, packets(f));
        } catch (IOException e) {
            return -7;
        }
    }

    /** Encrypts every packet of a plain V3 file in place and sets bytes 107..109 to 1,0,2. */
    private static int encryptEcgFile(String path) {
        if (!new File(path).isFile()) {
            return -7;
        }
        try (RandomAccessFile f = new RandomAccessFile(path, "rw")) {
            if (!isV3(f)) {
                return -5;
            }
            if (isEncrypted(f)) {
                return -4;
            }
            List<Integer> offsets = packets(f);
            for (int p : offsets) {
                byte[] data = new byte[payloadLength(f, p)];
                f.seek(p + PACKET_HEAD_LEN);
                f.readFully(data);
                xor(data, 0, data.length, 0);
                f.seek(p + PACKET_HEAD_LEN);
                f.write(data);
            }
            f.seek(107);
            f.write(new byte[]{1, 0, 2});
            return writeTail(f, offsets);
        } catch (IOException e) {
            return -7;
        }
    }

    /** Decrypts the packets of an encrypted V3 file into buf, one after another. */
    private static int decryptEcgFile(String path, byte[] buf) {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            if (!isV3(f)) {
                return -5;
            }
            if (!isEncrypted(f)) {
                return -3;
            }
            int n = 0;
            for (int p : packets(f)) {
                int len = Math.min(payloadLength(f, p), buf.length - n);
                f.seek(p + PACKET_HEAD_LEN);
                f.readFully(buf, n, len);
                xor(buf, n, len, 0);
                n += len;
            }
            return n;
        } catch (IOException e) {
            return -7;
        }
    }

    /** Encrypts a picture file in place behind PIC_MARK. */
    private static int encryptPicture(String path) {
        if (!new File(path).isFile()) {
            return -7;
        }
        try (RandomAccessFile f = new RandomAccessFile(path, "rw")) {
            byte[] data = new byte[(int) f.length()];
            f.readFully(data);
            if (startsWithMark(data)) {
                return -4;
            }
            xor(data, 0, data.length, 0);
            f.seek(0);
            f.write(PIC_MARK);
            f.write(data);
            return (int) f.length();
        } catch (IOException e) {
            return -7;
        }
    }

    /** Puts the picture's plain bytes in buf; -3 for a picture that is not encrypted. */
    private static int decryptPicture(String path, byte[] buf) {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            byte[] data = new byte[(int) f.length()];
            f.readFully(data);
            if (!startsWithMark(data)) {
                return -3;
            }
            int len = data.length - PIC_MARK.length;
            System.arraycopy(data, PIC_MARK.length, buf, 0, len);
            xor(buf, 0, len, 0);
            return len;
        } catch (IOException e) {
            return -7;
        }
    }

    private static boolean startsWithMark(byte[] data) {
        if (data.length < PIC_MARK.length) {
            return false;
        }
        for (int i = 0; i < PIC_MARK.length; i++) {
            if (data[i] != PIC_MARK[i]) {
                return false;
            }
        }
        return true;
    }
}
