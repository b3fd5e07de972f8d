/*
 * Home screen shown after login. It reads the user from the string passed in its launch intent,
 * greets that user by the hour of day and shows the user's department. It then fills three count
 * labels from server requests made on a worker thread. Four cards each start another activity on
 * top of this one. Back must be pressed twice within two seconds to close every activity. When the
 * screen is destroyed, every camera held by HiManageLab is disconnected and that list is cleared.
 */
package com.talvidor.qhweishi.homepage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.ActivityCollector;
import com.talvidor.qhweishi.base.BaseActivity;
import com.talvidor.qhweishi.base.BaseTitle;
import com.talvidor.qhweishi.base.ConfigFile;
import com.talvidor.qhweishi.bridge.BridgeActivity;
import com.talvidor.qhweishi.entity.User;
import com.talvidor.qhweishi.entity.lab.HiManageLab;
import com.talvidor.qhweishi.entity.lab.UserLab;
import com.talvidor.qhweishi.event.EventActivity;
import com.talvidor.qhweishi.history.HistoryActivity;
import com.talvidor.qhweishi.user.UserActivity;
import com.talvidor.qhweishi.utils.HttpUtils;
import com.talvidor.qhweishi.utils.TimeUtils;
import com.velrevia.control.HiCamera;

import java.util.Calendar;
import java.util.Iterator;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HomePageActivity extends BaseActivity {


    /**
     * Extra key under which newIntent stores the response string and initData reads it back.
     */
    private static final String USER_MESSAGE = "userMessage";
    /**
     * Set in initData from the launch intent. initSum and getAlarmSum read its token on a worker
     * thread, so initData must run before initSum.
     */
    private User mUser;
    private CardView mUserButton;
    private CardView mEventButton;
    private CardView mOnlineButton;
    private CardView mHistoryButton;

    private BaseTitle mBaseTitle;
    private TextView mUserText;
    private TextView mAddressText;

    // 上次按下退出键的时间
    private long mExitTime;
    private String manufacturer;
    private String model;
    private String version;
    private String androidid;

    /**
     * Written only inside initSum's main-thread task. Each label shows an empty string when its
     * answer can't be parsed.
     */
    private TextView mSensorSum;
    private TextView mCameraSum;
    private TextView mAlarmSum;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(Color.parseColor("#193062"));
        setContentView(R.layout.activity_home_page);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        mBaseTitle = findViewById(R.id.home_base_title);

        mUserButton = findViewById(R.id.home_btn_user);
        mEventButton = findViewById(R.id.home_btn_evnet);
        mOnlineButton = findViewById(R.id.home_btn_online);
        mHistoryButton = findViewById(R.id.home_btn_history);
        mUserText = findViewById(R.id.home_title_user);
        mAddressText = findViewById(R.id.home_title_address);
        mSensorSum = findViewById(R.id.sensor_sum);
        mCameraSum = findViewById(R.id.camera_sum);
        mAlarmSum = findViewById(R.id.alarm_sum);

        // Order matters: initSum starts a thread that reads mUser's token right away, and mUser is
        // only set by initData.
        initData();
        initPushSdk();

        initSum();

        // Each card starts its activity without finishing this one, so Back from those screens
        // returns here and again passes through onKeyDown and exit().
        mEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = EventActivity.newIntent(HomePageActivity.this);
                startActivity(intent);
            }
        });
        mUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomePageActivity.this, UserActivity.class);
                startActivity(intent);
            }
        });
        mOnlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = BridgeActivity.newIntent(HomePageActivity.this);
                startActivity(intent);
            }
        });
        mHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomePageActivity.this, HistoryActivity.class);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each camera is disconnected on its own thread, so onDestroy returns without waiting for
        // those calls to finish.
        Iterator<HiManageLab> iterator = HiManageLab.getHiManageLabs().iterator();

        while (iterator.hasNext()) {
            final HiManageLab hiManageLab = iterator.next();
            HiCamera hiCamera = hiManageLab.getHiCamera();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    hiCamera.disconnect(1);
                }
            }).start();
        }
        // Runs right after the threads are started, not after they end; each thread already holds
        // its own HiCamera reference in the captured local.
        HiManageLab.clearInstance();
    }

    /**
     * Back is consumed and sent to exit(). Returning true keeps the system's default back handling
     * from finishing the activity; other keys, such as volume, keep their default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        exit();
        return true;
    }

    /**
     * The response string is stored untouched and is later handed to UserLab.getUser in initData,
     * together with this activity as context.
     */
    public static Intent newIntent(Context packContext, String response) {
        Intent intent = new Intent(packContext, HomePageActivity.class);
        intent.putExtra(USER_MESSAGE, response);
        return intent;
    }


    /**
     * 加载用户数据
     */
    private void initData() {
        mUser = UserLab.getUser(this, getIntent().getStringExtra(HomePageActivity.USER_MESSAGE));

        mBaseTitle.setTitle("主页");

        // 通过Calendar已取得本地时间
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        String username = mUser.getUsername();
        // Hours 6 to 12 get the morning greeting, 13 to 18 the afternoon one, and 19 to 5 the
        // evening one. For example, 12:40 reads hour 12 and still counts as morning, while 00:30
        // reads hour 0 and gets the evening greeting.
        if (hour >= 6 && hour <= 12) {
            username += ",上午好";
        } else if (hour > 12 && hour <= 18) {
            username += ",下午好";
        } else {
            username += ",晚上好";
        }
        mUserText.setText(username);
        mAddressText.setText(mUser.getDeptName());


    }

    /**
     * The three requests run one after another on a single new thread, then all three labels are
     * set in one main-thread task. getAlarmSum and parseSum catch their own errors. An exception
     * from either HttpUtils.get call skips the post entirely, so none of the labels change.
     */
    private void initSum() {
        new Thread() {
            @Override
            public void run() {
                try {

                    String sensorStr = HttpUtils.get(ConfigFile.SENSOR_SUM_URL, mUser.getToken());
                    String cameraStr = HttpUtils.get(ConfigFile.CAMERA_SUM_URL, mUser.getToken());
                    String alarmStr = getAlarmSum();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSensorSum.setText(parseSum(sensorStr));
                            mCameraSum.setText(parseSum(cameraStr));
                            mAlarmSum.setText(parseSum(alarmStr));

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }.start();
    }

    /**
     * Posts a JSON alarm query between TimeUtils' start and end times, sorted on createTime, to
     * EVENT_URL with the user's token as the Authorization header, and returns the raw body.
     * execute() blocks, so this runs only on initSum's worker thread. Any failure is printed and
     * gives an empty string.
     */
    private String getAlarmSum() {
        String response = "";
        try {
            JSONObject object = new JSONObject();
            object.put("sortField", "createTime");
            object.put("sortOrder", "dascend");
            object.put("alarmTimeStart", TimeUtils.getStartTime());
            object.put("alarmTimeEnd", TimeUtils.getEndTime());

            OkHttpClient client = new OkHttpClient();
            final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, object.toString());
            Request request = new Request.Builder()
                    .url(ConfigFile.EVENT_URL)
                    .post(body)
                    .addHeader("Authorization", mUser.getToken())
                    .build();
            Response responses = client.newCall(request).execute();
            response = responses.body().string();


        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Reads data.total as a string. An empty or malformed answer, or one without a data object,
     * throws inside the try and gives an empty string, which blanks the label.
     */
    private String parseSum(String response) {
        String sum = "";
        try {
            JSONObject object = JSONUtil.parseObj(response);
            JSONObject temp = object.getJSONObject("data");
            sum = temp.getStr("total");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sum;
    }

    /**
     * Only writes a log line with this activity's TAG.
     */
    private void sendRegTokenToServer(String token) {
        Log.i(TAG, "sending token to server.");
    }

    /**
     * 连按两次退出应用程序
     */
    private void exit() {
        // mExitTime starts at 0, so the first press always shows the toast. For example, a press
        // at t=0 shows the toast and a second press at t=1500 ms closes every activity. A second
        // press at t=2500 ms shows the toast again and starts a new window.
        if (System.currentTimeMillis() - mExitTime > 2000) {
            Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            ActivityCollector.finishAll();
        }

    }
}
