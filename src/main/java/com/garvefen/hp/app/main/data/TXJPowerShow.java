/*
 * Turns one raw power reading from a device into a percentage, an estimated number of days and a
 * display string. The constructor only stores the reading; invoke() must be called before the
 * getters, or they return zeros and nulls and getPowerShow gives the not-enough text.
 */
package com.garvefen.hp.app.main.data;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;

public class TXJPowerShow {
    private int power;
    private int powerValue;
    private int useDay;
    private String textUsageLen;
    private String day;

    public TXJPowerShow(int powerValue) {
        super();
        this.powerValue = powerValue;
    }

    public String getTextUsageLen() {
        return textUsageLen;
    }

    public int getUseDay() {
        return useDay;
    }

    public String getDay() {
        return day;
    }

    public int getPower() {
        return power;
    }

    public String getPowerShow(){
        // Negative days show the low-power text, zero days the not-enough text, and otherwise
        // prefix + days + suffix.
        if(useDay<0) {
            return XJKApplication.getInstance().getString(R.string.low_power);
        } else if (useDay == 0) {
            return XJKApplication.getInstance().getString(R.string.not_enough_for_one_day);
        } else {
            return textUsageLen + useDay +
                    day + "";
        }
    }

    public TXJPowerShow invoke() {
        textUsageLen = XJKApplication.getInstance().getString(R.string.about);
        // These defaults are overwritten by every branch below.
        useDay = 1;
        day = XJKApplication.getInstance().getString(R.string.sky);

        power = 0;
        // Thresholds are checked from highest down and the first match wins: for example 3700
        // fails 3730 but passes 3690, giving power 50 and useDay 3.
        if(this.powerValue >= 3988){
            power = 100;
            useDay = 7;
        }else if(this.powerValue >= 3902){
            power = 90;
            useDay = 6;
        }else if(this.powerValue >= 3835){
            power = 80;
            useDay = 5;
        }else if(this.powerValue >= 3777){
            power = 70;
            useDay = 4;
        }else if(this.powerValue >= 3730){
            power = 60;
            useDay = 4;
        }else if(this.powerValue >= 3690){
            power = 50;
            useDay = 3;
        }else if(this.powerValue >= 3662){
            power = 40;
            useDay = 2;
        }else if(this.powerValue >= 3638){
            power = 30;
            useDay = 2;
        }else if(this.powerValue >= 3606){
            power = 20;
            useDay = 1;
        }else if(this.powerValue >= 3504){
            power = 10;
            useDay = 0;
        }else{
            power = 8;
            useDay = -1;
        }
        // Returns this so that construction, invoke and a getter can be chained.
        return this;
    }
}
