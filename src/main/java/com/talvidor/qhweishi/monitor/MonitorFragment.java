/*
 * Shows a list of bridges fetched from the server and lets the user narrow it by name search or by
 * popup selectors for department, railway, bridge status and alarm status. initData fetches one
 * response on a worker thread, pairs each bridge with its device list and runs initQuery to derive
 * each bridge's status and the selector choices. It then posts a new MonitorAdapter to the UI
 * thread. Every filter builds a fresh adapter from whatever mBridges holds at that moment. Each
 * row loads its first event picture on its own thread, and a tap opens MonitorDetailActivity for
 * that bridge.
 */
package com.talvidor.qhweishi.monitor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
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
import com.talvidor.qhweishi.entity.Device;
import com.talvidor.qhweishi.entity.EventImage;
import com.talvidor.qhweishi.entity.User;
import com.talvidor.qhweishi.entity.lab.BridgeLab;
import com.talvidor.qhweishi.entity.lab.DeviceLab;
import com.talvidor.qhweishi.entity.lab.UserLab;
import com.talvidor.qhweishi.event.MySearchView;
import com.bryant.selectorlibrary.DSelectorPopup;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

public class MonitorFragment extends Fragment {

    private View mMain;
    private TextView mDeptText;
    private TextView mRailwayText;
    private TextView mStatusText;
    private TextView mAlarmText;

    private MySearchView mSearchView;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MonitorAdapter mMonitorAdapter;

    /**
     * Set to the tapped bridge just before the detail screen starts, so it holds the most recently
     * opened bridge.
     */
    public static Bridge sBridge;

