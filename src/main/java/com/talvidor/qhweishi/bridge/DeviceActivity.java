/*
 * Reads two indexes from its intent and uses them to take a bridge and one of its devices from the
 * lists that BridgeLab and DeviceLab return, then shows the device's name in the title. It picks a
 * page fragment by the device's model id and puts it in the container. Build the intent with
 * newIntent, since the extra keys are private.
 */
package com.talvidor.qhweishi.bridge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.BaseActivity;
import com.talvidor.qhweishi.base.BaseTitle;
import com.talvidor.qhweishi.entity.Bridge;
import com.talvidor.qhweishi.entity.Device;
import com.talvidor.qhweishi.entity.lab.BridgeLab;
import com.talvidor.qhweishi.entity.lab.DeviceLab;

/**
 * A device's own page, found by its bridge's and its own place in the lists that the bridge list
 * keeps: a sensor's charts, a camera's picture or a battery's charts.
 */
public class DeviceActivity extends BaseActivity {

    private static final String EXTRA_GROUP = "device_group";
    private static final String EXTRA_CHILD = "device_child";

    public static Intent newIntent(Context context, int group, int child) {
        Intent intent = new Intent(context, DeviceActivity.class);
        intent.putExtra(EXTRA_GROUP, group);
        intent.putExtra(EXTRA_CHILD, child);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#193062"));
        setContentView(R.layout.activity_device);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        int group = getIntent().getIntExtra(EXTRA_GROUP, 0);
        // The same group index selects from the bridge list and the outer device list, so both
        // lists must be in the same order. An index past either list's end throws
        // IndexOutOfBoundsException.
        Bridge bridge = BridgeLab.getBridgeList(null).get(group);
        Device device = DeviceLab.getDeviceList(null).get(group).get(getIntent().getIntExtra(EXTRA_CHILD, 0));
        ((BaseTitle) findViewById(R.id.device_base_title)).setTitle(device.getName());

        Fragment page;
        // getModelId returns an Integer that is unboxed here, so a null id throws
        // NullPointerException. Models other than 66, 70, 73 and 74, such as 81, return early and
        // leave the container empty.
        switch (device.getModelId()) {
            case 66:
            case 70:
                page = SensorFragment.newInstance(bridge, device);
                break;
            case 73:
                page = FullScreenFragment.newInstance(device.getCode());
                break;
            case 74:
                page = BatteryFragment.newInstance(bridge, device);
                break;
            default:
                return;
        }
        // After a recreation the fragment manager restores the earlier fragment itself, so a new
        // one is added only on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.device_fragment_container, page).commit();
        }
    }
}
