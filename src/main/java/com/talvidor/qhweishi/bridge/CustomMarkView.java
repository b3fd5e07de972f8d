/*
 * Shows a chart tip at a highlighted point. refreshContent reads the reading at the entry's x
 * index from each series and shows its clock time plus one name:value-and-unit line per series.
 * getOffsetForDrawingAtPoint places the box so it stays inside the chart. Each series must hold
 * DeviceValues with display name, unit, value and origin time set, and its indices must match the
 * chart's x values, as initBattery prepares them.
 */
package com.talvidor.qhweishi.bridge;

import android.content.Context;
import android.widget.TextView;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.entity.DeviceLog;
import com.talvidor.qhweishi.entity.DeviceValue;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.List;

public class CustomMarkView extends MarkerView {
    private static final float CIRCLE_OFFSET = 10.0f;
    private static final float STROKE_WIDTH = 5.0f;
    public static final int ARROW_SIZE = 40;

    private TextView mTextTime;
    private TextView mTextValue;

    List<List<DeviceValue>> mList;
    DeviceLog mDeviceLog;

    public CustomMarkView(Context context, int layoutResource, List<List<DeviceValue>> list, DeviceLog log) {
        super(context, layoutResource);

        mList = list;
        mDeviceLog = log;
        mTextTime = findViewById(R.id.chart_time);
        mTextValue = findViewById(R.id.chart_value);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        int i = (int) e.getX();
        String time = "";
        StringBuilder result = new StringBuilder();

        for (List<DeviceValue> list : mList) {
            DeviceValue value = list.get(i);
            // Characters 11 to 18 of the origin time give the clock part of a date-T-time string.
            // With several series, the time shown comes from the last series.
            time = value.getOriginTime().substring(11, 19);
            String name = value.getDisplayName();
            String unit = value.getUnit();
            String points = value.getValue();
            result.append(name + ":" + points + unit + "\n");
        }
        mTextTime.setText("时间：" + time);
        mTextValue.setText(result.toString());
        // Measures and lays the tip out again for the new text.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
        MPPointF offset = getOffset();
        Chart chart = getChartView();
        float width = getWidth();
        float height = getHeight();

        // The box sits ARROW_SIZE below the point when posY is within the box height plus
        // ARROW_SIZE of the top, and above the point otherwise. Horizontally it is pulled fully
        // left near the right edge, centered when posX is past half its width, and otherwise
        // left-aligned at the point. For example, width 200 on a 1000-wide chart at posX 900 gives
        // an offset of -200.
        if (posY <= height + ARROW_SIZE) {
            offset.y = ARROW_SIZE;
        } else {
            offset.y = -height - ARROW_SIZE - STROKE_WIDTH;
        }

        if (posX > chart.getWidth() - width) {
            offset.x = -width;
        } else {
            offset.x = 0;

            if (posX > width / 2) {
                offset.x = -width / 2;
            }
        }

        return offset;
    }
}
