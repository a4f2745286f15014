/*
 * Converts integers to and from byte arrays, most significant byte first in the Net methods and
 * convertToLong, least significant first in intToBytes, shortToBytes, byteArrayToInt and
 * intToByteArray. It also round-trips objects through Java serialization. Where a method checks
 * the range, a bad one gives 0 or null instead of an exception.
 */
package com.garvefen.hp.utils;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class ByteParseUtils {

    /**
     * Reads len bytes from index as an unsigned big-endian value: {0x01,0x02,0x03} with len 3 at
     * index 0 gives 0x010203 = 66051. Masking with 0xFF stops negative bytes from sign-extending.
     * A null or too-short array gives 0, which callers cannot tell from a real zero.
     */
    public static long convertToLong(int len, byte[] temp, int index) {
        long returnLong = 0;
        if (temp == null || temp.length < len + index) return returnLong;
        for (int i = 0; i < len; i++) {
            returnLong |= (long) (temp[index++] & 0x00FF) << ((len - 1 - i) * 8);
        }
        return returnLong;
    }

    /**
     * Same read fixed at eight bytes, so the first byte lands in the sign bit and the result can
     * be negative.
     */
    public static long convert8ToLong(byte[] temp, int index) {
        long returnLong = 0;
        if (temp == null || temp.length < 8 + index) return returnLong;
        for (int i = 0; i < 8; i++) {
            returnLong |= (long) (temp[index++] & 0x00FF) << ((7 - i) * 8);
        }
        return returnLong;
    }

    public static byte[] longToBytesNet(long n) {
        byte[] b = new byte[8];
        b[7] = (byte) (n & 0xff);
        b[6] = (byte) (n >> 8 & 0xff);
        b[5] = (byte) (n >> 16 & 0xff);
        b[4] = (byte) (n >> 24 & 0xff);
        b[3] = (byte) (n >> 32 & 0xff);
        b[2] = (byte) (n >> 40 & 0xff);
        b[1] = (byte) (n >> 48 & 0xff);
        b[0] = (byte) (n >> 56 & 0xff);
        return b;
    }

    public static byte[] intToBytesNet(int num) {
        byte[] b = new byte[4];
        b[3] = (byte) (num & 0xff);
        b[2] = (byte) (num >> 8 & 0xff);
        b[1] = (byte) (num >> 16 & 0xff);
        b[0] = (byte) (num >> 24 & 0xff);
        return b;
    }

    public static byte[] shortToBytesNet(short num) {
        byte[] b = new byte[2];
        b[1] = (byte) (num & 0xff);
        b[0] = (byte) (num >> 8 & 0xff);
        return b;
    }

    /**
     * Least significant byte first, the reverse of intToBytesNet: 0x01020304 gives {4,3,2,1}.
     */
    public static byte[] intToBytes(int num) {
        byte[] b = new byte[4];
        b[0] = (byte) (num & 0xff);
        b[1] = (byte) (num >> 8 & 0xff);
        b[2] = (byte) (num >> 16 & 0xff);
        b[3] = (byte) (num >> 24 & 0xff);
        return b;
    }

    public static byte[] shortToBytes(short num) {
        byte[] b = new byte[2];
        b[0] = (byte) (num & 0xff);
        b[1] = (byte) (num >> 8 & 0xff);
        return b;
    }

    public static byte[] byteToBytes(byte num) {
        byte[] b = new byte[1];
        b[0] = (byte) (num & 0xff);
        return b;
    }

    /**
     * Returns null if the bytes are not a valid serialized stream or name an unknown class. The
     * cast is unchecked, so a wrong T fails only where the caller uses the result.
     */
    public static <T> T getObjectFromBytes(byte[] bytes) {
        ByteArrayInputStream testInputStream = new ByteArrayInputStream(bytes);
        try {
            ObjectInputStream testObjectInputStream = new ObjectInputStream(testInputStream);
            try {
                return (T) testObjectInputStream.readObject();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Yields an empty array, not null, when serialization throws, for example on an object that is
     * not Serializable.
     */
    public static byte[] getBytesFromObject(Object object) {
        byte[] bytes = new byte[0];
        ObjectOutputStream testObjectOutputStream;
        ByteArrayOutputStream testByteArrayOutputStream = new ByteArrayOutputStream();
        try {
            testObjectOutputStream = new ObjectOutputStream(testByteArrayOutputStream);
            testObjectOutputStream.writeObject(object);
            bytes = testByteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Packs each Integer as four big-endian bytes in list order, so {1, 256} becomes {0,0,0,1,
     * 0,0,1,0}.
     */
    public static byte[] listToBytes(List<Integer> list) {
        byte[] bytes = new byte[list.size() * 4];
        if (list != null) {
            int start = 0;
            for (int i : list) {
                System.arraycopy(intToBytesNet(i), 0, bytes, start, 4);
                start += 4;
            }
        }
        return bytes;
    }

    /**
     * Reads bytes start through end, end included, as a little-endian int: {0x34,0x12} with start
     * 0 and end 1 gives 0x1234 = 4660. Returns 0 when end lies outside the array.
     */
    public static int byteArrayToInt(byte[] b, int start, int end) {
        int value = 0;
        if (b == null || b.length <= end) {
            return value;
        }
        for (int i = start; i <= end; i++) {
            int shift = (i - start) * 8;
            value |= (b[i] & 0x000000FF) << shift;
        }
        return value;
    }

    /**
     * Writes the low length bytes of a, lowest first: a = 0x1234 with length 2 gives {0x34,0x12}.
     */
    public static byte[] intToByteArray(int a, int length) {
        byte[] b = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            b[i] = (byte) ((a >> (i * 8)) & 0xFF);
        }
        return b;
    }

    /**
     * end is inclusive, and the bytes are decoded with the platform default charset. Returns null
     * when end lies outside the array.
     */
    public static String byteArraytoString(byte[] b, int start, int end) {
        if (b == null || b.length <= end) {
            return null;
        }
        int len = end - start + 1;
        byte[] nb = new byte[len];
        System.arraycopy(b, start, nb, 0, len);
        return new String(nb);
    }
    /**
     * A null or empty task_no yields len zero bytes. Otherwise the string's default-charset bytes
     * come back at their own length, neither padded nor cut to len.
     */
    public static byte[] stringToByteArray(String task_no, int len) {
        byte[] nb = new byte[len];
        if (!TextUtils.isEmpty(task_no)){
            nb = task_no.getBytes();
        }
        return nb;
    }

    public static byte[] stringToByteArray(String task_no) {
        byte[] nb = task_no.getBytes();
        if (!TextUtils.isEmpty(task_no)) {
            nb = task_no.getBytes();
        }
        return nb;
    }
}
