/*
 * Shows the measuring points of one device under a bridge as a list of line charts. newInstance
 * stores the Bridge and Device in the fragment arguments, and onCreateView reads them back, binds
 * an adapter over the still-empty list and calls initData. initData fills the header text, then on
 * a worker thread posts a JSON query with batteryUrl, turns the reply into DeviceLog objects with
 * parseBattery, and swaps in a new adapter on the UI thread. Each row's BatteryHolder draws one
 * DeviceLog's recent values as a cubic line chart whose x-axis renderer can draw labels on several
 * lines.
 */
package com.talvidor.qhweishi.bridge;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.talvidor.qhweishi.R;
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
 *
 * 在线巡视桥接设备电量
 */

public class BatteryFragment extends Fragment {
    /**
     * Argument keys under which newInstance stores the Device and the Bridge; onCreateView reads
     * them back with the same keys.
     */
    private static final String BATTERY_ARGS = "battery_args";
    private static final String BRIDGE_ARGS = "bridge_args";
    private Bridge mBridge;
    private Device mDevice;
    /**
     * Replaced, not cleared, by parseBattery on the worker thread, so an adapter holding the old
     * list keeps its old contents until a new adapter is built from this field.
     */
    private List<DeviceLog> mDeviceLogs = new ArrayList<>();
    /**
     * Source of the token sent as the Authorization header in batteryUrl.
     */
    private User mUser;
    private TextView mBatteryName;
    private TextView mBatteryCode;
    private TextView mBatterySeq;
    private TextView mBatteryBridge;
    private TextView mBatteryInstallBy;
    private RecyclerView mBatteryRecyclerView;
    private BatteryAdapter mBatteryAdapter;
    public BatteryFragment() {
    }

