/*
 * Null-tolerant helpers for searching, joining, slicing and inserting into arrays, plus a hex dump
 * for bytes. Each search returns -1 when the array is null or holds no match. append may hand back
 * one of its inputs instead of a copy. The two-dimensional helpers reuse their input rows rather
 * than copying them, so changing a result row also changes the source.
 */
package com.garvefen.hp.utils;

import java.lang.reflect.Array;
import java.util.Arrays;

public class ArrayUtils {
    /**
     * Returns the first index whose slot is the same reference as element or equals it.
     */
    public static int search(Object[] arr, Object element) {
        if (arr == null) return -1;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == element || arr[i].equals(element))
                return i;
        }
        return -1;
    }

    public static int search(float[] arr, float element) {
        if (arr == null) return -1;
        for (int i = 0; i < arr.length; i++) {
            if (FloatUtils.equal(arr[i], element))
                return i;
        }
        return -1;
    }

    public static int search(int[] arr, int element) {
        if (arr == null) return -1;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == element)
                return i;
        }
        return -1;
    }


    public static int search(byte[] arr, byte element) {
        if (arr == null) return -1;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == element)
                return i;
        }
        return -1;
    }

    /**
     * When either side is null or empty the other array itself is returned, not a copy. A new
     * buffer is built only when both hold data, e.g. {1,2} + {3} gives {1,2,3}.
     */
    public static byte[] append(byte[] source1, byte[] source2) {
        if (source2 == null || source2.length == 0) return source1;
        if (source1 == null || source1.length == 0)
            return source2;
        byte[] buffer = new byte[source1.length + source2.length];
        System.arraycopy(source1, 0, buffer, 0, source1.length);
        System.arraycopy(source2, 0, buffer, source1.length, source2.length);
        return buffer;
    }

    /**
     * Picks rows in index order and allows repeats: indices {2,0} on a three-row array give
     * {arr[2], arr[0]}, sharing those row objects. A null or empty index yields an empty
     * float[0][0].
     */
    public static float[][] filter(float[][] arr, int[] index) {
        if (arr == null || arr.length == 0) return arr;
        float[][] target;
        if (index == null || index.length == 0) {
            target = (float[][]) Array.newInstance(float.class, 0, 0);
        } else {
            target = new float[index.length][];
            for (int i = 0; i < index.length; i++) {
                target[i] = arr[index[i]];
            }
        }
        return target;
    }


    /**
     * Trims every row to its first len values; Arrays.copyOfRange pads with zeros when a row is
     * shorter, e.g. {5,6} with len 3 becomes {5,6,0}.
     */
    public static int[][] sub(int[][] arr, int len) {
        if (arr == null || arr.length == 0) return arr;
        int[][] targetArr = new int[arr.length][];
        for (int i = 0; i < arr.length; i++) {
            targetArr[i] = Arrays.copyOfRange(arr[i], 0, len);
        }
        return targetArr;
    }

    public static void swap(byte[] arr, int index1, int index2) {
        byte tempValue = arr[index1];
        arr[index1] = arr[index2];
        arr[index2] = tempValue;
    }

    /**
     * Copies all rows into an array one longer, then shifts the rows from index onward up one slot
     * and puts source in the freed slot. Inserting R at 1 into {A,B} yields {A,R,B}. An index at
     * or past the end goes to append.
     */
    public static int[][] insert(int[][] sources, int index, int[] source) {
        if (source == null || source.length == 0) return sources;
        if (sources == null || sources.length == 0) return new int[][]{source};
        if (index >= sources.length) return append(sources, source);
        int[][] targetArr = new int[sources.length + 1][];
        for (int i = 0; i < sources.length; i++) {
            targetArr[i] = sources[i];
        }
        for (int i = index; i < targetArr.length - 1; i++) {
            targetArr[i + 1] = sources[i];
        }
        targetArr[index] = source;
        return targetArr;
    }


    /**
     * Unlike insert, an empty source row is still appended; only a null row is ignored.
     */
    public static int[][] append(int[][] sources, int[] source) {
        if (source == null) return sources;
        if (sources == null || sources.length == 0) return new int[][]{source};
        int[][] targetArr = new int[sources.length + 1][];
        for (int i = 0; i < sources.length; i++) {
            targetArr[i] = sources[i];
        }
        targetArr[sources.length] = source;
        return targetArr;
    }

    public static int[] append(int[] source1, int[] source2) {
        if (source2 == null || source2.length == 0) return source1;
        if (source1 == null || source1.length == 0)
            return source2;
        int[] buffer = new int[source1.length + source2.length];
        System.arraycopy(source1, 0, buffer, 0, source1.length);
        System.arraycopy(source2, 0, buffer, source1.length, source2.length);
        return buffer;
    }

    public static float[] append(float[] source1, float[] source2) {
        if (source2 == null || source2.length == 0) return source1;
        if (source1 == null || source1.length == 0)
            return source2;
        float[] buffer = new float[source1.length + source2.length];
        System.arraycopy(source1, 0, buffer, 0, source1.length);
        System.arraycopy(source2, 0, buffer, source1.length, source2.length);
        return buffer;
    }

    public static String toHexString(byte[] bytes) {
        if (bytes == null) return null;
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : bytes) {
            // Masking to 0..255 prints negative bytes as two digits, e.g. -1 as "ff". Values below
            // 16 get no leading zero, and every byte, the last included, is followed by a space.
            stringBuilder.append(Integer.toHexString(b & 0xff)).append(" ");
        }
        return stringBuilder.toString();
    }

}
