/*
 * Shows a list of alarm events fetched from the server for a time range, with three pop-up
 * selectors that narrow the list locally by bridge code, handler and status. onCreateView,
 * onResume, pull-to-refresh and the date picker's sendContent callback all go through initData.
 * initData posts the range on a worker thread, parses the events, and then on the UI thread fills
 * the selector lists, installs a new AlarmAdapter and stops the spinner. The isLoading flag,
 * mEvents and the time range fields are shared between these callers and the worker threads. Each
 * bound row loads its photo on a thread of its own and shows it only if the row still holds the
 * same event.
 */
package com.talvidor.qhweishi.alarm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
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

public class AlarmFragment extends Fragment implements DatePickerFragment.EventDateListener {

    /**
     * Tag under which the date picker dialog is shown in the activity's fragment manager.
     */
    private static final String DIALOG_DATE = "DialogDate";

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    /**
     * Full result of the last load. It is written on a worker thread and read on the UI thread,
     * and every selector filters this list rather than the one on screen.
     */
    private List<Event> mEvents;

    //时间起止
    private TextView mTimeText;
    //桥梁下拉
    private TextView mCodeText;
    //人员下拉
    private TextView mUserText;
    //事件状态下拉
    private TextView mStatusText;

    /**
     * Option lists for the bridge code, handler and status selectors. They are cleared and
     * refilled on each load, so the same list objects are handed to the new popups.
     */
    private ArrayList<String> mAlarmCode = new ArrayList<>();
    private ArrayList<String> mAlarmUser = new ArrayList<>();
    private ArrayList<String> mAlarmStatus =new ArrayList<>();

    private User mUser;
    private String mToken;
    private View mMain;

    //当前页面是否处于加载数据的状态
    private volatile boolean isLoading = false;

