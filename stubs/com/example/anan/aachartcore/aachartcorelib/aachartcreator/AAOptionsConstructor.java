// Stand-in for the AAChartCore charting library (com.example.anan.aachartcore), not served by any registry:
// builds the AAOptions that AAChartView draws from an AAChartModel. Only the members this app calls.
package com.example.anan.aachartcore.aachartcorelib.aachartcreator;

import com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel.AAOptions;
import com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel.AATitle;
import com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel.AAXAxis;
import com.example.anan.aachartcore.aachartcorelib.aaoptionsmodel.AAYAxis;

public class AAOptionsConstructor {

    /**
     * Unlike the library, which also copies the model's series and x-axis categories into the
     * options, this stub leaves options.series and xAxis.categories null.
     */
    public static AAOptions configureChartOptions(AAChartModel aaChartModel) {
        AAOptions options = new AAOptions();
        options.chartType = aaChartModel.chartType;
        options.title = new AATitle().text(aaChartModel.title);
        options.titleFontSize = aaChartModel.titleFontSize;
        options.dataLabelsEnabled = Boolean.TRUE.equals(aaChartModel.dataLabelsEnabled);
        options.dataLabelsFontSize = aaChartModel.dataLabelsFontSize;
        options.legendEnabled = Boolean.TRUE.equals(aaChartModel.legendEnabled);
        options.touchEventEnabled = Boolean.TRUE.equals(aaChartModel.touchEventEnabled);
        options.markerRadius = aaChartModel.markerRadius;
        options.scrollablePlotArea = aaChartModel.scrollablePlotArea;
        options.xAxis = new AAXAxis().tickInterval(aaChartModel.xAxisTickInterval);
        options.yAxis = new AAYAxis()
                .visible(aaChartModel.yAxisVisible)
                .lineWidth(aaChartModel.yAxisLineWidth)
                .gridLineWidth(aaChartModel.yAxisGridLineWidth);
        return options;
    }
}
