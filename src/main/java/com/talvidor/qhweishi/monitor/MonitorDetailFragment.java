/*
 * Shows the detail screen for one bridge and fills it from the bridge itself and from two network
 * lookups. onCreate reads the Bridge from the fragment arguments, keeps its battery and camera
 * devices and loads the user's token. onCreateView binds nine labelled rows, sets their icons and
 * labels in initView, then fills their values in initData. initData starts two background threads:
 * one posts a query for battery history and writes the remaining charge to the battery row, and
 * one fetches the bridge's image list, downloads each picture and refreshes a two-column grid.
 * Both threads send the token as the Authorization header and pass results back through
 * runOnUiThread.
 */
package com.talvidor.qhweishi.monitor;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.ConfigFile;
import com.talvidor.qhweishi.entity.Bridge;
import com.talvidor.qhweishi.entity.Device;
import com.talvidor.qhweishi.entity.DeviceLog;
import com.talvidor.qhweishi.entity.DeviceValue;
import com.talvidor.qhweishi.entity.EventImage;
import com.talvidor.qhweishi.entity.User;
import com.talvidor.qhweishi.entity.lab.UserLab;
import com.talvidor.qhweishi.utils.BitmapUtil;
import com.talvidor.qhweishi.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MonitorDetailFragment extends Fragment {

    /**
     * Bridge read from the arguments in onCreate; it supplies every text row, the structure check
     * that hides the camera row, and the id used for the image request.
     */
    private Bridge mBridge;
    private RecyclerView mPictureRecycler;
    private MyMonitorLinear mCode;
    private MyMonitorLinear mName;
    private MyMonitorLinear mDept;
    private MyMonitorLinear mTime;
    private MyMonitorLinear mStatus;
    private MyMonitorLinear mCamera;
    private MyMonitorLinear mSensor;
    private MyMonitorLinear mBattery;
    private MyMonitorLinear mLocal;

    private List<Device> mDevices;
    /**
     * Shared by the image thread and each PictureAdapter: parseImage clears and refills it,
     * bitmaps are set on its entries, and every adapter built in initImage holds this same list
     * object.
     */
    private List<EventImage> mEventImages = new ArrayList<>();
    private User mUser;
    private String mToken;
    private boolean cameraVisible = false;
    private boolean sensorVisible = false;
    private boolean batteryVisible = false;

    /**
     * Both are set by the scan in onCreate, where a later matching device in the list replaces an
     * earlier one; each stays null when no device matches.
     */
    private Device mCameraDevice;
    private Device mBatteryDevice;

    /**
     * Bundle key under which the one-argument constructor stores the bridge and onCreate reads it
     * back.
     */
    private static final String BRIDGE_ARGS = "bridge_args";

    /**
     * No-argument constructor the framework uses when it recreates the fragment; the bridge then
     * comes back from the saved arguments.
     */
    public MonitorDetailFragment() {
    }

    /** The bridge goes in the arguments, which the framework keeps when it recreates the fragment. */
    public MonitorDetailFragment(Bridge bridge) {
        Bundle args = new Bundle();
        args.putSerializable(BRIDGE_ARGS, bridge);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments set by the one-argument constructor; the Serializable is cast back
        // to Bridge.
        mBridge = (Bridge) getArguments().getSerializable(BRIDGE_ARGS);
        mDevices = mBridge.getDevices();
        // Model ids 74/80 are battery units, 73/81 are cameras
        for (Device device : mDevices) {
            if (device.getModelId() == 74 || device.getModelId() == 80) {
                mBatteryDevice = device;
            } else if (device.getModelId() == 73 || device.getModelId() == 81) {
                mCameraDevice = device;
            }
        }
        // The token is read once here and sent as the Authorization header by both batteryUrl and
        // imageUrl.
        mUser = UserLab.getUser(getActivity(), null);
        mToken = mUser.getToken();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_monitor_detail, container, false);
        mCode = view.findViewById(R.id.my_monitor_detail_code);
        mName = view.findViewById(R.id.my_monitor_detail_name);
        mDept = view.findViewById(R.id.my_monitor_detail_dept);
        mTime = view.findViewById(R.id.my_monitor_detail_time);
        mStatus = view.findViewById(R.id.my_monitor_detail_status);
        mCamera = view.findViewById(R.id.my_monitor_detail_camera);
        mSensor = view.findViewById(R.id.my_monitor_detail_sensor);
        mBattery = view.findViewById(R.id.my_monitor_detail_battery);
        mLocal = view.findViewById(R.id.my_monitor_detail_local);
        mPictureRecycler = view.findViewById(R.id.monitor_picture_recycler);
        // initView runs first so each row has its icon and label before initData writes values and
        // starts the background loads.
        initView();
        initData();
        return view;
    }

    private void initView() {
        Drawable bridge = getResources().getDrawable(R.drawable.ic_monitor_bridge);
        Drawable center = getResources().getDrawable(R.drawable.ic_monitor_center);
        Drawable dept = getResources().getDrawable(R.drawable.ic_monitor_dept);
        Drawable time = getResources().getDrawable(R.drawable.ic_monitor_time);
        Drawable status = getResources().getDrawable(R.drawable.ic_monitor_defence);
        Drawable camera = getResources().getDrawable(R.drawable.ic_monitor_camera);
        Drawable sensor = getResources().getDrawable(R.drawable.ic_monitor_senisor);
        Drawable battery = getResources().getDrawable(R.drawable.ic_monitor_battery);
        Drawable local = getResources().getDrawable(R.drawable.ic_monitor_local);

        mCode.setData(bridge, "桥涵编号", "");
        mName.setData(center, "中心里程", "");
        mDept.setData(dept, "所属机构", "");
        mTime.setData(time, "安装时间", "");
        mStatus.setData(status, "布防状态", "");
        // A "Tower" structure hides the camera row; initData checks the same condition, so the
        // hidden row is never given text.
        if (mBridge.getStructure().equals("Tower")) {
            mCamera.setVisibility(View.GONE);
        } else {
            mCamera.setData(camera, "摄像头状态", "");
        }
        mSensor.setData(sensor, "传感器状态","");
        mBattery.setData(battery, "电池电量", "");
        mLocal.setData(local, "位置信息", "");
    }

    private void initData() {
        mCode.setText(mBridge.getCode());
        mName.setText(mBridge.getName());
        mDept.setText(mBridge.getDeptName());
        // Turns a timestamp that uses "T" between date and time into a space-separated one for
        // display.
        mTime.setText(mBridge.getCreateTime().replace("T", " "));
        String statusStr;
        // A null status or a status of 1 counts as armed and turns the row green; any other value,
        // such as 0, takes the first branch.
        if (mBridge.getStatus() != null && mBridge.getStatus() != 1) {
            statusStr = "撤防";
        } else {
            mStatus.setTextColor("#00BB7A");
            statusStr = "布防";
        }
        mStatus.setText(statusStr);
        // The camera and sensor rows show fixed online text and do not read any device's status.
        if (!mBridge.getStructure().equals("Tower")) {
            mCamera.setText("在线");
            mCamera.setTextColor("#00BB7A");
        }
        mSensor.setText("在线");
        mSensor.setTextColor("#00BB7A");
        mLocal.setText(mBridge.getHighway());
        initBattery();
        // The two-column layout manager is set before initImage so the adapters posted later have
        // a layout to use.
        mPictureRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        initImage();
    }

    private void initBattery() {
        try {
            if (mBattery != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Both the request and the parsing run on this worker thread, because
                            // batteryUrl blocks until the response arrives.
                            String batteryMessage = batteryUrl(mBatteryDevice);
                            List<DeviceLog> logs = parseBattery(batteryMessage);
                            // The last "Surplus" or "SOC" point holds the remaining charge
                            DeviceLog log = null;
                            // Every match overwrites the previous one, so for points named SOC,
                            // Temp and Surplus in that order, Surplus is the log kept.
                            for (DeviceLog deviceLog : logs) {
                                if (deviceLog.getName().equals("Surplus") || deviceLog.getName().equals("SOC")) {
                                    log = deviceLog;
                                }

                            }
                            List<DeviceValue> values = log.getSensorValues();
                            DeviceValue finalValue = null;

                            // Takes the last entry of the list; for three values this is index 2,
                            // and an empty list leaves finalValue null.
                            if (values.size() > 0) {
                                finalValue = values.get(values.size() - 1);
                            }
                            // A separate final copy is needed because finalValue is reassigned
                            // above, and an anonymous Runnable may only capture effectively final
                            // locals.
                            DeviceValue finalValue1 = finalValue;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Null means the chosen point had no values, so the battery
                                    // row keeps its empty text.
                                    if (finalValue1 == null) {
                                        return;
                                    }
                                    // The reading is shown as given with a percent sign appended,
                                    // for example "87%".
                                    mBattery.setText(finalValue1.getValue() + "%");
                                    mBattery.setTextColor("#00BB7A");
                                }
                            });
                        } catch (Exception e) {
                            // Any failure in the request, the parsing or the value lookup is
                            // printed and the battery row stays unchanged.
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a JSON body asking for up to 100 records of this device over the window from
     * TimeUtils, posts it synchronously with the token header and returns the raw response text;
     * network errors propagate to the caller's catch block.
     */
    private String batteryUrl(Device device) throws Exception {
        JSONObject post = new JSONObject();
        post.put("count", 100);
        post.put("deviceSeq", device.getDeviceSeq());
        post.put("startTime", TimeUtils.getStartTime());
        post.put("endTime", TimeUtils.getEndTime());
        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(mediaType, post.toString());
        Request request = new Request.Builder().url(ConfigFile.BATTERY_URL).post(body).addHeader("Authorization", mToken).build();
        Response response = client.newCall(request).execute();
        String result = response.body().string();
        return result;
    }

    /**
     * Works in two passes: "points" creates one DeviceLog per point, then "pointData" attaches
     * values, max and min to the logs whose name equals pointName. The second pass depends on the
     * logs from the first, so pointData for a name with no matching point is dropped.
     */
    private List<DeviceLog> parseBattery(String result) {
        List<DeviceLog> logs = new ArrayList<>();
        JSONObject resultObject = JSONUtil.parseObj(result);
        JSONObject data = resultObject.getJSONObject("data");
        // Reads "points" as an array only when it is present, its text starts with "[" and it is
        // not the text "null"; otherwise no logs are created.
        if (data.get("points") != null && data.get("points").toString().startsWith("[") && !"null".equals(data.get("points").toString())) {
            JSONArray points = data.getJSONArray("points");
            for (int i = 0; i < points.size(); i++) {
                JSONObject obj = points.getJSONObject(i);
                if (obj != null) {
                    DeviceLog log = new DeviceLog();
                    log.setName(obj.getStr("name"));
                    log.setDisplay(obj.getStr("display"));
                    log.setPointType(obj.getStr("pointType"));
                    log.setDriverId(obj.getLong("driverId"));
                    log.setUnit(obj.getStr("unit"));
                    log.setFormat(obj.getStr("format"));
                    log.setEnable(obj.getBool("enable"));
                    log.setExpression(obj.getStr("expression"));
                    logs.add(log);
                }
            }
        }
        if (data.get("pointData") != null && data.get("pointData").toString().startsWith("[") && !"null".equals(data.get("pointData").toString())) {
            JSONArray pointDatas = data.getJSONArray("pointData");
            for (int i = 0; i < pointDatas.size(); i++) {
                JSONObject pointDataObject = pointDatas.getJSONObject(i);
                if (pointDataObject != null) {
                    String pointName = pointDataObject.getStr("pointName");
                    List<DeviceValue> values = new ArrayList<>();
                    // The same array check on "values"; when it fails, the point still gets an
                    // empty list instead of none.
                    if (pointDataObject.get("values") != null && pointDataObject.get("values").toString().startsWith("[") && !"null".equals(pointDataObject.get("values").toString())) {
                        JSONArray valuesArray = pointDataObject.getJSONArray("values");
                        for (int j = 0; j < valuesArray.size(); j++) {
                            JSONObject valueObject = valuesArray.getJSONObject(j);
                            DeviceValue value = new DeviceValue();
                            value.setValue(valueObject.getStr("value"));
                            value.setOriginTime(valueObject.getStr("originTime"));
                            values.add(value);
                        }
                    }
                    // A missing max or min object is replaced by an empty one, so the DeviceValue
                    // is still created with null value and time.
                    JSONObject max = ObjectUtil.defaultIfNull(pointDataObject.getJSONObject("max"), new JSONObject());
                    DeviceValue maxV = new DeviceValue();
                    maxV.setValue(max.getStr("value"));
                    maxV.setOriginTime(max.getStr("originTime"));
                    JSONObject min = ObjectUtil.defaultIfNull(pointDataObject.getJSONObject("min"), new JSONObject());
                    DeviceValue minV = new DeviceValue();
                    minV.setValue(min.getStr("value"));
                    minV.setOriginTime(min.getStr("originTime"));
                    // Every log with this name receives the same values list and max and min
                    // objects.
                    for (DeviceLog log : logs) {
                        if (log.getName().equals(pointName)) {
                            log.setSensorValues(values);
                            log.setMaxValue(maxV);
                            log.setMinValue(minV);
                        }
                    }
                }
            }
        }
        return logs;
    }

    /**
     * Runs the fetch, parsing and downloads on a worker thread. Pictures download one after
     * another, and after each download a new adapter over the whole list is posted, so three
     * images give three refreshes and the grid fills as pictures arrive.
     */
    private void initImage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String imageMessage = imageUrl(mBridge.getId());
                    parseImage(imageMessage);
                    for (int i = 0; i < mEventImages.size(); i++) {
                        // Image URLs in the response are relative and are joined onto HOST_URL
                        // before downloading.
                        Bitmap bitmap = BitmapUtil.getBitmap(ConfigFile.HOST_URL + mEventImages.get(i).getUrl());
                        mEventImages.get(i).setBitmap(bitmap);
                        // Without an attached activity there is no UI thread to post to, so the
                        // refresh is skipped while the downloads go on.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PictureAdapter adapter = new PictureAdapter(mEventImages);
                                    mPictureRecycler.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // A failed request, parse or download stops the remaining downloads; images
                    // already shown stay in the grid.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Synchronous GET of the bridge profile for this id, with the token header; returns the
     * response body as text.
     */
    private String imageUrl(Long id) throws Exception {
        String url = ConfigFile.BRIDGE_PROFILE + id;
        String imageMessage = HttpRequest.get(url).header("Authorization", mToken).execute().body();
        return imageMessage;
    }

    private void parseImage(String imageMessage) {
        // Clearing first keeps entries from an earlier call out of the rebuilt list.
        mEventImages.clear();
        JSONObject firstObject = JSONUtil.parseObj(imageMessage);
        JSONObject dataObject = firstObject.getJSONObject("data");
        // Pictures come from data.images; when that array is absent the list stays empty and the
        // grid shows nothing.
        JSONArray array = dataObject.getJSONArray("images");
        if (array != null) {
            for (int j = 0; j < array.size(); j++) {
                EventImage eventImage = new EventImage();
                JSONObject obj = array.getJSONObject(j);
                eventImage.setId(obj.getLong("id"));
                eventImage.setName(obj.getStr("name"));
                eventImage.setUrl(obj.getStr("url"));
                eventImage.setResolution(obj.getStr("resolution"));
                eventImage.setTimestamp(obj.getStr("timestamp"));
                mEventImages.add(eventImage);
            }
        }
    }

    /**
     * Lists devices one row per entry, showing model, serial number and online state.
     */
    private class MonitorAdapter extends RecyclerView.Adapter<MonitorHolder> {

        private List<Device> mDevices;

        public MonitorAdapter(List<Device> devices) {
            mDevices = devices;
        }

        @NonNull
        @Override
        public MonitorHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_monitor_device, parent, false);
            return new MonitorHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MonitorHolder holder, int position) {
            holder.bind(mDevices.get(position));
        }

        @Override
        public int getItemCount() {
            return mDevices.size();
        }
    }

    private class MonitorHolder extends RecyclerView.ViewHolder {

        private TextView mModel;
        private TextView mCode;
        private TextView mStatus;

        public MonitorHolder(@NonNull View itemView) {
            super(itemView);
            mModel = itemView.findViewById(R.id.item_model);
            mCode = itemView.findViewById(R.id.item_code);
            mStatus = itemView.findViewById(R.id.item_status);
        }

        public void bind(Device device) {
            mModel.setText("型号：" + device.getModelName());
            mCode.setText("序列号：" + device.getDeviceSeq());
            // Same rule as the bridge status: null or 1 reads as online, any other value as
            // offline.
            String status = device.getStatus() != null && device.getStatus() != 1 ? "离线" : "在线";
            mStatus.setText("状态：" + status);
        }
    }

    /**
     * Holds the list it is given instead of a copy, so entries updated by the image thread show on
     * the next bind.
     */
    private class PictureAdapter extends RecyclerView.Adapter<PictureHolder> {

        private List<EventImage> mEventImages;

        public PictureAdapter(List<EventImage> eventImages) {
            mEventImages = eventImages;
        }

        @NonNull
        @Override
        public PictureHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_monitor_picture, parent, false);
            return new PictureHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PictureHolder holder, int position) {
            // Entries whose picture has not been downloaded yet have no bitmap set.
            holder.bind(mEventImages.get(position).getBitmap());
        }

        @Override
        public int getItemCount() {
            return mEventImages.size();
        }
    }

    private class PictureHolder extends RecyclerView.ViewHolder {

        private ImageView mImageView;

        public PictureHolder(@NonNull View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.item_monitor_image);
        }

        public void bind(Bitmap bitmap) {
            mImageView.setImageBitmap(bitmap);
        }
    }
}
