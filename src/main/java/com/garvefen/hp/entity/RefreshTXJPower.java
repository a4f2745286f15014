/*
 * Keeps a power reading as text and converts it to an int on demand.
 */
package com.garvefen.hp.entity;

import com.garvefen.hp.logger.XJKLog;

public class RefreshTXJPower {

    String powerValue;

    public RefreshTXJPower(String powerValue) {
        this.powerValue = powerValue;
    }

    /**
     * Returns 0 when the text is null or not a whole number, so a failed parse looks the same as a
     * reading of 0.
     */
    public int getPowerValue(){
        try {
            return  Integer.parseInt(powerValue);
        }catch (Exception e){
            e.printStackTrace();
            XJKLog.i("RefreshTXJPower", "转换贴心集电量出现异常：" + e.getLocalizedMessage());
        }
        return 0;
    }
}
