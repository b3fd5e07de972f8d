/*
 * Shows one camera card: it picks a camera and a battery device from a list, plays a live stream
 * for one camera model or shows the device code for another, and shows the latest battery
 * percentage. The two devices travel in the fragment arguments, so onCreate can restore them.
 * onCreateView then starts background threads that call HTTP services with the user's token and
 * hand the results back to the UI thread. batteryUrl posts a time-window query, and parseBattery
 * turns the JSON reply into DeviceLog entries joined by point name with their readings.
 * initBattery uses the same two steps to draw up to the last 20 readings on a line chart with
 * two-line time labels and a tap tip.
 */
package com.talvidor.qhweishi.bridge;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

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
import com.talvidor.qhweishi.utils.HttpUtils;
import com.talvidor.qhweishi.utils.TimeUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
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
import com.pili.pldroid.player.widget.PLVideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CameraFragment extends Fragment {
    private Bridge mBridge;
    /**
     * The device with model id 73 or 81. It is null when the constructor's list holds neither, and
     * each use in onCreateView checks for null first.
     */
    private Device mCamera;
    /**
     * The device with model id 74 or 80, whose readings feed the battery text. When it is null, no
     * battery request is made.
     */
    private Device mBattery;
    private User mUser;
    private String code;

    private PLVideoView mQvsVideo;
    private TextView mCameraName;
    private TextView mCameraStatus;
    private TextView mCameraBattery;

    /**
     * The signed-in user's token, read once in onCreate and sent with each request this fragment
     * makes, whether through HttpUtils.get or as the Authorization header in batteryUrl.
     */
    private String mToken;

    private static final String BRIDGE_ARGS = "bridge_args";
    /**
     * CAMERA_ARGS and BATTERY_ARGS are the keys under which the constructor stores the two devices
     * in the argument bundle.
     */
    private static final String CAMERA_ARGS = "camera_args";
    private static final String BATTERY_ARGS = "battery_args";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera and battery come back from the arguments, also when the framework recreates
        // the fragment.
        mCamera = (Device) getArguments().getSerializable(CAMERA_ARGS);
        mBattery = (Device) getArguments().getSerializable(BATTERY_ARGS);
        // mToken is read here, before onCreateView starts any request that sends it.
        mUser = UserLab.getUser(getActivity(), null);
        mToken = mUser.getToken();
    }

    /**
     * The framework uses this constructor when it recreates the fragment, and the devices then
     * come only from the saved arguments.
     */
    public CameraFragment() {
    }

    @SuppressLint("ValidFragment")
    public CameraFragment(List<Device> devices) {
        // Scans the devices in list order, so if two devices match the same model pair, the last
        // match wins. A device with neither id pair is ignored.
        for (Device device:devices){
            if (device.getModelId() == 73||device.getModelId() == 81)mCamera = device;
            if(device.getModelId() == 74||device.getModelId() == 80)mBattery = device;
        }
        // The picks are stored in the arguments, and not only in fields, so that onCreate can find
        // them again after recreation. A device that was not found is stored as null.
        Bundle args = new Bundle();
        args.putSerializable(CAMERA_ARGS, mCamera);
        args.putSerializable(BATTERY_ARGS, mBattery);
        setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera,container,false);
        mCameraName = view.findViewById(R.id.monitor_camera_name);
        mCameraStatus = view.findViewById(R.id.monitor_camera_status);
        mQvsVideo = view.findViewById(R.id.qvs_video);
        mCameraBattery = view.findViewById(R.id.camera_battery);

            // Model 81 streams video. The live-URL lookup is a network call, so it runs on a new
            // thread, and only the player calls go back to the UI thread.
            if (Objects.nonNull(mCamera)&&mCamera.getModelId()==81){
                mQvsVideo.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Asks the live service for this camera's stream by appending the
                            // camera id to LIVE_URL.
                            String result = HttpUtils.get(ConfigFile.LIVE_URL+mCamera.getId(),mToken);
                            JSONObject object = JSONUtil.parseObj(result);
                            JSONObject data = object.getJSONObject("data");
                            // Every "m3u8" in the reply's data.url is replaced with "flv", so
                            // ".../live/1.m3u8" becomes ".../live/1.flv". Any exception in the
                            // lookup or the parsing lands in the catch below, and the player is
                            // then never started.
                            String flv = data.getStr("url").replace("m3u8","flv");
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mQvsVideo.setVideoPath(flv);
                                        mQvsVideo.start();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }).start();
            }else if (Objects.nonNull(mCamera)&&mCamera.getModelId()==73){
                mQvsVideo.setVisibility(View.GONE);
                mCameraName.setText("编号："+mCamera.getCode());
            }

        try{
            // The battery reading runs on its own thread. This outer try only guards starting that
            // thread, because errors inside run() are caught there.
            if(mBattery!=null){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Fetches the battery history for the window TimeUtils gives and
                            // parses it into one DeviceLog per point.
                            String batteryMessage = batteryUrl(mBattery);
                            List<DeviceLog> lists = parseBattery(batteryMessage);
                            DeviceLog log = null;
                            // Keeps the last log named "Surplus" or "SOC", so if both appear, the
                            // one later in the reply is used.
                            for (DeviceLog item:lists){
                                if (item.getName().equals("Surplus")||item.getName().equals("SOC")){
                                    log = item;
                                }
                            }
                            final List<DeviceValue> values = log.getSensorValues();

                            // Takes the last value in the reply's order. For example, values [40,
                            // 55, 62] show "62%".
                            DeviceValue finalValue = values.size() > 0 ? values.get(values.size() - 1) : null;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // no readings in range: leave the battery text unchanged
                                    if (finalValue != null) {
                                        mCameraBattery.setText(finalValue.getValue()+"%");
                                    }
                                }
                            });
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStop stops playback, so a return plays the stream again.
        if (mQvsVideo != null && mQvsVideo.getVisibility() == View.VISIBLE) mQvsVideo.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping here, paired with the start in onResume, keeps the stream from playing while
        // the fragment is not visible.
        if(mQvsVideo!=null)mQvsVideo.stop();
    }

    /**
     * Uses the same fetch and log pick as the battery text, but charts the readings. It keeps at
     * most the last 20, gives each kept value the log's display name and unit for the tip, builds
     * the chart settings on this thread, and then posts the data to the chart.
     */
    private void initBattery(final Device device, final LineChart lineChart) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String batteryMessage = batteryUrl(device);
                    List<DeviceLog> lists = parseBattery(batteryMessage);
                    DeviceLog battery = null;
                    for (DeviceLog item:lists){
                        if (item.getName().equals("Surplus")||item.getName().equals("SOC")){
                            battery = item;
                        }
                    }
                    List<DeviceValue> values = battery.getSensorValues();

                    List<Entry> entries = new ArrayList<>();
                    if (values == null) return;
                    // Keeps the newest 20. With 25 values, subList(5, 25) holds indices 5 to 24,
                    // which become x positions 0 to 19.
                    if (values.size() > 20) {
                        values = values.subList(values.size() - 20, values.size());
                    }
                    for (int i = 0; i < values.size(); i++) {
                        values.get(i).setDisplayName(battery.getDisplay());
                        values.get(i).setUnit(battery.getUnit());
                        // The x value is the index in the trimmed list, which the axis formatter
                        // and the tip use to look the reading up again. A value that does not
                        // parse as a float throws, and the whole chart build ends in the catch.
                        entries.add(new Entry(i, Float.parseFloat(values.get(i).getValue())));
                    }

                    // The data set is named by the log's display text, which the legend shows at
                    // the top left.
                    LineDataSet set = new LineDataSet(entries, battery.getDisplay());
                    set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                    set.setCubicIntensity(0.1f);
                    set.setDrawFilled(true);
                    set.setValueTextSize(8);
                    set.setColor(Color.parseColor("#5087EC"));
                    set.setValueTextColor(Color.GREEN);
                    set.setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value) {
                            return super.getFormattedValue(value);
                        }
                    });

                    XAxis xAxis = lineChart.getXAxis();
                    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                    xAxis.setDrawGridLines(false);
                    xAxis.setAxisLineWidth(2f);
                    xAxis.setTextSize(8f);
                    // The extra bottom offset leaves room for the second line of each two-line
                    // time label.
                    lineChart.setExtraBottomOffset(16f);

                    // The tip takes a list of series. Only this one is passed here, so the tip
                    // shows a single value line.
                    List<List<DeviceValue>> list = new ArrayList<>();
                    list.add(values);
                    CustomMarkView mv = new CustomMarkView(getActivity(), R.layout.chart_tip, list, battery);
                    mv.setChartView(lineChart);
                    lineChart.setMarker(mv);
                    // The custom renderer splits each label on newlines, which matches the
                    // formatter below.
                    lineChart.setXAxisRenderer(new CustomXAxisRenderer(lineChart.getViewPortHandler(), lineChart.getXAxis(), lineChart.getTransformer(YAxis.AxisDependency.LEFT)));
                    final List<DeviceValue> chartValues = values;
                    xAxis.setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value) {
                            // Keeps the first 19 characters of the origin time and turns each T
                            // into a line break, so a date-T-time prefix prints as the date above
                            // the clock time. An origin time shorter than 19 characters throws.
                            return chartValues.get((int) value).getOriginTime().substring(0, 19).replace("T", "\n");
                        }
                    });

                    YAxis leftYAxis = lineChart.getAxisLeft();
                    leftYAxis.setAxisLineWidth(2f);
                    // Fixes the left axis floor at 0 instead of letting it fit the readings'
                    // lowest value.
                    leftYAxis.setAxisMinimum(0f);

                    YAxis rightYAxis = lineChart.getAxisRight();
                    rightYAxis.setEnabled(false);

                    LineData data = new LineData(set);

                    Description description = lineChart.getDescription();
                    description.setEnabled(false);

                    Legend legend = lineChart.getLegend();
                    legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
                    legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);

                    // The chart is a view: its data is set and drawn on the UI thread.
                    lineChart.post(new Runnable() {
                        @Override
                        public void run() {
                            lineChart.setData(data);
                            lineChart.invalidate();
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Line i of a label is drawn i text heights below the anchor y, so a two-line label takes two
     * rows under the axis. The chart's extra bottom offset makes room for the second row.
     */
    private class CustomXAxisRenderer extends XAxisRenderer {
        public CustomXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
            super(viewPortHandler, xAxis, trans);
        }

        @Override
        protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
            // 将标签字符串按“\n”分行绘制
            String[] lines = formattedLabel.split("\n");
            for (int i = 0; i < lines.length; i++) {
                float yOffset = i * mAxisLabelPaint.getTextSize();
                Utils.drawXAxisValue(c, lines[i], x, y + yOffset, mAxisLabelPaint, anchor, angleDegrees);
            }
        }
    }

    /**
     * Posts a JSON query with a count of 100, the device sequence and TimeUtils' start and end
     * times to BATTERY_URL, with the token as Authorization, and returns the raw reply body.
     * execute() blocks, so this must run off the UI thread, as both callers do.
     */
    private String batteryUrl(Device device) throws Exception{
        JSONObject object = new JSONObject();
        object.put("count", 100);
        object.put("deviceSeq", device.getDeviceSeq());
        object.put("startTime", TimeUtils.getStartTime());
        object.put("endTime", TimeUtils.getEndTime());

        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                object.toString());
        Request request = new Request.Builder().url(ConfigFile.BATTERY_URL).post(requestBody).addHeader("Authorization", mToken).build();
        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    /**
     * Works in two passes over data. The "points" entries create one DeviceLog each with its
     * metadata, then the "pointData" entries attach readings, a max and a min to every log whose
     * name equals their pointName. A section that is absent, JSON null or not an array is skipped,
     * so a reply without pointData yields logs whose sensor values this method never set.
     */
    private List<DeviceLog> parseBattery(String result){
        List<DeviceLog> logs = new ArrayList<>();

        JSONObject object = JSONUtil.parseObj(result);
        JSONObject data = object.getJSONObject("data");
        // Together the three checks accept only an array: a JSON null prints as "null", and a
        // non-array value does not start with "[".
        if (data.get("points")!=null&&data.get("points").toString().startsWith("[")&&!"null".equals(data.get("points").toString())){
            //array points
            JSONArray array = data.getJSONArray("points");
            for (int i = 0; i < array.size(); i++) {
                JSONObject json = array.getJSONObject(i);
                if (json != null) {
                    DeviceLog deviceLog = new DeviceLog();
                    deviceLog.setName(json.getStr("name"));
                    deviceLog.setDisplay(json.getStr("display"));
                    deviceLog.setPointType(json.getStr("pointType"));
                    deviceLog.setDriverId(json.getLong("driverId"));
                    deviceLog.setUnit(json.getStr("unit"));
                    deviceLog.setFormat(json.getStr("format"));
                    deviceLog.setEnable(json.getBool("enable"));
                    deviceLog.setExpression(json.getStr("expression"));
                    logs.add(deviceLog);
                }
            }
        }
        if (data.get("pointData")!=null&&data.get("pointData").toString().startsWith("[")&&!"null".equals(data.get("pointData").toString())){
            //array pointData
            JSONArray array = data.getJSONArray("pointData");
            for (int i = 0; i < array.size(); i++) {
                JSONObject json = array.getJSONObject(i);
                if (json != null) {
                    String name = json.getStr("pointName");
                    List<DeviceValue> sensorValues = new ArrayList<>();
                    // A missing or non-array values field leaves an empty list, so the log still
                    // gets a readings list of size zero.
                    if (json.get("values")!=null&&json.get("values").toString().startsWith("[")&&!"null".equals(json.get("values").toString())){
                        JSONArray values = json.getJSONArray("values");
                        for (int j = 0; j < values.size(); j++) {
                            JSONObject value = values.getJSONObject(j);
                            DeviceValue sensorValue = new DeviceValue();
                            sensorValue.setValue(value.getStr("value"));
                            sensorValue.setOriginTime(value.getStr("originTime"));
                            sensorValues.add(sensorValue);
                        }
                    }

                    // An absent max or min object falls back to an empty one. The log then gets a
                    // DeviceValue with null value and time instead of being skipped.
                    JSONObject maxPoint = ObjectUtil.defaultIfNull(json.getJSONObject("max"), new JSONObject());
                    DeviceValue maxSensorValue = new DeviceValue();
                    maxSensorValue.setValue(maxPoint.getStr("value"));
                    maxSensorValue.setOriginTime(maxPoint.getStr("originTime"));
                    JSONObject minPoint = ObjectUtil.defaultIfNull(json.getJSONObject("min"), new JSONObject());
                    DeviceValue minSensorValue = new DeviceValue();
                    minSensorValue.setValue(minPoint.getStr("value"));
                    minSensorValue.setOriginTime(minPoint.getStr("originTime"));

                    // Matches by name across all logs. A pointData entry with no matching point is
                    // dropped, and logs that share a name all receive the same list objects.
                    for (DeviceLog log :logs) {
                        if (log.getName().equals(name)) {
                            log.setSensorValues(sensorValues);
                            log.setMaxValue(maxSensorValue);
                            log.setMinValue(minSensorValue);
                        }
                    }
                }
            }
        }
        return logs;
    }

}
