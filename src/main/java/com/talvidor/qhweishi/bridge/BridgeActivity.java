/*
 * Lists the bridges and the devices under each one in an expandable list, and opens DeviceActivity
 * for a tapped device. onCreate shows the refresh spinner, binds an adapter over empty lists and
 * calls initDate, which is also the pull-to-refresh handler. initDate fetches one JSON reply with
 * bridgeUrl on a worker thread and builds the parallel bridge and device lists from it through
 * BridgeLab and DeviceLab. It then reorders each bridge's devices and installs a new BridgeAdapter
 * on the UI thread. Child rows show a status taken from the device record or, for one model, from
 * a live HiCamera connection state.
 */
package com.talvidor.qhweishi.bridge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.hutool.http.HttpRequest;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.BaseActivity;
import com.talvidor.qhweishi.base.BaseTitle;
import com.talvidor.qhweishi.base.ConfigFile;
import com.talvidor.qhweishi.entity.Bridge;
import com.talvidor.qhweishi.entity.Device;
import com.talvidor.qhweishi.entity.User;
import com.talvidor.qhweishi.entity.lab.BridgeLab;
import com.talvidor.qhweishi.entity.lab.DeviceLab;
import com.talvidor.qhweishi.entity.lab.HiManageLab;
import com.talvidor.qhweishi.entity.lab.UserLab;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.control.HiCamera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *
 * 在线巡视
 */

