// Stand-in for the AAChartCore charting library (com.example.anan.aachartcore), not served by any registry:
// the text label drawn beside a plot line. Only the members this app calls.
package com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel;

public class AALabel {

    public String text;
    public AAStyle style;

    public AALabel text(String prop) {
        text = prop;
        return this;
    }

    public AALabel style(AAStyle prop) {
        style = prop;
        return this;
    }
}
