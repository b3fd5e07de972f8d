/*
 * Shows one alarm event fetched from the server by the id in the launching intent, with its
 * details, images and videos. onCreate reads the id and token and starts initEvent, which loads
 * the event on a background thread, starts initImage, fills the detail rows on the UI thread and
 * then loads the bridge and its first camera. Unless the alarm type is "4", initVideo also runs,
 * and each VideoHolder polls the video list about once a second while mPollingAllowed holds and
 * mPolling still names its loop. Times picked in the date dialog are stored as pending rows in the
 * local video database before HistoryDetailActivity opens. Finished downloads are recorded in the
 * same database, and later binds play that local copy.
 */
package com.talvidor.qhweishi.event;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.BaseActivity;
import com.talvidor.qhweishi.base.BaseTitle;
import com.talvidor.qhweishi.base.VideoCursorWrapper;
import com.talvidor.qhweishi.entity.Bridge;
import com.talvidor.qhweishi.entity.Device;
import com.talvidor.qhweishi.entity.Event;
import com.talvidor.qhweishi.entity.EventImage;
import com.talvidor.qhweishi.entity.EventVideo;
import com.talvidor.qhweishi.entity.User;
import com.talvidor.qhweishi.entity.Video;
import com.talvidor.qhweishi.entity.lab.EventImageLab;
import com.talvidor.qhweishi.entity.lab.UserLab;
import com.talvidor.qhweishi.entity.lab.VideoDbLab;
import com.talvidor.qhweishi.history.DownloadListener;
import com.talvidor.qhweishi.history.DownloadTask;
import com.talvidor.qhweishi.history.HistoryDatePickerFragment;
import com.talvidor.qhweishi.history.HistoryDetailActivity;
import com.talvidor.qhweishi.monitor.MyMonitorLinear;
import com.talvidor.qhweishi.utils.BitmapUtil;
import com.talvidor.qhweishi.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static com.talvidor.qhweishi.base.ConfigFile.BRIDGE_PROFILE;
import static com.talvidor.qhweishi.base.ConfigFile.BRIDGE_URL;
import static com.talvidor.qhweishi.base.ConfigFile.DEVICE_URL;
import static com.talvidor.qhweishi.base.ConfigFile.EVENT_ID_URL;
import static com.talvidor.qhweishi.base.ConfigFile.EVENT_UPDATE_URL;
import static com.talvidor.qhweishi.base.ConfigFile.EVENT_UPLOAD;
import static com.talvidor.qhweishi.base.ConfigFile.HOST_URL;
import static com.talvidor.qhweishi.base.ConfigFile.IMAGE_EVENT_URL;
import static com.talvidor.qhweishi.base.ConfigFile.RECOVER_URL;
import static com.talvidor.qhweishi.base.ConfigFile.REFRESH_URL;
import static com.talvidor.qhweishi.base.ConfigFile.VIDEO_EVENT_URL;

/**
 * Implements HistoryDateListener so that the date picker opened from mTimeText hands the chosen
 * times back through sendContent.
 */
public class EventDetailActivity extends BaseActivity implements HistoryDatePickerFragment.HistoryDateListener {
    private BaseTitle mBaseTitle;
    /**
     * Detail rows: initView gives them icons and labels with empty values, and initEvent fills the
     * values once the event arrives. mCode and mEvent both show the bridge code.
     */
    private MyMonitorLinear mCode, mEvent, mTime, mDept, mDescription;
    private LinearLayout liveLayout;
    private RecyclerView mImageRecycler, mVideoRecycler;

    private List<Bitmap> mBitmaps;
    private ImageAdapter mAdapter;
    private VideoAdapter mVideoAdapter;
    /**
     * The list held by EventImageLab, which other screens can also reach. The parse methods clear
     * and refill it in place, and ImageAdapter keeps the same reference, so a change shows on the
     * next notify.
     */
    private List<EventImage> mEventImages;

    /**
     * Read from the intent in onCreate; it is 0 when the extra is missing.
     */
    private Long mEventId;
    /**
     * Set by parseEvent on the loader thread and read on the UI thread and in the holders. It
     * stays null until the first successful load.
     */
    private Event event;
    /**
     * Set by parseBridge after the event has loaded. sendContent refuses to run while it is null.
     */
    private Bridge mBridge;
    /**
     * First camera returned for the bridge; it stays null when the list is empty or missing.
     */
    private Device mDevice;
    private String mToken;
    private User mUser;

    private TextView mEventDeal, mLiveText, mTimeText;
    private EditText mEditText;
    /**
     * Volatile because the UI thread writes it and the polling threads read it.
     */
    private volatile boolean mPollingAllowed = true;

    private static final String EVENT_DETAIL_INTENT = "EventDetailIntent";
    /**
     * Database from VideoDbLab, used here only for inserts. Lookups go through
     * VideoDbLab.queryVideos.
     */
    private SQLiteDatabase mDatabase;
    private List<EventVideo> mEventVideos;

