/*
 * Draws a lattice tower with one marker per device and labels each marker with that device's
 * latest X, Y and Z readings. Markers sit alternately on the tower's left and right edges. The
 * fragment reads the bridge and device list from its arguments and fetches each device's readings
 * on a background thread. It builds the SensorNode list and hands it to the view on the UI thread.
 * The view computes each node's touch rectangle in the tower's own coordinate frame while drawing,
 * and onTouchEvent maps taps back through the inverse matrix, so hit testing only works after a
 * draw. Tapping a node opens a dialog that hosts SensorFragment for that bridge and device.
 */
package com.talvidor.qhweishi.bridge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.talvidor.qhweishi.base.ConfigFile;
import com.talvidor.qhweishi.entity.Bridge;
import com.talvidor.qhweishi.entity.Device;
import com.talvidor.qhweishi.entity.User;
import com.talvidor.qhweishi.entity.lab.UserLab;
import com.talvidor.qhweishi.utils.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 塔架实时监测 Fragment
 */
public class TowerFragment extends Fragment {

    /**
     * Set in onCreateView and filled with nodes later by the background thread in initData.
     */
    private TowerMonitorView towerMonitorView;
    private Bridge mBridge;
    private List<Device> mDevices;
    private User mUser;

    /**
     * Bundle keys for the constructor's arguments, read back in onCreateView.
     */
    private static final String BRIDGE_ARGS = "bridge_args";
    private static final String DEVICES_ARGS = "devices_args";

    public TowerFragment() {
    }

    /** The bridge and devices go in the arguments, which the framework keeps when it recreates the fragment. */
    public TowerFragment(Bridge bridge, List<Device> devices) {
        Bundle args = new Bundle();
        args.putSerializable(BRIDGE_ARGS, bridge);
        // The cast fails with ClassCastException unless the list's runtime class implements
        // Serializable, as ArrayList does.
        args.putSerializable(DEVICES_ARGS, (Serializable) devices);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The user's token is read later on the background thread as the Authorization header of
        // every sensor request.
        mUser = UserLab.getUser(getActivity(), null);
        // Assumes arguments were set by the two-argument constructor; the no-argument one leaves
        // getArguments() null.
        mBridge = (Bridge) getArguments().getSerializable(BRIDGE_ARGS);
        mDevices = (List<Device>) getArguments().getSerializable(DEVICES_ARGS);
        towerMonitorView = new TowerMonitorView(getContext());
        // Node heights are divided by this value. With 50, the heights 10, 22, 34 and 46 from
        // initData give ratios 0.2, 0.44, 0.68 and 0.92, and a fifth device at 58 is clamped to
        // the top.
        towerMonitorView.setTowerHeight(50);
        towerMonitorView.setOnSensorClickListener(device -> showSensorDialog(device));
        // Called after towerMonitorView exists, because the background thread's UI callback writes
        // to it.
        initData();
        return towerMonitorView;
    }