public class BridgeActivity extends BaseActivity {
    private BaseTitle mBaseTitle;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ExpandableListView mExpandableListView;
    private BridgeAdapter mAdapter;
    private String mToken;
    private User mUser;
    /**
     * Parallel to mDevices: the device list at index i belongs to the bridge at index i, and the
     * adapter relies on that pairing for its child counts and lookups.
     */
    private List<Bridge> mBridges = new ArrayList<>();
    private List<List<Device>> mDevices = new ArrayList<>();
    public BridgeActivity() {

    }

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext,BridgeActivity.class);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setStatusBarColor(Color.parseColor("#193062"));
        setContentView(R.layout.activity_bridge);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.hide();
        }
        mUser = UserLab.getUser(this,null);
        // The token is read once here and reused for every refresh.
        mToken = mUser.getToken();
        mBaseTitle = findViewById(R.id.bridge_base_title);
        initTitle();
        mSwipeRefreshLayout = findViewById(R.id.bridge_swipe_refresh);
        mExpandableListView = findViewById(R.id.bridge_expandable);
        // The spinner is shown before the first load; initDate turns it off after both success and
        // failure.
        mSwipeRefreshLayout.setRefreshing(true);
        mAdapter = new BridgeAdapter(this,mBridges,mDevices);
        mExpandableListView.setAdapter(mAdapter);
        // The same loader serves the first load and each pull-to-refresh.
        initDate();
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initDate();
            }
        });
    }

    /**
     * 标题
     */
    private void initTitle() {
        mBaseTitle.setTitle("在线巡视");
    }

    /**
     * 桥接设备
     */
    private void initDate() {
        // The HTTP call blocks, so it runs on a new thread. The lists are replaced there, and only
        // the adapter swap is posted to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String json = bridgeUrl();
                    mBridges = BridgeLab.getBridgeList(json);
                    mDevices = DeviceLab.setDeviceList(json);
                    // Reorders each bridge's device list in place. Two devices are swapped, so [a,
                    // b] becomes [b, a]. With three, the last moves to the front, so [a, b, c]
                    // becomes [c, a, b]. Other sizes keep the server's order. The positions passed
                    // to DeviceActivity on a tap refer to this reordered list.
                    for(List<Device> devices: mDevices){
                        if (devices.size() == 2){
                            Collections.swap(devices,0,1);
                        } else if (devices.size() == 3){
                            devices.add(0,devices.remove(2));
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Views are touched on the UI thread only.
                            mSwipeRefreshLayout.setRefreshing(false);
                            // A new adapter is built because mBridges and mDevices now point to
                            // new lists that the old adapter does not hold.
                            mAdapter = new BridgeAdapter(BridgeActivity.this,mBridges,mDevices);
                            mExpandableListView.setAdapter(mAdapter);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                            Toast.makeText(BridgeActivity.this,"网络异常！",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 网络请求
     */
    private String bridgeUrl() {
        // Synchronous GET with the stored token as the Authorization header. The raw body string
        // is returned, and parsing is left to the caller.
        return HttpRequest.get(ConfigFile.BRIDGES_DEVICE_URL)
                .header("Authorization", mToken)
                .execute().body();
    }

    /**
     * Adapter over the bridge list as groups and the matching device lists as children. Ids are
     * plain positions and hasStableIds returns false, so the list treats rows by position.
     */
    private class BridgeAdapter extends BaseExpandableListAdapter {
        private List<Bridge> mBridges;
        private List<List<Device>> mDevices;
        private LayoutInflater mInflater;

        public BridgeAdapter(Context context, List<Bridge> bridges, List<List<Device>> devices) {
            mBridges = bridges;
            mDevices = devices;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            return mBridges.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Needs an inner list for every group position, so mDevices must have at least as many
            // entries as mBridges.
            return mDevices.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mBridges.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mDevices.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
            // Group rows reuse a recycled view when one is given and only refresh the code and
            // address text.
            if (view == null) {
                view = LayoutInflater.from(BridgeActivity.this).inflate(R.layout.item_bridge_bridge,viewGroup , false);
            }
            Bridge bridge = mBridges.get(groupPosition);
            TextView bridgeCode = view.findViewById(R.id.item_bridge_bridge_code);
            TextView bridgeAddress = view.findViewById(R.id.item_bridge_bridge_address);
            bridgeCode.setText(bridge.getCode());
            bridgeAddress.setText(bridge.getAddress());
            return view;
        }

        @Override
        public View getChildView(final int groupPosition,final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final Device device = mDevices.get(groupPosition).get(childPosition);
            HolderChild holderChild;
            // Recycled rows carry their HolderChild in the view tag, so the three subviews are
            // looked up only when a row is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(BridgeActivity.this)
                        .inflate(R.layout.item_bridge_device,parent ,false);
                holderChild = new HolderChild(convertView);
                convertView.setTag(holderChild);
            } else {
                holderChild = (HolderChild) convertView.getTag();
            }
            // A null model id skips the switch, leaving the image and status from whatever row
            // this view showed before.
            if (device.getModelId() != null) {
                 switch (device.getModelId()){
                     // These models, and the one handled further down, take their online state
                     // from getStatus(): 1 shows green online text and any other value red offline
                     // text. They differ only in the icon.
                     case 66:
                     case 70:
                         if (device.getStatus() == 1){
                             holderChild.status.setTextColor(Color.GREEN);
                             holderChild.status.setText("在线");
                         } else {
                             holderChild.status.setTextColor(Color.RED);
                             holderChild.status.setText("离线");
                         }
                         holderChild.image.setImageResource(R.drawable.ic_item_bridge_sensor);
                         break;
                     case 73:
                         holderChild.image.setImageResource(R.drawable.ic_item_bridge_live);
                         // The camera instance is looked up by device code, and its current
                         // connect state selects the status text. A state outside the five listed
                         // leaves the previous text in place.
                         HiManageLab hiManageLab = HiManageLab.getInstance(device.getCode());
                         HiCamera hiCamera = hiManageLab.getHiCamera();
                         switch (hiCamera.getConnectState()){
                             case 4:
                                 holderChild.status.setTextColor(Color.GREEN);
                                 holderChild.status.setText("在线");
                                 break;
                             case 0:
                                 holderChild.status.setTextColor(Color.RED);
                                 holderChild.status.setText("离线");
                                 break;
                             case 1:
                                 holderChild.status.setTextColor(Color.GREEN);
                                 holderChild.status.setText("连接中...");
                                 break;
                             case -8:
                                 holderChild.status.setTextColor(Color.RED);
                                 holderChild.status.setText("UID错误");
                                 break;
                             case 3:
                                 holderChild.status.setTextColor(Color.RED);
                                 holderChild.status.setText("密码错误");
                                 break;
                         }
                         // The listener refreshes the whole list on the UI thread whenever the
                         // camera's session state changes. That re-runs this method, which reads
                         // getConnectState again; the error code itself is not used.
                         hiCamera.registerIOSessionListener(new ICameraIOSessionCallback() {
                             @Override
                             public void receiveSessionState(HiCamera camera, final int errorCode) {
                                 runOnUiThread(new Runnable() {
                                     @Override
                                     public void run() {
                                         if (mAdapter != null){
                                             mAdapter.notifyDataSetChanged();
                                         }
                                     }
                                 });

                             }

                             @Override
                             public void receiveIOCtrlData(HiCamera camera, int avChannel, byte[] data, int type) {
                             }
                         });


                         break;
                     case 74:
                         if (device.getStatus() == 1){
                             holderChild.status.setTextColor(Color.GREEN);
                             holderChild.status.setText("在线");
                         } else {
                             holderChild.status.setTextColor(Color.RED);
                             holderChild.status.setText("离线");
                         }
                         holderChild.image.setImageResource(R.drawable.ic_item_bridge_battery);
                         break;
                     // Unknown models clear the icon and the status text, so a recycled row does
                     // not show stale values.
                     default:
                         holderChild.image.setImageResource(0);
                         holderChild.status.setText("");
                         break;
                 }
            }
            holderChild.title.setText(device.getCode());
            //设置Item的点击事件
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //将设备在桥接设备中的分组索引和孩子索引传入DeviceActivity,并显示出来
                    Intent intent = DeviceActivity.newIntent(BridgeActivity.this,groupPosition,childPosition);
                    startActivity(intent);
                }
            });
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Caches the row's icon, code and status views for reuse through the view tag.
     */
    private class HolderChild {
        ImageView image;
        TextView title;
        TextView status;

        public HolderChild(View itemView) {
            image = itemView.findViewById(R.id.item_bridge_device_image);
            title = itemView.findViewById(R.id.item_bridge_device_code);
            status = itemView.findViewById(R.id.item_bridge_device_status);
        }
    }
}
