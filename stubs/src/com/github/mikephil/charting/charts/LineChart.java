/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), a renderer that no registry serves:
 * it keeps what the code sets and draws each data set as a plain line.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Each set is drawn as straight segments scaled to the data's own minimum and maximum, at entry x
 * times one step across the width. The Y axes, legend and description are kept but never drawn,
 * and no marker appears on a touch, whereas MPAndroidChart draws all of these.
 */
public class LineChart extends Chart {

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final Transformer mTransformer = new Transformer();
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private XAxisRenderer mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mTransformer);
    private LineData mData;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    /**
     * The argument is ignored and both sides share one transformer, whereas MPAndroidChart returns
     * a separate one for the left and the right axis.
     */
    public Transformer getTransformer(YAxis.AxisDependency which) {
        return mTransformer;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) {
        mXAxisRenderer = renderer;
    }

    /** Keeps the data; each set's label and values also become what the chart says it shows. */
    public void setData(LineData data) {
        mData = data;
        StringBuilder said = new StringBuilder();
        for (LineDataSet set : data.getDataSets()) {
            said.append(set.getLabel()).append(':');
            for (Entry entry : set.getEntries()) {
                said.append(' ').append(entry.getY());
            }
            said.append('\n');
        }
        setContentDescription(said.toString().trim());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float bottom = getHeight() - 24 - mExtraBottomOffset;
        if (mData == null || mData.getDataSets().isEmpty()) {
            mLinePaint.setColor(Color.GRAY);
            canvas.drawText(mNoDataText, 8, getHeight() / 2f, mLinePaint);
            return;
        }
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        int count = 1;
        for (LineDataSet set : mData.getDataSets()) {
            count = Math.max(count, set.getEntries().size());
            for (Entry entry : set.getEntries()) {
                min = Math.min(min, entry.getY());
                max = Math.max(max, entry.getY());
            }
        }
        float span = max > min ? max - min : 1;
        float step = getWidth() / (float) Math.max(1, count - 1);
        for (LineDataSet set : mData.getDataSets()) {
            mLinePaint.setColor(set.getColor());
            mLinePaint.setStrokeWidth(set.getLineWidth());
            Entry last = null;
            for (Entry entry : set.getEntries()) {
                if (last != null) {
                    canvas.drawLine(last.getX() * step, bottom - (last.getY() - min) / span * bottom,
                            entry.getX() * step, bottom - (entry.getY() - min) / span * bottom, mLinePaint);
                }
                last = entry;
            }
        }
        mXAxisRenderer.renderAxisLabels(canvas, count, step, bottom + 12);
    }
}
