// Stand-in for the AAChartCore charting library (com.example.anan.aachartcore), not served by any registry:
// the tick labels of an axis (AAXAxis.labels / AAYAxis.labels). Only the members this app calls.
package com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel;

public class AALabels {

    public AAStyle style;

    public AALabels style(AAStyle prop) {
        style = prop;
        return this;
    }
}