    //下拉刷新控件
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Time range used by every reload. It is set first from TimeUtils in onCreateView and replaced
     * by sendContent when a range is picked.
     */
    private String mStartTime;
    private String mEndTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The token read here is sent as the Authorization header of each HTTP request this
        // fragment builds itself.
        mUser = UserLab.getUser(getActivity(),null);
        mToken = mUser.getToken();

    }

    /**
     * onResume reloads with mStartTime/mEndTime, so a range picked by the user stays when the
     * person comes back to the list.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The spinner is turned on before the call; if initData drops the call because a load is
        // running, that load's end turns it off.
        mSwipeRefreshLayout.setRefreshing(true);
        initData(null,mStartTime,mEndTime,null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_v_alarm,container,false);
        mMain = view.findViewById(R.id.alarm_main);
        mTimeText = view.findViewById(R.id.alarm_time_text);
        mCodeText = view.findViewById(R.id.alarm_code_text);
        mUserText = view.findViewById(R.id.alarm_user_text);
        mStatusText = view.findViewById(R.id.alarm_status_text);
        mSwipeRefreshLayout = view.findViewById(R.id.alarm_swipe_refresh);
        // The spinner is shown at once because the first load starts a few lines below, before any
        // swipe.
        mSwipeRefreshLayout.setRefreshing(true);
        mRecyclerView = view.findViewById(R.id.alarm_recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mStartTime = TimeUtils.getStartTime();
        mEndTime = TimeUtils.getEndTime();
        initData(null,mStartTime,mEndTime,null);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData(null,mStartTime, mEndTime,null);
            }

        });

        // The picker gets this fragment as its listener, so a chosen range arrives through
        // sendContent below.
        mTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager manager = getActivity().getSupportFragmentManager();
                DatePickerFragment dialog = new DatePickerFragment(AlarmFragment.this);
                dialog.show(manager,DIALOG_DATE);
            }

        });
        return view;
    }

    /**
     * Calls made while a load is running are dropped, not queued. isLoading is cleared on the UI
     * thread once the list is shown, or when the load fails, so onCreateView followed at once by
     * onResume starts just one request.
     */
    private void initData(String bridgeCode, String startTime, String endTime, Integer status){
        if (isLoading){
            return;
        }
        isLoading = true;
        // The status selector has fixed labels, so it is rebuilt on every load. Its four labels
        // map to status codes 0, 1, 99 and 10 in initSelector's listener.
        mAlarmStatus.clear();
        mAlarmStatus.add("未查看");
        mAlarmStatus.add("已查看");
        mAlarmStatus.add("已完成");
        mAlarmStatus.add("误报");
        initSelector("桥涵状态",mStatusText,mAlarmStatus,2);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every caller passes null for bridge code and status, so the server filters
                    // by time only. One page of size 1000 is asked for, and the finer filtering
                    // happens locally in the selectors.
                    String eventMessage = eventUrl(bridgeCode, startTime, endTime,null,1000,status);
                    mEvents = EventLab.getEventList(getActivity(),eventMessage);

                    // If the fragment is detached, getActivity() is null and the
                    // NullPointerException goes to the outer catch, which then skips the UI post.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                //事件的桥梁编号
                                List<String> codeList = mEvents.stream()
                                        .map(Event::getBridgeCode)
                                        .distinct()
                                        .collect(Collectors.toList());
                                // distinct keeps the first-seen order. For example, events with
                                // codes A, B, A give the options [A, B].
                                mAlarmCode.clear();
                                mAlarmCode.addAll(codeList);
                                List<String> handledByList = mEvents.stream()
                                        .map(Event::getHandledBy)
                                        .distinct()
                                        .collect(Collectors.toList());
                                mAlarmUser.clear();
                                mAlarmUser.addAll(handledByList);
                                // A selector is rebuilt only when its list is not empty. On an
                                // empty result the text view keeps whatever click listener an
                                // earlier load gave it.
                                if(mAlarmCode.size() != 0){
                                    initSelector("桥涵编号",mCodeText,mAlarmCode,0);
                                }
                                if(mAlarmUser.size() != 0){
                                    initSelector("处置人员",mUserText,mAlarmUser,1);
                                }

                                // A new adapter over the full list also drops any filter a
                                // selector had applied.
                                mAdapter = new AlarmAdapter(mEvents);
                                mRecyclerView.setAdapter(mAdapter);
                                mAdapter.notifyDataSetChanged();
                                mSwipeRefreshLayout.setRefreshing(false);
                                // The flag is cleared only after the list is on screen, so a
                                // reload cannot start while this result is being shown.
                                isLoading = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed load ends too: the spinner stops, the person is told, and a later
                    // load may run.
                    isLoading = false;
                    // The UI post is skipped when the fragment is no longer attached.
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
     * Builds a popup over the given options and wires the target view to open it. The index tells
     * the listener which field to filter on: 0 is bridge code, 1 is handler and 2 is status.
     */
    private void initSelector(String title, View target, ArrayList<String> list, int index){
        DSelectorPopup dSelectorPopup = new DSelectorPopup(getActivity(), list);
        dSelectorPopup.setTitleText(title)
                .setButtonText("确认")
                .setButton_background(getResources().getDrawable(R.drawable.ic_register_button))
                .build();

        // The popup is shown with its shadow over the fragment's main view.
        target.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            dSelectorPopup.popOutShadow(mMain); }
        });

        dSelectorPopup.setSelectorListener(new DSelectorPopup.SelectorClickListener() {
            // These fields belong to this listener instance and keep their values between picks on
            // the same popup. A status label outside the four known ones reuses the last code.
            int status;
            List<Event> events = new ArrayList<>();

            @Override public void onSelectorClick(int position, String item) {

            if(index == 0){
                // Each pick filters the full mEvents, so a pick in one selector replaces, not
                // narrows, a filter set by another.
                events = mEvents.stream()
                        .filter(event -> event.getBridgeCode().equals(item))
                        .collect(Collectors.toList());
            }else if(index ==1){
                // Objects.equals lets events with no handler match without a NullPointerException.
                events = mEvents.stream()
                        .filter(event -> Objects.equals(event.getHandledBy(), item))
                        .collect(Collectors.toList());
            }else if(index ==2){
                // Labels map to codes. For example, picking "已完成" sets status to 99, and only
                // events whose getStatus() equals 99 stay.
                if(item.equals("未查看")){
                    status=0;
                }else if(item.equals("已查看")){
                    status=1;
                }else if(item.equals("已完成")){
                    status=99;
                }else if(item.equals("误报")){
                    status=10;
                }
                events = mEvents.stream()
                        .filter(
                                event -> event.getStatus().equals(status)
                        )
                        .collect(Collectors.toList());
            }
            // The filtered list is shown through a fresh adapter; the next load puts the full list
            // back.
            mAdapter = new AlarmAdapter(events);
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();

            // The popup closes after each pick.
            dSelectorPopup.dismissPopup(); }
        });

    }


    /**
     * Called by DatePickerFragment with the picked range. The range is stored before the reload,
     * so even if initData drops this call as busy, the next refresh or resume uses the new range.
     */
    @Override
    public void sendContent(String startTime, String endTime) {
        mStartTime = startTime;
        mEndTime = endTime;
        initData(null,mStartTime,mEndTime,null);
    }


    /**
     * Row view for one event, filled by bind and reused by the RecyclerView for other events as
     * the list scrolls.
     */
    private class AlarmHolder extends RecyclerView.ViewHolder{
        private ImageView mPhoto;
        private TextView mBridge;
        private TextView mTime;
        private TextView mDept;
        private TextView mAlarmStatus;
        /**
         * The event this row currently shows. initImage's UI step compares against it to reject a
         * photo that arrives after the row was rebound.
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

        public void bind(Event event){
            Log.d("ContentValues",event.toString());
            // A recycled row shows no other event's photo, and a late one for it is not taken.
            mEvent = event;
            mPhoto.setImageDrawable(null);
            mBridge.setText(event.getBridgeCode());
            // The 'T' between the date and time parts of the alarm time is replaced by a space for
            // display.
            mTime.setText("时间:"+event.getAlarmTime().replace("T"," "));
            mDept.setText("工务段:"+event.getAddress());
            // Status codes match the selector mapping: 0, 1, 99 and 10 each get a label and
            // colour. Any other code shows an empty label.
            int status = event.getStatus();
            switch (status){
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
                    break;
            }
            // A new download thread starts on every bind, including rebinding while scrolling.
            initImage(event);
            // The listener is replaced on each bind, so a click opens the detail screen of the
            // event bound last.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = EventDetailActivity.newIntent(getActivity(), event.getId());
                    startActivity(intent);
                }

            });

        }

        /**
         * Alarm type "4" shows the first image of the bridge profile. Other types show the event's
         * own first image. Any failure, including an event with no images, leaves the row with no
         * photo.
         */
        private void initImage(Event event){
            // Network and bitmap decoding run off the UI thread. Only setting the image is posted
            // back.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    String eventMessage;
                    List<String> eventImages;

                    try {
                        // Alarm type is compared as the string "4".
                        if(event.getAlarmType().equals("4")){
                            eventMessage = imageProfileUrl(event.getBridgeId());
                            eventImages = parseProfileImage(eventMessage);
                        }else {
                            eventMessage = imageUrl(event.getId());
                            eventImages = parseImage(eventMessage);
                        }



                        if(eventImages.size() > 0){
                            // Only the first URL is used, prefixed with the host address.
                            final Bitmap bitmap = BitmapUtil.getBitmap(ConfigFile.HOST_URL+eventImages.get(0));
                            try {
                                // A detached fragment gives a null activity here; the catch below
                                // absorbs the resulting exception.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The identity check drops stale photos. If the row bound
                                        // event A, was scrolled and rebound to B, and A's bitmap
                                        // then arrives, mEvent is B and the bitmap is ignored.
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
                        //忽略没有传回图片的报警
                    }


                }
            }).start();

        }


        //根据事件编号获取图片连接
        private String imageUrl(Long id){
            // Blocking GET of the image list for an event id, authorised with the user's token.
            String eventMessage = HttpRequest.get(ConfigFile.IMAGE_URL + id)
                    .header("Authorization",mToken)
                    .execute().body();
            return eventMessage;
        }

        /**
         * Reads the "data" array and keeps each non-null "url". A missing array gives an empty
         * list, which initImage treats as no photo.
         */
        private List<String> parseImage(String message){
            JSONArray jsonArray = JSONUtil.parseObj(message).getJSONArray("data");
            List<String> images = new ArrayList<>();
            if(jsonArray != null){
                for (int i = 0; i < jsonArray.size(); i++){
                    String imageUrl = jsonArray.getJSONObject(i).getStr("url");
                    if(imageUrl != null){
                        images.add(imageUrl);
                    }
                }
            }
            return images;

        }

    }


    /**
     * Adapter over whatever list it is given: the full load in initData or a selector's filtered
     * list.
     */
    private class AlarmAdapter extends RecyclerView.Adapter<AlarmHolder> {

        /**
         * This field shadows the fragment's mEvents, so filtered lists are shown without touching
         * the full list.
         */
        private List<Event> mEvents;


        public AlarmAdapter(List<Event> events){
            mEvents = events;
        }

        @Override
        public AlarmHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View view = layoutInflater.inflate(R.layout.item_alarm,parent,false);
            return new AlarmHolder(view);
        }

        @Override
        public void onBindViewHolder(AlarmHolder holder, int position) {
            // Positions come from the RecyclerView and stay below getItemCount, the size of this
            // adapter's list.
            Event event = mEvents.get(position);
            holder.bind(event);
        }

        @Override
        public int getItemCount() {
            return mEvents.size();
        }




    }

    /**
     * Blocking GET of the bridge profile by bridge id, used for type "4" alarms.
     */
    private String imageProfileUrl(Long id) throws Exception{
        String eventMessage = HttpRequest.get(ConfigFile.BRIDGE_PROFILE + id)
                .header("Authorization",mToken)
                .execute().body();
        return eventMessage;
    }

    private List<String> parseProfileImage(String message){
        List<String> imageUrls = new ArrayList<>();
        // Images sit under data.images here, not directly under data as in parseImage. Any
        // exception from this chain reaches initImage's catch, leaving the row without a photo.
        JSONArray jsonArray = JSONUtil.parseObj(message).getJSONObject("data").getJSONArray("images");
        if(jsonArray != null){
            for (int i = 0; i < jsonArray.size(); i++){
                EventImage image = new EventImage();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                image.setId(jsonObject.getLong("id"));
                image.setName(jsonObject.getStr("name"));
                image.setUrl(jsonObject.getStr("url"));
                image.setResolution(jsonObject.getStr("resolution"));
                image.setTimestamp(jsonObject.getStr("timestamp"));
                // An EventImage is filled from each entry, but only its url is returned.
                imageUrls.add(image.getUrl());
            }
        }
        return imageUrls;
    }


    /**
     * Builds the JSON query body with a fixed sort on createTime and the given filters and paging.
     * The call is synchronous, so it must run off the UI thread, as initData does.
     */
    private String eventUrl(String bridgeCode, String startTime, String endTime, Integer pageNo, Integer pageSize, Integer status) throws Exception{
        JSONObject params = new JSONObject();
        params.put("sortField","createTime");
        params.put("sortOrder","dascend");
        params.put("bridgeCode", bridgeCode);
        params.put("alarmTimeStart", startTime);
        params.put("alarmTimeEnd", endTime);
        params.put("status", status);
        params.put("pageNo", pageNo);
        params.put("pageSize", pageSize);

        // A new OkHttp client is created for each call.
        OkHttpClient okHttpClient = new OkHttpClient();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),params.toString());
        Request request = new Request.Builder().url(ConfigFile.EVENT_URL)
                .post(body)
                .addHeader("Authorization",mToken)
                .build();
        // The response body is returned unparsed; EventLab.getEventList turns it into events.
        String eventMessage = okHttpClient.newCall(request).execute().body().string();
        return eventMessage;
    }

    /**
     * Sends a PUT with the event id and new status. The call is blocking, and any network error is
     * thrown to the caller.
     */
    private void updateEvent(Long id, Integer status) throws Exception{
        JSONObject params = new JSONObject();
        params.put("id", id);
        params.put("status", status);
        OkHttpClient okHttpClient = new OkHttpClient();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params.toString());
        Request request = new Request.Builder().url(ConfigFile.UPDATE_EVENT_URL)
                .put(body)
                .addHeader("Authorization",mToken)
                .build();
        // The response body is read only to finish the call; its content is not used.
        okHttpClient.newCall(request).execute().body().string();
    }
}
