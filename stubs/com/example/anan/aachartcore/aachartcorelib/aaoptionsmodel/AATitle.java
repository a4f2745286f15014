// Stand-in for the AAChartCore charting library (com.example.anan.aachartcore), not served by any registry:
// a title text (an empty text is not drawn). Only the members this app calls.
package com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel;

public class AATitle {

    public String text;

    public AATitle text(String prop) {
        text = prop;
        return this;
    }
}
