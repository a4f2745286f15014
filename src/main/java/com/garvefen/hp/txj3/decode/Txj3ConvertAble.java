package com.garvefen.hp.txj3.decode;

import android.util.Log;

import com.garvefen.hp.sensor.Utils;
import com.garvefen.hp.sensor.decode.ConvertAble;
import com.garvefen.hp.utils.ArrayUtils;

public class Txj3ConvertAble extends BaseDecodeInfo implements ConvertAble {

    public float[][] convertToMultiVoltage(byte[] data) {
        return convertToMultiVoltage(convertMulti(data, Integer.MAX_VALUE));
    }

    public float[][] convertToMultiVoltage(int[][] values) {
        float[][] voltage = new float[values.length][];
        // Gain 300, for example, gives a factor of 0.3 for every count.
        float gainFactor = gain / 1000f;

        for (int i = 0; i < values.length; i++) {
            int[] m = values[i];
            float[] f = new float[m.length];
            for (int j = 0; j < values[i].length; j++) {
                f[j] = Utils.toEcgVoltageWithFileTypeExJka(Utils.getShowEcg(m[j]), gainFactor);
            }
            voltage[i] = f;
        }
        return voltage;
    }

    public int[][] convertMulti(byte[] data) {
        return convertMulti(data, Integer.MAX_VALUE);
    }

    public int[][] convertMulti(byte[] data, int maxChannel) {
        float hz = fEcgSample;
        int channelC = channel;
        byte bitLen = channelBits;
        int bytes = bitLen / 8;
        //秒数
        int sec = data.length / (int) (bytes * hz * channelC);
        Log.e("ECG", "信息：" + channelC + "," + hz + "," + bytes + "," + data.length);
        // Rows are min(channel, maxChannel) and columns cover whole seconds only: at 250 Hz, 2
        // bytes and 3 channels a second is 1500 bytes, so 4000 bytes give 2 seconds of 500 samples
        // and the last 1000 bytes are dropped.
        int[][] result = new int[channelC > maxChannel ? maxChannel : channelC][(int) (sec * hz)];

        for (int i = 0; i < result.length; i++) {
            int bitOffset = i * bytes;
            for (int j = 0; j < result[i].length; j++) {
                // Sample j of channel i starts at j × channel × bytes + i × bytes; with 3 channels
                // of 2 bytes, channel 1 sample 2 starts at byte 14.
                int offset = j * channelC * bytes + bitOffset;
                if (bytes == 2) {
                    // Unsigned big-endian values are centred by subtracting a fixed offset (32768
                    // for 2 bytes, 127 for 1, 8388607 for 3), so 0x8000 becomes 0; any other width
                    // is read as a signed 4-byte integer with no offset.
                    result[i][j] = ((((data[offset] & 0xff) << 8) | (data[++offset] & 0xff))) - 32768;
                } else if (bytes == 1) {
                    result[i][j] = ((data[offset] & 0xff)) - 127;
                } else if (bytes == 3) {
                    result[i][j] = ((((((data[offset] & 0xff)) << 16) | (data[++offset] & 0xff) << 8) | (data[++offset] & 0xff))) - 8388607;
                } else {
                    result[i][j] = (((data[offset] & 0xff) << 24) | (data[++offset] & 0xff) << 16) | ((data[++offset] & 0xff) << 8) | (data[++offset] & 0xff);
                }
            }
        }

        // Derived leads are only tried when the lead list has a code for every channel; the code
        // treats a search result of -1 as a missing lead.
        if (leedsPoles != null && channelC <= leedsPoles.length) {
            int I = ArrayUtils.search(leedsPoles, (byte) 18);//I导联
            int II = ArrayUtils.search(leedsPoles, (byte) 50);//II导联
            int III = ArrayUtils.search(leedsPoles, (byte) 49);//III 导联
            if (maxChannel > I && maxChannel > II) {

                if (III != -1 && maxChannel <= III) {
                    III = -1;
                }

                // The three derived codes are appended only while the list is exactly channel
                // long, so a repeat call does not grow it again.
                if (leedsPoles.length == channelC) {
                    leedsPoles = ArrayUtils.append(leedsPoles, new byte[]{-86, -85, -84});
                }
                //I、II导联都存在时追加aVR、aVL、aVF导联
                if (I != -1 && II != -1) {
                    int[] i = result[I];
                    int[] ii = result[II];
                    int[] iii = III != -1 ? result[III] : null;
                    // Without a usable lead III row it is computed as II − I.
                    if (iii == null) {
                        iii = new int[(i.length)];
                        for (int j = 0; j < iii.length; j++) {
                            iii[j] = (ii[j]) - i[j];
                        }
                    }

                    //aVR=-(I+II)/2
                    leedsPoles[channelC++] = -86;
                    int[] avR = new int[i.length];
                    for (int j = 0; j < avR.length; j++) {
                        // Integer division truncates toward zero: I = 3 and II = 4 give −7 / 2 =
                        // −3.
                        avR[j] = -(i[j] + ii[j]) / 2;
                    }
                    result = ArrayUtils.append(result, avR);

                    //aVL=(I-III)/2
                    leedsPoles[channelC++] = -85;
                    int[] avL = new int[i.length];
                    for (int j = 0; j < avL.length; j++) {
                        avL[j] = (i[j] - iii[j]) / 2;
                    }
                    result = ArrayUtils.append(result, avL);

                    //aVF=(II+III)/2
                    leedsPoles[channelC++] = -84;
                    int[] avF = new int[ii.length];
                    for (int j = 0; j < avF.length; j++) {
                        avF[j] = (ii[j] + iii[j]) / 2;
                    }
                    result = ArrayUtils.append(result, avF);
                }
                // Holds channel + 3 when the derived rows were added and the plain channel count
                // otherwise.
                appendChannel = (byte) channelC;
            }


        }


        return result;

    }

    @Override
    public int[] convert(byte[] data) {
        return convertMulti(data, 1)[0];
    }

    @Override
    public float[] convertToVoltage(int[] values) {
        return convertToMultiVoltage(new int[][]{values})[0];
    }

    @Override
    public float[] convertToVoltage(byte[] data) {
        return convertToMultiVoltage(convertMulti(data, 1))[0];
    }
}
