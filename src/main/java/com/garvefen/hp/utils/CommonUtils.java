/*
 * Launches the camera to take a photo into a given file, alongside byte-conversion and
 * serialization helpers. Apart from the flag-driven convertToLong and valueToBytes, these helpers
 * match those in ByteParseUtils. openCapture creates the output file itself and passes its URI to
 * the camera activity. The result then comes back to the activity under the given request code.
 */
package com.garvefen.hp.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class CommonUtils {
    /**
     * Returns false and launches nothing if the file already exists or cannot be created, since
     * createNewFile then returns false or throws. From API 24 the URI comes from FileProvider,
     * whose authority string must match a provider the app declares. Older releases get a plain
     * file URI.
     */
    public static boolean openCapture(Activity activity, String filePath, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(filePath);
        try {
            boolean newFile = file.createNewFile();
            if (newFile) {
                Uri uri = (Build.VERSION.SDK_INT >= 24) ? FileProvider.getUriForFile(activity, "com.garvefen.hp.common.GenericFileProvider", file) : Uri.fromFile(file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                activity.startActivityForResult(intent, requestCode);
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }



    /**
     * Uses the most-significant-byte-first order.
     */
    public static long convertToLong(int len, byte[] temp, int index) {
        return convertToLong(len, temp, index, false);
    }

    /**
     * With isNet false the first byte is most significant; with isNet true it is least
     * significant. For {0x01,0x02} with len 2, false gives 0x0102 = 258 and true gives 0x0201 =
     * 513. A null or too-short array yields 0.
     */
    public static long convertToLong(int len, byte[] temp, int index, boolean isNet) {
        long returnLong = 0;
        if (temp == null || temp.length < len + index) return returnLong;
        for (int i = 0; i < len; i++) {
            if (isNet) {
                returnLong |= ((long) ((temp[index++] & 0x00FF))) << (i * 8) ;
            }else {
                returnLong |= (long) (temp[index++] & 0x00FF) << ((len - 1 - i) * 8);
            }
        }
        return returnLong;
    }


    /**
     * Big-endian eight-byte read; the first byte fills the sign bit, so results can be negative.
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

    /**
     * Most significant byte first: 0x01020304 gives {1,2,3,4}.
     */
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
     * Writes the low byteLen bytes of num lowest first, or highest first when reverse is true:
     * 0x1234 with byteLen 2 gives {0x34,0x12}, or {0x12,0x34} reversed. The last byte skips the
     * 0xff mask, but the byte cast keeps the same low eight bits.
     */
    public static byte[] valueToBytes(long num,int byteLen,boolean reverse) {
        byte[] b = new byte[byteLen];
        int index = 0;
        for (int i = 0; i < byteLen; i++) {
            if (reverse) {
                index = byteLen - i - 1;
            }else {
                index = i;
            }
            if (i < byteLen - 1) {
                b[index] = (byte) ((num >> (i * 8)) & 0xff);
            }else {
                b[index] = (byte) (num >> (i * 8));
            }

        }
        return b;
    }

    /**
     * Least significant byte first: 0x01020304 becomes {4,3,2,1}.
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
     * Returns null on a malformed stream or an unknown class. The unchecked cast fails only where
     * the caller uses the result.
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
     * Returns an empty array, not null, when writeObject throws, e.g. NotSerializableException.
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
     * Four big-endian bytes per Integer in list order: {1,256} gives {0,0,0,1, 0,0,1,0}.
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
}