    /**
     * The caller passes the event id. onCreate reads it back under the same key.
     */
    public static Intent newIntent(Context context, Long eventId) {
        Intent intent = new Intent(context, EventDetailActivity.class);
        intent.putExtra(EVENT_DETAIL_INTENT, eventId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);
        getWindow().setStatusBarColor(Color.WHITE);
        // Opened before any row binds, because VideoHolder's download callback and insertDb write
        // through it.
        mDatabase = VideoDbLab.getVideoDb(EventDetailActivity.this);
        mBaseTitle = findViewById(R.id.alarm_base_title);
        mCode = findViewById(R.id.event_detail_code);
        mEvent = findViewById(R.id.event_detail_event);
        mTime = findViewById(R.id.event_detail_time);
        mDept = findViewById(R.id.event_detail_dept);
        mDescription = findViewById(R.id.event_detail_description);
        liveLayout = findViewById(R.id.event_live_layout);
        mImageRecycler = findViewById(R.id.event_detail_image_recyclerview);
        mVideoRecycler = findViewById(R.id.event_detail_video_recyclerview);
        mEventDeal = findViewById(R.id.event_detail_event_deal);
        mLiveText = findViewById(R.id.event_live_text);
        mTimeText = findViewById(R.id.event_live_time);
        mEditText = findViewById(R.id.event_edit_text);
        mBaseTitle.setTitle("事件");
        // Fetched before initEvent starts, because the image loader clears and fills this same
        // list.
        mEventImages = EventImageLab.getEventImages();
        mUser = UserLab.getUser(EventDetailActivity.this, null);
        // The token is sent as the raw Authorization header on every request in this class.
        mToken = mUser.getToken();
        mEventId = getIntent().getLongExtra(EVENT_DETAIL_INTENT, 0);

        // Images show in a grid five columns wide; videos show in a vertical list.
        mImageRecycler.setLayoutManager(new GridLayoutManager(this, 5));
        mVideoRecycler.setLayoutManager(new LinearLayoutManager(this));

        // initView runs first, on this thread, so the rows have labels before initEvent's
        // background thread fills in values.
        initView();
        initEvent();

        // Opens the date picker. Its result comes back through sendContent, which needs the bridge
        // to be loaded.
        mTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager manager = getSupportFragmentManager();
                HistoryDatePickerFragment dialog = new HistoryDatePickerFragment();
                dialog.show(manager, "EventDialog");
            }
        });

        mLiveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the bridge id of the loaded event: until initEvent has set it, the tap does
                // nothing.
                if (event != null) {
                    Intent intent = EventLiveActivity.newIntent(EventDetailActivity.this, event.getBridgeId());
                    startActivity(intent);
                }
            }
        });

        // Asks for confirmation before finishing the event. Only the positive button sends the
        // request.
        mEventDeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // setCancelable is called twice on the builder, and the later false applies,
                    // so the dialog closes only through its buttons.
                    final AlertDialog alertDialog = new AlertDialog.Builder(EventDetailActivity.this)
                            .setTitle("系统提示")
                            .setMessage("确定完成此事件?")
                            .setCancelable(true)
                            .setPositiveButton("确认",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // completeEvent starts its own request thread, so this
                                            // thread ends as soon as it has built the body.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        completeEvent();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }).start();
                                        }
                                    })
                            .setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        // The button dismisses the dialog by default, and nothing
                                        // else happens.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                            .setCancelable(false)
                            .create();
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Marks the event finished by sending status 99 together with the current text of the
     * description box. The text is read when the method is called, before the request thread
     * starts. A refusal or a failed request is shown in a toast.
     */
    private void completeEvent() {
        // The request body is a JSON object with id, status and description, for example
        // {"id":12,"status":99,"description":"..."}.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", mEventId);
        jsonObject.put("status", 99);
        jsonObject.put("description", mEditText.getText().toString());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient okHttpClient = new OkHttpClient();
                    MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                    RequestBody requestBody = RequestBody.create(mediaType, jsonObject.toString());
                    // Sent as a PUT to EVENT_UPLOAD with the token header.
                    Request request = new Request.Builder()
                            .url(EVENT_UPLOAD)
                            .put(requestBody)
                            .addHeader("Authorization", mToken)
                            .build();
                    // The blocking call is allowed here because this runs on the worker thread.
                    final Response response = okHttpClient.newCall(request).execute();
                    String respMsg = response.body().string();
                    final JSONObject result = JSONUtil.parseObj(respMsg);
                    // Only a code equal to 200 counts as success, and success shows nothing. A
                    // missing code counts as failure.
                    if (!"200".equals(result.getStr("code"))) {
                        // The server's message is shown, or the default text when the response has
                        // no message.
                        showToast(result.getStr("message", "操作失败"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Network errors and replies that cannot be parsed as JSON both end here.
                    showToast("网络异常！");
                }
            }
        }).start();
    }

    /**
     * Background threads call this, so the toast is posted to the UI thread.
     */
    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(EventDetailActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Every polling loop started in VideoHolder.bind checks mPollingAllowed once per second
        // and ends when it turns false. onResume sets it again and binds the rows anew, which
        // polls again.
        mPollingAllowed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling is allowed again before the rows rebind, so the loops started by each bind see
        // the flag set.
        mPollingAllowed = true;
        // Both adapters exist only after loading, so the first onResume after onCreate skips these
        // calls. Rebinding the video rows starts fresh polling loops.
        if (mVideoAdapter != null) {
            mVideoAdapter.notifyDataSetChanged();
        }
        if (mAdapter != null) {
            // onResume already runs on the UI thread, so this runs at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back clears the shared image list, so the next opened event starts empty. Other keys,
        // such as volume, keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            EventImageLab.clearEventImages();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initEvent() {
        // All network work runs off the UI thread. Views change only inside runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocking GET of the event, parsed into the event field.
                    String eventMessage = eventUrl(mEventId);
                    parseEvent(eventMessage);
                    // A reply without data leaves event null. Throwing here jumps to the catch,
                    // which shows the network toast and skips every later step.
                    if (event == null) {
                        throw new IllegalStateException("no event " + mEventId);
                    }
                    // initImage starts its own thread, so the images load while the rest of this
                    // method goes on.
                    initImage();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Alarm type "4" hides the live section and loads no videos. initImage
                            // makes the same test to load the bridge's profile images instead of
                            // the event's own.
                            if (event.getAlarmType().equals("4")) {
                                liveLayout.setVisibility(View.GONE);
                            } else {
                                initVideo();
                            }
                            mCode.setText(event.getBridgeCode());
                            mEvent.setText(event.getBridgeCode());
                            // A value of the form dateTtime shows as date time.
                            mTime.setText(event.getAlarmTime().replace("T", " "));
                            mDept.setText(event.getDeptName());
                            mEditText.setText(event.getDescription());
                        }
                    });
                    // The bridge and camera are fetched only after the UI update is posted.
                    // Picking dates works only once parseBridge has set mBridge.
                    String bridgeMessage = bridgeUrl(event.getBridgeId());
                    String cameraMessage = cameraUrl(event.getBridgeId());
                    parseBridge(bridgeMessage);
                    parseDevice(cameraMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("网络异常！");
                }
            }
        }).start();
    }

    private void initView() {
        // Only the rows' icons and labels are set here. The values stay empty until initEvent
        // fills them.
        Drawable bridge = getResources().getDrawable(R.drawable.ic_monitor_bridge);
        Drawable center = getResources().getDrawable(R.drawable.ic_monitor_center);
        Drawable time = getResources().getDrawable(R.drawable.ic_monitor_time);
        Drawable dept = getResources().getDrawable(R.drawable.ic_monitor_dept);
        Drawable defence = getResources().getDrawable(R.drawable.ic_monitor_defence);
        mCode.setData(bridge, "编号", "");
        mEvent.setData(center, "中心里程", "");
        mTime.setData(time, "报警时间", "");
        mDept.setData(dept, "所属机构", "");
        mDescription.setData(defence, "事件描述描述", "");


    }

    private void initImage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both branches clear the shared list before filling it, so no image left from
                    // another event remains.
                    if (event.getAlarmType().equals("4")) {
                        //添加轮廓图
                        String imageMessage = imageProfileUrl(event.getBridgeId());
                        parseProfileImage(imageMessage);
                    } else {
                        //添加事件图片
                        String imageMessage = imageUrl(mEventId);
                        parseImage(imageMessage);
                    }
                    // Bitmaps are fetched one at a time on this thread. After each fetch a fresh
                    // ImageAdapter over the whole list is set, so the grid is redrawn once per
                    // image, and rows whose bitmap is not fetched yet bind with their bitmap as it
                    // stands. With no images no adapter is set, and mAdapter stays null.
                    for (int i = 0; i < mEventImages.size(); i++) {
                        // Image URLs from the server are joined to HOST_URL, so a url of
                        // /img/a.jpg is fetched from HOST_URL followed by /img/a.jpg.
                        Bitmap bitmap = BitmapUtil.getBitmap(HOST_URL + mEventImages.get(i).getUrl());
                        mEventImages.get(i).setBitmap(bitmap);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter = new ImageAdapter(mEventImages);
                                mImageRecycler.setAdapter(mAdapter);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs only for alarm types other than "4". If the fetch or parse fails, no adapter is set and
     * mVideoAdapter stays null.
     */
    private void initVideo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String videoMessage = videoUrl(mEventId);
                    mEventVideos = parseVideo(videoMessage);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter keeps the list parseVideo returned. The polling loops
                            // work on their own fresh lists and do not change this one.
                            mVideoAdapter = new VideoAdapter(mEventVideos);
                            mVideoRecycler.setAdapter(mVideoAdapter);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 获取当前事件
     */
    private String eventUrl(Long eventId) throws Exception {
        // Each fetch helper does a blocking GET of a ConfigFile base URL with the id appended,
        // sends the token, and returns the raw body. Each one must run off the UI thread.
        String message = HttpRequest.get(EVENT_ID_URL + eventId).header("Authorization", mToken).execute().body();
        return message;
    }

    /**
     * 获取事件所对应的桥梁
     */
    private String bridgeUrl(Long bridgeId) throws Exception {
        // Keyed by the event's bridgeId.
        String message = HttpRequest.get(BRIDGE_URL + bridgeId).header("Authorization", mToken).execute().body();
        return message;
    }

    /**
     * 获取事件所对应的摄像机
     */
    private String cameraUrl(Long bridgeId) throws Exception {
        // Also keyed by the bridge id, not a device id. The reply is an array, which parseDevice
        // reads.
        String message = HttpRequest.get(DEVICE_URL + bridgeId).header("Authorization", mToken).execute().body();
        return message;
    }

    /**
     * 获取事件图片列表
     */
    private String imageUrl(Long eventId) throws Exception {
        String message = HttpRequest.get(IMAGE_EVENT_URL + eventId).header("Authorization", mToken).execute().body();
        return message;
    }

    /**
     * 获取当前桥梁轮廓图
     */
    private String imageProfileUrl(Long bridgeId) throws Exception {
        // Keyed by the bridge id, for the profile image list used with alarm type "4".
        String message = HttpRequest.get(BRIDGE_PROFILE + bridgeId).header("Authorization", mToken).execute().body();
        return message;
    }

    /**
     * 解析轮廓图
     */
    private void parseProfileImage(String imageMessage) {
        // The list is emptied first, so a failure below leaves it empty rather than holding stale
        // images.
        mEventImages.clear();
        JSONObject jsonObject = JSONUtil.parseObj(imageMessage);
        // Unlike the event image list, the profile reply nests the array under data.images. A
        // reply without data makes body null and the next line throws, and initImage catches that.
        JSONObject body = jsonObject.getJSONObject("data");
        JSONArray array = body.getJSONArray("images");
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                EventImage image = new EventImage();
                JSONObject object = array.getJSONObject(i);
                image.setId(object.getLong("id"));
                image.setName(object.getStr("name"));
                image.setUrl(object.getStr("url"));
                image.setResolution(object.getStr("resolution"));
                image.setTimestamp(object.getStr("timestamp"));
                mEventImages.add(image);
            }
        }
    }

    /**
     * 获取事件视频列表
     */
    private String videoUrl(Long eventId) throws Exception {
        // The polling loops call this too, so it runs on several threads at once. It reads only
        // mToken.
        String message = HttpRequest.get(VIDEO_EVENT_URL + eventId).header("Authorization", mToken).execute().body();
        return message;
    }

    /**
     * 解析Event
     */
    private void parseEvent(String eventMessage) {
        // Fills a new Event from the reply's data object. Fields missing from the reply are simply
        // not set.
        JSONObject jsonObject = JSONUtil.parseObj(eventMessage);
        JSONObject body = jsonObject.getJSONObject("data");
        // When "data" is absent, event is left unchanged, and initEvent stops with a toast.
        if (body != null) {
            event = new Event();
            event.setId(body.getLong("id"));
            event.setCode(body.getStr("code"));
            event.setAlarmTime(body.getStr("alarmTime"));
            event.setAlarmType(body.getStr("alarmType"));
            event.setBridgeId(body.getLong("bridgeId"));
            event.setBridgeCode(body.getStr("bridgeCode"));
            event.setDeviceId(body.getLong("deviceId"));
            event.setDeviceModel(body.getStr("deviceModel"));
            event.setIgnored(body.getBool("ignored"));
            event.setHandled(body.getBool("handled"));
            event.setHandledBy(body.getStr("handledBy"));
            event.setHandledTime(body.getStr("handledTime"));
            event.setStatus(body.getInt("status"));
            event.setAlarmLocation(body.getStr("alarmLocation"));
            event.setVehicleInfo(body.getStr("vehicleInfo"));
            event.setAddress(body.getStr("address"));
            event.setDescription(body.getStr("description"));
            event.setDeptName(body.getStr("dept"));
        }
    }

    /**
     * 解析桥梁
     */
    private void parseBridge(String bridgeMessage) {
        // Replaces mBridge only when data is present. On a failed reply the previous value, null
        // at first, stays.
        JSONObject jsonObject = JSONUtil.parseObj(bridgeMessage);
        JSONObject body = jsonObject.getJSONObject("data");
        if (body != null) {
            mBridge = new Bridge();
            mBridge.setId(body.getLong("id"));
            mBridge.setName(body.getStr("name"));
            mBridge.setCode(body.getStr("code"));
            mBridge.setStatus(body.getInt("status"));
            mBridge.setHeight(body.getStr("height"));
            mBridge.setWidth(body.getStr("width"));
            mBridge.setLength(body.getStr("length"));
            mBridge.setLongitude(body.getStr("longitude"));
            mBridge.setLatitude(body.getStr("latitude"));
            mBridge.setRailway(body.getStr("railway"));
            mBridge.setXgjCount(body.getStr("xgjCount"));
            mBridge.setDefence(body.getBool("defence"));
            mBridge.setStructure(body.getStr("structure"));
            mBridge.setProvince(body.getStr("province"));
            mBridge.setCity(body.getStr("city"));
            mBridge.setDistrict(body.getStr("district"));
            mBridge.setDescription(body.getStr("description"));
            mBridge.setCreateTime(body.getStr("createTime"));
        }
    }

    /**
     * 解析摄像机
     */
    private void parseDevice(String deviceMessage) {
        // The reply's data is an array of cameras, and only the first one is used. An empty or
        // missing array leaves mDevice as it was.
        JSONObject jsonObject = JSONUtil.parseObj(deviceMessage);
        JSONArray array = jsonObject.getJSONArray("data");
        if (array != null && !array.isEmpty()) {
            JSONObject deviceObject = array.getJSONObject(0);
            if (deviceObject != null) {
                mDevice = new Device();
                mDevice.setId(deviceObject.getLong("id"));
                mDevice.setCode(deviceObject.getStr("code"));
                mDevice.setName(deviceObject.getStr("name"));
                mDevice.setDeviceSeq(deviceObject.getStr("deviceSeq"));
                mDevice.setModelId(deviceObject.getInt("modelId"));
                mDevice.setModelName(deviceObject.getStr("modelName"));
                mDevice.setModelName(deviceObject.getStr("modelName"));
                mDevice.setBridgeId(deviceObject.getInt("bridgeId"));
                mDevice.setLocation(deviceObject.getStr("location"));
                mDevice.setPosition(deviceObject.getStr("position"));
            }
        }
    }

    /**
     * 解析事件图片
     */
    private void parseImage(String imageMessage) {
        JSONObject jsonObject = JSONUtil.parseObj(imageMessage);
        // Here data itself is the array, unlike the profile reply handled by parseProfileImage.
        JSONArray array = jsonObject.getJSONArray("data");
        List<String> images = new ArrayList<>();
        List<String> forwards = new ArrayList<>();
        // The shared list may still hold another event's images, or this one's from before.
        mEventImages.clear();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                EventImage image = new EventImage();
                JSONObject object = array.getJSONObject(i);
                image.setId(object.getLong("id"));
                image.setName(object.getStr("name"));
                image.setUrl(object.getStr("url"));
                image.setResolution(object.getStr("resolution"));
                image.setTimestamp(object.getStr("timestamp"));
                mEventImages.add(image);
            }
        }
    }

    /**
     * 解析事件视频
     */
    private List<EventVideo> parseVideo(String videoMessage) {
        // Builds and returns a new list and touches no shared state, so the polling threads can
        // call it at the same time. A missing data array gives an empty list.
        JSONObject jsonObject = JSONUtil.parseObj(videoMessage);
        JSONArray array = jsonObject.getJSONArray("data");
        List<EventVideo> eventVideos = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject object = array.getJSONObject(i);
                EventVideo eventVideo = new EventVideo();
                // Ids are kept as strings. The polling loop matches rows with String.equals.
                eventVideo.setId(object.getStr("id"));
                eventVideo.setName(object.getStr("name"));
                eventVideo.setUrl(object.getStr("url"));
                eventVideo.setPoster(object.getStr("poster"));
                eventVideo.setStartTime(object.getStr("startTime"));
                eventVideo.setEndTime(object.getStr("endTime"));
                eventVideo.setType(object.getStr("type"));
                eventVideo.setPercent(object.getStr("percent"));
                eventVideo.setMsg(object.getStr("msg"));
                eventVideos.add(eventVideo);
            }
        }
        return eventVideos;
    }

    @Override
    public void sendContent(List<String> content) {
        // The rows are kept under the event's bridge, which comes after the event itself.
        if (mBridge == null) {
            Toast.makeText(EventDetailActivity.this, "桥梁信息加载中，请稍后", Toast.LENGTH_SHORT).show();
            return;
        }
        // Reverses the caller's list in place before inserting. For example, times [a, b, c] are
        // inserted as c, b, a.
        Collections.reverse(content);
        for (String time : content) {
            EventVideo eventVideo = new EventVideo();
            eventVideo.setStartTime(time);
            // insertDb may refuse a time already stored and show a toast. The loop still goes on,
            // and HistoryDetailActivity opens in any case.
            insertDb(eventVideo);
        }
        // Passes mBridge and mDevice as they stand; mDevice is null for a bridge with no camera.
        Intent intent = HistoryDetailActivity.newIntent(EventDetailActivity.this, mBridge, mDevice);
        startActivity(intent);
    }

    private void insertDb(EventVideo eventVideo) {
        // Existing rows are looked up by bridge code; sendContent has checked that mBridge is loaded.
        VideoCursorWrapper cursorWrapper = VideoDbLab.queryVideos("bridge = ?", new String[]{mBridge.getCode()});
        List<Video> videos = new ArrayList<>();
        try {
            // On an empty cursor isAfterLast is true after moveToFirst, so the loop adds nothing.
            cursorWrapper.moveToFirst();
            while (!cursorWrapper.isAfterLast()) {
                videos.add(cursorWrapper.getVideo());
                cursorWrapper.moveToNext();
            }
        } finally {
            cursorWrapper.close();
        }
        for (Video video : videos) {
            // A row with the same time string blocks the insert; nothing is written and a toast is
            // shown.
            if (video.getTime().equals(eventVideo.getStartTime())) {
                Toast.makeText(EventDetailActivity.this, "该时段已存在视频", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The new row holds the time, the event's bridge code and both flags set to false, marking
        // a time not yet fetched.
        ContentValues contentValues = new ContentValues();
        contentValues.put("time", eventVideo.getStartTime());
        contentValues.put("bridge", event.getBridgeCode());
        contentValues.put("completed", false);
        contentValues.put("downloaded", false);
        mDatabase.insert("videos", null, contentValues);
    }

    /**
     * Shows an explanation of the storage request at the top of the screen. The download click
     * shows it alongside the system permission prompt.
     */
    private void initDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_custom, null);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setView(dialogView);
        TextView textView = dialogView.findViewById(R.id.text_view_dialog);
        textView.setText("允许使用存储系统，便于用户保存历史视频");
        android.app.AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP;
            window.setAttributes(params);
        }
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the storage request made by the download button. A grant triggers nothing, so
        // the user taps download again, and a denial shows a toast.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(EventDetailActivity.this, "需要授权存储权限才能下载历史视频", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
        }
    }

    /**
     * Returns a frame from the video at the given URI, or null when the path is null.
     */
    private Bitmap getVideoThumb(String uriPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        if (uriPath != null) {
            retriever.setDataSource(EventDetailActivity.this, Uri.parse(uriPath));
            bitmap = retriever.getFrameAtTime();
        }
        return bitmap;
    }

    /**
     * Blocking PUT of id and status to EVENT_UPDATE_URL with the token header. The response body
     * is read and not checked, so callers learn only of thrown errors.
     */
    private void updateEvent(Long eventId, Integer state) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", eventId);
        jsonObject.put("status", state);
        OkHttpClient okHttpClient = new OkHttpClient();
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(mediaType, jsonObject.toString());
        Request request = new Request.Builder()
                .url(EVENT_UPDATE_URL)
                .put(requestBody)
                .addHeader("Authorization", mToken)
                .build();
        final Response response = okHttpClient.newCall(request).execute();
        String respMsg = response.body().string();
    }

    /**
     * Shares the list it was given, so clearing or refilling the shared image list changes what it
     * shows.
     */
    private class ImageAdapter extends RecyclerView.Adapter<ImageHolder> {
        public List<EventImage> mEventImages;

        public ImageAdapter(List<EventImage> eventImages) {
            mEventImages = eventImages;
        }

        @NonNull
        @Override
        public ImageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(EventDetailActivity.this).inflate(R.layout.item_event_image, parent, false);
            return new ImageHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ImageHolder holder, int position) {
            // The row's position is passed along so that a tap opens EventImageActivity with that
            // index.
            holder.bind(BitmapUtil.bitmapScale(mEventImages.get(position).getBitmap(), 0.1f), position);
        }

        @Override
        public int getItemCount() {
            return mEventImages.size();
        }
    }

    private class ImageHolder extends RecyclerView.ViewHolder {
        private ImageView mImageView;

        public ImageHolder(@NonNull View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.item_event_image);
        }

        /**
         * A new listener replaces the old one on every bind, so a recycled holder opens the
         * position it now shows.
         */
        public void bind(Bitmap bitmap, int position) {
            mImageView.setImageBitmap(bitmap);
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = EventImageActivity.newIntent(EventDetailActivity.this, position);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Each row binds one EventVideo from the list parseVideo returned.
     */
    private class VideoAdapter extends RecyclerView.Adapter<VideoHolder> {
        List<EventVideo> mEventVideos;

        public VideoAdapter(List<EventVideo> eventVideos) {
            mEventVideos = eventVideos;
        }

        @NonNull
        @Override
        public VideoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(EventDetailActivity.this).inflate(R.layout.item_event_video, parent, false);
            return new VideoHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VideoHolder holder, int position) {
            holder.bind(mEventVideos.get(position));
        }

        @Override
        public int getItemCount() {
            return mEventVideos.size();
        }
    }

    /**
     * Holds the state of one video row: the player, the progress bar, the pending download and its
     * target file, and the polling loop. A recycled holder keeps these fields across binds.
     */
    private class VideoHolder extends RecyclerView.ViewHolder {
        private DownloadBinder mBinder = new DownloadBinder();
        private MyJzVideo mJzvdStd;
        private DownloadTask mDownloadTask;
        private ContentLoadingProgressBar mProgressBar;
        private File mFile;
        private EventVideo mEventVideo;
        private TextView mTextView;
        // The row's polling loop; a new bind replaces it, which ends the one before.
        private volatile Runnable mPolling;
        /**
         * Created once per holder. Bind adds them to the player only while they have no parent, so
         * rebinding does not add them twice.
         */
        private final ImageView mShareImage = new ImageView(EventDetailActivity.this);
        private final ImageView mDownloadImage = new ImageView(EventDetailActivity.this);

        private class DownloadBinder extends Binder {
            /**
             * Records the video and the target file for onSuccess, then starts the DownloadTask
             * with the row's listener on the video's URL.
             */
            public void startDownload(EventVideo eventVideo, String directory, String finalName) {
                mEventVideo = eventVideo;
                mFile = new File(directory, finalName);
                mDownloadTask = new DownloadTask(mListener, directory, finalName);
                mDownloadTask.execute(eventVideo.getUrl());
                mProgressBar.setVisibility(View.VISIBLE);
                Toast.makeText(EventDetailActivity.this, "开始下载", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Reports the download of this row's mEventVideo into mFile.
         */
        private DownloadListener mListener = new DownloadListener() {
            @Override
            public void onProgress(int progress) {
                mProgressBar.setProgress(progress);
            }

            @Override
            public void onSuccess() {
                // Writes a finished row with the event code, bridge code, converted start time,
                // URL and local path. bind looks rows up by event code and timeReverse of the
                // start time, so a later bind of the same video finds this row and plays the local
                // file.
                ContentValues contentValues = new ContentValues();
                contentValues.put("eventCode", event.getCode());
                contentValues.put("bridge", event.getBridgeCode());
                contentValues.put("time", TimeUtils.timeReverse(mEventVideo.getStartTime()));
                contentValues.put("url", mEventVideo.getUrl());
                contentValues.put("path", mFile.getAbsolutePath());
                contentValues.put("completed", true);
                contentValues.put("downloaded", true);
                mDatabase.insert("videos", null, contentValues);
                Toast.makeText(EventDetailActivity.this, "下载成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailed() {
                // The download icon was hidden when the download started and stays hidden until
                // the row is bound again.
                Toast.makeText(EventDetailActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPaused() {
            }

            @Override
            public void onCanceled() {
            }
        };

        public VideoHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * Called on every bind and rebind, including after onResume. It restarts polling and
         * resets the player source, icons and listeners for this item.
         */
        public void bind(final EventVideo eventVideo) {
            mJzvdStd = itemView.findViewById(R.id.item_event_video);
            mProgressBar = itemView.findViewById(R.id.item_event_progress);
            try {
                // Files go to Downloads/Sentinel/<bridge code> on public storage. Bind runs only
                // after the event has loaded, because initVideo is started from initEvent's UI
                // step.
                final String finalDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/Sentinel/" + event.getBridgeCode();
                // The name keeps the leading slash. For example, a URL ending in /v/clip.mp4 gives
                // "/clip.mp4". A null URL gives an empty name.
                final String finalName = eventVideo.getUrl() != null ? eventVideo.getUrl().substring(eventVideo.getUrl().lastIndexOf("/")) : "";
                // The percent is a string. "100.0" means ready and hides the progress overlay,
                // "0.0" shows the server message, and any other value is parsed as progress, for
                // example "42.5" becomes 42.5f. A null percent leaves the overlay as it is.
                if (eventVideo.getPercent() != null) {
                    if (eventVideo.getPercent().equals("100.0")) {
                        mJzvdStd.setLinearVisible(View.GONE);
                    } else if (eventVideo.getPercent().equals("0.0")) {
                        mJzvdStd.setLinearVisible(View.VISIBLE);
                        mJzvdStd.setText(eventVideo.getMsg());
                    } else {
                        mJzvdStd.setLinearVisible(View.VISIBLE);
                        mJzvdStd.setProgress(Float.parseFloat(eventVideo.getPercent()));
                    }
                }

                // 每秒轮询视频生成进度，直到完成或页面停止
                mPolling = new Runnable() {
                    @Override
                    public void run() {
                        // Starts as the bound item and is replaced by each fresh copy with the
                        // same id, so the loop test sees the latest percent.
                        EventVideo thisVideo = eventVideo;
                        boolean running = true;
                        // Stops when the page stops, when the video reaches "100.0", when the row is
                        // bound again, or immediately if the first percent was null. A video whose
                        // id is no longer returned keeps the loop polling.
                        while (thisVideo.getPercent() != null && mPollingAllowed && running && mPolling == this) {
                            try {
                                // Sleeps before each fetch, so the first update comes about a
                                // second after bind.
                                Thread.sleep(1000);
                                String videoMessage = videoUrl(mEventId);
                                List<EventVideo> eventVideos = parseVideo(videoMessage);
                                for (EventVideo video : eventVideos) {
                                    // Scans the whole fresh list for this row's id, comparing ids
                                    // as strings.
                                    if (video.getId().equals(thisVideo.getId())) {
                                        thisVideo = video;
                                        // Once the video reaches "100.0", the loop finishes this
                                        // pass and stops.
                                        running = !video.getPercent().equals("100.0");
                                        // Captures this loop so that the posted update can check
                                        // it still owns the row.
                                        final Runnable polling = this;
                                        // The player is a view: it changes on the UI thread, and
                                        // only while this loop is still the row's.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mPolling != polling) {
                                                    return;
                                                }
                                                if (video.getPercent().equals("100.0")) {
                                                    mJzvdStd.setLinearVisible(View.GONE);
                                                    // A ready video's URL that does not begin with the
                                                    // fixed prefix in the test is treated as relative
                                                    // and gets HOST_URL in front of it.
                                                    String videoUrl = video.getUrl();
                                                    if (!videoUrl.startsWith("http://www.videoserver.example")) {
                                                        videoUrl = HOST_URL + videoUrl;
                                                    }
                                                    mJzvdStd.setUp(videoUrl, null);
                                                } else if (video.getPercent().equals("0.0")) {
                                                    mJzvdStd.setText(video.getMsg());
                                                } else {
                                                    mJzvdStd.setProgress(Float.parseFloat(video.getPercent()));
                                                }
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                // Network or parse errors are logged, and the loop tries again
                                // after the next sleep.
                                e.printStackTrace();
                            }
                        }
                    }
                };
                // Each bind starts a new thread. An older loop for this row ends at its next test,
                // because mPolling no longer names it.
                new Thread(mPolling).start();

                // Share goes in the top bar and download in the bottom bar of the player, once
                // for the row however often it is bound.
                final ViewGroup bottomContainer = mJzvdStd.getBottomView();
                final ViewGroup topContainer = mJzvdStd.getTopView();
                final ImageView shareImage = mShareImage;
                final ImageView downloadImage = mDownloadImage;
                shareImage.setImageResource(R.drawable.ic_item_image_share);
                downloadImage.setImageResource(R.drawable.ic_item_image_download);
                if (shareImage.getParent() == null) {
                    topContainer.addView(shareImage);
                    bottomContainer.addView(downloadImage);
                }

                Video video = null;
                // Looks for a finished download of this video by event code and start time,
                // converted the same way onSuccess stores it. Only the first match is used.
                VideoCursorWrapper cursorWrapper = VideoDbLab.queryVideos("eventCode = ? and time = ?", new String[]{event.getCode(), TimeUtils.timeReverse(eventVideo.getStartTime())});
                try {
                    cursorWrapper.moveToFirst();
                    if (!cursorWrapper.isAfterLast()) {
                        video = cursorWrapper.getVideo();
                    }
                } finally {
                    cursorWrapper.close();
                }
                // A downloaded copy plays from its local path and hides the download icon.
                // Otherwise the player streams the server URL and the icon shows.
                if (video != null) {
                    mJzvdStd.setUp(video.getPath(), null);
                    mJzvdStd.setPosterImage(video.getPath(), EventDetailActivity.this);
                    downloadImage.setVisibility(View.GONE);
                } else {
                    mJzvdStd.setUp(eventVideo.getUrl(), null);
                    mJzvdStd.setPosterImage(eventVideo.getUrl(), EventDetailActivity.this);
                    downloadImage.setVisibility(View.VISIBLE);
                }

                // Asks the server to refresh this video on a background thread and ignores the
                // reply. The toast shows at once, whatever the request's outcome.
                mJzvdStd.mRefresh.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String message = HttpRequest.get(REFRESH_URL + eventVideo.getId()).header("Authorization", mToken).execute().body();
                            }
                        }).start();
                        Toast.makeText(EventDetailActivity.this, "刷新成功", Toast.LENGTH_SHORT).show();

                    }
                });

                // Same pattern for the recover request: the reply is ignored and the toast shows
                // at once.
                mJzvdStd.mRecover.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String message = HttpRequest.get(RECOVER_URL + eventVideo.getId()).header("Authorization", mToken).execute().body();
                            }
                        }).start();
                        Toast.makeText(EventDetailActivity.this, "请求成功", Toast.LENGTH_SHORT).show();

                    }
                });

                downloadImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The target folder is created before the permission check, including on a
                        // tap that only requests permission.
                        File file = new File(finalDirectory);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        if (mBinder == null) {
                            return;
                        }
                        // With storage permission, the download starts and the icon is hidden, so
                        // this row cannot start a second task until it is bound again.
                        if (ContextCompat.checkSelfPermission(EventDetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            mBinder.startDownload(eventVideo, finalDirectory, finalName);
                            downloadImage.setVisibility(View.GONE);
                        } else {
                            // Without permission, the explanation dialog and the system prompt
                            // appear, and the user must tap download again after granting.
                            initDialog();
                            ActivityCompat.requestPermissions(EventDetailActivity.this, new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, 1);
                        }
                    }
                });

                shareImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sharing works only for a file already at the download path.
                        File file = new File(finalDirectory + "/" + finalName);
                        if (file.exists()) {
                            Uri pathUri;
                            // The authority has to match the FileProvider declared in the app
                            // manifest, or getUriForFile throws and the exception is logged.
                            pathUri = FileProvider.getUriForFile(EventDetailActivity.this, "com.talvidor.qhweishi.fileprovider", file);
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("video/*");
                            intent.putExtra(Intent.EXTRA_STREAM, pathUri);
                            // Lets the chosen receiving app read the content URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(Intent.createChooser(intent, "分享历史视频"));
                        } else {
                            Toast.makeText(EventDetailActivity.this, "请先下载视频", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (Exception e) {
                // A failure here, such as a missing view or a null event, leaves the row partly
                // set up. It is only logged.
                e.printStackTrace();
            }
        }
    }
}
