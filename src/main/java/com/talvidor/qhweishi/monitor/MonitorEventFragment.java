/*
 * Loads the alarm events of one bridge for a time range from the server and lists them, each row
 * with its status label and one photo. Requests run on background threads; results come back to
 * the UI thread through runOnUiThread. onCreate must read the bridge and token before onCreateView
 * starts the first load, because the request uses both. The events from the last load sit in
 * mEvents, and three popup selectors (bridge code, handler, status) filter that list locally
 * without a new request. The date dialog hands back a new range through sendContent, which
 * reloads.
 */
package com.talvidor.qhweishi.monitor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.ConfigFile;
import com.talvidor.qhweishi.entity.Bridge;
import com.talvidor.qhweishi.entity.Event;
import com.talvidor.qhweishi.entity.EventImage;
import com.talvidor.qhweishi.entity.User;
import com.talvidor.qhweishi.entity.lab.EventLab;
import com.talvidor.qhweishi.entity.lab.UserLab;
import com.talvidor.qhweishi.event.DatePickerFragment;
import com.talvidor.qhweishi.event.EventDetailActivity;
import com.talvidor.qhweishi.utils.BitmapUtil;
import com.talvidor.qhweishi.utils.TimeUtils;
import com.bryant.selectorlibrary.DSelectorPopup;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Implementing EventDateListener lets the date dialog pass a chosen range straight back to this
 * fragment through sendContent.
 */
public class MonitorEventFragment extends Fragment implements DatePickerFragment.EventDateListener{
    /**
     * Read from the arguments in onCreate; its code is the bridge filter sent with every event
     * request.
     */
    private Bridge mBridge;

    /**
     * Sent as the Authorization header on every request made here, both the event list and the
     * images.
     */
    private String mToken;

    /**
     * Tapping mTimeText opens the date dialog; the other three open selector popups once
     * initSelector binds them.
     */
    private TextView mTimeText;
    private TextView mCodeText;
    private TextView mUserText;
    private TextView mStatusText;

    private RecyclerView mRecyclerView;
    /**
     * Anchor view the selector popups are shown over.
     */
    private View mMain;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private AlarmAdapter mAdapter;

    /**
     * The code and handler option lists are cleared and refilled on each load, so their popups
     * offer only values from the last fetch.
     */
    private ArrayList<String> mAlarmCode = new ArrayList<String>();

    private ArrayList<String> mAlarmUser = new ArrayList<String>();

    private ArrayList<String> mAlarmStatus = new ArrayList<String>();


    private User mUser;

    /**
     * Written on the request thread and then read on the UI thread; the selectors always filter
     * this full list, never an earlier filtered one.
     */
    private List<Event> mEvents;

    /**
     * Set to TimeUtils defaults in onCreateView and replaced by sendContent; refresh and onResume
     * reuse whatever is stored.
     */
    private String mStartTime;
    
    private String mEndTime;
    
    private static final String DIALOG_DATE = "DialogDate";


    private static final String BRIDGE_ARGS = "bridge_args";

    /**
     * Android needs a public no-argument constructor to recreate a fragment.
     */
    public MonitorEventFragment() {
    }

