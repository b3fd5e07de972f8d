/*
 * Shows a scrolling list of bridges, each with the status of one of its devices, loaded from the
 * server with the user's token. onCreate reads the token, wires up the list and pull-to-refresh,
 * and starts initData. initData makes one GET on a worker thread and parses the same response body
 * into a bridge list and a parallel list of per-bridge device lists. The adapter then pairs row i
 * of the bridge list with entry i of the device lists and shows the last device whose model id is
 * 66 or 76.
 */
package com.talvidor.qhweishi.bridge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.hutool.http.HttpRequest;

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
import java.util.Objects;

public class MainBridgeActivity extends AppCompatActivity {
    private BaseTitle mBaseTitle;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private MainBridgeAdapter mAdapter;

    /**
     * Taken once from the user in onCreate and sent as the Authorization header on every load,
     * including refreshes.
     */
    private String mToken;
    private List<Bridge> mBridges = new ArrayList<>();
    /**
     * Entry i holds the devices of the bridge at index i in mBridges, and binding relies on both
     * lists keeping that order. Each load replaces the lists rather than editing them.
     */
    private List<List<Device>> mDevices = new ArrayList<>();
    private User mUser;

    /**
     * Builds an explicit intent with no extras; the activity needs none because it reads the user
     * itself.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, MainBridgeActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#193062"));
        setContentView(R.layout.activity_main_bridge);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.hide();
        }

        // The user must already be available here, since the token read on the next line is used
        // by every request this screen makes.
        mUser = UserLab.getUser(this , null);
        mToken = mUser.getToken();

        mBaseTitle = findViewById(R.id.main_bridge_base_title);
        mBaseTitle.setTitle("在线巡视");

        mSwipeRefreshLayout = findViewById(R.id.main_bridge_swipe_refresh);
        mRecyclerView = findViewById(R.id.main_bridge_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(MainBridgeActivity.this));
        mAdapter = new MainBridgeAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // The spinner is turned on by hand because the first load is not started by a swipe; both
        // the success and the failure path turn it off.
        mSwipeRefreshLayout.setRefreshing(true);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });
        initData();
    }

    /**
     * Each call starts its own thread, so a swipe during a load runs a second request, and the
     * rows show whichever result arrives last.
     */
    private void initData() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // One blocking request feeds both parsers, so bridges and devices always come
                    // from the same response.
                    String bridgeString = bridgeUrl();
                    final List<Bridge> bridges = BridgeLab.getBridgeList(bridgeString);
                    final List<List<Device>> devices = DeviceLab.setDeviceList(bridgeString);

                    // Both lists are replaced on the main thread, together, so no row is bound
                    // against one new list and one old.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mBridges = bridges;
                            mDevices = devices;
                            mAdapter.notifyDataSetChanged();
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });

                }catch (Exception e){
                    // Any exception, from the network or from either parser, lands here, and the
                    // rows already shown stay as they were.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                            Toast.makeText(MainBridgeActivity.this, "网络异常",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Blocks until the whole body is read, so it is only called from the worker thread in
     * initData.
     */
    private String bridgeUrl(){
        return HttpRequest.get(ConfigFile.BRIDGES_DEVICE_URL)
                .header("Authorization", mToken)
                .execute().body();
    }


    private class MainBridgeAdapter extends RecyclerView.Adapter<MainBridgeHolder>{
        @NonNull
        @Override
        public MainBridgeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(MainBridgeActivity.this).inflate(R.layout.item_main_bridge, parent , false);
            return new MainBridgeHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MainBridgeHolder holder, int position) {
            // The same position indexes both lists, which is why they must stay parallel.
            Bridge bridge = mBridges.get(position);
            Device device = null;
            // The loop does not stop at a match, so the last matching device wins. Model ids 66,
            // 12, 76 give the device with 76, and a list with neither id leaves device null.
            for(Device candidate : mDevices.get(position)){
                if(candidate.getModelId() == 66 || candidate.getModelId() == 76){
                    device = candidate;
                }
            }
            holder.bind(bridge, device);
        }

        @Override
        public int getItemCount() {
            // The row count comes from the bridges alone.
            return mBridges.size();
        }
    }

    private class MainBridgeHolder extends RecyclerView.ViewHolder {
        private TextView bridgeText;
        private TextView deptText;
        private TextView statusText;
        private ImageView alarmImg;

        public MainBridgeHolder(@NonNull View itemView) {
            super(itemView);
            bridgeText = itemView.findViewById(R.id.item_main_bridge);
            deptText = itemView.findViewById(R.id.item_main_dept);
            statusText = itemView.findViewById(R.id.item_main_status);
            alarmImg = itemView.findViewById(R.id.item_main_alarm);
        }

        /**
         * Bridge name and address always show. Status text is filled only for a non-null device
         * with status 1 or 0; any other status leaves it empty.
         */
        public void bind (Bridge bridge , Device device){
            bridgeText.setText(bridge.getName());
            deptText.setText(bridge.getAddress());
            // As the layout has it, until this row's device says otherwise.
            statusText.setText("");
            alarmImg.setVisibility(View.INVISIBLE);
            // A bridge with no matching device keeps the blank status set above.
            if(Objects.nonNull(device)){
                if(device.getStatus()==1){
                    statusText.setText("正常");
                    statusText.setTextColor(Color.GREEN);
                    alarmImg.setVisibility(View.VISIBLE);
                    alarmImg.setVisibility(View.INVISIBLE);
                }else if(device.getStatus()==0){
                    statusText.setText("故障");
                    statusText.setTextColor(Color.RED);
                    alarmImg.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
