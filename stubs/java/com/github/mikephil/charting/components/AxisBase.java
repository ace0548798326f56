// Stand-in for MPAndroidChart (not served by any registry): an axis the plain line does not draw, so
// its settings are accepted and have no effect.
package com.github.mikephil.charting.components;

public class AxisBase extends ComponentBase {
    public void setDrawLabels(boolean enabled) {
    }
}