    /** The bridge goes in the arguments, which the framework keeps when it recreates the fragment. */
    public MonitorEventFragment(Bridge bridge) {
        Bundle args = new Bundle();
        args.putSerializable(BRIDGE_ARGS, bridge);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast matches the Serializable stored under BRIDGE_ARGS by the one-argument
        // constructor.
        mBridge = (Bridge) getArguments().getSerializable(BRIDGE_ARGS);
        // The token is taken here, once, so it is ready before any request thread starts.
        mUser = UserLab.getUser(getActivity(), null);
        mToken = mUser.getToken();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This reloads with mStartTime and mEndTime, so a range picked in the date dialog stays
        // when the fragment resumes. onCreateView has already run by now, so mSwipeRefreshLayout
        // and the range are set.
        mSwipeRefreshLayout.setRefreshing(true);
        initData(mBridge.getCode(), mStartTime, mEndTime, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_v_alarm, container, false);
        // The negative top padding moves the inflated content up by 160 pixels.
        view.setPadding(0, -160, 0, 0);
        mMain = view.findViewById(R.id.alarm_main);
        mTimeText = view.findViewById(R.id.alarm_time_text);
        mCodeText = view.findViewById(R.id.alarm_code_text);
        mUserText = view.findViewById(R.id.alarm_user_text);
        mStatusText = view.findViewById(R.id.alarm_status_text);
        mSwipeRefreshLayout = view.findViewById(R.id.alarm_swipe_refresh);
        // The spinner shows until initData's UI callback turns it off.
        mSwipeRefreshLayout.setRefreshing(true);
        mRecyclerView = view.findViewById(R.id.alarm_recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Default range, set before the first load so initData has a start and end.
        mStartTime = TimeUtils.getStartTime();
        mEndTime = TimeUtils.getEndTime();
        initData(mBridge.getCode(), mStartTime, mEndTime, null);
        // Pull-to-refresh reloads with the current range, so a picked date range survives a
        // refresh.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData(mBridge.getCode(), mStartTime, mEndTime, null);
            }
        });

        mTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager manager = getActivity().getSupportFragmentManager();
                // The fragment is passed in so the dialog can call sendContent on it.
                DatePickerFragment dialog = new DatePickerFragment(MonitorEventFragment.this);
                dialog.show(manager, DIALOG_DATE);
            }
        });

        return view;
    }

    /**
     * The status selector is rebuilt at once, because its options are fixed. The network part runs
     * on a new thread. Back on the UI thread, the code and handler selectors are rebuilt from the
     * result and a new adapter shows the full list. Every caller here passes a null status, so the
     * server filters only by bridge and time.
     */
    private void initData(String code, String startTime, String endTime, Integer status) {
        mAlarmStatus.clear();
        mAlarmStatus.add("未查看");
        mAlarmStatus.add("已查看");
        mAlarmStatus.add("已完成");
        mAlarmStatus.add("误报");
        initSelector("桥涵状态", mStatusText, mAlarmStatus, 2);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // pageNo is null and pageSize is 1000, so one request asks for up to 1000
                    // events.
                    String eventJson = eventUrl(code, startTime, endTime, null, 1000, status);
                    mEvents = EventLab.getEventList(getActivity(), eventJson);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // distinct keeps the first-seen order; codes [A, B, A] give the
                                // options [A, B].
                                List<String> listBridge = mEvents.stream().map(event -> event.getBridgeCode()).distinct().collect(Collectors.toList());
                                mAlarmCode.clear();
                                mAlarmCode.addAll(listBridge);

                                // Handler values can repeat across events; distinct leaves one
                                // entry for each.
                                List<String> listUser = mEvents.stream().map(event -> event.getHandledBy()).distinct().collect(Collectors.toList());
                                mAlarmUser.clear();
                                mAlarmUser.addAll(listUser);

                                // With no events, these selectors are not rebuilt for this load.
                                if (mAlarmCode.size() != 0) {
                                    initSelector("桥涵编号", mCodeText, mAlarmCode, 0);
                                }

                                if (mAlarmUser.size() != 0) {
                                    initSelector("处置人员", mUserText, mAlarmUser, 1);
                                }

                                // A fresh adapter with the full list clears any filter chosen
                                // before the reload.
                                mAdapter = new AlarmAdapter(mEvents);
                                mRecyclerView.setAdapter(mAdapter);
                                mAdapter.notifyDataSetChanged();

                                mSwipeRefreshLayout.setRefreshing(false);
                            } catch (Exception e) {
                                e.printStackTrace();                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // The spinner stops and the person is told, unless the fragment has gone.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(false);
                                Toast.makeText(mSwipeRefreshLayout.getContext(), "网络异常！", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Binds a click on textView that shows the popup, and a listener that filters mEvents. index
     * picks the field: 0 matches the bridge code, 1 the handler, 2 the status code mapped from the
     * chosen label. The filtered list replaces the adapter, and the request is not repeated.
     */
    private void initSelector(String title, View textView, ArrayList<String> list, int index) {
        DSelectorPopup popup = new DSelectorPopup(getActivity(), list);
        popup.setTitleText(title)//Title description
                .setButtonText("确认")//Confirm button text
                .setButton_background(getResources().getDrawable(R.drawable.ic_register_button))//Set confirmation button background
                .build();
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.popOutShadow(mMain); //Pop-up window
            }
        });
        popup.setSelectorListener(new DSelectorPopup.SelectorClickListener() {
            // These are fields of the listener, so they last from one pick in this popup to the
            // next; status keeps its last value if a label matches none of the four.
            List<Event> events = new ArrayList<Event>();

            int status;

            @Override
            public void onSelectorClick(int position, String value) {
                if (index == 0) {
                    events = mEvents.stream().filter(event -> event.getBridgeCode().equals(value)).collect(Collectors.toList());
                } else if (index == 1) {
                    // Objects.equals lets an event with no handler compare without calling a
                    // method on null.
                    events = mEvents.stream().filter(event -> Objects.equals(event.getHandledBy(), value)).collect(Collectors.toList());
                } else if (index == 2) {
                    if (value.equals("未查看")) {
                        status = 0;
                    } else if (value.equals("已查看")) {
                        status = 1;
                    } else if (value.equals("已完成")) {
                        status = 99;
                    } else if (value.equals("误报")) {
                        status = 10;
                    }

                    // Filters the full list from the last fetch, so choices from different
                    // selectors never combine. The codes 0, 1, 99 and 10 are the same ones bind()
                    // turns back into labels.
                    events = mEvents.stream().filter(event -> event.getStatus().equals(status)).collect(Collectors.toList());
                }
                mAdapter = new AlarmAdapter(events);
                mRecyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                // The popup closes only after the list has been swapped.
                popup.dismissPopup();
            }
        });
    }

    @Override
    public void sendContent(String startTime, String endTime) {
        mStartTime = startTime;
        mEndTime = endTime;
        initData(mBridge.getCode(), mStartTime, mEndTime, null);
    }


    /**
     * Holds the list it is given, the full one or a filtered one; this field hides the fragment's
     * mEvents inside the adapter.
     */
    private class AlarmAdapter extends RecyclerView.Adapter<AlarmHolder>{
        private List<Event> mEvents;
        public AlarmAdapter(List<Event> events) {
            mEvents = events;
        }
        @Override
        public AlarmHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.item_alarm, parent, false);
            return new AlarmHolder(view);
        }

        @Override
        public void onBindViewHolder(AlarmHolder holder, int position) {
            Event event = mEvents.get(position);
            holder.bind(event);
        }

        @Override
        public int getItemCount() {
            return mEvents.size();
        }
    }

    /**
     * One list row; mBridge and mAlarmStatus here are the row's text views, which hide the
     * fragment fields of the same names.
     */
    private class AlarmHolder extends RecyclerView.ViewHolder{
        private TextView mBridge;
        private TextView mTime;
        private TextView mDept;
        private TextView mAlarmStatus;
        private ImageView mPhoto;
        private TextView mCode;
        /**
         * Set in bind on the UI thread and checked again when a photo arrives, to tell whether the
         * row still shows that event.
         */
        private volatile Event mEvent;

        public AlarmHolder(View itemView) {
            super(itemView);
            mPhoto = itemView.findViewById(R.id.item_alarm_phone);
            mBridge = itemView.findViewById(R.id.item_alarm_bridge);
            mTime = itemView.findViewById(R.id.item_alarm_time);
            mDept = itemView.findViewById(R.id.item_alarm_dept);
            mAlarmStatus = itemView.findViewById(R.id.item_alarm_status);
        }
        public void bind(Event event) {
            // A recycled row shows no other event's photo, and a late one for it is not taken.
            mEvent = event;
            mPhoto.setImageDrawable(null);
            mBridge.setText(event.getBridgeCode());
            // Labels are prefixed to the raw time and department values from the event.
            mTime.setText("时间:"+event.getAlarmTime());
            mDept.setText("工务段:"+event.getDeptName());
            // Status codes other than 0, 1, 99 and 10 get an empty label.
            switch (event.getStatus()) {
                case 0:
                    mAlarmStatus.setText("未查看");
                    mAlarmStatus.setTextColor(Color.parseColor("#EC2E1C"));
                    break;
                case 1:
                    mAlarmStatus.setText("已查看");
                    mAlarmStatus.setTextColor(Color.parseColor("#FF9502"));
                    break;
                case 99:
                    mAlarmStatus.setText("已完成");
                    mAlarmStatus.setTextColor(Color.parseColor("#00BB7A"));
                    break;
                case 10:
                    mAlarmStatus.setText("误报");
                    mAlarmStatus.setTextColor(Color.GRAY);
                    break;
                default:
                    mAlarmStatus.setText("");
            }

            // The photo loads after the text is set, so the row shows its text at once while the
            // image is fetched.
            initImage(event);

            // The listener is replaced on each bind, so a tap opens the event the row shows now,
            // by its id.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = EventDetailActivity.newIntent(getActivity(), event.getId());
                    startActivity(intent);
                }
            });
        }

        /**
         * Each bind starts its own thread. An alarm type of "4" takes the bridge's profile images
         * by bridge id; any other type takes the event's images by event id. Only the first URL is
         * used, joined to HOST_URL. Any failure is swallowed, and the row keeps the empty photo
         * set in bind.
         */
        private void initImage(Event event) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<String> images;
                        // The alarm type is compared as the string "4", not as a number.
                        if (event.getAlarmType().equals("4")) {
                            String imageMessage = imageProfileUrl(event.getBridgeId());
                            images = parseProfileImage(imageMessage);
                        } else {
                            String imageMessage = imageUrl(event.getId());
                            images = parseImage(imageMessage);
                        }

                        // With no image URLs, the photo stays empty.
                        if (images.size() > 0) {
                            String url = ConfigFile.HOST_URL + images.get(0);
                            // The bitmap is fetched on this thread, off the UI thread.
                            Bitmap bitmap = BitmapUtil.getBitmap(url);

                            try {
                                // This inner catch keeps a failure to post back to the UI thread
                                // apart from the outer one around the fetch.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mEvent == event) {
                                            mPhoto.setImageBitmap(bitmap);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (Exception e) {

                    }
                }
            }).start();
        }
    }

    /**
     * Synchronous GET with the token to IMAGE_URL followed by the event id; returns the raw body
     * for parseImage.
     */
    private String imageUrl(Long id) {
        String message = HttpRequest.get(ConfigFile.IMAGE_URL + id)
                .header("Authorization", mToken)
                .execute().body();

        return message;
    }

    /**
     * Expects an object with a "data" array and keeps each element's "url".
     * {"data":[{"url":"a"},{}]} gives ["a"], and a missing "data" gives an empty list.
     */
    private List<String> parseImage(String message) {
        JSONArray array = JSONUtil.parseObj(message).getJSONArray("data");
        List<String> urls = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject object = array.getJSONObject(i);
                String url = object.getStr("url");
                if (url != null) {
                    urls.add(url);
                }
            }
        }
        return urls;
    }

    /**
     * Synchronous GET with the token to BRIDGE_PROFILE followed by the bridge id; returns the raw
     * body for parseProfileImage.
     */
    private String imageProfileUrl(Long id) throws Exception {
        String message = HttpRequest.get(ConfigFile.BRIDGE_PROFILE + id)
                .header("Authorization", mToken)
                .execute().body();

        return message;
    }

    /**
     * Reads "data", then its "images" array. Each element fills an EventImage, but only its url
     * goes into the result, with no null check.
     */
    private List<String> parseProfileImage(String message) {
        List<String> urls = new ArrayList<>();
        JSONArray array = JSONUtil.parseObj(message).getJSONObject("data").getJSONArray("images");
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                EventImage eventImage = new EventImage();
                JSONObject object = array.getJSONObject(i);

                eventImage.setId(object.getLong("id"));
                eventImage.setName(object.getStr("name"));
                eventImage.setUrl(object.getStr("url"));
                eventImage.setResolution(object.getStr("resolution"));
                eventImage.setTimestamp(object.getStr("timestamp"));

                urls.add(eventImage.getUrl());
            }
        }
        return urls;
    }

    /**
     * Builds the JSON filter body and POSTs it with the token to EVENT_URL. It returns the
     * response text for EventLab to parse. The sort fields are sent as given.
     */
    private String eventUrl(String bridgeCode, String alarmTimeStart,String alarmTimeEnd,
                            Integer pageNo, Integer pageSize, Integer status) throws Exception {
        JSONObject params = new JSONObject();
        params.put("sortField", "createTime");
        params.put("sortOrder", "dascend");
        params.put("bridgeCode", bridgeCode);
        params.put("alarmTimeStart",alarmTimeStart);
        params.put("alarmTimeEnd",alarmTimeEnd);
        params.put("status", status);
        params.put("pageNo", pageNo);
        params.put("pageSize", pageSize);

        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(mediaType, params.toString());
        Request request = new Request.Builder()
                .url(ConfigFile.EVENT_URL)
                .post(body)
                .addHeader("Authorization", mToken)
                .build();

        // execute() blocks until the reply arrives, which is why initData calls this on its own
        // thread.
        okhttp3.Response response = client.newCall(request).execute();

        // string() reads the whole body and closes it.
        return response.body().string();
    }

    /**
     * Sends the id and new status as JSON in a PUT, with the token, to UPDATE_EVENT_URL.
     */
    private void updateEvent(Long id, Integer status) throws Exception {
        JSONObject params = new JSONObject();
        params.put("id", id);
        params.put("status", status);

        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(mediaType, params.toString());
        Request request = new Request.Builder()
                .url(ConfigFile.UPDATE_EVENT_URL)
                .put(body)
                .addHeader("Authorization", mToken)
                .build();

        okhttp3.Response response = client.newCall(request).execute();

        // Reading the body with string() also closes the response.
        response.body().string();
    }
}
