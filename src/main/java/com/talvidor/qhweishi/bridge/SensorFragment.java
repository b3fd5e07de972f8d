/*
 * Shows the recent X, Y and Z angle readings of one device as three stacked line charts inside a
 * scrolling column built in code. newInstance puts the bridge and device into the fragment
 * arguments, and onCreateView builds the views, reads them back and calls initData, which sets the
 * title and starts a worker thread. That thread posts a JSON query with the user's token, and
 * parseLog fills mValuesX, mValuesY and mValuesZ from the first three entries of data.pointData.
 * The three charts are then drawn on the main thread, each plotting at most the last 20 values
 * against their position, and CustomXAxisRenderer draws each time label on two lines.
 */
package com.talvidor.qhweishi.bridge;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.talvidor.qhweishi.base.ConfigFile;
import com.talvidor.qhweishi.entity.Bridge;
import com.talvidor.qhweishi.entity.Device;
import com.talvidor.qhweishi.entity.DeviceLog;
import com.talvidor.qhweishi.entity.DeviceValue;
import com.talvidor.qhweishi.entity.User;
import com.talvidor.qhweishi.entity.lab.UserLab;
import com.talvidor.qhweishi.utils.TimeUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 显示折线图Fragment
 */
public class SensorFragment extends Fragment {

    // 桥参数键
    private static final String BRIDGE_ARGS = "bridge_args";
    // 传感器参数键
    private static final String SENSOR_ARGS = "sensor_args";
    private DeviceLog mDeviceLog;
    // 定义图标X为x轴
    private LineChart mChartX;
    // 定义图标Y位个y轴
    private LineChart mChartY;
    // 定义图标Z为z轴
    private LineChart mChartZ;
    // 设备名字
    private TextView mDeviceNameTitle;
    // 绑定的桥
    private Bridge mBridge;
    // 设备单元
    private Device mDevice;
    // 设备数据单元
    private List<DeviceValue> mValuesX = new ArrayList<>();
    /**
     * Filled the same way as mValuesX, from the second and third point entries. All three lists
     * are written on the worker thread and read afterwards on the main thread.
     */
    private List<DeviceValue> mValuesY = new ArrayList<>();
    private List<DeviceValue> mValuesZ = new ArrayList<>();
    /**
     * Supplies the Authorization token for the sensor log request.
     */
    private User mUser;
    // 静态方法创建对象
    public static Fragment newInstance(Bridge bridge , Device device){
        Bundle args = new Bundle();
        args.putSerializable(BRIDGE_ARGS, bridge);
        args.putSerializable(SENSOR_ARGS,device);

        SensorFragment fragment = new SensorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 使用 ScrollView 作为容器，以支持滚动
        ScrollView scrollView = new ScrollView(getContext());
        // The scroll view is the root returned to the host, and the column inside it grows with
        // the three fixed-height charts.
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // 在 ScrollView 内部添加布局内容
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // 16dp on each side, which dp2px turns into pixels for this screen, e.g. 32px at density
        // 2.0.
        linearLayout.setPadding(dp2px(16), dp2px(16), dp2px(16), dp2px(16));
        scrollView.addView(linearLayout);

        // 1. 设备名标题
        mDeviceNameTitle = new TextView(getContext());
        mDeviceNameTitle.setTextSize(18);
        mDeviceNameTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        mDeviceNameTitle.setTextColor(Color.BLACK);
        mDeviceNameTitle.setGravity(Gravity.CENTER);
        mDeviceNameTitle.setPadding(0, 0, 0, dp2px(16));
        linearLayout.addView(mDeviceNameTitle);

        // 统一图表高度
        final int CHART_HEIGHT = dp2px(250);

        // 2. X轴图表
        mChartX = new LineChart(getContext());
        // Each chart gets its own params object; the Y and Z charts then add a 20dp top margin to
        // theirs.
        LinearLayout.LayoutParams chartParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                CHART_HEIGHT
        );
        mChartX.setLayoutParams(chartParams);
        linearLayout.addView(mChartX);

