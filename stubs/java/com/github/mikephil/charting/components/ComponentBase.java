// Stand-in for MPAndroidChart (not served by any registry): a chart part (description, legend, axis)
// the plain line does not draw, so its settings are accepted and have no effect.
package com.github.mikephil.charting.components;

public class ComponentBase {
    public void setEnabled(boolean enabled) {
    }
}
