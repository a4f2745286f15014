// Stand-in for the AAChartCore charting library (com.example.anan.aachartcore), not served by any registry:
// the basic chart settings from which AAOptionsConstructor builds an AAOptions. Only the members this app calls.
package com.example.anan.aachartcore.aachartcorelib.aachartcreator;

import com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel.AAScrollablePlotArea;

public class AAChartModel {

    /**
     * Every field starts as null and no constructor fills in defaults, so any option a caller
     * never sets stays null. The library's AAChartModel constructor sets defaults such as a line
     * chart type.
     */
    public String chartType;
    public String title;
    public Float titleFontSize;
    public Boolean dataLabelsEnabled;
    public Float dataLabelsFontSize;
    public Boolean legendEnabled;
    public Boolean touchEventEnabled;
    public Float markerRadius;
    public String markerSymbolStyle;
    public AAScrollablePlotArea scrollablePlotArea;
    public Boolean yAxisVisible;
    public Float yAxisLineWidth;
    public Float yAxisGridLineWidth;
    public Integer xAxisTickInterval;
    public String zoomType;

    /** @param prop "column" 柱状图，其他（如 "line"）折线图 */
    public AAChartModel chartType(String prop) {
        chartType = prop;
        return this;
    }

    public AAChartModel title(String prop) {
        title = prop;
        return this;
    }

    public AAChartModel titleFontSize(Float prop) {
        titleFontSize = prop;
        return this;
    }

    public AAChartModel dataLabelsEnabled(Boolean prop) {
        dataLabelsEnabled = prop;
        return this;
    }

    public AAChartModel dataLabelsFontSize(Float prop) {
        dataLabelsFontSize = prop;
        return this;
    }

    public AAChartModel legendEnabled(Boolean prop) {
        legendEnabled = prop;
        return this;
    }

    public AAChartModel touchEventEnabled(Boolean prop) {
        touchEventEnabled = prop;
        return this;
    }

    public AAChartModel markerRadius(Float prop) {
        markerRadius = prop;
        return this;
    }

    public AAChartModel markerSymbolStyle(String prop) {
        markerSymbolStyle = prop;
        return this;
    }

    public AAChartModel scrollablePlotArea(AAScrollablePlotArea prop) {
        scrollablePlotArea = prop;
        return this;
    }

    public AAChartModel yAxisVisible(Boolean prop) {
        yAxisVisible = prop;
        return this;
    }

    public AAChartModel yAxisLineWidth(Float prop) {
        yAxisLineWidth = prop;
        return this;
    }

    public AAChartModel yAxisGridLineWidth(Float prop) {
        yAxisGridLineWidth = prop;
        return this;
    }

    public AAChartModel xAxisTickInterval(Integer prop) {
        xAxisTickInterval = prop;
        return this;
    }

    public AAChartModel zoomType(String prop) {
        zoomType = prop;
        return this;
    }
}
