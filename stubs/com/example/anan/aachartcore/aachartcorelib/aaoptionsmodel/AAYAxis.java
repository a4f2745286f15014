// Stand-in for the AAChartCore charting library (com.example.anan.aachartcore), not served by any registry:
// the y axis: fixed tick positions, plot lines, title, label style, axis and grid line widths.
// Only the members this app calls.
package com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel;

public class AAYAxis {

    public Boolean visible;
    public Float lineWidth;
    public Float gridLineWidth;
    public Object[] tickPositions;
    public AAPlotLinesElement[] plotLines;
    public AATitle title;
    public AALabels labels = new AALabels();

    public AAYAxis visible(Boolean prop) {
        visible = prop;
        return this;
    }

    public AAYAxis lineWidth(Float prop) {
        lineWidth = prop;
        return this;
    }

    public AAYAxis gridLineWidth(Float prop) {
        gridLineWidth = prop;
        return this;
    }

    /** @param prop 数值刻度，y 轴范围取其最小到最大值 */
    public AAYAxis tickPositions(Object[] prop) {
        tickPositions = prop;
        return this;
    }

    public AAYAxis plotLines(AAPlotLinesElement[] prop) {
        plotLines = prop;
        return this;
    }

    public AAYAxis title(AATitle prop) {
        title = prop;
        return this;
    }
}