    /**
     * Passes the bridge and device through the fragment arguments rather than fields, so the
     * framework can restore them when it recreates the fragment; both must be Serializable to go
     * into the Bundle.
     */
    public static Fragment newInstance(Bridge bridge, Device device) {
        Bundle args = new Bundle();
        args.putSerializable(BRIDGE_ARGS,bridge);
        args.putSerializable(BATTERY_ARGS,device);
        BatteryFragment batteryFragment = new BatteryFragment();
        batteryFragment.setArguments(args);
        return batteryFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_battery, container, false);
        mBatteryBridge = view.findViewById(R.id.battery_bridge);
        mBatteryCode = view.findViewById(R.id.battery_code);
        mBatteryName = view.findViewById(R.id.battery_name);
        mBatterySeq = view.findViewById(R.id.battery_seq);
        mBatteryInstallBy = view.findViewById(R.id.battery_install_by);
        mBatteryRecyclerView = view.findViewById(R.id.battery_recyclerview);
        mUser = UserLab.getUser(getActivity(),null);
        // Precondition: the fragment was created with newInstance, because mBridge and mDevice
        // come only from these arguments.
        mBridge = (Bridge) getArguments().getSerializable(BRIDGE_ARGS);
        mDevice = (Device) getArguments().getSerializable(BATTERY_ARGS);
        mBatteryRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts with the still-empty list so the RecyclerView has an adapter before the network
        // reply arrives.
        mBatteryAdapter = new BatteryAdapter(mDeviceLogs);
        mBatteryRecyclerView.setAdapter(mBatteryAdapter);
        initData();
        return view;
    }

    /**
     * Header text is set at once from the arguments. The log data needs network I/O, which Android
     * does not allow on the main thread, so it is fetched on a new thread and only the adapter
     * swap is posted back with runOnUiThread.
     */
    private void initData() {
        mBatteryBridge.setText(mBridge.getCode());
        mBatteryCode.setText(mDevice.getCode());
        mBatteryName.setText(mDevice.getName());
        mBatterySeq.setText(mDevice.getDeviceSeq());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String  json = batteryUrl();
                    parseBattery(json);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A new adapter is needed because parseBattery assigned a fresh list
                            // to mDeviceLogs; the adapter made in onCreateView still points to the
                            // earlier empty list.
                            mBatteryAdapter = new BatteryAdapter(mDeviceLogs);
                            mBatteryRecyclerView.setAdapter(mBatteryAdapter);
                            mBatteryAdapter.notifyDataSetChanged();
                        }
                    });
                }catch (Exception e){
                    // Any network or parse failure ends here: it is only printed, and the list
                    // keeps what it showed before.
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Builds the query body: at most 100 records for this device's sequence number, between the
     * TimeUtils start and end times. It POSTs the body as UTF-8 JSON with the user's token as the
     * Authorization header and returns the reply body. execute() blocks until the reply arrives,
     * which is why this runs off the main thread.
     */
    private String batteryUrl() throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("count",100);
        obj.put("deviceSeq",mDevice.getDeviceSeq());
        obj.put("startTime", TimeUtils.getStartTime());
        obj.put("endTime", TimeUtils.getEndTime());
        OkHttpClient client = new OkHttpClient();
        MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, obj.toString());
        Request request = new Request.Builder()
                .url(ConfigFile.BATTERY_URL)
                .post(requestBody)
                .addHeader("Authorization",mUser.getToken())
                .build();
        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    /**
     * Two passes over the reply's data object. First, every entry of points becomes a DeviceLog
     * describing one measuring point. Then each pointData entry is matched to those logs by name
     * and gives them their value series and their max and min readings. The order matters, since
     * pointData can only attach to logs the first pass has already created.
     */
    private void parseBattery(String json) {
        mDeviceLogs = new ArrayList<>();
        JSONObject jsonObject = JSONUtil.parseObj(json);
        JSONObject data =jsonObject.getJSONObject("data");
        // A field is used only when it is present, its text starts with [ and it is not the
        // literal null, so a missing, scalar or null points field leaves the list empty.
        if (data.get("points") != null && data.get("points").toString().startsWith("[") &&
                !"null".equals(data.get("points").toString())) {
            JSONArray points = data.getJSONArray("points");
            for (int i = 0; i < points.size(); i++) {
                JSONObject point = points.getJSONObject(i);
                // Null elements in points are skipped rather than adding an empty log.
                if (point != null) {
                    DeviceLog deviceLog = new DeviceLog();
                    deviceLog.setName(point.getStr("name"));
                    deviceLog.setDisplay(point.getStr("display"));
                    deviceLog.setPointType(point.getStr("pointType"));
                    deviceLog.setDriverId(point.getLong("driverId"));
                    deviceLog.setUnit(point.getStr("unit"));
                    deviceLog.setFormat(point.getStr("format"));
                    deviceLog.setEnable(point.getBool("enable"));
                    deviceLog.setExpression(point.getStr("expression"));
                    mDeviceLogs.add(deviceLog);
                }
            }
        }
        if (data.get("pointData") != null && data.get("pointData").toString().startsWith("[") &&
                !"null".equals(data.get("pointData").toString())) {
            JSONArray pointData = data.getJSONArray("pointData");
            for (int i = 0; i < pointData.size(); i++) {
                JSONObject sensorValueObj = pointData.getJSONObject(i);
                if (sensorValueObj != null) {
                    String pointName = sensorValueObj.getStr("pointName");
                    // Stays empty when values is absent or not an array, so a matched log still
                    // gets a non-null, possibly empty, series.
                    List<DeviceValue> sensorValueList = new ArrayList<>();
                    //根据标识获取传感器点位值列表
                    if (sensorValueObj.get("values") != null && sensorValueObj.get("values").toString().startsWith("[") &&
                            !"null".equals(sensorValueObj.get("values").toString())) {
                        JSONArray values = sensorValueObj.getJSONArray("values");
                        for (int j = 0; j < values.size(); j++) {
                            JSONObject sensorVal = values.getJSONObject(j);
                            DeviceValue sensorValue = new DeviceValue();
                            sensorValue.setValue(sensorVal.getStr("value"));
                            sensorValue.setOriginTime(sensorVal.getStr("originTime"));
                            sensorValueList.add(sensorValue);
                        }
                    }
                    // Max and min are kept as separate readings, each with its own originTime,
                    // alongside the series.
                    JSONObject maxObj = ObjectUtil.defaultIfNull(sensorValueObj.getJSONObject("max"), new JSONObject());
                    DeviceValue  maxValue = new DeviceValue();
                    maxValue.setValue(maxObj.getStr("value"));
                    maxValue.setOriginTime(maxObj.getStr("originTime"));
                    JSONObject minObj = ObjectUtil.defaultIfNull(sensorValueObj.getJSONObject("min"), new JSONObject());
                    DeviceValue minValue = new DeviceValue();
                    minValue.setValue(minObj.getStr("value"));
                    minValue.setOriginTime(minObj.getStr("originTime"));
                    //传感器点位标识
                    for (DeviceLog deviceLog : mDeviceLogs) {
                        if (deviceLog.getName().equals(pointName)) {
                            deviceLog.setSensorValues(sensorValueList);
                            deviceLog.setMaxValue(maxValue);
                            deviceLog.setMinValue(minValue);
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds its own reference to the list it was built with and never sees later reassignments of
     * the fragment's field, which is why initData builds a new one.
     */
    private class BatteryAdapter extends RecyclerView.Adapter<BatteryHolder>{
        private List<DeviceLog> mDeviceLogs;

        public BatteryAdapter(List<DeviceLog> deviceLogs) {
            mDeviceLogs = deviceLogs;
        }

        @NonNull
        @Override
        public BatteryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.item_battery, parent, false);
            return new BatteryHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull BatteryHolder holder, int position) {
            holder.bind(mDeviceLogs.get(position));
        }

        @Override
        public int getItemCount() {
            return mDeviceLogs.size();
        }
    }

    private class BatteryHolder extends RecyclerView.ViewHolder{
        private LineChart mLineChart;
        public BatteryHolder(@NonNull View itemView) {
            super(itemView);
        }

        public void bind(DeviceLog deviceLog) {
            // The chart view is looked up on every bind, and its data and styling are set again
            // from the given log.
            mLineChart = itemView.findViewById(R.id.item_battery_chart);
            initSensor(deviceLog);
        }

        private void initSensor(DeviceLog deviceLog) {
            List<DeviceValue> sensorValueList = deviceLog.getSensorValues();
            List<Entry> yVals = new ArrayList<>();
            if (sensorValueList != null) {
                // Only the last 20 values are plotted. With 30 values the sublist covers indices 10
                // to 29; lists of 20 or fewer are used whole.
                if (sensorValueList.size() > 20) {
                    sensorValueList = sensorValueList.subList(sensorValueList.size() - 20, sensorValueList.size());
                }
                for (int i = 0; i < sensorValueList.size() ; i++) {
                    // The x value is the position in the trimmed list, not the originTime. A value
                    // that does not parse as a float is drawn as 0, as SensorFragment does.
                    float value = 0;
                    try { value = Float.parseFloat(sensorValueList.get(i).getValue()); } catch (Exception ignored) {}
                    yVals.add(new Entry(i, value));
                }
                LineDataSet lineDataSet = new LineDataSet(yVals, deviceLog.getDisplay());
                lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                lineDataSet.setCubicIntensity(0.1f);
                lineDataSet.setDrawFilled(true);
                lineDataSet.setValueTextSize(8f);
                lineDataSet.setColor(Color.BLUE);
                lineDataSet.setValueTextColor(Color.GREEN);
                lineDataSet.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        return super.getFormattedValue(value);
                    }
                });
                XAxis xAxis = mLineChart.getXAxis();
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setDrawGridLines(false);
                xAxis.setAxisLineWidth(2f);
                xAxis.setTextSize(8f);
                // Extra bottom space leaves room for labels that CustomXAxisRenderer draws on more
                // than one line.
                mLineChart.setExtraBottomOffset(16f);
                XAxisRenderer xAxisRenderer = new CustomXAxisRenderer(mLineChart.getViewPortHandler(), mLineChart.getXAxis(),
                        mLineChart.getTransformer(YAxis.AxisDependency.LEFT));
                mLineChart.setXAxisRenderer(xAxisRenderer);
                YAxis yAxis = mLineChart.getAxisLeft();
                yAxis.setAxisLineWidth(2f);
                // The left axis always starts at zero, and the right axis is turned off so only
                // one scale is drawn.
                yAxis.setAxisMinimum(0f);
                mLineChart.getAxisRight().setEnabled(false);
                LineData lineData = new LineData(lineDataSet);
                mLineChart.getDescription().setEnabled(false);
                mLineChart.setData(lineData);
                // invalidate asks for a redraw so the new data appears right away.
                mLineChart.invalidate();
            }
        }

        private void initSensorData(List<DeviceValue> sensorValueList) {

        }

        /**
         * Lets an x-axis label span several lines by splitting it on newlines and drawing each
         * part separately.
         */
        private  class CustomXAxisRenderer extends XAxisRenderer {
            public CustomXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
                super(viewPortHandler, xAxis, trans);
            }

            @Override
            protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
                String[] lines = formattedLabel.split("\n");
                for (int i = 0; i < lines.length; i++) {
                    // Each line moves down by the label paint's text size: the second line is
                    // drawn one text size below the first, the third two below.
                    float yOffset = i * mAxisLabelPaint.getTextSize();
                    Utils.drawXAxisValue(c, lines[i], x, y + yOffset, mAxisLabelPaint, anchor, angleDegrees);
                }
            }
        }
    }
}
