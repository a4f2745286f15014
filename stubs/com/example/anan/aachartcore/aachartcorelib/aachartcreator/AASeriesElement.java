// Stand-in for the AAChartCore charting library (com.example.anan.aachartcore), not served by any registry:
// one data series (name shown in the legend, colour, line width, values; a null value is a gap).
// Only the members this app calls.
package com.example.anan.aachartcore.aachartcorelib.aachartcreator;

public class AASeriesElement {

    public String name;
    public String color;
    public Float lineWidth;
    public Object[] data;

    public AASeriesElement name(String prop) {
        name = prop;
        return this;
    }

    /** @param prop 颜色，如 "#ffa3a2" */
    public AASeriesElement color(String prop) {
        color = prop;
        return this;
    }

    public AASeriesElement lineWidth(Float prop) {
        lineWidth = prop;
        return this;
    }

    /** @param prop 每个分类一个数值（Number），null 表示该处无数据 */
    public AASeriesElement data(Object[] prop) {
        data = prop;
        return this;
    }
}
