/*
 * Checks the signed-in dashboard of VHomePageActivity: device values recorded in ConfigFile, the
 * greeting and dept, the sensor and event totals, and that the month spinner's list matches what
 * the bridge statistics endpoint returns for the chosen month. The second test queries that
 * endpoint itself with the stored user's token, so the screen and the expected rows come from the
 * same source.
 */
package com.talvidor.qhweishi.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.talvidor.qhweishi.AppTest;
import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.ConfigFile;
import com.talvidor.qhweishi.entity.lab.UserLab;
import com.talvidor.qhweishi.utils.TimeUtils;

import org.angmarch.views.NiceSpinner;
import org.junit.Test;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.Calendar;

public class HomepageTest extends AppTest {

    private static String text(VHomePageActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardShowsGreetingCountsAndEvents() throws Exception {
        VHomePageActivity activity = home();
        // Both ConfigFile values must be set by the time home() returns; the manufacturer must
        // equal the platform's Build value.
        assertEquals("device-1", ConfigFile.ANDROID_ID);
        assertEquals(Build.MANUFACTURER, ConfigFile.MANUFACTURER);
        String greeting = text(activity, R.id.home_title_user);
        // Passing the greeting as the message shows the actual text if the time-of-day pattern
        // fails.
        assertTrue(greeting, greeting.matches("admin,(上午好|下午好|晚上好)"));
        assertEquals("西宁工务段", text(activity, R.id.home_title_address));

        // The sensor and event totals both load after the screen opens, so both are waited on
        // before any of them is read.
        waitFor(() -> !text(activity, R.id.home_sensor_wrong).isEmpty() && !text(activity, R.id.home_sum).isEmpty());
        assertEquals("3", text(activity, R.id.home_sensor_total));
        assertEquals("10", text(activity, R.id.home_sensor_wrong));
        // Seven events fall in the default thirty days, three of them unchecked.
        assertEquals("7", text(activity, R.id.home_sum));
        assertEquals("3", text(activity, R.id.home_uncheck));
    }

    @Test
    public void monthSpinnerFillsTheTopTen() throws Exception {
        VHomePageActivity activity = home();
        NiceSpinner spinner = activity.findViewById(R.id.home_spinner);
        // Calendar.MONTH is zero-based, so the label adds one: index 0 reads as month 1.
        int month = Calendar.getInstance().get(Calendar.MONTH);
        assertEquals((month + 1) + "月", spinner.getText().toString());

        // Pick this month, as a person would, and compare with the server's count for it.
        spinner.performClick();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        // The same zero-based index selects this month's item in the popup list.
        popup.performItemClick(month);
        Calendar now = Calendar.getInstance();
        // The range runs from day 1 to the month's last day, e.g. 30 for a 30-day month, both
        // passed through TimeUtils.getStartTime with the zero-based month.
        JSONObject ask = new JSONObject().set("startTime", TimeUtils.getStartTime(now.get(Calendar.YEAR), month, 1))
                .set("endTime", TimeUtils.getStartTime(now.get(Calendar.YEAR), month, now.getActualMaximum(Calendar.DATE)));
        JSONArray expected = JSONUtil.parseObj(HttpRequest.post(ConfigFile.BRIDGE_STAT).body(ask.toString())
                .header("Authorization", UserLab.getUser(activity, null).getToken()).execute().body()).getJSONArray("data");

        RecyclerView list = activity.findViewById(R.id.home_recycler_view);
        // Waits until the adapter holds exactly the endpoint's count and at least one row is laid
        // out.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == expected.size() && list.getChildCount() > 0);
        // The rows that the screen has room for.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(expected.getJSONObject(i).getStr("itemName"), ((TextView) list.getChildAt(i).findViewById(R.id.home_bridge)).getText().toString());
            assertEquals(expected.getJSONObject(i).getStr("value"), ((TextView) list.getChildAt(i).findViewById(R.id.home_num)).getText().toString());
        }
    }
}
