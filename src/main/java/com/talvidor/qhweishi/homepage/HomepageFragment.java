/*
 * Dashboard fragment that greets the user and then starts three worker threads from onCreateView.
 * One thread fills the sensor count labels. One counts the events between TimeUtils' start and end
 * times, and how many of them have status 0. One loads the current month's per-bridge ranking. A
 * month spinner lists January through the current month, and each pick fetches that month's
 * ranking on a new thread. initChart is synchronized because every call clears and refills the
 * shared mBridgeStats, and mChartMonth lets only the month asked for last reach the list, which
 * HomeAdapter shows as up to ten rows with bars scaled to the largest value.
 */
package com.talvidor.qhweishi.homepage;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.ConfigFile;
import com.talvidor.qhweishi.entity.BridgeStat;
import com.talvidor.qhweishi.entity.Event;
import com.talvidor.qhweishi.entity.User;
import com.talvidor.qhweishi.entity.lab.EventLab;
import com.talvidor.qhweishi.entity.lab.UserLab;
import com.talvidor.qhweishi.utils.CustomProgressBar;
import com.talvidor.qhweishi.utils.HttpUtils;
import com.talvidor.qhweishi.utils.TimeUtils;
import com.github.mikephil.charting.data.BarEntry;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.angmarch.views.NiceSpinner;
import org.angmarch.views.OnSpinnerItemSelectedListener;

public class HomepageFragment extends Fragment {
    private TextView mSumText;
    private TextView mUncheckText;
    private TextView mSensorTotalText;
    private TextView mSensorNormalText;
    private TextView mSensorWrongText;
    /**
     * Written on the first worker thread and read by its main-thread task. They stay null until a
     * count request succeeds.
     */
    private String mSensorTotal;
    private String mSensorNormal;
    private String mSensorWrong;
    /**
     * Computed on the event thread before the post that displays them. mUnCheck is reset to 0 on
     * each run.
     */
    private int mSum;
    private int mUnCheck;
    private List<Event> mEvents;

    /**
     * Scratch list that parseStat clears and refills. It is touched only inside synchronized
     * initChart, which copies the top ten out of it before posting.
     */
    private List<BridgeStat> mBridgeStats;
    // The month whose chart was asked for last: at first the current one.
    private volatile int mChartMonth = Calendar.getInstance().get(Calendar.MONTH);


    private List<Integer> values = new ArrayList<>();
    private List<String> keys = new ArrayList<>();
    private User mUser;
    /**
     * Cached once in onCreate and sent by eventUrl and statUrl. The count request in initData
     * reads mUser's token instead.
     */
    private String mToken;

    private TextView mUserText;
    private TextView mAddressText;
    private List<BarEntry> mEntries = new ArrayList<>();

    private RecyclerView mRecyclerView;
    private HomeAdapter mAdapter;

