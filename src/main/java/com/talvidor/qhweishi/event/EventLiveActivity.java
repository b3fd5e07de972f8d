/*
 * Opens a live video view of the camera attached to one bridge, whose id arrives as an intent
 * extra. onCreate binds the views and loads the current user, whose token authorizes the server
 * lookup. initCamera then works on a background thread. It fetches the bridge's camera list,
 * builds a Device from the first entry, connects a HiCamera by the device code and listens for
 * session-state changes. When the camera reports connected, the listener starts streaming into the
 * HiGLMonitor, and it maps each known state to a coloured status label on the UI thread.
 */
package com.talvidor.qhweishi.event;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.BaseTitle;
import com.talvidor.qhweishi.base.ConfigFile;
import com.talvidor.qhweishi.entity.Device;
import com.talvidor.qhweishi.entity.User;
import com.talvidor.qhweishi.entity.lab.UserLab;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.control.HiCamera;
import com.velrevia.control.HiGLMonitor;

public class EventLiveActivity extends AppCompatActivity {
    private static final String EVENT_LIVE ="event_live";
    private BaseTitle mBaseTitle;
    private Long mBridgeId;

    private User mUser;//用户

    private HiGLMonitor mGLMonitor;
    private volatile HiCamera mCamera;

    private TextView mDeviceName;
    private TextView mDeviceCode;
    private TextView mDeviceStatus;

    /**
     * The extra key must match the one read in onCreate. The id is stored boxed as a Long and read
     * back with getLongExtra.
     */
    public static Intent newIntent(Context context, Long bridgeId) {
        Intent intent = new Intent(context, EventLiveActivity.class);
        intent.putExtra(EVENT_LIVE,bridgeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setStatusBarColor(Color.parseColor("#193062"));
        setContentView(R.layout.activity_event_live);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        mBaseTitle =findViewById(R.id.event_live_base_title);
        mGLMonitor = findViewById(R.id.event_live_video);
        mDeviceName = findViewById(R.id.event_live_name);
        mDeviceCode =findViewById(R.id.event_live_code);
        mDeviceStatus =findViewById(R.id.event_live_status);

        // mUser must be set before initCamera starts, because the worker thread reads its token in
        // cameraUrl.
        mUser = UserLab.getUser(this,null);
        //显示标题
        initTitle();

        // If the extra is missing, the id falls back to 0, and that 0 is still sent to the server.
        mBridgeId = getIntent().getLongExtra(EVENT_LIVE,0);

        //初始化相机参数
        initCamera();
    }

    /**
     * The network and camera SDK calls run off the main thread, and views are touched only inside
     * runOnUiThread. Any exception in fetching, parsing or connecting is only printed. The name,
     * code and status views then keep whatever the layout gave them.
     */
    private void initCamera() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String response = cameraUrl(mBridgeId);
                    // parseCamera returns null when the response has no usable entry, so the next
                    // line then throws into the catch below.
                    final Device device = parseCamera(response);
                    String code = device.getCode();
                    HiCamera camera = new HiCamera(EventLiveActivity.this, code, ConfigFile.CAMERA_USERNAME, ConfigFile.CAMERA_PASSWORD);
                    mCamera = camera;
                    camera.connect();
                    // The name and code are posted after connect() is called, so they appear even
                    // before any session state arrives.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDeviceName.setText(device.getName());
                            mDeviceCode.setText(device.getCode());
                        }
                    });
                    // The listener is registered after connect(). Its callbacks come from the SDK,
                    // which is why every view update inside is wrapped in runOnUiThread.
                    camera.registerIOSessionListener(new ICameraIOSessionCallback() {
                        @Override
                        public void receiveSessionState(HiCamera hiCamera, int state) {
                            // Streaming is started by checking the camera's current state rather
                            // than the reported value i. Reaching state 4 more than once calls
                            // startLiveShow again.
                            if(hiCamera.getConnectState()==4){
                                hiCamera.startLiveShow(1, mGLMonitor);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only five states change the label: 4 and 1 show green text,
                                    // and 0, -8 and 3 show red text. Any other value leaves the
                                    // previous text and colour in place.
                                    switch (state){
                                        case 4:
                                            mDeviceStatus.setTextColor(Color.GREEN);
                                            mDeviceStatus.setText("在线");
                                            break;
                                        case 1:
                                            mDeviceStatus.setTextColor(Color.GREEN);
                                            mDeviceStatus.setText("连接中...");
                                            break;
                                        case 0:
                                            mDeviceStatus.setTextColor(Color.RED);
                                            mDeviceStatus.setText("离线");
                                            break;
                                        case -8:
                                            mDeviceStatus.setTextColor(Color.RED);
                                            mDeviceStatus.setText("UID错误");
                                            break;
                                        case 3:
                                            mDeviceStatus.setTextColor(Color.RED);
                                            mDeviceStatus.setText("密码错误");
                                            break;
                                    }
                                }
                            });
                        }
                        @Override
                        public void receiveIOCtrlData(HiCamera hiCamera, int avChannel, byte[] data, int type) {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Sends a GET to ConfigFile.CAMERA_URL with mBridgeId appended and the user's token as the
     * Authorization header. It returns the raw body. HTTP and I/O failures propagate as exceptions
     * to the catch in initCamera.
     */
    private String cameraUrl(Long bridgeId) throws Exception{
        return HttpRequest.get(ConfigFile.CAMERA_URL + mBridgeId)
                .header("Authorization", mUser.getToken())
                .execute()
                .body();
    }

    /**
     * Only the first element of the "data" array is used. For a body like {"data":[A,B]}, the
     * Device is built from A. It returns null when "data" is absent, empty or its first element is
     * null.
     */
    private Device parseCamera(String body) {
        JSONObject jsonObject = JSONUtil.parseObj(body);
        JSONArray jsonArray = jsonObject.getJSONArray("data");
        if (jsonArray != null && !jsonArray.isEmpty()) {
            jsonObject = jsonArray.getJSONObject(0);
            if(jsonObject!=null){
                Device device = new Device();
                device.setId(jsonObject.getLong("id"));
                device.setCode(jsonObject.getStr("code"));
                device.setName(jsonObject.getStr("name"));
                device.setDeviceSeq(jsonObject.getStr("deviceSeq"));
                device.setModelId(jsonObject.getInt("modelId"));
                device.setModelName(jsonObject.getStr("modelName"));
                device.setBridgeId(jsonObject.getInt("bridgeId"));
                device.setLocation(jsonObject.getStr("location"));
                device.setStatus(jsonObject.getInt("status"));
                device.setPosition(jsonObject.getStr("position"));
                return device;
            }
        }
        return null;
    }


    /**
     * The session ends with the screen: no more states for it, and the camera is let go on its own
     * thread, as the home does, so the UI thread never waits on a disconnect.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        final HiCamera camera = mCamera;
        if (camera != null) {
            camera.unregisterIOSessionListener();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    camera.disconnect(1);
                }
            }).start();
        }
    }

    private void initTitle() {
        mBaseTitle.setTitle("实时监控");
    }
}
