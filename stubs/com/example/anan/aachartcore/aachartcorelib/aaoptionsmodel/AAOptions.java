// Stand-in for the AAChartCore charting library (com.example.anan.aachartcore), not served by any registry:
// the complete chart description that AAChartView draws: chart type and look (copied from AAChartModel by
// AAOptionsConstructor), the axes and the series. Only the members this app and AAChartView use.
package com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel;

import com.example.anan.aachartcore.aachartcorelib.aachartcreator.AASeriesElement;

public class AAOptions {

    /** "column" 画柱状图，其他类型画折线 */
    public String chartType;
    public AATitle title;
    public Float titleFontSize;
    public boolean dataLabelsEnabled;
    public Float dataLabelsFontSize;
    public boolean legendEnabled;
    public boolean touchEventEnabled;
    public Float markerRadius;
    public AAScrollablePlotArea scrollablePlotArea;
    public AAXAxis xAxis;
    public AAYAxis yAxis;
    public AASeriesElement[] series;
}