        // 3. Y轴图表
        mChartY = new LineChart(getContext());
        LinearLayout.LayoutParams chartYParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                CHART_HEIGHT
        );
        // 调整上下间距
        chartYParams.topMargin = dp2px(20);
        mChartY.setLayoutParams(chartYParams);
        linearLayout.addView(mChartY);

        // 4. Z轴图表
        mChartZ = new LineChart(getContext());
        LinearLayout.LayoutParams chartZParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                CHART_HEIGHT
        );
        chartZParams.topMargin = dp2px(20);
        mChartZ.setLayoutParams(chartZParams);
        linearLayout.addView(mChartZ);

        // The arguments are read after the views exist because initData writes the device name
        // into the title at once. getArguments is only set when the fragment comes from
        // newInstance.
        mUser = UserLab.getUser(getActivity() , null);
        mBridge = (Bridge) getArguments().getSerializable(BRIDGE_ARGS);
        mDevice = (Device) getArguments().getSerializable(SENSOR_ARGS);
        // Called from onCreateView, so the data is fetched again each time the view is rebuilt.
        initData();

        // 最后返回的是外层的 ScrollView
        return scrollView;
    }

    /**
     * Only the title is set on the calling thread, while the request and parsing run on a new
     * thread. Any failure there just prints a stack trace and leaves the charts unset.
     */
    private void initData(){
        mDeviceNameTitle.setText("设备名: " + mDevice.getName());

        // 执行网络请求
        new Thread(() -> {
            try {
                String jsonResult = sensorUrl();
                parseLog(jsonResult);

                // When the fragment is no longer attached there is no activity to post to, so the
                // charts are skipped.
                if(getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    setupSingleChart(mChartX, mValuesX, "X轴角度", Color.BLUE);
                    setupSingleChart(mChartY, mValuesY, "Y轴角度", Color.parseColor("#00CC00"));
                    setupSingleChart(mChartZ, mValuesZ, "Z轴角度", Color.RED);
                });

            }catch (Exception e){
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Asks for 100 records of this device between the start and end times from TimeUtils, although
     * the charts show only the last 20 of each axis. The call blocks until the body is read, so it
     * must stay off the main thread.
     */
    private String sensorUrl() throws Exception{
        JSONObject data = new JSONObject();
        data.put("count", 100);
        data.put("deviceSeq", mDevice.getDeviceSeq());
        data.put("startTime", TimeUtils.getStartTime());
        data.put("endTime", TimeUtils.getEndTime());

        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data.toString());

        Request request = new Request.Builder()
                .url(ConfigFile.SENSOR_LOG_URL)
                .post(requestBody)
                .addHeader("Authorization", mUser.getToken())
                .build();
        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    // 解析返回的点位数据
    private void parseLog(String result){
        // Clearing first means an axis with no matching entry in the response ends up as an empty
        // list, and its chart shows the no-data text.
        mDeviceLog = new DeviceLog();
        mValuesX.clear();
        mValuesY.clear();
        mValuesZ.clear();

        // The expected shape is data.pointData as an array whose entries 0, 1 and 2 hold the X, Y
        // and Z series.
        JSONObject root = JSONUtil.parseObj(result).getJSONObject("data");

        // Checking the text form for a leading bracket keeps getJSONArray from being called on a
        // pointData that is not an array.
        if(root.get("pointData") != null && root.get("pointData").toString().startsWith("[")){
            JSONArray pointData = root.getJSONArray("pointData");

            // Entries are used by position: a two-entry array fills X and Y and leaves Z empty,
            // and entries past the third are ignored.
            if(pointData.size() > 0){
                mValuesX = parseValuesFromJson(pointData.getJSONObject(0));
            }
            if(pointData.size() > 1){
                mValuesY = parseValuesFromJson(pointData.getJSONObject(1));
            }
            if(pointData.size() > 2){
                mValuesZ = parseValuesFromJson(pointData.getJSONObject(2));
            }
        }
    }

    /**
     * Keeps value and originTime as strings in response order; a node without a values array gives
     * an empty list.
     */
    private List<DeviceValue> parseValuesFromJson(JSONObject pointNode){
        List<DeviceValue> list = new ArrayList<>();
        if(pointNode.get("values") != null && pointNode.get("values").toString().startsWith("[")){
            JSONArray valuesArray = pointNode.getJSONArray("values");
            for (int i = 0; i < valuesArray.size(); i++){
                JSONObject element = valuesArray.getJSONObject(i);
                DeviceValue value = new DeviceValue();
                value.setValue(element.getStr("value"));
                value.setOriginTime(element.getStr("originTime"));
                list.add(value);
            }
        }
        return list;
    }

    // 封装图表的绘制逻辑
    private void setupSingleChart(LineChart chart, List<DeviceValue> originList, String label, int color){
        // 1. 截取数据
        final List<DeviceValue> list = limitTo20(originList);
        if(list.isEmpty()){
            chart.setNoDataText("暂无 " + label + " 数据");
            chart.invalidate();
            return;
        }

        // 2. 准备数据集
        List<Entry> entries = new ArrayList<>();
        // The x coordinate is the index in the trimmed list, not the time. A value that fails to
        // parse is plotted as 0, so "1.5" and "abc" give points (0, 1.5) and (1, 0).
        for(int i=0; i<list.size(); i++){
            float val = 0;
            try{ val = Float.parseFloat(list.get(i).getValue()); } catch (Exception ignored) {}
            entries.add(new Entry(i, val));
        }

        LineDataSet dataSet = new LineDataSet(entries, label);
        dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        dataSet.setDrawFilled(true);
        dataSet.setLineWidth(2f);
        dataSet.setValueTextSize(8f);
        dataSet.setColor(color);
        dataSet.setCircleColor(color);
        dataSet.setValueTextColor(color);

        LineData lineData = new LineData(dataSet);

        // 3. 样式设置
        chart.getDescription().setEnabled(false);
        chart.setData(lineData);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisLineWidth(2f);
        xAxis.setTextSize(8f);

        // 为换行文字预留高度，防止时间标签被截断
        chart.setExtraBottomOffset(16f);

        // 使用自定义渲染器以支持换行
        chart.setXAxisRenderer(new CustomXAxisRenderer(chart.getViewPortHandler(), chart.getXAxis(), chart.getTransformer(YAxis.AxisDependency.LEFT)));

        // Maps an x index back to the originTime of that same trimmed list, so labels line up with
        // the plotted points.
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // The axis value is cast down to an index; anything outside the list, or without a
                // time, gets an empty label.
                int i = (int) value;
                if(i >= 0 && i < list.size()){
                    String time = list.get(i).getOriginTime();
                    if(time != null){
                        // 将 'T' 替换为换行符，显示完整时间
                        return time.replace("T", "\n");
                    }
                }
                return "";
            }
        });

        // Only the left axis is drawn, with the same 2f line width as the x axis.
        chart.getAxisLeft().setAxisLineWidth(2f);
        chart.getAxisRight().setEnabled(false);

        // Redraws with the new data and settings.
        chart.invalidate();
    }

    // 内部类：自定义渲染器，支持文字换行
    private static class CustomXAxisRenderer extends XAxisRenderer {

        public CustomXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
            super(viewPortHandler, xAxis, trans);
        }

        /**
         * Draws each piece of the label a further text height lower: at a 20px text size, a
         * two-line label has its lines at y and y + 20.
         */
        @Override
        protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
            // 拆分换行符
            String[] lines = formattedLabel.split("\n");
            for (int i = 0; i < lines.length; i++) {
                float lineY = y + (i * mAxisLabelPaint.getTextSize());
                // 逐行绘制，旋转由 Utils.drawXAxisValue 处理
                Utils.drawXAxisValue(c, lines[i], x, lineY, mAxisLabelPaint, anchor, angleDegrees);
            }
        }
    }

    // 辅助方法：只取最后20条
    private List<DeviceValue> limitTo20(List<DeviceValue> originList){
        // A null list becomes an empty one, and 20 or fewer values come back unchanged. 35 values
        // give a view of indices 15 to 34 of the original list.
        if(originList == null) return new ArrayList<>();
        if(originList.size() > 20){
            return originList.subList(originList.size() - 20, originList.size());
        }
        return originList;
    }

    // 辅助方法：dp转像素
    private int dp2px(float dpValue) {
        // Needs the fragment attached, since it reads the display metrics from its resources; the
        // result is truncated to whole pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
    }

}
