// Stand-in for the AAChartCore charting library (com.example.anan.aachartcore), not served by any registry:
// the minimum plot width (px) beyond which the chart scrolls horizontally, and the initial scroll position
// (0 = left edge, 1 = right edge). Only the members this app calls.
package com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel;

public class AAScrollablePlotArea {

    public Integer minWidth;
    public Float scrollPositionX;

    public AAScrollablePlotArea minWidth(Integer prop) {
        minWidth = prop;
        return this;
    }

    public AAScrollablePlotArea scrollPositionX(Float prop) {
        scrollPositionX = prop;
        return this;
    }
}
