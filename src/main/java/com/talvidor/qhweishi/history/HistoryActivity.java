/*
 * Shows a pull-to-refresh list of bridges loaded from the server; each row shows a bridge's code
 * and address, and tapping it opens HistoryDetailActivity with that bridge and one of its devices.
 * onCreate reads the saved user's token, attaches an adapter to the RecyclerView and calls
 * initData, which also runs on every swipe. initData downloads one response on a worker thread,
 * builds mBridges and mDevices through BridgeLab and DeviceLab, then swaps in a new adapter on the
 * UI thread. Row i pairs mBridges[i] with mDevices[i], so both lists must keep the same length and
 * order.
 */
package com.talvidor.qhweishi.history;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.BaseTitle;
import com.talvidor.qhweishi.base.ConfigFile;
import com.talvidor.qhweishi.entity.Bridge;
import com.talvidor.qhweishi.entity.Device;
import com.talvidor.qhweishi.entity.User;
import com.talvidor.qhweishi.entity.lab.BridgeLab;
import com.talvidor.qhweishi.entity.lab.DeviceLab;
import com.talvidor.qhweishi.entity.lab.UserLab;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史视频
 */

public class HistoryActivity extends AppCompatActivity {
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;

    private HistoryAdapter mHistoryAdapter;
    private BaseTitle mBaseTitle;

    private User mUser;
    /**
     * Read once in onCreate and sent unchanged as the Authorization header on every refresh.
     */
    private String mToken;

    /**
     * Parallel to mDevices: entry i of mDevices holds the devices belonging to the bridge at index
     * i here. Both fields are reassigned together on the UI thread when initData's load ends.
     */
    private List<Bridge> mBridges = new ArrayList<>();
    private List<List<Device>> mDevices = new ArrayList<>();


    public static Intent newIntent(Context context) {
        return new Intent(context, HistoryActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.getWindow().setStatusBarColor(Color.parseColor("#193062"));
        setContentView(R.layout.activity_history);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        mBaseTitle = findViewById(R.id.history_base_title);

        // The token is taken from this user, so it must be available before initData runs.
        mUser = UserLab.getUser(this, null);
        mToken = mUser.getToken();

        initTitle();

        mSwipeRefreshLayout = findViewById(R.id.history_swipe_refresh);
        mRecyclerView = findViewById(R.id.history_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The first adapter wraps the initial empty list, so the list shows no rows until the
        // first load finishes.
        mHistoryAdapter = new HistoryAdapter(mBridges);
        mRecyclerView.setAdapter(mHistoryAdapter);

        // setRefreshing does not fire the refresh listener, so the first load is started by the
        // direct initData call below.
        mSwipeRefreshLayout.setRefreshing(true);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });

        initData();
    }

    private void initTitle() {
        mBaseTitle.setTitle("历史视频");
    }

