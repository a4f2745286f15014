/*
 * Static helpers that turn raw ECG sample values into voltages, picking the scale from the file
 * type and an optional coefficient. They also reverse one of these scales and decode a two-byte
 * sample.
 */
package com.garvefen.hp.sensor;

public class Utils {
    /**
     * 0.00016784667f 导联电极电压转换值（新版硬件）
     */
    private static final float CONSTANT_FOR_SENSOR_HARD_V3 = 0.00016784667f;

    /**
     * 0.00015258789f 导联电极电压转换值（极克采）
     */
    private static final float CONSTANT_FOR_SENSOR_HARD_V3_JKC = 0.00015258789f;

    /**
     * 0.00010713618f 导联电极电压转换值（带有电信号调理电路的硬件）
     */
    private static final float CONSTANT_FOR_SENSOR_HARD_V2 = 0.00010713618f;


    /**
     * @功能: 获取心电
     */
    public static int getShowEcg(int ecg) {
        // The cast selects the long overload instead of recursing, and the value comes back
        // unchanged.
        return (int) getShowEcg((long) ecg);
    }

    /**
     * @功能: 按设备类型获取心电电压值
     */
    public static float toEcgVoltageWith1mvAd(float ecg, float coefficient, int fileType) {
        // Type 34 ignores the coefficient and divides by -218. Types 24 and 26 use the 3.0 V scale
        // with the given coefficient; 44 and 46 use the same scale but pass 0, so they always take
        // the fixed constant. Every other type uses the 3.3 V scale, and the int cast on the last
        // two paths drops any fraction first.
        if (fileType == 34) {
            return toEcgVoltageWith1mvAdTxj(ecg);
        }
        if (fileType == 24 || fileType == 26) {
            return toEcgVoltageWithFileTypeExJkc(ecg, coefficient);
        }
        if (fileType == 44 || fileType == 46) {
            return toEcgVoltageWithFileTypeExJka(getShowEcg((int) ecg), 0.0f);
        }
        return toEcgVoltageWithFileTypeEx(getShowEcg((int) ecg), coefficient);
    }


    public static long getShowEcg(long ecg) {
        return ecg;
    }

    /**
     * @param ecg
     * 功能：获取心电电压值
     */
    public static float toEcgVoltage(float ecg) {
        // A full-scale 65536 maps to 3.3 / 0.47, about 7.02; toVoltageEcg applies the reverse
        // steps.
        return (ecg * 3.3f / 65536f / 0.47f);
    }

    /**
     * @param ecg
     * @return
     * @功能：获取心电电压值
     */

    public static float toEcgVoltageWith1mvAdTxj(float ecg) {
        return ecg / 218 * -1;
    }

    /**
     * @功能: 获取心电电压值（受文件类型影响）
     */
    @Deprecated
    public static float toEcgVoltageWithFileType(float ecg, int fileType) {
        // Types 2, 4 and 5 use the V2 constant; every other type, listed or not, uses V3.
        float x;
        switch (fileType) {
            case 2:
            case 4:
            case 5:
                x = ecg * CONSTANT_FOR_SENSOR_HARD_V2;
                return x;

            case 3:
            case 6:
            case 7:
                x = ecg * CONSTANT_FOR_SENSOR_HARD_V3;
                return x;

            default:
                x = ecg * CONSTANT_FOR_SENSOR_HARD_V3;
                return x;
        }
    }

    /**
     * 增加心电系数功能后传入心电系数返回电压
     *
     * @param ecg
     * @param coefficient
     * @return
     */
    public static float toEcgVoltageWithFileTypeEx(float ecg, float coefficient) {
        // A coefficient within 1e-7 of zero counts as absent, so the fixed constant is used and
        // nothing is divided by zero. Otherwise 65536 with coefficient 1 gives 3.3.
        if (coefficient > -0.0000001 && coefficient < 0.0000001) {
            return ecg * CONSTANT_FOR_SENSOR_HARD_V3;
        } else {
            return ((ecg * 3.3f / 65536f) / coefficient); //针对新责硬件
        }
    }

    /**
     * 增加心电系数功能后传入心电系数返回电压
     *
     * @param ecg         原始ad值
     * @param coefficient 心电系数
     * @return 单位 V
     */
    public static float toEcgVoltageWithFileTypeExJka(float ecg, float coefficient) {
        if (coefficient > -0.0000001 && coefficient < 0.0000001) {
            return ecg * CONSTANT_FOR_SENSOR_HARD_V3_JKC;
        } else {
            return ((ecg * 3.0f / 65536f) / coefficient); //针对新责硬件
        }
    }

    public static float toEcgVoltageWithFileTypeExJkc(float ecg, float coefficient) {
        if (coefficient > -0.0000001 && coefficient < 0.0000001) {
            return ecg * CONSTANT_FOR_SENSOR_HARD_V3_JKC;
        } else {
            return ((ecg * 3.0f / 65536f) / coefficient); //针对新责硬件
        }
    }

    /**
     * @param voltageEcg
     * @return
     * @功能：由心电电压获取对应的心电值
     */
    public static float toVoltageEcg(float voltageEcg) {
        return (voltageEcg / 3.3f * 65536f * 0.47f);
    }


    public static int getEcg(int high, int low) {
        // Joins the bytes into 0 to 65535, subtracts 32768 and inverts the bits. High 0x80 with
        // low 0x00 gives 0, then -1; high 0x00 with low 0x00 gives -32768, then 32767.
        int integer = ((high & 0x00ff) << 8) | (low & 0xff);
        integer = integer - 32768;
        return (short) (~integer);
    }

}
