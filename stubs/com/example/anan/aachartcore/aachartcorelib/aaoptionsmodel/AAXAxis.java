// Stand-in for the AAChartCore charting library (com.example.anan.aachartcore), not served by any registry:
// the x axis: category names, label style, tick width and label interval. Only the members this app calls.
package com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel;

public class AAXAxis {

    public String[] categories;
    public AALabels labels = new AALabels();
    public Float tickWidth;
    public Integer tickInterval;

    public AAXAxis tickWidth(Float prop) {
        tickWidth = prop;
        return this;
    }

    /** @param prop 每隔几个分类显示一个标签 */
    public AAXAxis tickInterval(Integer prop) {
        tickInterval = prop;
        return this;
    }
}
