// Stand-in for the AAChartCore charting library (com.example.anan.aachartcore), not served by any registry:
// what AAChartView reports while the finger moves over the chart: the category under the finger and its index.
// Only the members this app calls.
package com.example.anan.aachartcore.aachartcorelib.aachartcreator;

public class AAMoveOverEventMessageModel {

    public String category;
    public int index;

    @Override
    public String toString() {
        return "AAMoveOverEventMessageModel{category=" + category + ", index=" + index + "}";
    }
}
