/*
 * Rounds a float to two decimals with banker's rounding, returning either a float or a plain
 * string.
 */
package com.garvefen.hp.utils;

import java.math.BigDecimal;

/**
 * 关于金钱的舍入
 */
public class MoneyRound {
    public static float floatScaleToFloat(float sourceFloat) {
        // The BigDecimal holds the float's exact binary value; 0.125f is exact and rounds
        // half-even to 0.12.
        return new BigDecimal(sourceFloat).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
    }

    public static String floatScaleToString(float sourceFloat) {
        return new BigDecimal(sourceFloat).
                setScale(2,BigDecimal.ROUND_HALF_EVEN).toPlainString();
    }

}
