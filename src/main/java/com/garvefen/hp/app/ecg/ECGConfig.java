/*
 * Constants for drawing ECG traces: walk speeds in points per centimetre, gains, a sample rate,
 * page counts and lead codes. LEEDS_INFO maps each lead byte to a display name by index into
 * LEEDS_NAMES, so reordering LEEDS_NAMES changes the labels. DEFAULT_LEEDS lists the same eleven
 * codes in the same order as LEEDS_NAMES.
 */
package com.garvefen.hp.app.ecg;

import com.garvefen.hp.utils.FinalMap;

public interface ECGConfig {

    /**
     * 输入电压，毫伏
     */
    float VOLTAGE = 1f;

    /**
     * 滤波延迟
     */
    int FILTER_DELAY_COUNT = 2728;

    /**
     * 1cm横坐标 = 25个点
     */
    float WALK_SPEED_25 = 25;

    /**
     * 横坐标比例
     */
    float WALK_SPEED_12 = 12.5f;

    /**
     * 1cm横坐标 = 50个点
     */
    float WALK_SPEED_50 = 50;

    /**
     * WALK_SPEED_12 is not included, so only 25 and 50 are offered.
     */
    float[] SUPPORT_WALK_SPEEDS = new float[]{WALK_SPEED_25, WALK_SPEED_50};


    /**
     * 增益对应1cm竖坐标的电压
     */
    float GAIN_2P5 = 2.5f;
    int GAIN_5 = 5;
    int GAIN_10 = 10;
    int GAIN_20 = 20;

    /**
     * 心电增益
     */
    float[] SUPPORT_GAINS = new float[]{
            GAIN_2P5,
            GAIN_5,
            GAIN_10,
            GAIN_20,
    };

    /**
     * 频率
     */
    int CO_RATE = 256;

    String[] LEEDS_NAMES = new String[]{
            "Ⅰ", "Ⅱ", "Ⅲ", "V1", "V2", "V3", "V4", "V5", "aVR", "aVL", "aVF",
    };

    byte LEEDS_1 = 0x12;
    byte LEEDS_2 = 0x32;
    byte LEEDS_3 = 0x31;

    /**
     * The V and aV entries are literals equal to LEEDS_V1 through LEEDS_AVF; changing one of those
     * constants will not update this array.
     */
    byte[] DEFAULT_LEEDS = new byte[]{
            LEEDS_1, LEEDS_2,


            LEEDS_3,

            (byte) 0x50, (byte) 0x60, (byte) 0x70, (byte) 0x80, (byte) 0x90,


            (byte) 0xAA, (byte) 0xAB, (byte) 0xAC

    };


    byte LEEDS_V1 = 0x50;
    byte LEEDS_V2 = 0x60;
    byte LEEDS_V3 = 0x70;
    /**
     * The cast is required because 0x80 is out of byte range; it is stored as -128, and the same
     * applies to the later codes from 0x90 on.
     */
    byte LEEDS_V4 = (byte) 0x80;
    byte LEEDS_V5 = (byte) 0x90;

    byte LEEDS_AVR = (byte) 0xAA;
    byte LEEDS_AVL = (byte) 0xAB;
    byte LEEDS_AVF = (byte) 0xAC;

    /**
     * Keys are the eleven lead bytes; each value is taken from LEEDS_NAMES by position.
     */
    FinalMap<Byte, String> LEEDS_INFO = new FinalMap<>(
            map -> {
                map.put(LEEDS_1, ECGConfig.LEEDS_NAMES[0]);
                map.put(LEEDS_2, ECGConfig.LEEDS_NAMES[1]);
                map.put(LEEDS_3, ECGConfig.LEEDS_NAMES[2]);
                map.put(LEEDS_V1, ECGConfig.LEEDS_NAMES[3]);
                map.put(LEEDS_V2, ECGConfig.LEEDS_NAMES[4]);
                map.put(LEEDS_V3, ECGConfig.LEEDS_NAMES[5]);
                map.put(LEEDS_V4, ECGConfig.LEEDS_NAMES[6]);
                map.put(LEEDS_V5, ECGConfig.LEEDS_NAMES[7]);
                map.put(LEEDS_AVR, ECGConfig.LEEDS_NAMES[8]);
                map.put(LEEDS_AVL, ECGConfig.LEEDS_NAMES[9]);
                map.put(LEEDS_AVF, ECGConfig.LEEDS_NAMES[10]);
            }
    );


    /**
     * Page counts a view may offer, from 1 to 5 and then 10.
     */
    int[] SUPPORT_PAGES = new int[]{
            1,
            2,
            3,
            4,
            5,
            10,
    };
}
