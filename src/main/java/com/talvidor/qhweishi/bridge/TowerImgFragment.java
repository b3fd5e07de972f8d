/*
 * Draws a bridge tower picture with one marker per device, each marker labelled with three axis
 * readings fetched over HTTP, and opens a detail dialog when a marker is tapped. The fragment
 * reads the bridge and device list from its arguments and gives the tower height to a custom view.
 * initData then fetches each device's latest readings on a background thread, works out a side and
 * a height for each device, and hands the finished node list to the view on the UI thread.
 * TowerMonitorView draws in a coordinate system anchored at the tower's bottom center and keeps
 * the inverse transform so that taps map back onto node hit boxes. A tap calls back into the
 * fragment, which shows SensorWrapperDialog hosting a SensorFragment for that device.
 */
package com.talvidor.qhweishi.bridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.ConfigFile;
import com.talvidor.qhweishi.entity.Bridge;
import com.talvidor.qhweishi.entity.Device;
import com.talvidor.qhweishi.entity.User;
import com.talvidor.qhweishi.entity.lab.UserLab;
import com.talvidor.qhweishi.utils.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TowerImgFragment extends Fragment {

    /**
     * Read from the arguments in onCreateView and later passed to every detail dialog.
     */
    private Bridge bridge;
    /**
     * Order matters: initData places the devices up the tower in this list order, alternating
     * sides.
     */
    private List<Device> devices;
    private TowerMonitorView towerMonitorView;

    private static final String BRIDGE_ARGS = "bridge_args";
    private static final String DEVICES_ARGS = "devices_args";

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; state then
     * comes only from the arguments bundle.
     */
    public TowerImgFragment() {
    }

    /** The bridge and devices go in the arguments, which the framework keeps when it recreates the fragment. */
    public TowerImgFragment(Bridge bridge, List<Device> devices) {
        Bundle args = new Bundle();
        args.putSerializable(BRIDGE_ARGS, bridge);
        args.putSerializable(DEVICES_ARGS, (Serializable) devices);
        setArguments(args);
    }
    /**
     * Loaded in onCreateView and read by sensorUrl for its Authorization header, so it must be set
     * before initData starts the fetch thread.
     */
    private User mUser;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments are read here rather than kept from the constructor, so a recreated
        // instance gets the same bridge and devices.
        this.bridge = (Bridge) getArguments().getSerializable(BRIDGE_ARGS);
        this.devices = (List<Device>) getArguments().getSerializable(DEVICES_ARGS);
        mUser = UserLab.getUser(getActivity(),null);

        towerMonitorView = new TowerMonitorView(getContext());
        // Falls back to 50 when the bridge height is missing or blank, when it does not parse
        // ("abc"), or when it is not positive ("-3").
        float towerHeight = 50f; // 默认高度
        if (bridge != null && bridge.getHeight() != null && !bridge.getHeight().trim().isEmpty()) {
            try {
                float heightVal = Float.parseFloat(bridge.getHeight());
                if (heightVal > 0) {
                    towerHeight = heightVal;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // The view clamps this to at least 1, so later divisions by the tower height stay finite.
        towerMonitorView.setTowerHeight(towerHeight); // 设置铁塔总高度

        // 设置点击监听
        towerMonitorView.setOnSensorClickListener(device -> {
            showSensorDialog(device);
        });


        // ---------------------- 数据 ---------------------
        initData();
        return towerMonitorView;

    }

    /**
     * Builds one SensorNode per device on a background thread, because sensorUrl blocks on network
     * I/O, then posts the whole list to the view at once. Nothing is started for a null or empty
     * device list, and the view then draws only the tower.
     */
    private void initData() {
        if (devices != null && !devices.isEmpty()) {
            new Thread(() -> {
                List<TowerMonitorView.SensorNode> nodes = new ArrayList<>();
                // Devices with no usable location get auto-stacked: with three such devices the
                // heights are 10, 15 and 20 on the left, right and left sides.
                float currentHeight = 10f; // 默认起始高度
                boolean isLeft = true;     // 默认第一个在左边

                // 遍历所有传感器，带上索引 index
                for (int i = 0; i < devices.size(); i++) {
                    Device device = devices.get(i);
                    // Axis values stay 0 when the response has no pointData. A failure partway
                    // through keeps the axes already read and leaves the rest at 0.
                    float x1 = 0;
                    float y1 = 0;
                    float z1 = 0;
                    try {
                        // 1. 获取真实的 JSON 数据
                        String responseStr = sensorUrl(device);
                        // Only the first three pointData entries are read, as X, Y and Z, and from
                        // each only the last element of its values array.
                        JSONObject dataObj = JSONUtil.parseObj(responseStr).getJSONObject("data");
                        if (dataObj != null && dataObj.get("pointData") != null) {
                            JSONArray pointDataArray = dataObj.getJSONArray("pointData");

                            // 解析 X 轴 (索引 0) 最后的 values value
                            if (pointDataArray.size() > 0) {
                                JSONObject pointX = pointDataArray.getJSONObject(0);
                                JSONArray values = pointX.getJSONArray("values");
                                x1 = Float.parseFloat(values.getJSONObject(values.size() - 1).getStr("value"));
                            }

                            // 解析 Y 轴 (索引 1) 最后的 values value
                            if (pointDataArray.size() > 1) {
                                JSONObject pointY = pointDataArray.getJSONObject(1);
                                JSONArray values = pointY.getJSONArray("values");
                                y1 = Float.parseFloat(values.getJSONObject(values.size() - 1).getStr("value"));
                            }

                            // 解析 Z 轴 (索引 2) 最后的 values value
                            if (pointDataArray.size() > 2) { // 注意：这里判断 size() > 2 代表至少包含3个轴
                                JSONObject pointZ = pointDataArray.getJSONObject(2);
                                JSONArray values = pointZ.getJSONArray("values");
                                z1 = Float.parseFloat(values.getJSONObject(values.size() - 1).getStr("value"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // ====== 处理左右方向与高度 ======
                    float height = currentHeight;
                    boolean left = isLeft;

                    String loc = device.getLocation();
                    boolean parsed = false;
                    if (loc != null && !loc.trim().isEmpty()) {
                        try {
                            // Full-width quotes and colons are turned into ASCII so a location
                            // typed as {“height”：30} still parses as JSON.
                            String normalized = loc.replaceAll("“", "\"").replaceAll("”", "\"").replaceAll("：", ":");
                            JSONObject jo = JSONUtil.parseObj(normalized);
                            // parsed becomes true if either key is present, so a JSON location
                            // with only "dir" keeps the default height and skips the text
                            // fallback.
                            if (jo.containsKey("height")) {
                                height = Float.parseFloat(jo.getStr("height"));
                                parsed = true;
                            }
                            if (jo.containsKey("dir")) {
                                String dir = jo.getStr("dir");
                                // Any dir value other than "left", in any case, puts the node on
                                // the right.
                                left = "left".equalsIgnoreCase(dir);
                                parsed = true;
                            }
                        } catch (Exception e) {
                            // 非 JSON 或解析失败，继续回退到文本解析
                        }

                        // Reached for non-JSON text and for JSON objects that have neither key.
                        // For example, "Left side, height 12.5m" gives left and 12.5 through the
                        // regex below.
                        if (!parsed) {
                            try {
                                String low = loc.toLowerCase();
                                if (low.contains("left")) left = true;
                                else if (low.contains("right")) left = false;

                                // Takes the first number after the word height, with an optional
                                // decimal part, so "height=30" gives 30 and "height: 7.5" gives
                                // 7.5.
                                Pattern p = Pattern.compile("height[^0-9]*([0-9]+(?:\\.[0-9]+)?)");
                                Matcher m = p.matcher(low);
                                if (m.find()) {
                                    height = Float.parseFloat(m.group(1));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // 创建 SensorNode 时，把真实提取的 x1, y1, z1 传进去
                    nodes.add(new TowerMonitorView.SensorNode(device, x1, y1, z1, left, height));

                    // 下一个传感器换到另一侧，高度在当前高度基础上递增
                    isLeft = !left;
                    currentHeight = height + 5f;
                }

                // The fragment may be detached by the time the fetch finishes; in that case the
                // nodes are dropped rather than posted.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> towerMonitorView.setSensorNodes(nodes));
                }
            }).start();
        }
    }

    /**
     * Blocks until the response arrives via call.execute(), so it must run off the main thread, as
     * it does inside initData. The request asks for one record (count 1) for the device over the
     * time window given by TimeUtils and returns the raw body text for initData to parse.
     */
    private String sensorUrl(Device device) throws Exception {
        JSONObject parm = new JSONObject();
        parm.put("count", 1);
        parm.put("deviceSeq", device.getDeviceSeq());
        parm.put("startTime", TimeUtils.getStartTime());
        parm.put("endTime", TimeUtils.getEndTime());

        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(mediaType, parm.toString());
        Request request = new Request.Builder()
                .url(ConfigFile.SENSOR_LOG_URL)
                .post(body)
                 .addHeader("Authorization", mUser.getToken())
                 .build();
       Call call = client.newCall(request);
        Response response = call.execute();
        String responseStr = response.body().string();
        return responseStr;
    }

    private void showSensorDialog(Device device) {
        // Only the bridge and the tapped device are passed; the dialog rebuilds its content from
        // its own arguments.
        DialogFragment dialogFragment = SensorWrapperDialog.newInstance(bridge, device);
        // 使用子 FragmentManager 显示弹窗
        dialogFragment.show(getChildFragmentManager(), "SensorWrapperDialog");
    }


    /**
     * 斜拉桥索塔数据采集视图
     */
    public static class TowerMonitorView extends View {

        /**
         * Units match the node heights from initData; onDraw divides by this value to turn a node
         * height into a fraction of the drawn tower.
         */
        private float towerHeight = 50f;     // 铁塔总高
        /**
         * Used by onDraw to rotate the tower about its bottom center, and undone by
         * drawVerticalDataText so the labels stay level.
         */
        private float towerAngle = 0f;       // 倾斜角度（如果要做受风倾斜可调此值）

        private Bitmap towerBitmap;          // 塔身图片
        private Bitmap sensorBitmap;         // 传感器图片

        private Paint bitmapPaint;           // 塔身图片画笔
        private Paint textPaint, textBgPaint;
        private Paint sensorBitmapPaint;     // 独立的传感器图标画笔（用于染色）

        private List<SensorNode> sensorNodes = new ArrayList<>();

        // 存储当前的变换矩阵及其逆矩阵，用于处理点击反向捕捉
        private Matrix towerMatrix = new Matrix();
        /**
         * Rebuilt on every onDraw; onTouchEvent uses it to turn screen taps into the tower's local
         * coordinates, where the touch rects are stored.
         */
        private Matrix inverseMatrix = new Matrix();

        private OnSensorClickListener clickListener;
        public interface OnSensorClickListener {
            void onSensorClick(Device sensor);
        }

        public TowerMonitorView(Context context) {
            super(context);
            init(context);
        }

        private void init(Context context) {
            // 初始化图片资源
            towerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.tower);
            sensorBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sensor);

            // 图片画笔与传感器染色画笔
            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sensorBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // 文本及文本背景
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(dp2px(12));

            textBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textBgPaint.setColor(Color.argb(210, 255, 255, 255)); // 近似白色毛玻璃效果
            textBgPaint.setStyle(Paint.Style.FILL);
        }

        public void setTowerHeight(float height) {
            // Guards against zero or negative heights, which would otherwise break the ratio in
            // onDraw.
            this.towerHeight = Math.max(height, 1f);
            invalidate();
        }

        public void setSensorNodes(List<SensorNode> nodes) {
            // Replaces the list rather than merging into it. It is called on the UI thread, the
            // same thread that iterates the list in onDraw and onTouchEvent.
            this.sensorNodes = nodes;
            invalidate();
        }

        public void setOnSensorClickListener(OnSensorClickListener l) {
            this.clickListener = l;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            if (w == 0 || h == 0) return;

            // A single node with status 99 tints the whole tower with translucent red, in addition
            // to that node's own icon and text.
            boolean hasAlarm = false;
            for (SensorNode node : sensorNodes) {
                if (node.device.getStatus() == 99) {
                    hasAlarm = true;
                    break;
                }
            }
            if (hasAlarm) {
                bitmapPaint.setColorFilter(new android.graphics.PorterDuffColorFilter(
                        Color.parseColor("#77FF0000"), android.graphics.PorterDuff.Mode.SRC_ATOP));
            } else {
                bitmapPaint.setColorFilter(null);
            }

            // 1. 计算塔身占用的有效高度拉伸
            float bottomMargin = dp2px(30);
            float topMargin = dp2px(50);
            // The tower image is stretched to fill the full view width and the height left between
            // the margins, so its aspect ratio follows the view.
            float towerDrawHeight = h - topMargin - bottomMargin;

            // 图片宽度适配屏幕
            float towerDrawWidth = w * 1.0f;

            // 2. 变换矩阵设置 (计算绝对坐标转逆矩阵)
            towerMatrix.reset();

            // 将坐标原点平移到底部中心
            towerMatrix.setTranslate(w / 2f, h - bottomMargin);
            // 按 towerAngle 旋转塔身
            towerMatrix.preRotate(towerAngle);

            // 计算逆矩阵用于点击事件捕捉
            towerMatrix.invert(inverseMatrix);

            // 3. 开始渲染绘制
            canvas.save();
            canvas.concat(towerMatrix);

            // 3.1 绘制塔身底图
            if (towerBitmap != null) {
                // 局部坐标系中，bottomCenter 在 (0, 0)，向上和左右扩展绘制
                RectF towerRect = new RectF(
                        -towerDrawWidth / 2, -towerDrawHeight,
                        towerDrawWidth / 2, 0
                );
                canvas.drawBitmap(towerBitmap, null, towerRect, bitmapPaint);
            }

            // 传感器水平偏移：塔底处为 0.2 倍宽度，塔顶处为 0.1 倍宽度
            float fixedTopXOffset = w * 0.2f;
            float fixedBottomXOffset = w * 0.1f;

            // 3.2 绘制传感器与信息板卡
            float cornerOffset = towerHeight / 8f;

            for (SensorNode node : sensorNodes) {
                Log.d("TAG", "当前设备状态："+node.device.toString());
                // cornerOffset lifts every node by one eighth of the tower height before clamping
                // to [0, 1]. With height 50, a node at 10 gives (10 + 6.25) / 50 = 0.325, and any
                // node at 43.75 or above is pinned to the top.
                float heightRatio = Math.max(0f, Math.min((node.height + cornerOffset) / towerHeight, 1f));
                float localY = -heightRatio * towerDrawHeight;

                // 根据高度推导左右侧偏移
                float currentSideOffset = fixedTopXOffset - (heightRatio * (fixedTopXOffset - fixedBottomXOffset));

                // 根据方向放在塔的左侧或右侧
                float localX = node.isLeft ? -currentSideOffset : currentSideOffset;

                // 计算点击响应区域
                float touchHalfSize = dp2px(16);
                // Hit boxes are only set while drawing, so taps before the first draw find empty
                // rects and match nothing.
                node.touchRect.set(
                        localX - touchHalfSize, localY - touchHalfSize,
                        localX + touchHalfSize, localY + touchHalfSize
                );

                // 绘制高度传感器图标
                boolean isAlarmed = node.device.getStatus() == 99;
                drawSensorIcon(canvas, localX, localY, isAlarmed);

                // 绘制方向方块数据卡片
                drawVerticalDataText(canvas, node, localX, localY);
            }

            canvas.restore();
        }

        private void drawSensorIcon(Canvas canvas, float cx, float cy, boolean isAlarm) {
            if (sensorBitmap == null) return;

            // The paint is shared by all icons, so the filter is set or cleared on every call to
            // keep one node's red tint from carrying over to the next.
            sensorBitmapPaint.setFilterBitmap(true);
            sensorBitmapPaint.setAntiAlias(true);
            sensorBitmapPaint.setDither(true);

            // 如果处于报警状态，给传感器打上红色遮罩滤镜
            if (isAlarm) {
                android.graphics.PorterDuffColorFilter filter = new android.graphics.PorterDuffColorFilter(
                        Color.parseColor("#77FF0000"), android.graphics.PorterDuff.Mode.SRC_ATOP);
                sensorBitmapPaint.setColorFilter(filter);
            } else {
                sensorBitmapPaint.setColorFilter(null);
            }

            // 图标绘制区域
            float iconSize = dp2px(40);
            float halfSize = iconSize / 2f;
            RectF iconRect = new RectF(cx - halfSize, cy - halfSize, cx + halfSize, cy + halfSize);

            canvas.drawBitmap(sensorBitmap, null, iconRect, sensorBitmapPaint);
        }

        private void drawVerticalDataText(Canvas canvas, SensorNode node, float cx, float cy) {

            // The readings are formatted with one decimal and a degree sign, using the default
            // locale's decimal separator.
            String[] lines = {
                    "X: " + String.format("%.1f°", node.x),
                    "Y: " + String.format("%.1f°", node.y),
                    "Z: " + String.format("%.1f°", node.z)

            };

            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float lineHeight = fm.descent - fm.ascent;

            float maxLineWidth = 0f;
            for (String s : lines) {
                maxLineWidth = Math.max(maxLineWidth, textPaint.measureText(s));
            }

            // 平移到传感器位置并抵消塔身旋转，使卡片文字保持水平
            canvas.save();
            canvas.translate(cx, cy);
            // The rotation is undone around the sensor point so the card stays horizontal even
            // when towerAngle is not zero.
            canvas.rotate(-towerAngle);

            float boxPadding = dp2px(6);
            float boxMargin = dp2px(16);
            float boxLeft;
            float boxRight;
            float totalTextHeight = lineHeight * lines.length;

            // 数据卡片以传感器为中心垂直居中
            float boxTop = -(totalTextHeight / 2f) - boxPadding;
            float boxBottom = (totalTextHeight / 2f) + boxPadding;

            // The card sits on the outer side of the node. A left node's card ends 16 dp left of
            // the sensor center, and a right node's card starts 16 dp to its right; its width is
            // the widest line plus padding on both sides.
            if (node.isLeft) {
                // 数据卡片向左侧外部突出，底板越过传感器（-boxMargin）
                boxRight = -boxMargin;
                boxLeft = boxRight - maxLineWidth - (boxPadding * 2f);
            } else {
                boxRight = boxMargin + maxLineWidth + (boxPadding * 2f);
                boxLeft = boxMargin;
            }

            RectF bgRect = new RectF(boxLeft, boxTop, boxRight, boxBottom);
            canvas.drawRoundRect(bgRect, dp2px(4), dp2px(4), textBgPaint);

            // 绘制数据分列文本
            float textX = boxLeft + boxPadding;
            // ascent is negative, so subtracting it moves the first baseline below the padded top
            // edge by the font's ascent.
            float textY = boxTop + boxPadding - fm.ascent;

            for (String line : lines) {
                // textPaint is shared, so its color is set for every line; red for status 99,
                // black otherwise.
                if(node.device.getStatus() == 99){
                    textPaint.setColor(Color.RED);

                }else{
                    textPaint.setColor(Color.BLACK);

                }
                canvas.drawText(line, textX, textY, textPaint);
                textY += lineHeight;
            }
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only the release triggers a click. Returning true for every event is what keeps
            // ACTION_UP coming, since a view that does not consume ACTION_DOWN receives no later
            // events of that gesture.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                float[] pts = new float[]{event.getX(), event.getY()};
                // Maps the screen point through the inverse of the tower matrix into the same
                // local space that touchRect uses.
                inverseMatrix.mapPoints(pts);
                float localTouchX = pts[0];
                float localTouchY = pts[1];

                for (SensorNode node : sensorNodes) {
                    if (node.touchRect.contains(localTouchX, localTouchY)) {
                        if (clickListener != null) {
                            clickListener.onSensorClick(node.device);
                        }
                        // When hit boxes overlap, the node earliest in the list wins.
                        break;
                    }
                }
            }
            return true;
        }

        private float dp2px(float dp) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        }

        public static class SensorNode {
            Device device;
            float x, y,z;
            boolean isLeft;
            float height;
            /**
             * Filled in by onDraw in local tower coordinates, as a 32 dp square centered on the
             * icon.
             */
            RectF touchRect = new RectF();

            public SensorNode(Device device, float x, float y, float z, boolean isLeft, float height) {
                this.device = device;
                this.x = x;
                this.y = y;
                this.z = z;
                this.isLeft = isLeft;
                this.height = height;
            }
        }
    }

    /**
     * 传感器详情弹窗壳
     */
    public static class SensorWrapperDialog extends DialogFragment {
        /**
         * Kept separate from the outer fragment's keys, since this dialog has its own arguments
         * bundle.
         */
        private static final String ARG_BRIDGE = "arg_bridge";
        private static final String ARG_DEVICE = "arg_device";

        public static SensorWrapperDialog newInstance(Bridge bridge, Device device) {
            SensorWrapperDialog fragment = new SensorWrapperDialog();
            Bundle args = new Bundle();
            args.putSerializable(ARG_BRIDGE, bridge);
            args.putSerializable(ARG_DEVICE, device);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout frameLayout = new FrameLayout(getContext());
            // The frame needs a known id because onViewCreated uses it as the container for the
            // child SensorFragment.
            frameLayout.setId(android.R.id.custom);
            return frameLayout;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // After recreation the child FragmentManager restores the SensorFragment on its own,
            // so adding it only on first creation avoids stacking a second copy.
            if (savedInstanceState == null) {
                Bridge bridge = (Bridge) getArguments().getSerializable(ARG_BRIDGE);
                Device device = (Device) getArguments().getSerializable(ARG_DEVICE);
                Fragment sensorFrag = SensorFragment.newInstance(bridge, device);
                getChildFragmentManager().beginTransaction()
                        .replace(view.getId(), sensorFrag)
                        .commit();
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            if (getDialog() != null && getDialog().getWindow() != null) {
                // The window size is set in onStart because the dialog window exists by then; the
                // dialog spans the full width and is 450 dp tall.
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 450, getResources().getDisplayMetrics());
                getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, height);

                // 强制弹窗背景变白
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            }
        }
    }
}
