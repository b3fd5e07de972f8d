/*
 * Shows one bridge's name and department, offers to open its coordinates in an external map app
 * from a bottom popup, and asks for fine location permission each time the view is built. The
 * bridge arrives through the fragment arguments and is read into mBridge in onCreate, so every
 * later click handler depends on that step. A second path fetches device readings: batteryUrl
 * POSTs a JSON query signed with the user's token, parseBattery turns the reply into DeviceLog
 * objects with their series, maximum and minimum, and MyAdapter draws each device's logs as line
 * charts. CustomXAxisRenderer lets those charts show X labels that span two lines.
 */
package com.talvidor.qhweishi.monitor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.ConfigFile;
import com.talvidor.qhweishi.bridge.CustomMarkView;
import com.talvidor.qhweishi.entity.Bridge;
import com.talvidor.qhweishi.entity.Device;
import com.talvidor.qhweishi.entity.DeviceLog;
import com.talvidor.qhweishi.entity.DeviceValue;
import com.talvidor.qhweishi.entity.User;
import com.talvidor.qhweishi.entity.lab.UserLab;
import com.talvidor.qhweishi.utils.TimeUtils;
import com.github.mikephil.charting.charts.LineChart;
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

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MonitorSensorFragment extends Fragment {

    private ImageView mMapLocal;
    private TextView mBridgeText;
    private TextView mRailwayText;
    private User mUser;
    private Button mButton;
    private List<Device> mSensorDevices=new ArrayList<>();
    private MyAdapter mAdapter;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult,
     * so only the location request's result is acted on.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 101;
    private Bridge mBridge;

    /**
     * Bundle key under which the bridge is stored and read back; both sides must use the same key.
     */
    private static final String BRIDGE_ARGS = "bridge_args";

    /**
     * The framework recreates fragments through this no-argument constructor and then restores the
     * saved arguments, so the bridge still reaches onCreate.
     */
    public MonitorSensorFragment() {
    }

    /** The bridge goes in the arguments, which the framework keeps when it recreates the fragment. */
    public MonitorSensorFragment(Bridge bridge) {
        Bundle args = new Bundle();
        args.putSerializable(BRIDGE_ARGS, bridge);
        setArguments(args);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments holding a Bridge, as the one-argument constructor sets them; a
        // fragment built with the empty constructor and no arguments fails here.
        mBridge = (Bridge) getArguments().getSerializable(BRIDGE_ARGS);
        // The user loaded here supplies the Authorization token that batteryUrl sends.
        mUser = UserLab.getUser(getActivity(), null);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_monitor_sensor, container, false);
        mMapLocal= view.findViewById(R.id.monitor_map_local);
        mBridgeText=view.findViewById(R.id.monitor_map_bridge);
        mRailwayText=view.findViewById(R.id.monitor_map_railway);
        mButton=view.findViewById(R.id.monitor_map_button);
        // mBridge must be non-null before the view is built. Both labels and both map buttons
        // read from it.
        mBridgeText.setText("·桥涵编号："+mBridge.getName());
        mRailwayText.setText("·工务段："+mBridge.getDeptName());
        // Runs on every view creation; if fine location is not yet granted, an explanation dialog
        // is shown and then the system permission prompt.
        checkAndRequestPermissions();
        mMapLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLocalDialog();
            }
        });
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow();
            }
        });
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Confirmation dialog for placing the bridge at this position; either button closes it,
     * because AlertDialog dismisses itself on a button press.
     */
    private void showLocalDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setTitle("坐标定位");
        builder.setMessage("确认将该桥涵定位到此处？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }
    /**
     * Builds a full-width popup with two map buttons. Each button checks the bridge coordinates,
     * builds a map URI from them and starts the matching app. The popup is then shown at the
     * bottom of the screen with the screen behind it dimmed.
     */
    private void showPopupWindow() {
        // 加载PopupWindow的视图
        View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_popup_map, null);

        // 创建PopupWindow
        PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        Button baiduBtn=popupView.findViewById(R.id.popup_map_baidu);
        Button gaodeBtn=popupView.findViewById(R.id.popup_map_gaode);
        baiduBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String latitude=mBridge.getLatitude();
                String longitude=mBridge.getLongitude();
                // Coordinates that are not numbers (null, empty or other text) are turned away,
                // since the rest are parsed with Double.parseDouble.
                if (!NumberUtil.isNumber(latitude)||!NumberUtil.isNumber(longitude)){
                    Toast.makeText(getActivity(),"该站点坐标为空",Toast.LENGTH_SHORT).show();
                }else {
                    // Parsing normalises the text before it goes into the URI, e.g. latitude
                    // "30.50" and longitude "114.3" give location=30.5,114.3.
                    String uri = "baidumap://map/geocoder?location=" + Double.parseDouble(mBridge.getLatitude()) +","+Double.parseDouble(mBridge.getLongitude());
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    // Limiting the intent to this package makes startActivity throw when that app
                    // is absent, which the catch below turns into a toast.
                    intent.setPackage("com.baidu.BaiduMap");
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        //报错则是没有百度地图
                        Toast.makeText(getActivity(),"您未安装百度地图",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        gaodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String latitude=mBridge.getLatitude();
                String longitude=mBridge.getLongitude();
                // Same number check as the other button, so both map buttons accept and reject the
                // same coordinates.
                if (!NumberUtil.isNumber(latitude)||!NumberUtil.isNumber(longitude)){
                    Toast.makeText(getActivity(),"该站点坐标为空",Toast.LENGTH_SHORT).show();
                }else {
                    double
                            latitude1= Double.parseDouble(mBridge.getLatitude());
                    double
                            longitude1= Double.parseDouble(mBridge.getLongitude());
                    // String.format prints each double with %s, so 30.5 becomes "30.5". The '#' is
                    // stripped from the name because in a URI it would start a fragment and cut
                    // off the lat and lon parameters; e.g. "12#桥" becomes "12桥". No package is
                    // set, so any app handling this scheme may open it.
                    String
                            uri = String.format("androidamap://viewMap?sourceApplication=Sentinel&poiname=%s&lat=%s&lon=%s&dev=0",
                            mBridge.getName().replace("#",""), latitude1, longitude1);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(uri));
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        //报错则是没有高德地图
                        Toast.makeText(getActivity(),"您未安装高德地图",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // 设置PopupWindow的其他属性（可选）
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        // 显示PopupWindow
        popupWindow.showAtLocation((View) getActivity().findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);
        // 设置背景色半透明
        View container = (View) popupWindow.getContentView().getParent();
        final WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) container
                .getLayoutParams();
        // 设置背景色灰色
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.5f;  //黑暗度
        windowManager.updateViewLayout(container, layoutParams);

        // 实现点击PopupWindow外屏幕或者按下PopupWindow的返回键时，PopupWindow消失
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
                params.alpha = 1f;
                getActivity().getWindow().setAttributes(params);
            }
        });


    }
    /**
     * Does nothing when permission is already granted; otherwise the explanation dialog is shown
     * before the system request, and the result arrives in onRequestPermissionsResult.
     */
    private void checkAndRequestPermissions() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            initDialog();
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored, and an empty grantResults array, which
        // Android delivers when the request is interrupted, is skipped before index 0 is read.
        if (requestCode == PERMISSIONS_REQUEST_LOCATION) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
            }
        }
    }
    /**
     * Custom-layout dialog explaining why location is needed. Its window gravity is set to TOP
     * before show so it sits at the top of the screen; the null check covers a dialog without a
     * window.
     */
    private void initDialog() {
        // 获取dialog
        View view = getLayoutInflater().inflate(R.layout.dialog_custom, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(view);
            TextView textView = view.findViewById(R.id.text_view_dialog);
            textView.setText("允许使用手机定位系统，便于用户进行位置导航");
            // 创建 dialog
            final AlertDialog dialog = builder.create();
            // 设置 dialog 的位置为顶部
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.gravity = Gravity.TOP;
                window.setAttributes(layoutParams);
            }
            dialog.show();
    }

    /**
     * Builds the body {count:100, deviceSeq, startTime, endTime} with the time range from
     * TimeUtils and POSTs it to ConfigFile.BATTERY_URL with the user's token. execute() blocks, so
     * this must run off the main thread, where Android throws NetworkOnMainThreadException.
     * Network failures propagate to the caller, and the raw body string is returned for
     * parseBattery.
     */
    private String batteryUrl(Device entity)throws Exception  {
        JSONObject json = new JSONObject();
        json.put("count",Integer.valueOf(100));
        json.put("deviceSeq",entity.getDeviceSeq());
        json.put("startTime",TimeUtils.getStartTime());
        json.put("endTime",TimeUtils.getEndTime());
        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
        Request request = new Request.Builder()
                .url(ConfigFile.BATTERY_URL)
                .post(requestBody)
                .addHeader("Authorization", mUser.getToken())
                .build();
        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    /**
     * Two passes. The first creates one DeviceLog per entry in "points". The second matches each
     * "pointData" entry to those logs by name and attaches its values, max and min. A pointData
     * entry whose name matches no point is dropped, and points with no data keep null series.
     * Example: points [{name:"p1"}] and pointData [{pointName:"p1", values:[{value:"3.2"}]}] give
     * one log p1 with one value. The reply must contain a "data" object, or data.get throws.
     */
    private List<DeviceLog> parseBattery(String string){
        List<DeviceLog> list=new ArrayList<>();
        JSONObject result = JSONUtil.parseObj(string);
        JSONObject data = result.getJSONObject("data");
        //表计数据
        if (data.get("points")!=null&&data.get("points").toString().startsWith("[")&&!"null".equals(data.get("points").toString())){
            JSONArray jsonArray = data.getJSONArray("points");
            for (int j = 0; j < jsonArray.size(); j++) {
                JSONObject point = jsonArray.getJSONObject(j);
                if (point != null) {
                    DeviceLog deviceLog=new DeviceLog();
                    deviceLog.setName(point.getStr("name"));
                    deviceLog.setDisplay(point.getStr("display"));
                    deviceLog.setPointType(point.getStr("pointType"));
                    deviceLog.setDriverId(point.getLong("driverId"));
                    deviceLog.setUnit(point.getStr("unit"));
                    deviceLog.setFormat(point.getStr("format"));
                    deviceLog.setEnable(point.getBool("enable"));
                    deviceLog.setExpression(point.getStr("expression"));
                    list.add(deviceLog);
                }
            }
        }
        if (data.get("pointData")!=null&&data.get("pointData").toString().startsWith("[")&&!"null".equals(data.get("pointData").toString())){
            JSONArray pointDataArray = data.getJSONArray("pointData");
            for (int j = 0; j < pointDataArray.size(); j++) {
                JSONObject pointData = pointDataArray.getJSONObject(j);
                if (pointData != null) {
                    String pointName=pointData.getStr("pointName");
                    List<DeviceValue> deviceValues=new ArrayList<>();
                    if (pointData.get("values")!=null&&pointData.get("values").toString().startsWith("[")&&!"null".equals(pointData.get("values").toString())){
                        JSONArray valuesArray = pointData.getJSONArray("values");
                        for (int k = 0; k <valuesArray.size(); k++) {
                            JSONObject value = valuesArray.getJSONObject(k);
                            DeviceValue deviceValue=new DeviceValue();
                            deviceValue.setValue(value.getStr("value"));
                            deviceValue.setOriginTime(value.getStr("originTime"));
                            deviceValues.add(deviceValue);
                        }
                    }
                    //max
                    JSONObject max = ObjectUtil.defaultIfNull(pointData.getJSONObject("max"), new JSONObject());
                    DeviceValue maxValue=new DeviceValue();
                    maxValue.setValue(max.getStr("value"));
                    maxValue.setOriginTime(max.getStr("originTime"));
                    //min
                    JSONObject min = ObjectUtil.defaultIfNull(pointData.getJSONObject("min"), new JSONObject());
                    DeviceValue minValue=new DeviceValue();
                    minValue.setValue(min.getStr("value"));
                    minValue.setOriginTime(min.getStr("originTime"));
                    for (DeviceLog t: list){
                        // Every point needs a name here, or equals throws. If two points share a
                        // name, both receive the same value list and extremes.
                        if (t.getName().equals(pointName)){
                            t.setSensorValues(deviceValues);
                            t.setMaxValue(maxValue);
                            t.setMinValue(minValue);
                        }
                    }
                }
            }
        }
        return list;
    }
    /**
     * Expandable list in which each group is one Device and each child row is a chart of that
     * device's logs.
     */
    private class MyAdapter extends BaseExpandableListAdapter {
        private Context mContext;
        private List<Device> mGroups;

        public MyAdapter(Context context, List<Device> groups) {
            mContext = context;
            mGroups = groups;
        }

        @Override
        public int getGroupCount() {
            return mGroups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Nine logs are shown as three children of three logs each; any other count gives one
            // child per log. E.g. 9 → 3 rows, 4 → 4 rows.
            int size = mGroups.get(groupPosition).getDeviceLogLists().size();
            // 9个表计按每组3个分成3个子项
            return size == 9 ? 3 : size;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mGroups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            List<List<DeviceValue>> list=new ArrayList<>();
            List<DeviceLog> deviceLogLists=mGroups.get(groupPosition).getDeviceLogLists();
            for (int i = 0; i < deviceLogLists.size(); i++) {

            }
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Ids are plain positions, so they change when the list changes.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_monitor_camera_parent, parent, false);
            ImageView imageView=view.findViewById(R.id.item_monitor_parent_image);
            TextView textView=view.findViewById(R.id.item_monitor_parent_text);
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ant_fill_monitor_sensor));
            textView.setText(mGroups.get(groupPosition).getName());
            return view;
        }
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            List<DeviceLog> deviceLogLists=mGroups.get(groupPosition).getDeviceLogLists();
            List<DeviceLog> deviceChild=new ArrayList<>();
            Device device=mGroups.get(groupPosition);
            // Model 66 puts every log into each row. Model 76 takes logs childPosition*3 up to
            // childPosition*3+3, e.g. row 2 of 9 logs gets logs 6 to 8. That slice only exists
            // when getChildrenCount grouped nine logs. Any other model leaves the row with no
            // chart data.
            if (device.getModelId()==66){
               deviceChild=deviceLogLists;
            }
            if (device.getModelId()==76){
                deviceChild=deviceLogLists.subList(childPosition*3,childPosition*3+3);
            }
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_monitor_battery_child, parent, false);
            TextView textView=view.findViewById(R.id.item_monitor_battery_child_text);
            LineChart lineChart=view.findViewById(R.id.item_monitor_battery_child_chart);
            textView.setText("名称："+device.getName());
            LineData data = new LineData();
            //获取各传感器最近的点,用于在tip中显示
            List<List<DeviceValue>> value=new ArrayList<>();
            for (DeviceLog t:deviceChild){
                List<DeviceValue> deviceValues=t.getSensorValues();
                if (deviceValues!=null){
                    if (deviceValues.size()>20){
                        // 取最近的20个元素
                        value.add(deviceValues.subList(deviceValues.size()-20,deviceValues.size()));
                    }else {
                        value.add(deviceValues);
                    }
                    for (DeviceValue j:deviceValues){
                        j.setDisplayName(t.getDisplay());
                        j.setUnit(t.getUnit());
                    }
                }
            }
            // Counts only the series actually added. The first and second get their own colours,
            // and every later one shares a third.
            int index=0;
            //三个表计数据的循环
            for (DeviceLog t:deviceChild){
                List<DeviceValue> deviceValue=t.getSensorValues();
                List<Entry> entries=new ArrayList<>();
                //存放最多20个点的数据
                List<DeviceValue> chartValues;
                if (deviceValue!=null){
                    if (deviceValue.size()>20){
                        // 取最近的20个元素
                        chartValues =  deviceValue.subList(deviceValue.size()-20,deviceValue.size());
                    }else {
                        chartValues=deviceValue;
                    }
                    for (int i = 0; i < chartValues.size(); i++) {
                        // X is the index inside the window, not time. With 25 values, values 5 to
                        // 24 land on x 0 to 19. Each value must parse as a float or this throws.
                        entries.add(new Entry(i,Float.parseFloat(chartValues.get(i).getValue())));
                    }
                    LineDataSet dataSet = new LineDataSet(entries, t.getDisplay());
                    dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER); // 曲线模式
                    dataSet.setCubicIntensity(0.1f);// 设置贝塞尔曲线的平滑程度
                    dataSet.setDrawFilled(true);// 显示填充区域
                    dataSet.setValueTextSize(8);// 设置显示的字体大小
                    if (index==0){
                        dataSet.setColor(Color.parseColor("#5087EC"));
                    }else if (index==1){
                        dataSet.setColor(Color.parseColor("#68BBC4"));
                    }else {
                        dataSet.setColor(Color.parseColor("#58A55C"));
                    }
                    dataSet.setValueTextColor(Color.GREEN);// 设置显示字体的颜色
                    dataSet.setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value) {
                            return super.getFormattedValue(value);
                        }
                    });
                    //设置X轴
                    XAxis xAxis= lineChart.getXAxis();
                    //设置X轴底端
                    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                    //取消网格线
                    xAxis.setDrawGridLines(false);
                    //设置X轴宽度
                    xAxis.setAxisLineWidth(2);
                    // 设置X轴刻度字体大小
                    xAxis.setTextSize(8);
                    lineChart.setExtraBottomOffset(16);
                    // The marker gets every series' window plus the current log. Because this runs
                    // once per log, each pass replaces the previous marker and the chart keeps the
                    // last one.
                    CustomMarkView markView = new CustomMarkView(getActivity(), R.layout.chart_tip, value,t);
                    markView.setChartView(lineChart); // 将标记视图与图表关联
                    lineChart.setMarker(markView); // 设置标记视图
                    // The X labels contain "\n", which only this renderer breaks into lines; the
                    // extra bottom offset of 16 leaves room for the second line.
                    lineChart.setXAxisRenderer(new CustomXAxisRenderer(lineChart.getViewPortHandler(), lineChart.getXAxis(), lineChart.getTransformer(YAxis.AxisDependency.LEFT)));
                    // Also replaced on each pass, so the labels come from the last plotted series'
                    // times. The first 19 characters of a "yyyy-MM-ddTHH:mm:ss..." timestamp are
                    // split into a date line and a time line; originTime must be at least that
                    // long.
                    xAxis.setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value) {
                            return chartValues.get((int) value).getOriginTime().substring(0, 19).replace("T","\n");
                        }
                    });
                    data.addDataSet(dataSet);
                    index++;
                }
                //设置Y轴
                YAxis yAxis=lineChart.getAxisLeft();
                yAxis.setAxisLineWidth(2);
                // Fixes the Y baseline at zero instead of letting the chart fit it to the data.
                yAxis.setAxisMinimum(0f);
                YAxis rightYAxis=lineChart.getAxisRight();
                rightYAxis.setEnabled(false);
                //设置无描述
                lineChart.getDescription().setEnabled(false);
                lineChart.setData(data);
                Legend legend = lineChart.getLegend();  // 获取图例对象
                legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);  // 设置垂直对齐方式为顶部
                legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);  // 设置水平对齐方式为左侧
                lineChart.invalidate();
            }
            return view;
        }
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
    private class CustomXAxisRenderer extends XAxisRenderer {
        public CustomXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
            super(viewPortHandler, xAxis, trans);
        }
        @Override
        protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
            // Draws each line one text height lower than the one above, e.g. "date\ntime" puts the
            // time at y plus the label text size.
            String[] lines = formattedLabel.split("\n"); // 分割标签文本的行数
            for (int i = 0; i < lines.length; i++) {
                float yOffset = i * mAxisLabelPaint.getTextSize(); // 根据字体大小计算每行的纵坐标偏移量
                Utils.drawXAxisValue(c, lines[i], x, y + yOffset, mAxisLabelPaint, anchor, angleDegrees);
            }
        }
    }
}