    private void initData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String bridgeMessage = bridgeUrl();
                    // The same response body feeds both the bridge list and the per-bridge device
                    // lists.
                    final List<Bridge> bridges = BridgeLab.getBridgeList(bridgeMessage);
                    final List<List<Device>> devices = DeviceLab.setDeviceList(bridgeMessage);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Set here, with the adapter, so that no row of the old list is bound
                            // against the new devices.
                            mBridges = bridges;
                            mDevices = devices;
                            // A new adapter is needed because mBridges now points at a new list,
                            // while the previous adapter still holds a reference to the old list
                            // object.
                            mHistoryAdapter = new HistoryAdapter(mBridges);
                            mRecyclerView.setAdapter(mHistoryAdapter);
                            mHistoryAdapter.notifyDataSetChanged();
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                            Toast.makeText(HistoryActivity.this, "网络异常！", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Performs a blocking GET and returns the response body text, not a URL, so it must only be
     * called off the main thread.
     */
    private String bridgeUrl() throws Exception {
        HttpRequest bridgeHttp = HttpRequest.get(ConfigFile.BRIDGES_DEVICE_URL).header("Authorization", mToken);
        return bridgeHttp.execute().body();
    }

    /**
     * Clears both lists and rebuilds them in step: each element of "data" adds one Bridge from its
     * "bridge" object and one device list from its "devices" array, keeping index i of mDevices
     * matched to index i of mBridges. If "data" is absent, both lists are left empty.
     */
    private void parseBridge(String bridgeMessage) {
        mBridges.clear();
        mDevices.clear();
        JSONObject jsonObject = JSONUtil.parseObj(bridgeMessage);
        JSONArray jsonArray = jsonObject.getJSONArray("data");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject dataObject = jsonArray.getJSONObject(i);
                JSONObject bridgesObject = dataObject.getJSONObject("bridge");
                Bridge bridge = new Bridge();
                bridge.setId(bridgesObject.getLong("id"));
                bridge.setCreateTime(bridgesObject.getStr("createTime"));
                bridge.setUpdateTime(bridgesObject.getStr("updateTime"));
                bridge.setCreateBy(bridgesObject.getStr("createBy"));
                bridge.setUpdateBy(bridgesObject.getStr("updateBy"));
                bridge.setName(bridgesObject.getStr("name"));
                bridge.setCode(bridgesObject.getStr("code"));
                bridge.setStatus(bridgesObject.getInt("status"));
                bridge.setHeight(bridgesObject.getStr("height"));
                bridge.setWidth(bridgesObject.getStr("width"));
                bridge.setLength(bridgesObject.getStr("length"));
                bridge.setLongitude(bridgesObject.getStr("longitude"));
                bridge.setLatitude(bridgesObject.getStr("altitude"));
                bridge.setAltitude(bridgesObject.getStr("altitude"));
                bridge.setRailway(bridgesObject.getStr("railway"));
                bridge.setHighway(bridgesObject.getStr("highway"));
                bridge.setMileage(bridgesObject.getStr("mileage"));
                bridge.setExistXgj(bridgesObject.getStr("xgjCount"));
                bridge.setXgjCount(bridgesObject.getStr("xgjCount"));
                bridge.setDefence(bridgesObject.getBool("defence"));
                bridge.setStructure(bridgesObject.getStr("structure"));
                bridge.setProvince(bridgesObject.getStr("province"));
                bridge.setCity(bridgesObject.getStr("city"));
                bridge.setDistrict(bridgesObject.getStr("district"));
                bridge.setAddress(bridgesObject.getStr("address"));
                bridge.setDescription(bridgesObject.getStr("description"));
                mBridges.add(bridge);
                JSONArray deviceArray = dataObject.getJSONArray("devices");
                List<Device> devices = new ArrayList<>();
                // Every data element is expected to carry a "devices" array, even an empty one,
                // since it is read without a null check.
                for (int j = 0; j < deviceArray.size(); j++) {
                    JSONObject deviceObject = deviceArray.getJSONObject(j);
                    Device device = new Device();
                    device.setId(deviceObject.getLong("id"));
                    device.setModelId(deviceObject.getInt("modelId"));
                    device.setName(deviceObject.getStr("name"));
                    device.setCode(deviceObject.getStr("code"));
                    device.setDeviceSeq(deviceObject.getStr("deviceSeq"));
                    device.setBridgeId(deviceObject.getInt("bridgeId"));
                    device.setStatus(deviceObject.getInt("status"));
                    device.setPosition(deviceObject.getStr("position"));
                    device.setLocation(deviceObject.getStr("location"));
                    device.setModelName(deviceObject.getStr("modelName"));
                    device.setModelCode(deviceObject.getStr("modelCode"));
                    devices.add(device);
                }
                mDevices.add(devices);
            }
        }
    }

    private class HistoryHolder extends RecyclerView.ViewHolder {
        private TextView mCode;
        private TextView mAddress;

        public HistoryHolder(View itemView) {
            super(itemView);
            mCode = itemView.findViewById(R.id.item_history_bridge_code);
            mAddress = itemView.findViewById(R.id.item_history_bridge_address);
        }

        /**
         * The listener is replaced on every bind because holders are recycled, so each click opens
         * the bridge and device of the row currently shown. device may be null.
         */
        public void bind(Bridge bridge, Device device) {
            mCode.setText(bridge.getCode());
            mAddress.setText(bridge.getAddress());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = HistoryDetailActivity.newIntent(HistoryActivity.this, bridge, device);
                    startActivity(intent);
                }
            });
        }
    }

    private class HistoryAdapter extends RecyclerView.Adapter<HistoryHolder> {
        private List<Bridge> mBridges;

        public HistoryAdapter(List<Bridge> bridges) {
            mBridges = bridges;
        }

        @Override
        public HistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(HistoryActivity.this);
            View view = layoutInflater.inflate(R.layout.item_history_bridge, parent, false);
            return new HistoryHolder(view);
        }

        @Override
        public void onBindViewHolder(HistoryHolder holder, int position) {
            // Bridges come from this adapter's own list, but devices are read from the activity's
            // mDevices field, so the two lists must match in size at bind time.
            Bridge bridge = mBridges.get(position);
            Device device = null;
            List<Device> deviceList = mDevices.get(position);
            // Keeps the last device whose modelId is 73. For modelIds [12, 73, 73] the third
            // device is chosen; if none match or the list is empty, null is passed to bind.
            for (Device d : deviceList) {
                if (d.getModelId() == 73) {
                    device = d;
                }
            }
            holder.bind(bridge, device);
        }

        @Override
        public int getItemCount() {
            return mBridges.size();
        }
    }
}
