/*
 * Drives the bridge list reached from the card home page's online button, opening device rows into
 * their detail screens and checking the page each kind of row shows: a camera's live picture, a
 * sensor's name heading and a battery's chart. onlineList prepares the list with its three groups
 * expanded. child, openDevice and page then address rows by group and child index and read the
 * fragment in the device screen's container. The battery test also posts the same query straight
 * to the battery endpoint and compares the chart with the server's answer.
 */
package com.talvidor.qhweishi.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.github.mikephil.charting.charts.LineChart;
import com.talvidor.qhweishi.AppTest;
import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.ConfigFile;
import com.talvidor.qhweishi.entity.lab.UserLab;
import com.talvidor.qhweishi.homepage.HomePageActivity;
import com.talvidor.qhweishi.homepage.HomePageTest;
import com.talvidor.qhweishi.utils.TimeUtils;
import com.velrevia.control.HiGLMonitor;

import org.junit.Test;

public class BridgeTest extends AppTest {

    /** The online card's list, with every bridge open. */
    private static BridgeActivity onlineList() throws Exception {
        HomePageActivity home = HomePageTest.cardHome();
        click(home.findViewById(R.id.home_btn_online));
        BridgeActivity bridges = (BridgeActivity) next(home);
        ExpandableListView list = bridges.findViewById(R.id.bridge_expandable);
        // The list is used only once its adapter reports exactly three groups; the expand loop
        // below hard-codes the same count, so a different group count stalls here.
        waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 3);
        for (int i = 0; i < 3; i++) {
            list.expandGroup(i);
        }
        // idle is called after expanding so the new child rows are laid out before child() looks
        // them up as attached views.
        idle();
        return bridges;
    }

    /**
     * The packed group and child position becomes a flat list position, and the first visible
     * position is subtracted because getChildAt only indexes views on screen. For example, flat
     * position 5 with first visible 0 gives view 5. A row scrolled out of view gives null, and
     * callers then fail on it.
     */
    private static View child(BridgeActivity bridges, int group, int child) {
        ExpandableListView list = bridges.findViewById(R.id.bridge_expandable);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    /**
     * The started screen is cast to DeviceActivity, so a row that opens anything else fails with a
     * ClassCastException.
     */
    private static DeviceActivity openDevice(BridgeActivity bridges, int group, int child) {
        click(child(bridges, group, child));
        return (DeviceActivity) next(bridges);
    }

    /**
     * The tests tell a row's kind by the class of the fragment in device_fragment_container.
     */
    private static Fragment page(DeviceActivity device) {
        return device.getSupportFragmentManager().findFragmentById(R.id.device_fragment_container);
    }

    @Test
    public void cameraRowFollowsItsStateAndOpensItsPicture() throws Exception {
        BridgeActivity bridges = onlineList();
        // Bridge 3's two devices come camera first, as the list reorders them.
        waitFor(() -> "在线".equals(((TextView) child(bridges, 2, 0).findViewById(R.id.item_bridge_device_status)).getText().toString()));
        assertEquals("CAM-1520-01", ((TextView) child(bridges, 2, 0).findViewById(R.id.item_bridge_device_code)).getText().toString());
        assertEquals("在线", ((TextView) child(bridges, 0, 0).findViewById(R.id.item_bridge_device_status)).getText().toString());

        DeviceActivity device = openDevice(bridges, 2, 0);
        assertTrue(page(device) instanceof FullScreenFragment);
        HiGLMonitor monitor = device.findViewById(R.id.kairui_fullscreen);
        // The monitor's content description names the camera code it plays, which shows the page
        // got this row's device and not just any camera.
        waitFor(() -> "live CAM-1520-01".contentEquals(String.valueOf(monitor.getContentDescription())));
        assertEquals(View.GONE, device.findViewById(R.id.full_text).getVisibility());
    }

    @Test
    public void sensorRowOpensItsCharts() throws Exception {
        BridgeActivity bridges = onlineList();
        DeviceActivity device = openDevice(bridges, 2, 1);
        assertTrue(page(device) instanceof SensorFragment);
        // Reads the first child of the first child of the fragment's root, so this depends on the
        // name label being the first view of the sensor page layout.
        waitFor(() -> ((TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) page(device).getView()).getChildAt(0)).getChildAt(0))
                .getText().toString().equals("设备名: 倾角传感器1"));
    }

    @Test
    public void batteryRowChartsTheLastTwentyReadings() throws Exception {
        BridgeActivity bridges = onlineList();
        DeviceActivity device = openDevice(bridges, 0, 2);
        assertTrue(page(device) instanceof BatteryFragment);
        RecyclerView charts = device.findViewById(R.id.battery_recyclerview);
        // A single chart whose content description is set is taken as the sign that data were
        // plotted; that description holds space-separated tokens.
        waitFor(() -> charts.getChildCount() == 1 && ((LineChart) charts.getChildAt(0)).getContentDescription() != null);
        String[] plotted = ((LineChart) charts.getChildAt(0)).getContentDescription().toString().split(" ");
        // Twenty-one tokens are expected, and the last, at index 20, is compared below with the
        // server's newest value.
        assertEquals(21, plotted.length);

        // The newest reading is the last plotted.
        JSONObject ask = new JSONObject().set("count", 100).set("deviceSeq", "SEQ-13")
                .set("startTime", TimeUtils.getStartTime()).set("endTime", TimeUtils.getEndTime());
        // Posts the query directly with the user's token and the window from TimeUtils, asking for
        // up to 100 readings, then takes the value list of the first point. Only its last entry is
        // compared with the last plotted token, within 0.001, so the check holds only if the chart
        // keeps the newest end of the series.
        JSONArray values = JSONUtil.parseObj(HttpRequest.post(ConfigFile.BATTERY_URL).body(ask.toString())
                .header("Authorization", UserLab.getUser(device, null).getToken()).execute().body())
                .getJSONObject("data").getJSONArray("pointData").getJSONObject(0).getJSONArray("values");
        assertEquals(Float.parseFloat(values.getJSONObject(values.size() - 1).getStr("value")), Float.parseFloat(plotted[20]), 0.001);
    }
}
