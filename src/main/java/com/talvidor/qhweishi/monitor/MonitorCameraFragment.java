/*
 * Plays a live camera feed and lists the given devices in two expandable groups: cameras (model id
 * 73) and batteries (model id 74). onCreate splits the device list into those groups and takes the
 * HiCamera of the first camera. onCreateView registers a session listener on that camera, which
 * starts the live show into the view's HiGLMonitor once the connect state reaches 4, and onStop
 * unregisters the camera listeners again. Each battery row fetches its history over HTTP on a
 * background thread. parseBattery turns the JSON into DeviceLog objects, and the "Surplus" log is
 * drawn as a line chart whose two-line time labels come from CustomXAxisRenderer.
 */
package com.talvidor.qhweishi.monitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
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
import com.talvidor.qhweishi.bridge.CustomMarkView;
import com.talvidor.qhweishi.entity.Device;
import com.talvidor.qhweishi.entity.DeviceLog;
import com.talvidor.qhweishi.entity.DeviceValue;
import com.talvidor.qhweishi.entity.User;
import com.talvidor.qhweishi.entity.lab.HiManageLab;
import com.talvidor.qhweishi.entity.lab.UserLab;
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
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.control.HiCamera;
import com.velrevia.control.HiGLMonitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Takes its device list through the constructor, which keeps it in the arguments; onCreate reads
 * it back before initData.
 */
public class MonitorCameraFragment extends Fragment {
    /**
     * All devices handed in. initData reads it to fill the groups, and onStop reads it to find
     * every camera.
     */
    private List<Device> mDevices;
    private User mUser;
    private MyAdapter mAdapter;
    private ExpandableListView mExpandableListView;
    /**
     * Group titles; index 0 is cameras and index 1 batteries, matching the child lists in mLists
     * and the group position checks in MyAdapter.
     */
    private List<String> mGroupNames;
    private List<Device> mCameras;
    private List<Device> mBatteries;
    private List<List<Device>> mLists;
    /**
     * HiCamera of the first camera only; onCreateView registers its listener and streams only this
     * camera into mHiGLMonitor.
     */
    private HiCamera mHiCamera;
    private HiGLMonitor mHiGLMonitor;

    private static final String DEVICES_ARGS = "devices_args";

    public MonitorCameraFragment() {
    }

    public MonitorCameraFragment(List<Device> devices) {
        Bundle args = new Bundle();
        args.putSerializable(DEVICES_ARGS, (Serializable) devices);
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDevices = (List<Device>) getArguments().getSerializable(DEVICES_ARGS);
        // This user's token is sent as the Authorization header in batteryUrl.
        mUser = UserLab.getUser(getActivity(), null);
        initData();
    }

    private void initData() {
        mGroupNames = new ArrayList<>();
        mCameras = new ArrayList<>();
        mBatteries = new ArrayList<>();
        mLists = new ArrayList<>();
        mGroupNames.add("摄像头");
        mGroupNames.add("电池");
        // Devices with any other model id are left out of both groups, though the group lists
        // still exist and may be empty.
        for (Device device : mDevices) {
            if (device.getModelId() == 73) {
                mCameras.add(device);
            } else if (device.getModelId() == 74) {
                mBatteries.add(device);
            }
        }
        mLists.add(mCameras);
        mLists.add(mBatteries);

        // When there is no camera, mHiCamera is left unset.
        if (mCameras.size() != 0) {
            mHiCamera = HiManageLab.getInstance(mCameras.get(0).getCode()).getHiCamera();
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_monitor_camera, container, false);
        mHiGLMonitor = view.findViewById(R.id.monitor_kairui_video);
        // Reacts only to session state changes; IO control data is ignored. A bridge with only
        // batteries has no camera to watch.
        if (mHiCamera != null) mHiCamera.registerIOSessionListener(new ICameraIOSessionCallback() {
            @Override
            public void receiveIOCtrlData(HiCamera hiCamera, int avChannel, byte[] data, int type) {

            }

            @Override
            public void receiveSessionState(HiCamera hiCamera, int state) {
                // Starts the live show with argument 1 into mHiGLMonitor when the camera's connect
                // state equals 4; other states do nothing.
                if (hiCamera.getConnectState() == 4) {
                    mHiCamera.startLiveShow(1, mHiGLMonitor);
                }
            }
        });
        mExpandableListView = view.findViewById(R.id.monitor_camera_expand);
        mAdapter = new MyAdapter(getActivity(), mGroupNames, mLists);
        mExpandableListView.setAdapter(mAdapter);
        // Expands every group so cameras and batteries show without a tap.
        for (int i = 0; i < mGroupNames.size(); i++) {
            mExpandableListView.expandGroup(i);
        }
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the listener on every model 73 device, not only on mHiCamera; each HiCamera
        // is looked up again through HiManageLab by code.
        for (Device device : mDevices) {
            if (device.getModelId() == 73) {
                HiCamera hiCamera = HiManageLab.getInstance(device.getCode()).getHiCamera();
                hiCamera.unregisterIOSessionListener();
            }
        }
    }