    private NiceSpinner mSpinner;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets content draw under a transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);
        }


        mBridgeStats = new ArrayList<>();

        mUser = UserLab.getUser(getActivity(), null);
        mToken = mUser.getToken();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_v_homepage, container, false);

        mSumText = v.findViewById(R.id.home_sum);
        mUncheckText = v.findViewById(R.id.home_uncheck);

        mSensorTotalText = v.findViewById(R.id.home_sensor_total);
        mSensorNormalText = v.findViewById(R.id.home_sensor_normal);
        mSensorWrongText = v.findViewById(R.id.home_sensor_wrong);

        mUserText = v.findViewById(R.id.home_title_user);
        mAddressText = v.findViewById(R.id.home_title_address);

        mRecyclerView = v.findViewById(R.id.home_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSpinner = v.findViewById(R.id.home_spinner);


        // Both methods set text on the views found above, so they must run after the lookups. Both
        // also need mUser from onCreate.
        initView();
        initData();
        return v;

    }

    private void initView() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        String username = mUser.getUsername();
        if (hour >= 6 && hour <= 12) {
            username += ",上午好";
        } else if (hour > 12 && hour <= 18) {
            username += ",下午好";
        } else {
            username += ",晚上好";
        }
        mUserText.setText(username);
        mAddressText.setText(mUser.getDeptName());

        LocalDateTime localDateTime = LocalDateTime.now();

        List<String> dataset = new LinkedList<>();

        // One entry per month so far, so position i is month i+1 and equals the 0-based
        // Calendar.MONTH that initChart expects. In May the list is 1月 to 5月, and index 4 is May.
        for (int i = 1; i <= localDateTime.getMonthValue(); i++) {
            dataset.add(i + "月");
        }


        mSpinner.attachDataSource(dataset);
        mSpinner.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener() {
            @Override
            public void onItemSelected(NiceSpinner parent, View view, int position, long id) {
                // Recorded before the thread starts, so an older chart still loading sees a
                // different month when its post runs and drops itself.
                mChartMonth = position;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                     try {

                         initChart(position);

                     }catch (Exception e) {
                         e.printStackTrace();
                     }
                    }
                }).start();

            }
        });

        // Shows the current month as chosen. The chart for it is also loaded by initData's third
        // thread.
        mSpinner.setSelectedIndex(dataset.size() - 1);
    }

    private void initData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A failed request or parse leaves the three fields at their previous values, and
                // those values are still posted to the views.
                try{
                    // The same answer is parsed three times, once per label. Any missing level
                    // throws into the catch below.
                    String count = HttpUtils.get(ConfigFile.HOMEPAGE_COUNT_URL, mUser.getToken());
                    mSensorTotal = JSONUtil.parseObj(count).getJSONObject("data").getStr("bridgeCount");
                    mSensorNormal = JSONUtil.parseObj(count).getJSONObject("data").getStr("bridgeCount");
                    mSensorWrong = JSONUtil.parseObj(count).getJSONObject("data").getStr("deviceCount");
                }catch (Exception e) {
                    e.printStackTrace();
                }
                // None when the user left before the answer came.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSensorTotalText.setText(mSensorTotal);
                        mSensorNormalText.setText(mSensorNormal);
                        mSensorWrongText.setText(mSensorWrong);
                    }
                });
            }
        }).start();

        // If the fragment has left its activity by the time results arrive, getActivity() gives
        // null and the post throws. The catch prints it, and the labels stay as they were.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String eventMessage = eventUrl();
                    mEvents = EventLab.getEventList(getActivity(), eventMessage);

                    // Counts only what this one request returned. eventUrl asks for page 1 with a
                    // page size of 1000.
                    mSum = mEvents.size();
                    mUnCheck = 0;
                    for (Event event : mEvents) {
                        // mUnCheck counts the events whose status is 0.
                        if (event.getStatus() == 0) {
                            mUnCheck++;
                        }
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSumText.setText("" + mSum);
                            mUncheckText.setText("" + mUnCheck);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();

        // Loads the current month's chart on its own, apart from the spinner. Calendar.MONTH is
        // 0-based, as initChart expects.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    Calendar calendar = Calendar.getInstance();
                    int month = calendar.get(Calendar.MONTH);
                    initChart(month);
                }catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * month is 0-based (0 is January). The list is fetched, parsed into mBridgeStats, then
     * sorted by value in descending order and cut to 10 entries. One month at a time is fetched,
     * and only the month asked for last is shown.
     */
    private synchronized void initChart(int month) throws Exception {
        // The network call and the parse both run under this fragment's lock, so spinner picks
        // made in quick succession load one after another.
        String response = statUrl(month);
        parseStat(response);

        // 取告警数量最多的前10座桥
        List<BridgeStat> bridgeStats = mBridgeStats.stream().sorted(Comparator.comparing(BridgeStat::getValue).reversed()).limit(10).collect(Collectors.toList());

        // The sorted copy is built before posting, so a later call that clears mBridgeStats can't
        // change what this post shows.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Example: the user picks March (2) while May (4) is still loading. When May's
                // post runs, mChartMonth is already 2, so the post returns, and March's result is
                // shown once its own call finishes.
                if (month != mChartMonth) {
                    return;
                }

                // A fresh adapter is made for each load instead of changing the list inside the
                // old one.
                mAdapter = new HomeAdapter(bridgeStats);
                mRecyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();

            }
        });
    }


    /**
     * One ranking row: bridge name, colored bar and count.
     */
    private class HomeHolder extends RecyclerView.ViewHolder {
        private TextView mBridgeName;
        private CustomProgressBar mProgressBar;
        private TextView mNum;

        /**
         * One color per row position. The first five colors differ and the other five repeat one
         * value, so pos must stay below 10, which initChart's limit of ten keeps.
         */
        String[] colors = new String[] {"#FF6272", "#FF9462", "#FCEB51", "#4DEB4A", "#32A7FF", "#32A7FF", "#32A7FF","#32A7FF" , "#32A7FF" , "#32A7FF"};

        public HomeHolder(@NonNull View itemView) {
            super(itemView);

            mBridgeName = itemView.findViewById(R.id.home_bridge);
            mProgressBar = itemView.findViewById(R.id.home_progress);
            mNum = itemView.findViewById(R.id.home_num);

        }

        public void bind(BridgeStat bridgeStat, float progress, int pos) {
            mBridgeName.setText(bridgeStat.getItemName());

            mProgressBar.setProgressColor(Color.parseColor(colors[pos]));
            mProgressBar.setBackgroundColor(Color.TRANSPARENT);
            // 百分比进度
            mProgressBar.setProgress(progress);
            mNum.setText(bridgeStat.getValue() + "");
        }
    }

    /**
     * Keeps its own list, the sorted top-ten copy, apart from the fragment's mBridgeStats.
     */
    private class HomeAdapter extends RecyclerView.Adapter<HomeHolder> {
        private List<BridgeStat> mBridgeStats;
        private int maxValue;
        public HomeAdapter(List<BridgeStat> bridgeStats) {
            mBridgeStats = bridgeStats;

            // maxValue is 0 only for an empty list or when every value is 0. For an empty list,
            // getItemCount is 0 and no row is bound.
            maxValue = mBridgeStats.stream().mapToInt(BridgeStat::getValue).max().orElse(0);
        }

        @NonNull
        @Override
        public HomeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_homepage_alarm, parent, false);
            return new HomeHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull HomeHolder holder, int position) {
            BridgeStat bridgeStat = mBridgeStats.get(position);

            // 计算百分比
            float percentage = (float) bridgeStat.getValue() / maxValue * 100;


            // Bars scale to the largest value. With values 40, 25 and 10, the rows get 100, 62.5
            // and 25. When every value is 0, 0f/0 gives NaN, which is passed on to bind as the
            // progress.
            holder.bind(bridgeStat, percentage, position);
        }

        @Override
        public int getItemCount() {
            return mBridgeStats.size();
        }
    }

    /**
     * Posts the event query to EVENT_URL with mToken: sorted on createTime, bridgeCode and status
     * put as null, page 1 of size 1000, between TimeUtils' start and end times. execute() blocks,
     * so this runs only on the event thread. A failure is printed and null is returned.
     */
    private String eventUrl() throws Exception {
        String response = null;
        try {
            String startTime = TimeUtils.getStartTime();
            String endTime = TimeUtils.getEndTime();

            JSONObject object = new JSONObject();
            object.put("sortField", "createTime");
            object.put("sortOrder", "dascend");
            object.put("bridgeCode", null);
            object.put("alarmTimeStart", startTime);
            object.put("alarmTimeEnd", endTime);
            object.put("status", null);
            object.put("pageNo", 1);
            object.put("pageSize", 1000);

            OkHttpClient client = new OkHttpClient();
            final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, object.toString());
            Request request = new Request.Builder()
                    .url(ConfigFile.EVENT_URL)
                    .post(body)
                    .addHeader("Authorization", mToken)
                    .build();
            Response responses = client.newCall(request).execute();

            response = responses.body().string();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * The current year's calendar is moved to that month, and day becomes that month's last day,
     * for example 30 for a 30-day month. The query runs from day 1 to that day.
     */
    private String statUrl(int month) throws Exception {
        Calendar calendar = Calendar.getInstance();
        // On the 31st, February would otherwise roll over into March.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month);
        int day = calendar.getActualMaximum(Calendar.DATE);

        // Example: month 1 in a leap year gives day 29, so the query spans the 1st to the 29th of
        // February of the current year.
        String startTime = TimeUtils.getStartTime(calendar.get(Calendar.YEAR), month, 1);
        String endTime = TimeUtils.getStartTime(calendar.get(Calendar.YEAR), month, day);

        JSONObject object = new JSONObject();

        object.put("startTime", startTime);
        object.put("endTime", endTime);

        OkHttpClient client = new OkHttpClient();
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, object.toString());
        Request request = new Request.Builder()
                .url(ConfigFile.BRIDGE_STAT)
                .post(body)
                .addHeader("Authorization", mToken)
                .build();
        Response responses = client.newCall(request).execute();
        String response = responses.body().string();

        return response;
    }

    /**
     * The shared list is cleared first, so after a failure partway through it holds only the
     * entries read so far. A missing data array throws out to initChart's thread, whose catch
     * prints the error, and no chart post is made.
     */
    private void parseStat(String response) throws Exception {

        mBridgeStats.clear();

        JSONObject temp = JSONUtil.parseObj(response);
        JSONArray array = temp.getJSONArray("data");

        for (int i = 0; i < array.size(); i++) {
            BridgeStat bridgeStat = new BridgeStat();

            JSONObject object = array.getJSONObject(i);
            bridgeStat.setItemName(object.getStr("itemName"));
            bridgeStat.setValue(object.getInt("value"));
            bridgeStat.setBridgeId(object.getLong("bridgeId"));
            bridgeStat.setDeptId(object.getStr("deptId"));
            bridgeStat.setOrder(object.getInt("order"));

            mBridgeStats.add(bridgeStat);
        }
    }
}
