/*
 * Turns raw ECG bytes into integer samples and then into voltages, choosing between two sample
 * layouts by the inherited isEcg flag. The byte-array decode returns its input untouched, and the
 * path overload defers to ECGDecoder.
 */
package com.garvefen.hp.txj.decode;

import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.Utils;
import com.garvefen.hp.sensor.decode.ConvertAble;
import com.garvefen.hp.sensor.decode.Decoder;
import com.garvefen.hp.watch.decode.ECGDecoder;

import java.io.IOException;

public class TXJECGDecoder extends ECGDecoder implements Decoder, ConvertAble {

    private static final String TAG = "ECGDecoder-Sensor-txj";
    private static final int MAX_INDEX = 65534;
    private byte[] mCacheData = new byte[1024 << 1];
    private int mCacheLen = 0;
    private int mLastExpandCacheLen = 1024 << 1;
    private final int CACHE_SHRINK_TIMES = 1000;
    private int mCacheLenLessTimes = 0;

    @Override
    public byte[] decode(String path) throws IOException {
        return super.decode(path);
    }

    @Override
    public byte[] decode(byte[] bytes) {
        return bytes;
    }

    private void println(String s) {
        XJKLog.i(TAG, s);
    }

    @Override
    public int[] convert(byte[] data) {
        if (isEcg()) {
            int[] result = new int[data.length / 2];
            for (int i = 0; i < result.length; i++) {
                // Each pair is a big-endian signed 16-bit sample, and the short cast restores the
                // sign, so FF 38 gives -200; an odd trailing byte is dropped.
                result[i] = (short) ((data[i * 2] << 8) | (data[i * 2 + 1] & 0xff));
            }
            return result;
        } else {
            int size = data.length / 3;
            int[] result = new int[size * 2];
            for (int i = 0; i < size; i++) {
                int i3 = i * 3;
                int i2 = i * 2;
                // Three bytes carry two 12-bit samples, the first in the top 12 bits and the
                // second in the low 12, and subtracting 2048 centres them: FF F0 00 gives 4095 -
                // 2048 = 2047 and 0 - 2048 = -2048. Bytes past the last full group of three are
                // ignored.
                result[i2] = ((((data[i3] & 0xff) << 4) | data[i3 + 1] >> 4 & 0xf) - 2048);
                result[i2 + 1] = ((((data[i3 + 1] & 0xff) << 8) & 0xf00 | (data[i3 + 2] & 0xff)) - 2048);
            }
            return result;
        }
    }

    @Override
    public float[] convertToVoltage(int[] datas) {
        float[] vDatas = new float[datas.length];
        for (int i = 0; i < vDatas.length; i++) {
            vDatas[i] = Utils.toEcgVoltageWith1mvAdTxj(datas[i]);
        }
        return vDatas;
    }

    /**
     * Uses the same two layouts as convert, but passes each sample straight to
     * Utils.toEcgVoltageWith1mvAdTxj instead of storing it as an int.
     */
    @Override
    public float[] convertToVoltage(byte[] data) {
        if (isEcg()) {
            float[] result = new float[data.length / 2];
            for (int i = 0; i < result.length; i++) {
                result[i] = Utils.toEcgVoltageWith1mvAdTxj((short) ((data[i * 2] << 8) | (data[i * 2 + 1] & 0xff)));
            }
            return result;
        } else {
            int size = data.length / 3;
            float[] result = new float[size * 2];
            for (int i = 0; i < size; i++) {
                int i3 = i * 3;
                int i2 = i * 2;
                result[i2] = Utils.toEcgVoltageWith1mvAdTxj(((((data[i3] & 0xff) << 4) | data[i3 + 1] >> 4 & 0xf) - 2048));
                result[i2 + 1] = Utils.toEcgVoltageWith1mvAdTxj(((((data[i3 + 1] & 0xff) << 8) & 0xf00 | (data[i3 + 2] & 0xff)) - 2048));
            }
            return result;
        }
    }
}