    private void initData() {
        // With no devices, no thread starts and the view draws a bare tower.
        if (mDevices == null || mDevices.isEmpty()) {
            return;
        }

        // Runs off the main thread because sensorUrl blocks on a synchronous HTTP call, once per
        // device in list order.
        new Thread(() -> {
            List<TowerMonitorView.SensorNode> nodes = new ArrayList<>();
            // Starting height and side for the first node; each later node goes 12 units higher on
            // the opposite side.
            float currentHeight = 10;
            boolean isLeft = true;

            for (Device d : mDevices) {
                float x = 0, y = 0, z = 0;
                // A failure for one device is caught here, so that device still gets a node. Axes
                // read before the failure keep their values and the rest stay 0.
                try {
                    String json = sensorUrl(d);
                    JSONObject root = JSONUtil.parseObj(json);
                    JSONObject data = root.getJSONObject("data");
                    if (data != null && data.get("pointData") != null) {
                        JSONArray pointDatas = data.getJSONArray("pointData");
                        // The first three pointData entries supply X, Y and Z in that order, each
                        // taken from the last element of its values array. With only two entries,
                        // Z stays 0. An empty values array makes the index -1 and throws, which
                        // the catch absorbs.
                        if (pointDatas.size() > 0) {
                            JSONArray values = pointDatas.getJSONObject(0).getJSONArray("values");
                            x = Float.parseFloat(values.getJSONObject(values.size() - 1).getStr("value"));
                        }
                        if (pointDatas.size() > 1) {
                            JSONArray values = pointDatas.getJSONObject(1).getJSONArray("values");
                            y = Float.parseFloat(values.getJSONObject(values.size() - 1).getStr("value"));
                        }
                        if (pointDatas.size() > 2) {
                            JSONArray values = pointDatas.getJSONObject(2).getJSONArray("values");
                            z = Float.parseFloat(values.getJSONObject(values.size() - 1).getStr("value"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Added even when the fetch failed, so node count always equals device count.
                nodes.add(new TowerMonitorView.SensorNode(d, x, y, z, isLeft, currentHeight));
                isLeft = !isLeft;
                currentHeight += 12;
            }

            // If the fragment has been detached by now, the results are dropped.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> towerMonitorView.setSensorNodes(nodes));
            }
        }).start();
    }

    /**
     * Posts a JSON query asking for one record of the device within the TimeUtils start/end
     * window, and returns the raw response body as text. It blocks, so it must not run on the main
     * thread.
     */
    private String sensorUrl(Device device) throws Exception {
        //构造OK HTTP
        JSONObject json = new JSONObject();
        json.put("count", 1);
        json.put("deviceSeq", device.getDeviceSeq());
        json.put("startTime", TimeUtils.getStartTime());
        json.put("endTime", TimeUtils.getEndTime());

        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(mediaType, json.toString());

        Request request = new Request.Builder()
                .url(ConfigFile.SENSOR_LOG_URL)
                .post(body)
                .addHeader("Authorization", mUser.getToken())
                .build();
        // execute() is synchronous, and string() reads the whole body into memory.
        Response response = client.newCall(request).execute();
        return response.body().string();

    }

    private void showSensorDialog(Device sensor) {
        SensorWrapperDialog dialog = SensorWrapperDialog.newInstance(mBridge, sensor);
        // The child fragment manager ties the dialog to this fragment rather than to the activity.
        dialog.show(getChildFragmentManager(), "SensorWrapperDialog");
    }

    private int dp2px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * 塔架监测 View
     */
    public static class TowerMonitorView extends View {

        /**
         * Created once in init and reused by every draw, since onDraw only changes their colours
         * and styles.
         */
        private Paint towerPaint;
        private Paint sensorIconPaint;
        private Paint textPaint;
        private Paint textBgPaint;

        /**
         * Same unit as SensorNode.height; setTowerHeight keeps it at least 1, so the division in
         * onDraw never divides by zero.
         */
        private float towerHeight = 50f;
        private float towerAngle = 0f;

        private List<SensorNode> sensorNodes = new ArrayList<>();

        /**
         * Rebuilt on every draw; inverseMatrix is its inverse and converts touch points from view
         * pixels into the tower frame.
         */
        private Matrix towerMatrix = new Matrix();
        private Matrix inverseMatrix = new Matrix();

        private OnSensorClickListener clickListener;

        public interface OnSensorClickListener {
            void onSensorClick(Device device);
        }

        public TowerMonitorView(Context context) {
            super(context);
            init();
        }


        private void init() {
            towerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            towerPaint.setStyle(Paint.Style.STROKE);
            towerPaint.setStrokeWidth(dp2px(3));
            towerPaint.setStrokeJoin(Paint.Join.ROUND);

            sensorIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sensorIconPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            sensorIconPaint.setStrokeWidth(dp2px(2));

            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(dp2px(12));

            textBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textBgPaint.setColor(Color.argb(210, 255, 255, 255));
            textBgPaint.setStyle(Paint.Style.FILL);
        }

        public void setTowerHeight(float height) {
            // Clamped to 1 so a zero or negative height cannot reach the division in onDraw.
            this.towerHeight = Math.max(height, 1f);
            invalidate();
        }

        public void setSensorNodes(List<SensorNode> nodes) {
            // Stores the caller's list itself, then redraws.
            this.sensorNodes = nodes;
            invalidate();
        }

        public void setOnSensorClickListener(OnSensorClickListener listener) {
            this.clickListener = listener;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int W = getWidth();
            int H = getHeight();
            // Skips drawing before layout has given the view a size.
            if (W == 0 || H == 0) return;

            // 检查是否有警报数据 (状态99为红色警报)
            boolean hasAlarm = false;
            // One node with status 99 turns the whole tower red.
            for (SensorNode node : sensorNodes) {
                if (node.device.getStatus() == 99) {
                    hasAlarm = true;
                    break;
                }
            }

            // 根据警报状态设置颜色
            if (hasAlarm) {
                towerPaint.setColor(0xFFFF0000); // 有警报时使用红色
            } else {
                towerPaint.setColor(Color.parseColor("#555555")); // 无警报时使用默认深灰色
            }

            // Origin is the bottom centre, and the tower rises through height h along negative y.
            // For W = 1000 the half-width tapers from 200 at the base to 50 at the top.
            float margin = dp2px(30);
            float topMargin = dp2px(50);
            float h = H - topMargin - margin;
            float baseSemiWidth = W * 0.20f;
            float topSemiWidth = W * 0.05f;

            towerMatrix.reset();
            // Because the rotation is pre-applied, it happens in tower coordinates before the
            // translation, so the tower turns about its base point. The inverse is taken only
            // after the matrix is complete.
            towerMatrix.setTranslate(W / 2f, H - margin);
            towerMatrix.preRotate(towerAngle);
            towerMatrix.invert(inverseMatrix);

            canvas.save();
            canvas.concat(towerMatrix);

            // Six bays give seven horizontal beams; each bay also gets two edge posts and two
            // crossing diagonals.
            int floors = 6;
            for (int i = 0; i <= floors; i++) {
                float y = -h * (i / (float) floors);
                // Half-width is interpolated linearly with height. For example, i = 3 with the W =
                // 1000 values gives 200 − 150 × 0.5 = 125.
                float currentSemiW = baseSemiWidth - (baseSemiWidth - topSemiWidth) * (i / (float) floors);
                float leftX = -currentSemiW;
                float rightX = currentSemiW;
                canvas.drawLine(leftX, y, rightX, y, towerPaint);

                if (i < floors) {
                    float nextY = -h * ((i + 1) / (float) floors);
                    float nextSemiW = baseSemiWidth - (baseSemiWidth - topSemiWidth) * ((i + 1) / (float) floors);
                    canvas.drawLine(leftX, y, -nextSemiW, nextY, towerPaint);
                    canvas.drawLine(rightX, y, nextSemiW, nextY, towerPaint);
                    canvas.drawLine(leftX, y, nextSemiW, nextY, towerPaint);
                    canvas.drawLine(rightX, y, -nextSemiW, nextY, towerPaint);
                }
            }

            for (SensorNode node : sensorNodes) {
                // The clamp pins out-of-range heights to the base or top. Height 22 of 50 gives
                // 0.44, so y = −0.44h and the offset is 200 − 150 × 0.44 = 134, placing the node
                // on the tapered edge.
                float hRatio = node.height / towerHeight;
                hRatio = Math.max(0, Math.min(hRatio, 1f));
                float y = -h * hRatio;
                float xOffset = baseSemiWidth - (baseSemiWidth - topSemiWidth) * hRatio;
                float x = node.isLeft ? -xOffset : xOffset;

                // 感应区域半径为 24dp
                float nodeCenterX = x;
                float nodeCenterY = y;
                // The touch radius is 24dp. touchRect is in tower coordinates and refreshed each
                // draw, matching the inverse-mapped points in onTouchEvent.
                float nodeRadius = dp2px(12) * 2;
                node.touchRect.set(
                        nodeCenterX - nodeRadius,
                        nodeCenterY - nodeRadius,
                        nodeCenterX + nodeRadius,
                        nodeCenterY + nodeRadius
                );

                // 判断当前节点是否有报警
                boolean nodeHasAlarm = (node.device.getStatus() == 99);
                drawSensorIcon(canvas, x, y, nodeHasAlarm);

                drawVerticalDataText(canvas, node, x, y);
            }
            canvas.restore();
        }

        /**
         * Draws a filled 6dp core, a 10dp ring and an 8dp upward stem. The paint style is switched
         * to STROKE for the outlines and restored, so the next call's core is filled.
         */
        private void drawSensorIcon(Canvas canvas, float x, float y, boolean hasAlarm) {
            sensorIconPaint.setColor(hasAlarm ? 0xFFFF0000 : Color.parseColor("#007BFF"));
            float sensorCore = dp2px(6);
            canvas.drawCircle(x, y, sensorCore, sensorIconPaint);
            sensorIconPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(x, y, sensorCore + dp2px(4), sensorIconPaint);
            canvas.drawLine(x, y - sensorCore, x, y - sensorCore - dp2px(8), sensorIconPaint);
            sensorIconPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }


        private void drawVerticalDataText(Canvas canvas, SensorNode node, float x, float y) {
            String[] lines = new String[]{
                    String.format("X: %.1f°", node.x),
                    String.format("Y: %.1f°", node.y),
                    String.format("Z: %.1f°", node.z)
            };

            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float lineHeight = fm.descent - fm.ascent;
            float maxTW = 0;
            for (String line : lines) maxTW = Math.max(maxTW, textPaint.measureText(line));

            canvas.save();
            // Moving to the node, then rotating by −towerAngle, cancels the tower rotation so
            // labels stay upright.
            canvas.translate(x, y);
            canvas.rotate(-towerAngle);
            float padding = dp2px(6);
            float boxX = dp2px(16);
            float boxEnd = 0;
            float blockH = lineHeight * 3;

            // Left-side boxes end 16dp left of the node and right-side boxes start 16dp right of
            // it. With maxTW 60 and padding 6, a left box spans −88 to −16.
            if (node.isLeft) {
                boxEnd = -boxX;
                boxX = boxEnd - maxTW - padding * 2;
            } else {
                boxEnd = boxX + maxTW + padding * 2;
            }
            // Centres the three-line block vertically on the node.
            float boxY = -blockH / 2 - padding;
            RectF bgRect = new RectF(boxX, boxY, boxEnd, boxY + blockH + padding * 2);
            canvas.drawRoundRect(bgRect, dp2px(4), dp2px(4), textBgPaint);
            float textX = boxX + padding;
            // The ascent is negative, so subtracting it puts the first baseline one ascent below
            // the padded top.
            float textY = boxY + padding - fm.ascent;

            for (String line : lines) {
                if (node.device.getStatus() == 99) {
                    // 报警状态
                    textPaint.setColor(Color.RED);
                } else {
                    textPaint.setColor(Color.BLACK);
                }
                canvas.drawText(line, textX, textY, textPaint);
                textY += lineHeight;
            }
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only the lift is treated as a click. Returning true for every event keeps the
            // gesture coming to this view, so ACTION_UP arrives.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                float[] touchPoint = new float[]{event.getX(), event.getY()};
                // Converts view pixels into the tower frame in which the touch rectangles were
                // stored.
                inverseMatrix.mapPoints(touchPoint);
                // Rectangles can overlap, since the 24dp radius is large next to the node spacing,
                // so the earliest node in list order wins.
                for (SensorNode node : sensorNodes) {
                    if (node.touchRect.contains(touchPoint[0], touchPoint[1])) {
                        if (clickListener != null) clickListener.onSensorClick(node.device);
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
            float x, y, z;
            float height;
            boolean isLeft;
            /**
             * Empty until onDraw positions the node, so a node not yet drawn cannot be tapped.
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
     * 传感器详情弹窗包装类
     */
    public static class SensorWrapperDialog extends androidx.fragment.app.DialogFragment {
        private static final String ARG_BRIDGE = "arg_bridge";
        private static final String ARG_DEVICE = "arg_device";

        public static SensorWrapperDialog newInstance(Bridge bridge, Device device) {
            SensorWrapperDialog dialog = new SensorWrapperDialog();
            Bundle args = new Bundle();
            args.putSerializable(ARG_BRIDGE, bridge);
            args.putSerializable(ARG_DEVICE, device);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            FrameLayout frameLayout = new FrameLayout(getContext());
            // The id gives the child transaction a container to replace into and restore state
            // against.
            frameLayout.setId(android.R.id.custom); // 赋予ID
            return frameLayout;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Only on first creation; after recreation the child fragment manager restores
            // SensorFragment itself, so adding it again would duplicate it.
            if (savedInstanceState == null) {
                Fragment dialogFragment = SensorFragment.newInstance(
                        (Bridge) getArguments().getSerializable(ARG_BRIDGE),
                        (Device) getArguments().getSerializable(ARG_DEVICE));
                getChildFragmentManager().beginTransaction()
                        .replace(view.getId(), dialogFragment) // 使用 view.getId() 获取父容器ID
                        .commit();
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // The dialog window exists by onStart, so its size is set here: full width and 450dp
            // tall, converted to pixels.
            if (getDialog() != null && getDialog().getWindow() != null) {
                // 设置对话框宽度和高度，单位是dp，自动转换为像素
                int heightInDp = 450; // 设置为450dp
                int heightInPixels = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, heightInDp, getResources().getDisplayMetrics());
                getDialog().getWindow().setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        heightInPixels);
                // 设置背景为白色
                getDialog().getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.WHITE));
            }
        }
    }
}
