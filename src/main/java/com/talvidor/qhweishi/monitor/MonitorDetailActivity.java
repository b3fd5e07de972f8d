/*
 * Shows four tabbed pages for the bridge that the intent carries: a camera or tower-image
 * page, details, events, and a page labelled 地图 backed by MonitorSensorFragment. A RadioGroup with
 * one button per page and a ViewPager are kept in step by two listeners. Selecting a page checks
 * the button at the same index, and checking a button jumps to its page without animation.
 * initData must run before initView, since the page constructors take the bridge and its devices.
 */
package com.talvidor.qhweishi.monitor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.BaseActivity;
import com.talvidor.qhweishi.base.BaseTitle;
import com.talvidor.qhweishi.bridge.CameraFragment;
import com.talvidor.qhweishi.bridge.TowerImgFragment;
import com.talvidor.qhweishi.entity.Bridge;
import com.talvidor.qhweishi.entity.Device;

import java.util.ArrayList;
import java.util.List;

public class MonitorDetailActivity extends BaseActivity {
    private BaseTitle mBaseTitle;
    /**
     * Intent extra key for the position given to newIntent.
     */
    private static final String BRIDGE_POS = "monitor_bridge_pos";
    private static final String BRIDGE = "monitor_bridge";
    private int mPos;
    private List<Fragment> mFragments;
    private RadioGroup mRadioGroup;
    private ViewPager mViewPager;
    private FragmentPagerAdapter mFragmentPagerAdapter;
    private Bridge mBridge;
    private List<Device> mDevices;
    private List<Device> mCameras;

    public static Intent newIntent(Context context, int pos, Bridge bridge) {
        Intent intent = new Intent(context, MonitorDetailActivity.class);
        intent.putExtra(BRIDGE_POS, pos);
        intent.putExtra(BRIDGE, bridge);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor_detail);
        getWindow().setStatusBarColor(Color.WHITE);
        mBaseTitle = findViewById(R.id.monitor_base_title);
        mBaseTitle.setTitle("监控");
        initData();
        initView();
    }

    private void initData() {
        // Defaults to -1 when no position was passed; the bridge itself comes from the intent,
        // which the system keeps when it recreates this screen.
        mPos = getIntent().getIntExtra(BRIDGE_POS, -1);
        mBridge = (Bridge) getIntent().getSerializableExtra(BRIDGE);
        mDevices = mBridge.getDevices();
        mCameras = new ArrayList<>();
        for (Device device : mDevices) {
            if (device.getModelId() == 73) {
                mCameras.add(device);
            }
        }
    }

    private void initView() {
        mViewPager = findViewById(R.id.monitor_fragment_container);
        mRadioGroup = findViewById(R.id.monitor_radio_group);
        mFragments = new ArrayList<>();
        // Width 0 with weight 1 gives every button an equal share of the row; the same params
        // object is shared by all four buttons.
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        // Structure is null-checked first; Tower bridges get the tower image page and all others
        // get the camera page.
        if (mBridge.getStructure()!=null && mBridge.getStructure().equals("Tower")){
            mFragments.add(new TowerImgFragment(mBridge,mDevices));
        }else {
            mFragments.add(new CameraFragment(mDevices));
        }
        mFragments.add(new MonitorDetailFragment(mBridge));
        mFragments.add(new MonitorEventFragment(mBridge));
        mFragments.add(new MonitorSensorFragment(mBridge));
        // Buttons are added in the same order as mFragments; both listeners match button and page
        // by index, so the two orders must agree.
        RadioButton cameraButton = (RadioButton) getLayoutInflater().inflate(R.layout.radio_monitor_camera, null);
        cameraButton.setLayoutParams(layoutParams);
        cameraButton.setText("监控");
        // The first button is checked before the listener is attached, so no page change is
        // triggered here.
        cameraButton.setChecked(true);
        RadioButton detailButton = (RadioButton) getLayoutInflater().inflate(R.layout.radio_monitor_detail, null);
        detailButton.setLayoutParams(layoutParams);
        detailButton.setText("详情");
        RadioButton eventButton = (RadioButton) getLayoutInflater().inflate(R.layout.radio_monitor_event, null);
        eventButton.setLayoutParams(layoutParams);
        eventButton.setText("事件");
        RadioButton mapButton = (RadioButton) getLayoutInflater().inflate(R.layout.radio_monitor_sensor, null);
        mapButton.setLayoutParams(layoutParams);
        mapButton.setText("地图");
        mRadioGroup.addView(cameraButton);
        mRadioGroup.addView(detailButton);
        mRadioGroup.addView(eventButton);
        mRadioGroup.addView(mapButton);
        mFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), mFragments);
        mViewPager.setAdapter(mFragmentPagerAdapter);
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);
        mRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }


    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            ((RadioButton) mRadioGroup.getChildAt(position)).setChecked(true);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // checkedId is the view id of the checked button, so its child index is the page
            // index; an id that matches no child changes nothing.
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getId() == checkedId) {
                    mViewPager.setCurrentItem(i, false);
                    return;
                }
            }
        }
    };

    /**
     * Serves the prebuilt fragments in list order, and the page count is the list size.
     */
    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> mList;

        public MyFragmentPagerAdapter(@NonNull FragmentManager fm, List<Fragment> list) {
            super(fm);
            mList = list;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return mList.get(position);
        }

        @Override
        public int getCount() {
            return mList.size();
        }
    }
}
