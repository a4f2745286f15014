// Stand-in for the AAChartCore charting library (com.example.anan.aachartcore), not served by any registry:
// the text style (colour, size, weight) that AAChartView draws labels with. Only the members this app calls.
package com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel;

public class AAStyle {

    public String color;
    public Float fontSize;
    public String fontWeight;

    public AAStyle color(String prop) {
        color = prop;
        return this;
    }

    /** @param prop 字号（dp） */
    public AAStyle fontSize(Float prop) {
        fontSize = prop;
        return this;
    }

    /** @param prop "bold" 为粗体，其他为常规 */
    public AAStyle fontWeight(String prop) {
        fontWeight = prop;
        return this;
    }
}
