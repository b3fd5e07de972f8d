/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), a renderer that no registry serves:
 * it keeps what the code sets and draws each data set as a plain line.
 */
package com.github.mikephil.charting.components;

public abstract class AxisBase {
    protected boolean mEnabled = true;
    protected float mAxisLineWidth = 1f;
    protected float mTextSize = 10f;
    protected float mAxisMinimum;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setAxisLineWidth(float width) {
        mAxisLineWidth = width;
    }

    public void setTextSize(float size) {
        mTextSize = size;
    }

    public void setAxisMinimum(float minimum) {
        mAxisMinimum = minimum;
    }
}
