// Stand-in for the AAChartCore charting library (com.example.anan.aachartcore), not served by any registry:
// a horizontal reference line at a y value (colour, dash, width, label, drawn above the series when zIndex > 0).
// Only the members this app calls.
package com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel;

public class AAPlotLinesElement {

    public String color;
    public String dashStyle;
    public Float width;
    public Float value;
    public Integer zIndex;
    public AALabel label;

    public AAPlotLinesElement color(String prop) {
        color = prop;
        return this;
    }

    /** @param prop "Solid" 为实线，其他（如 "Dash"）为虚线 */
    public AAPlotLinesElement dashStyle(String prop) {
        dashStyle = prop;
        return this;
    }

    public AAPlotLinesElement width(Float prop) {
        width = prop;
        return this;
    }

    public AAPlotLinesElement value(Float prop) {
        value = prop;
        return this;
    }

    public AAPlotLinesElement zIndex(Integer prop) {
        zIndex = prop;
        return this;
    }

    public AAPlotLinesElement label(AALabel prop) {
        label = prop;
        return this;
    }
}
