/*
 * Plain holder for a chart type and a title, without behaviour.
 */
package com.garvefen.hp.app.hisdata.bloodpressure;

public class BloodSetTitleEvent {
    public int chartType;
    public String title;
}