    /**
     * Adapter over the parallel group and child lists. The group position picks both the layout
     * and how a child is filled, so group 0 must stay the cameras.
     */
    private class MyAdapter extends BaseExpandableListAdapter {
        private List<String> mGroups;
        private List<List<Device>> mLists;
        private Context mContext;

        public MyAdapter(Context context, List<String> groups, List<List<Device>> lists) {
            mContext = context;
            mGroups = groups;
            mLists = lists;
        }

        @Override
        public int getGroupCount() {
            return mGroups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mLists.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mGroups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mLists.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions, which is why hasStableIds reports false.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A new group view is inflated on every call; convertView is not reused here.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_monitor_camera_parent, parent, false);
            ImageView imageView = convertView.findViewById(R.id.item_monitor_parent_image);
            TextView textView = convertView.findViewById(R.id.item_monitor_parent_text);
            // Group 0 gets the camera icon; every other group gets the sensor icon.
            if (groupPosition == 0) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ant_fill_monitor_camera));
            } else {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ant_fill_monitor_sensor));
            }
            textView.setText(mGroups.get(groupPosition));
            return convertView;
        }

        // Camera and battery rows have their own layouts, so a row is only recycled into its kind.
        @Override
        public int getChildTypeCount() {
            return 2;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            return groupPosition == 0 ? 0 : 1;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            Device device = mLists.get(groupPosition).get(childPosition);
            // A recycled view is of the group's kind (getChildType), so it is used as it is.
            if (convertView == null) {
                if (groupPosition == 0) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.item_monitor_camera_child, parent, false);
                } else {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.item_monitor_battery_child, parent, false);
                }
            }
            // Camera rows look up the row's monitor view and the device's HiCamera by code, then
            // set the name text.
            if (groupPosition == 0) {
                TextView tvName = convertView.findViewById(R.id.item_monitor_camera_child_text);
                TextView tvStatus = convertView.findViewById(R.id.item_monitor_camera_child_status);
                HiGLMonitor monitor = convertView.findViewById(R.id.item_monitor_camera_child_monitor);
                /**视频设备*/
                HiCamera hiCamera = HiManageLab.getInstance(device.getCode()).getHiCamera();
                tvName.setText("名称：" + device.getName());
            } else {
                TextView tvName = convertView.findViewById(R.id.item_monitor_battery_child_text);
                LineChart chart = convertView.findViewById(R.id.item_monitor_battery_child_chart);
                //设置值
                tvName.setText("名称：" + device.getName());
                // Every bind of a battery row starts a new thread that fetches the history and
                // fills the chart, because Android does not allow network calls on the main
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Blocking POST that returns the raw JSON body.
                            String batteryMessage = batteryUrl(device);
                            //解析 获取Surplus详情
                            List<DeviceLog> list = parseBattery(batteryMessage);
                            DeviceLog deviceLog = null;
                            // Keeps the last log named Surplus. If none matches, deviceLog stays
                            // null, the next call throws into the catch below, and the chart gets
                            // no data.
                            for (DeviceLog log : list) {
                                if (log.getName().equals("Surplus")) {
                                    deviceLog = log;
                                }
                            }
                            List<DeviceValue> values = deviceLog.getSensorValues();
                            List<Entry> entries = new ArrayList<>();
                            if (values != null) {
                                // Only the newest 20 points are charted. For 30 values, subList(10,
                                // 30) keeps indices 10 to 29.
                                if (values.size() > 20) {
                                    //分页
                                    values = values.subList(values.size() - 20, values.size());
                                }
                                // The x value is the index in the window, not a time; the axis
                                // formatter maps it back to a time. Display name and unit are
                                // copied onto each value, and each value string must parse as a
                                // float, or the whole chart is skipped through the catch.
                                for (int i = 0; i < values.size(); i++) {
                                    values.get(i).setDisplayName(deviceLog.getDisplay());
                                    values.get(i).setUnit(deviceLog.getUnit());
                                    entries.add(new Entry(i, Float.parseFloat(values.get(i).getValue())));
                                }
                                LineDataSet dataSet = new LineDataSet(entries, deviceLog.getDisplay());
                                // Smooth curve with a filled area under the line.
                                dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                                dataSet.setCubicIntensity(0.1f);
                                dataSet.setDrawFilled(true);
                                dataSet.setValueTextSize(8f);
                                dataSet.setColor(Color.parseColor("#5087EC"));
                                dataSet.setValueTextColor(Color.GREEN);
                                // Delegates to the default, so point values print as the library
                                // formats them.
                                dataSet.setValueFormatter(new ValueFormatter() {
                                    @Override
                                    public String getFormattedValue(float value) {
                                        return super.getFormattedValue(value);
                                    }
                                });
                                XAxis xAxis = chart.getXAxis();
                                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                                xAxis.setDrawGridLines(false);
                                xAxis.setAxisLineWidth(2f);
                                xAxis.setTextSize(8f);
                                // Extra bottom offset leaves room for the second label line drawn
                                // by CustomXAxisRenderer.
                                chart.setExtraBottomOffset(16f);

                                List<List<DeviceValue>> valueLists = new ArrayList<>();
                                valueLists.add(values);
                                // The marker receives the charted window wrapped in a one-element
                                // list, together with the Surplus log.
                                CustomMarkView markView = new CustomMarkView(getActivity(), R.layout.chart_tip, valueLists, deviceLog);
                                markView.setChartView(chart);
                                chart.setMarker(markView);
                                //设置自定义XAxisRenderer
                                chart.setXAxisRenderer(new CustomXAxisRenderer(chart.getViewPortHandler(), chart.getXAxis(), chart.getTransformer(YAxis.AxisDependency.LEFT)));
                                // Effectively final copy of the trimmed window, so the anonymous
                                // formatter can capture it.
                                List<DeviceValue> finalValues = values;
                                xAxis.setValueFormatter(new ValueFormatter() {
                                    @Override
                                    public String getFormattedValue(float value) {
                                        // Maps an x index back to the originTime of that value. A
                                        // string of the form yyyy-MM-ddTHH:mm:ss... is cut to 19
                                        // characters and split at T into a date line and a time
                                        // line. A shorter string makes substring throw.
                                        return finalValues.get((int) value).getOriginTime().substring(0, 19).replace("T", "\n");
                                    }
                                });

                                YAxis axisLeft = chart.getAxisLeft();
                                // 设置左端Y轴
                                axisLeft.setAxisLineWidth(2f);
                                // The Y axis starts at zero whatever the data range.
                                axisLeft.setAxisMinimum(0f);
                                // 右端隐藏
                                chart.getAxisRight().setEnabled(false);


                                LineData chartData = new LineData(dataSet);

                                Description description = chart.getDescription();
                                description.setEnabled(false);

                                // 设置图表注解
                                Legend legend = chart.getLegend();
                                legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
                                legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
                                // The chart is a view: its data is set and drawn on the UI thread.
                                chart.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 设置图表数据
                                        chart.setData(chartData);
                                        // 刷新图表
                                        chart.invalidate();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Any failure in fetch, parse or chart setup is only printed; the row
                            // keeps its name text without chart data.
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            return convertView;
        }


        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Sends a count of 100, the device sequence and a time window from TimeUtils as JSON to
     * BATTERY_URL, with the user's token. Returns the response body text whatever the status code.
     * It blocks until the response arrives, so it must run off the main thread, and IO errors
     * propagate to the caller.
     */
    private String batteryUrl(Device device) throws Exception {
        JSONObject message = new JSONObject();
        message.put("count", 100);
        message.put("deviceSeq", device.getDeviceSeq());
        message.put("startTime", TimeUtils.getStartTime());
        message.put("endTime", TimeUtils.getEndTime());
        //设置访问方式为POST
        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), message.toString());
        Request request = new Request.Builder()
                .url(ConfigFile.BATTERY_URL)
                .post(body)
                .addHeader("Authorization", mUser.getToken())
                .build();
        Call call = client.newCall(request);
        //响应
        Response response = call.execute();
        return response.body().string();
    }

    /**
     * Works in two passes over data. points creates one DeviceLog per entry with its metadata;
     * pointData then attaches values, max and min to every log whose name equals pointName. A
     * pointData entry with no matching log is dropped.
     */
    private List<DeviceLog> parseBattery(String b) {
        List<DeviceLog> list = new ArrayList<>();
        JSONObject root = JSONUtil.parseObj(b);
        // data is read without a check, so a reply without it makes the next line throw to the
        // caller.
        JSONObject data = root.getJSONObject("data");
        // A field is read only when present, when its text starts with [ and when it is not the
        // text null; otherwise that pass is skipped and the list may come back empty.
        if (data.get("points") != null && data.get("points").toString().startsWith("[") &&
                !"null".equals(data.get("points").toString())) {
            JSONArray points = data.getJSONArray("points");
            for (int i = 0; i < points.size(); i++) {
                JSONObject point = points.getJSONObject(i);
                if (point != null) {
                    DeviceLog log = new DeviceLog();
                    log.setName(point.getStr("name"));
                    log.setDisplay(point.getStr("display"));
                    log.setPointType(point.getStr("pointType"));
                    log.setDriverId(point.getLong("driverId"));
                    log.setUnit(point.getStr("unit"));
                    log.setFormat(point.getStr("format"));
                    log.setEnable(point.getBool("enable"));
                    log.setExpression(point.getStr("expression"));
                    list.add(log);
                }
            }
        }
        if (data.get("pointData") != null && data.get("pointData").toString().startsWith("[") &&
                !"null".equals(data.get("pointData").toString())) {
            JSONArray pointData = data.getJSONArray("pointData");
            for (int i = 0; i < pointData.size(); i++) {
                JSONObject point = pointData.getJSONObject(i);
                if (point != null) {
                    String pointName = point.getStr("pointName");
                    List<DeviceValue> values = new ArrayList<>();
                    // Missing or non-array values give an empty list rather than null.
                    if (point.get("values") != null && point.get("values").toString().startsWith("[") &&
                            !"null".equals(point.get("values").toString())) {
                        JSONArray array = point.getJSONArray("values");
                        for (int j = 0; j < array.size(); j++) {
                            JSONObject object = array.getJSONObject(j);
                            DeviceValue deviceValue = new DeviceValue();
                            deviceValue.setValue(object.getStr("value"));
                            deviceValue.setOriginTime(object.getStr("originTime"));
                            values.add(deviceValue);
                        }
                    }
                    // An entry without max or min (a point with no readings) gives empty ones.
                    JSONObject max = ObjectUtil.defaultIfNull(point.getJSONObject("max"), new JSONObject());
                    DeviceValue deviceValue = new DeviceValue();
                    deviceValue.setValue(max.getStr("value"));
                    deviceValue.setOriginTime(max.getStr("originTime"));
                    JSONObject min = ObjectUtil.defaultIfNull(point.getJSONObject("min"), new JSONObject());
                    DeviceValue deviceValue1 = new DeviceValue();
                    deviceValue1.setValue(min.getStr("value"));
                    deviceValue1.setOriginTime(min.getStr("originTime"));
                    // Every log whose name matches receives the same values list and the same max
                    // and min objects.
                    for (DeviceLog log : list) {
                        if (log.getName().equals(pointName)) {
                            log.setSensorValues(values);
                            log.setMaxValue(deviceValue);
                            log.setMinValue(deviceValue1);
                        }
                    }
                }
            }
        }
        return list;
    }

    // Draws each line of a multi-line X axis label below the previous one
    private class CustomXAxisRenderer extends XAxisRenderer {
        /**
         * Uses the viewport, axis and left-axis transformer of the chart it is created for.
         */
        public CustomXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
            super(viewPortHandler, xAxis, trans);
        }

        @Override
        protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
            // Splits the label at newline characters; a label without a newline draws as one line
            // at the original position.
            String[] lines = formattedLabel.split("\n");
            for (int i = 0; i < lines.length; i++) {
                // Line i is shifted down by i times the label text size; with a 24 px text size,
                // the time line is drawn 24 px below the date line.
                float yOffset = i * mAxisLabelPaint.getTextSize();
                Utils.drawXAxisValue(c, lines[i], x, y + yOffset, mAxisLabelPaint, anchor, angleDegrees);
            }
        }
    }


}