    private String mToken;
    private User mUser;
    /**
     * Replaced as a whole by the worker thread in initData rather than filled in place, so a
     * search run before the first load finishes filters the old or empty list.
     */
    private List<Bridge> mBridges = new ArrayList<>();
    /**
     * Distinct railway and department names taken from the loaded bridges; initQuery rebuilds them
     * on every load.
     */
    private List<String> mBridgeRailway = new ArrayList<>();
    private List<String> mBridgeDept = new ArrayList<>();
    /**
     * Fixed choices for the status and alarm selectors; the popup library takes an ArrayList.
     */
    private ArrayList<String> mBridgeStatus = new ArrayList<>();
    private ArrayList<String> mAlarmStatus = new ArrayList<>();
    /**
     * Volatile because the worker thread clears it in the catch block while the UI thread reads
     * and sets it.
     */
    private volatile boolean isLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The token is read once here and sent as the Authorization header on both the list
        // request and every row's picture request.
        mUser = UserLab.getUser(getActivity(), null);
        mToken = mUser.getToken();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_v_monitor, container, false);

        mMain = view.findViewById(R.id.monitor_main);
        mSwipeRefreshLayout = view.findViewById(R.id.monitor_swipe_refresh);
        // The spinner starts on because initData runs immediately below; only initData's success
        // or failure callback turns it off.
        mSwipeRefreshLayout.setRefreshing(true);

        mDeptText = view.findViewById(R.id.monitor_railway_text);
        mRailwayText = view.findViewById(R.id.monitor_code_text);
        mStatusText = view.findViewById(R.id.monitor_status_text);
        mAlarmText = view.findViewById(R.id.monitor_alarm_text);

        mSearchView = view.findViewById(R.id.monitor_search);
        mRecyclerView = view.findViewById(R.id.monitor_recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        initData();

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passing false does not submit, but the text change still reaches
                // onQueryTextChange with an empty string, which shows the whole current list until
                // the reload replaces it.
                mSearchView.setQuery("", false);
                mSearchView.clearFocus();
                initData();
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Holds the last filtered result so the posted Runnable can read it; it is replaced on
            // each keystroke or submit.
            List<Bridge> bridges = new ArrayList<>();

            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Case-insensitive substring match on the name, lowered with Locale.ROOT so
                // locale-specific case rules do not change results; "Bridge" matches query "bri".
                bridges = mBridges.stream().filter(b -> b.getName().toLowerCase(Locale.ROOT).contains(newText.toLowerCase(Locale.ROOT)))
                        .collect(Collectors.toList());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMonitorAdapter = new MonitorAdapter(bridges);
                        mRecyclerView.setAdapter(mMonitorAdapter);
                        mMonitorAdapter.notifyDataSetChanged();
                    }
                });
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                bridges = mBridges.stream().filter(b -> b.getName().toLowerCase(Locale.ROOT).contains(newText.toLowerCase(Locale.ROOT)))
                        .collect(Collectors.toList());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMonitorAdapter = new MonitorAdapter(bridges);
                        mRecyclerView.setAdapter(mMonitorAdapter);
                        mMonitorAdapter.notifyDataSetChanged();
                    }
                });
                return false;
            }
        });
        return view;
    }

    private void initData() {
        // Blocks a second load while one is running. The flag is cleared in the UI-thread
        // callback, after the new adapter is set, or when the load fails.
        if (isLoading) {
            return;
        }
        isLoading = true;
        // Cleared first because initData runs again on every refresh; without this the status
        // lists would repeat their entries each time.
        mBridgeStatus.clear();
        mAlarmStatus.clear();
        mBridgeStatus.add("布防");
        mBridgeStatus.add("撤防");
        mBridgeStatus.add("离线");
        mAlarmStatus.add("正常");
        mAlarmStatus.add("报警");
        // Indexes 2 and 3 both take the status branch of the selector listener; only 0 and 1
        // choose department and railway.
        initSelector("桥涵状态", mStatusText, mBridgeStatus, 2);
        initSelector("报警状态", mAlarmText, mAlarmStatus, 3);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // bridgeUrl() returns the raw response body, and both lists below are parsed
                    // from that same body. If the request failed, this value is null.
                    String bridgeMessage = bridgeUrl();
                    mBridges = BridgeLab.getBridgeList(bridgeMessage);
                    List<List<Device>> deviceLists = DeviceLab.getDeviceList(bridgeMessage);
                    // Device lists are matched to bridges by position, so the i-th list must
                    // belong to the i-th bridge in the same response.
                    for (int i = 0; i < mBridges.size(); i++) {
                        List<Device> devices = deviceLists.get(i);
                        mBridges.get(i).setDevices(devices);
                    }
                    // Logging only, for bridges with that exact name; it changes no state.
                    mBridges.stream().filter(bridge -> "测试铁塔".equals(bridge.getName())).forEach(bridge -> {
                        Log.d("桥名：", bridge.toString());
                        System.out.println("设备列表：");
                        bridge.getDevices().forEach(device -> Log.d("设备", device.toString()));
                    });
                    // Runs on the worker thread before the adapter is posted, so statuses are set
                    // before any row binds. Its selector setup is posted first, so it runs before
                    // the adapter Runnable.
                    initQuery();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mMonitorAdapter = new MonitorAdapter(mBridges);
                            mRecyclerView.setAdapter(mMonitorAdapter);

                            mMonitorAdapter.notifyDataSetChanged();
                            mSwipeRefreshLayout.setRefreshing(false);
                            isLoading = false;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed load ends too: the spinner stops, the person is told, and a later
                    // load may run.
                    isLoading = false;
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
     * Builds a popup over dataSource and opens it when view is tapped. The chosen text filters
     * mBridges into a new adapter: index 0 matches department, 1 matches railway, and any other
     * index maps the text to a status code.
     */
    private void initSelector(String titleText, View view, ArrayList<String> dataSource, int index) {
        DSelectorPopup dSelectorPopup = new DSelectorPopup(getActivity(), dataSource);
        dSelectorPopup.setTitleText(titleText)
                .setButtonText("确认")
                .setButton_background(getResources().getDrawable(R.drawable.ic_register_button))
                .build();
        // Replaces any listener set by an earlier call on the same view, so after a reload only
        // the newest popup opens.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dSelectorPopup.popOutShadow(mMain);
            }
        });
        dSelectorPopup.setSelectorListener(new DSelectorPopup.SelectorClickListener() {
            List<Bridge> bridges = new ArrayList<>();
            // Kept between clicks; text outside the five labels leaves the previous code in place.
            int status = -1;

            @Override
            public void onSelectorClick(int position, String text) {
                if (index == 0) {
                    bridges = mBridges.stream().filter(b -> b.getDeptName() != null)
                            .filter(b -> b.getDeptName().equals(text)).collect(Collectors.toList());
                    } else if (index == 1) {
                        bridges = mBridges.stream().filter(b -> b.getRailway() != null)
                                .filter(b -> b.getRailway().equals(text)).collect(Collectors.toList());
                    } else {
                        // "布防" and "正常" both map to 1, so either shows the same bridges; "报警" maps
                        // to 99.
                        if (text.equals("布防")) {
                            status = 1;
                        } else if (text.equals("撤防")) {
                            status = 0;
                        } else if (text.equals("离线")) {
                            status = 2;
                        } else if (text.equals("正常")) {
                            status = 1;
                        } else if (text.equals("报警")) {
                            status = 99;
                        }
                        // Bridges whose status was never set are dropped before comparing.
                        bridges = mBridges.stream().filter(b -> b.getStatus() != null)
                                .filter(b -> b.getStatus().equals(status)).collect(Collectors.toList());
                    }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMonitorAdapter = new MonitorAdapter(bridges);
                        mRecyclerView.setAdapter(mMonitorAdapter);

                        mMonitorAdapter.notifyDataSetChanged();
                    }
                });
                // The popup is closed after the list is swapped, whatever was picked.
                dSelectorPopup.dismissPopup();
            }
        });
    }

    /**
     * Runs on the worker thread: it fills the selector lists, then sets each bridge's status from
     * its devices. Views are touched only inside the posted Runnable.
     */
    private void initQuery() {
        mBridgeRailway.clear();
        mBridgeDept.clear();
        mBridgeRailway = mBridges.stream().filter(b -> b.getRailway() != null)
                .map(Bridge::getRailway).distinct().collect(Collectors.toList());
        mBridgeDept = mBridges.stream().filter(b -> b.getRailway() != null)
                .map(Bridge::getDeptName).distinct().collect(Collectors.toList());

        // Bridge status: 0 disarmed, 1 armed, 2 offline, 99 alarm
        for (int i = 0; i < mBridges.size(); i++) {
            Bridge bridge = mBridges.get(i);

            // Every device with model 66 or 76 overwrites the status, so the last one wins:
            // devices [66 status 0, 76 status 99] give 99, and [76 status 99, 66 status 0] give 2.
            // With no such device the status stays as parsed.
            for (Device device : bridge.getDevices()) {
                if (device.getModelId() == 66 || device.getModelId() == 76) {
                    if (device.getStatus() == 0) {
                        bridge.setStatus(2);
                    } else if (device.getStatus() == 99) {
                        bridge.setStatus(99);
                    } else {
                        bridge.setStatus(1);
                    }
                }
            }

            // Defence off overrides any device result and forces 0.
            if (!bridge.getDefence()){
                bridge.setStatus(0);
            }

        }
        // The selectors are views, so they are created on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Copied into new ArrayLists because the popup takes ArrayList and the fields hold
                // collector results.
                ArrayList<String> railways = new ArrayList<>();
                railways.addAll(mBridgeRailway);

                ArrayList<String> depts = new ArrayList<>();
                depts.addAll(mBridgeDept);

                // A selector is created only when there are names to choose from; with none,
                // tapping its text does nothing new.
                if (railways.size() != 0) {
                    initSelector("工务段", mDeptText, depts, 0);
                }
                if (mBridgeDept.size() != 0) {
                    initSelector("线路", mRailwayText, railways, 1);
                }
            }
        });


    }

    /**
     * Exceptions from the request are printed and swallowed, so the caller receives null instead
     * of an exception.
     */
    private String bridgeUrl() {
        String bridgeMessage = null;
        try {
            bridgeMessage = HttpRequest.get(ConfigFile.BRIDGES_DEVICE_URL)
                    .header("Authorization", mToken)
                    .execute().body();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bridgeMessage;
    }

    /**
     * Shows exactly the list it is given, in the given order; each filter creates a new adapter
     * rather than changing this one.
     */
    private class MonitorAdapter extends RecyclerView.Adapter<MonitorHolder> {

        private List<Bridge> mBridges;

        public MonitorAdapter(List<Bridge> bridges) {
            mBridges = bridges;
        }

        @NonNull
        @Override
        public MonitorHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.item_monitor, parent, false);
            return new MonitorHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MonitorHolder holder, int position) {
            Bridge bridge = mBridges.get(position);
            // The position is passed so the tap can send it to the detail screen with the bridge.
            holder.bind(bridge, position);
        }

        @Override
        public int getItemCount() {
            return mBridges.size();
        }
    }

    /**
     * One row; mEventImages and mShown belong to this holder and outlive each bind as the row is
     * recycled.
     */
    private class MonitorHolder extends RecyclerView.ViewHolder {

        private ImageView mPhone;
        private TextView mBridge;
        private TextView mRailway;
        private TextView mDept;
        private TextView mBridgeStatus;

        private List<EventImage> mEventImages = new ArrayList<>();
        /**
         * Volatile because the picture thread's callback reads it to see whether the row still
         * shows the bridge it loaded for.
         */
        private volatile Bridge mShown;

        public MonitorHolder(@NonNull View itemView) {
            super(itemView);

            mPhone = itemView.findViewById(R.id.item_monitor_phone);
            mBridge = itemView.findViewById(R.id.item_monitor_bridge);
            mRailway = itemView.findViewById(R.id.item_monitor_railway);
            mDept = itemView.findViewById(R.id.item_monitor_dept);
            mBridgeStatus = itemView.findViewById(R.id.monitor_bridge_status);
        }

        /**
         * Sets the texts, works out the online label, starts the picture load and installs the tap
         * handler; called on each rebind, so every step overwrites the previous bridge's state.
         */
        public void bind(Bridge bridge, int pos) {
            mBridge.setText(bridge.getName());
            mRailway.setText("线路：" + bridge.getRailway());
            mDept.setText("工务段：" + bridge.getDeptName());

            // As the layout has it, until a device says otherwise.
            mBridgeStatus.setText("");
            if (Objects.nonNull(bridge)) {
                // The first device with model 66 or 76 decides the label: status 0 shows "离线" and
                // anything else shows "在线". If no device matches, the label stays empty.
                for (Device device : bridge.getDevices()) {
                    if (device.getModelId() == 66 || device.getModelId() == 76) {
                        if (device.getStatus() == 0) {
                            grayDraw();
                            break;
                        }else {
                            normalDraw();
                            break;
                        }
                    }
                }
            }

            // Set before initImage starts, so a picture loaded for this bridge passes the check in
            // the UI callback.
            mShown = bridge;
            initImage(bridge);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bridge travels in the intent, with its position.
                    sBridge = bridge;
                    Intent intent = MonitorDetailActivity.newIntent(getActivity(), pos, bridge);
                    startActivity(intent);
                }
            });
        }

        /**
         * Fetches the bridge profile on a new thread and posts the first image to the UI thread. A
         * row bound several times quickly can have several of these threads running at once.
         */
        private void initImage(Bridge bridge) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String imageMessage = imageUrl(bridge.getId());
                        // The row's list is filled by one thread at a time, and its picture is
                        // taken only while the row still shows this bridge.
                        final String url;
                        // Locking the shared list keeps one thread's clear-and-fill from mixing
                        // with another's before the first URL is read.
                        synchronized (mEventImages) {
                            parseImage(imageMessage);
                            // Image URLs are relative; HOST_URL is prepended. With no images,
                            // nothing is posted and the ImageView keeps what it had.
                            url = mEventImages.size() > 0 ? ConfigFile.HOST_URL + mEventImages.get(0).getUrl() : null;
                        }
                        if (url != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A recycled row now showing another bridge ignores this
                                    // result, so it cannot show the wrong picture.
                                    if (mShown != bridge) {
                                        return;
                                    }
                                    Glide.with(itemView.getContext())
                                            .load(url)
                                            .placeholder(R.drawable.ic_image_bg)
                                            .into(mPhone);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        private String imageUrl(Long id) throws Exception {
            // The bridge id is appended directly to the profile URL.
            return HttpRequest.get(ConfigFile.BRIDGE_PROFILE + id)
                    .header("Authorization", mToken)
                    .execute().body();
        }

        /**
         * Reads data.images from the response and copies five fields of each entry into a new
         * EventImage, in response order. The caller must hold the lock on mEventImages.
         */
        private void parseImage(String imageMessage) {
            mEventImages.clear();
            JSONArray imagesJson = JSONUtil.parseObj(imageMessage)
                    .getJSONObject("data").getJSONArray("images");
            // A missing images array leaves the list empty, so no picture is loaded.
            if (imagesJson != null) {
                for (int i = 0; i < imagesJson.size(); i++) {
                    EventImage eventImage = new EventImage();
                    JSONObject jsonObj = imagesJson.getJSONObject(i);
                    eventImage.setId(jsonObj.getLong("id"));
                    eventImage.setName(jsonObj.getStr("name"));
                    eventImage.setUrl(jsonObj.getStr("url"));
                    eventImage.setResolution(jsonObj.getStr("resolution"));
                    eventImage.setTimestamp(jsonObj.getStr("timestamp"));
                    mEventImages.add(eventImage);
                }
            }
        }

        /**
         * The two draw methods are the only places that set the label's text colour; the
         * empty-text reset in bind leaves the colour unchanged.
         */
        private void grayDraw() {
            mBridgeStatus.setText("离线");
            mBridgeStatus.setTextColor(Color.parseColor("#EC2E1C"));
        }

        private void normalDraw() {
            mBridgeStatus.setText("在线");
            mBridgeStatus.setTextColor(Color.parseColor("#2AEA5C"));
        }
    }

}
