// Stand-in for MPAndroidChart (not served by any registry): a value axis the plain line does not
// draw; the line is scaled to its own lowest and highest value.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public void setAxisMinimum(float min) {
    }
}
