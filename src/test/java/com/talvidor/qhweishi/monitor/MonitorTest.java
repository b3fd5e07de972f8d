/*
 * Covers the 监控 tab of the dashboard and the bridge screen it opens: the bridge list with its
 * search and filters, and each page of MonitorDetailActivity reached through its radio tabs.
 * monitorTab and rows read the list once every item has a child. bridgeScreen starts the bridge
 * screen from the intent the tapped row sent, under an ActivityController so tests can pause,
 * recreate or restart it, and openBridge adds switching to a page. page finds a page's root view
 * by fragment type, and tapAround and collect help the tower test find a sensor dialog and its
 * charts.
 */
package com.talvidor.qhweishi.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.pili.pldroid.player.widget.PLVideoView;
import com.talvidor.qhweishi.AppTest;
import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.bridge.TowerImgFragment;
import com.talvidor.qhweishi.entity.Bridge;
import com.talvidor.qhweishi.event.EventDetailActivity;
import com.talvidor.qhweishi.event.MySearchView;
import com.talvidor.qhweishi.homepage.VHomePageActivity;
import com.talvidor.qhweishi.utils.TimeUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MonitorTest extends AppTest {

    /**
     * Clicks the monitor tab and waits until every adapter item has a laid-out row, so callers
     * read a full list.
     */
    private static VHomePageActivity monitorTab() throws Exception {
        VHomePageActivity home = home();
        click(home.findViewById(R.id.v_home_tab_monitor));
        RecyclerView list = home.findViewById(R.id.monitor_recycler);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount());
        return home;
    }

    private static List<String> rows(Activity activity, int id) {
        RecyclerView list = activity.findViewById(R.id.monitor_recycler);
        // Unlike the home helpers, an empty result passes at once because zero items equals zero
        // children, which the searches and filters below rely on; the adapter must already be set.
        waitFor(() -> list.getChildCount() == list.getAdapter().getItemCount());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Opens the bridge's screen from the 监控 tab, with the hand on its life cycle. */
    private static ActivityController<MonitorDetailActivity> bridgeScreen(int row) throws Exception {
        VHomePageActivity home = monitorTab();
        click(((RecyclerView) home.findViewById(R.id.monitor_recycler)).getChildAt(row));
        // Robolectric only records the row's started intent, so building the screen from it is
        // what creates it, and its life cycle stays in the test's hands.
        return Robolectric.buildActivity(MonitorDetailActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    /** Opens the bridge's screen from the 监控 tab and shows its page. */
    private static MonitorDetailActivity openBridge(int row, int page) throws Exception {
        MonitorDetailActivity detail = bridgeScreen(row).get();
        RadioGroup tabs = detail.findViewById(R.id.monitor_radio_group);
        // Radio child index and pager page are taken to match; the wait confirms the pager has
        // reached that page.
        click(tabs.getChildAt(page));
        waitFor(() -> ((ViewPager) detail.findViewById(R.id.monitor_fragment_container)).getCurrentItem() == page);
        return detail;
    }

    private static View page(MonitorDetailActivity detail, Class<? extends Fragment> type) {
        // Returns the view of the first fragment of the given type, and fails the test when none
        // is attached.
        for (Fragment fragment : detail.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    @Test
    public void bridgeListSearchAndFilters() throws Exception {
        VHomePageActivity home = monitorTab();
        assertEquals(List.of("湟水河特大桥", "格尔木河大桥", "昆仑山口桥"), rows(home, R.id.item_monitor_bridge));
        assertEquals(List.of("线路：青藏线", "线路：青藏线", "线路：格库线"), rows(home, R.id.item_monitor_railway));
        assertEquals("工务段：西宁工务段", rows(home, R.id.item_monitor_dept).get(0));
        assertEquals(List.of("在线", "在线", "离线"), rows(home, R.id.monitor_bridge_status));

        MySearchView search = home.findViewById(R.id.monitor_search);
        // Passing false filters as the text is set, without submitting, by part of the name.
        search.setQuery("格尔木", false);
        assertEquals(List.of("格尔木河大桥"), rows(home, R.id.item_monitor_bridge));
        search.setQuery("不存在的桥", false);
        assertEquals(List.of(), rows(home, R.id.item_monitor_bridge));
        // The query is cleared so it does not narrow the filter results below.
        search.setQuery("", false);

        pick(home.findViewById(R.id.monitor_railway_text), "格尔木工务段");
        assertEquals(List.of("格尔木河大桥", "昆仑山口桥"), rows(home, R.id.item_monitor_bridge));
        pick(home.findViewById(R.id.monitor_code_text), "格库线");
        assertEquals(List.of("昆仑山口桥"), rows(home, R.id.item_monitor_bridge));
        // Each pick replaces the earlier ones rather than narrowing them: after the line filter
        // leaves one bridge, the status filter brings back two others, one of them outside the
        // picked dept.
        pick(home.findViewById(R.id.monitor_status_text), "布防");
        assertEquals(List.of("湟水河特大桥", "格尔木河大桥"), rows(home, R.id.item_monitor_bridge));
        pick(home.findViewById(R.id.monitor_alarm_text), "报警");
        assertEquals(List.of(), rows(home, R.id.item_monitor_bridge));
    }

    @Test
    public void cameraPagePlaysTheStreamAndShowsTheBattery() throws Exception {
        MonitorDetailActivity detail = openBridge(0, 0);
        PLVideoView video = detail.findViewById(R.id.qvs_video);
        // The player's state is read from its content description, as "playing" followed by the
        // stream address; the battery is then shown as a percentage with two decimals, e.g.
        // 87.50%.
        waitFor(() -> "playing http://localhost:8090/live/PTZ-1203-01.flv".contentEquals(String.valueOf(video.getContentDescription())));
        TextView battery = detail.findViewById(R.id.camera_battery);
        waitFor(() -> battery.getText().toString().matches("\\d+\\.\\d\\d%"));
    }

    @Test
    public void bridgeScreenPlaysAgainOnReturnAndIsRebuiltAfterTheProcessWasLost() throws Exception {
        ActivityController<MonitorDetailActivity> controller = bridgeScreen(0);
        String playing = "playing http://localhost:8090/live/PTZ-1203-01.flv";
        PLVideoView video = controller.get().findViewById(R.id.qvs_video);
        waitFor(() -> playing.contentEquals(String.valueOf(video.getContentDescription())));
        controller.pause().stop();
        // Stopping must stop the player at once; the start of the description is enough to tell.
        assertTrue(String.valueOf(video.getContentDescription()).startsWith("stopped"));
        controller.restart().resume();
        // No wait here: resuming must restart the same stream before control returns.
        assertEquals(playing, String.valueOf(video.getContentDescription()));

        // Rebuilt from what the system kept, every page, with nothing left of the list that opened it.
        click(((RadioGroup) controller.get().findViewById(R.id.monitor_radio_group)).getChildAt(3));
        // Clearing this static before recreate means the rebuilt pages cannot take the bridge from
        // it, yet the map page chosen above must come back with the bridge's name.
        MonitorFragment.sBridge = null;
        controller.recreate();
        MonitorDetailActivity again = controller.get();
        assertEquals("·桥涵编号：湟水河特大桥", ((TextView) page(again, MonitorSensorFragment.class).findViewById(R.id.monitor_map_bridge)).getText().toString());
        ((ViewPager) again.findViewById(R.id.monitor_fragment_container)).setCurrentItem(0);
        // The camera page's view may not exist until the pager shows it, hence the null check
        // before reading the new player's state.
        waitFor(() -> again.findViewById(R.id.qvs_video) != null
                && playing.contentEquals(String.valueOf(again.findViewById(R.id.qvs_video).getContentDescription())));
    }

    @Test
    public void cameraPageShowsAModel73Code() throws Exception {
        MonitorDetailActivity detail = openBridge(2, 0);
        assertEquals("编号：CAM-1520-01", ((TextView) detail.findViewById(R.id.monitor_camera_name)).getText().toString());
        // For this bridge the camera page shows the camera's code but keeps the stream player
        // hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.qvs_video).getVisibility());
    }

    @Test
    public void towerPageOpensASensorsCharts() throws Exception {
        MonitorDetailActivity detail = openBridge(1, 0);
        // Fragment 0 of this bridge's screen is the tower drawing rather than the camera page.
        TowerImgFragment tower = (TowerImgFragment) detail.getSupportFragmentManager().getFragments().get(0);
        View view = tower.getView();
        // Tap over the drawing, as a person looks for a sensor, until one opens.
        waitFor(() -> view.getWidth() > 0 && tapAround(tower, view) != null);
        // The wait's lambda only yields a boolean, so the sweep runs once more to get the dialog
        // itself; the dialog opened during the wait stays registered under its tag and the lookup
        // returns it.
        DialogFragment dialog = tapAround(tower, view);
        assertNotNull(dialog);
        idle();
        View charts = dialog.getDialog().getWindow().getDecorView();
        List<LineChart> found = new ArrayList<>();
        collect(charts, found);
        assertEquals(3, found.size());
        waitFor(() -> found.get(0).getContentDescription() != null);
        String x = found.get(0).getContentDescription().toString();
        assertTrue(x, x.startsWith("X轴角度:"));
        // Splitting on spaces counts the values after the label: "X轴角度: a b" splits into three
        // parts, so one less gives two; twenty values are expected here.
        assertEquals(20, x.split(" ").length - 1);
    }

    private static DialogFragment tapAround(Fragment tower, View view) {
        // Drawing into an off-screen bitmap makes a draw pass run before any tap.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // Sweeps the view in an 8-pixel grid, row by row; a 100 by 80 view gets 13 by 10 points,
        // so 130 taps at most.
        for (int y = 0; y < view.getHeight(); y += 8) {
            for (int x = 0; x < view.getWidth(); x += 8) {
                long now = SystemClock.uptimeMillis();
                // Only an ACTION_UP is sent, with no ACTION_DOWN before it.
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
                // Pending child transactions run now, so a dialog the tap committed shows up in
                // the tag lookup right away.
                tower.getChildFragmentManager().executePendingTransactions();
                DialogFragment dialog = (DialogFragment) tower.getChildFragmentManager().findFragmentByTag("SensorWrapperDialog");
                if (dialog != null) {
                    return dialog;
                }
            }
        }
        // Null when no grid point opened the sensor dialog.
        return null;
    }

    private static void collect(View view, List<LineChart> out) {
        // Depth-first: a LineChart is kept without looking inside it, and any other ViewGroup is
        // searched child by child in order.
        if (view instanceof LineChart) {
            out.add((LineChart) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void detailPageShowsRowsBatteryAndPictures() throws Exception {
        MonitorDetailActivity detail = openBridge(0, 1);
        View page = page(detail, MonitorDetailFragment.class);
        assertEquals("QH-K1203", status(page, R.id.my_monitor_detail_code));
        assertEquals("西宁工务段", status(page, R.id.my_monitor_detail_dept));
        assertEquals("布防", status(page, R.id.my_monitor_detail_status));
        waitFor(() -> status(page, R.id.my_monitor_detail_battery).matches("\\d+\\.\\d\\d%"));
        RecyclerView pictures = page.findViewById(R.id.monitor_picture_recycler);
        // The picture list counts as loaded when its adapter holds three items, whether or not
        // they are laid out.
        waitFor(() -> pictures.getAdapter() != null && pictures.getAdapter().getItemCount() == 3);
    }

    private static String status(View page, int row) {
        // Every row of the detail page reuses one inner status id, so the row is found first and
        // then its my_monitor_status text.
        return ((TextView) page.findViewById(row).findViewById(R.id.my_monitor_status)).getText().toString();
    }

    @Test
    public void eventPageListsTheBridgesEventsAndFiltersFalseAlarms() throws Exception {
        MonitorDetailActivity detail = openBridge(2, 2);
        View page = page(detail, MonitorEventFragment.class);
        RecyclerView list = page.findViewById(R.id.alarm_recycler);
        // This bridge has a single event, which is labelled as a false alarm.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        TextView label = list.getChildAt(0).findViewById(R.id.item_alarm_status);
        assertEquals("误报", label.getText().toString());
        assertEquals("工务段:格尔木工务段", ((TextView) list.getChildAt(0).findViewById(R.id.item_alarm_dept)).getText().toString());

        pick(page.findViewById(R.id.alarm_status_text), "误报");
        // Filtering on that label keeps the one row, checked right after the pick.
        assertEquals(1, list.getAdapter().getItemCount());

        waitFor(() -> list.getChildCount() == 1);
        click(list.getChildAt(0));
        // The row's tap is checked by the class name of the started screen, without opening it.
        assertEquals(EventDetailActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mapPageSendsTheMapIntentOrSaysCoordinatesAreEmpty() throws Exception {
        MonitorDetailActivity detail = openBridge(0, 3);
        View page = page(detail, MonitorSensorFragment.class);
        assertEquals("·桥涵编号：湟水河特大桥", ((TextView) page.findViewById(R.id.monitor_map_bridge)).getText().toString());
        assertEquals("·工务段：西宁工务段", ((TextView) page.findViewById(R.id.monitor_map_railway)).getText().toString());
        // Opening the map page asks for fine location permission first.
        assertTrue(shadowOf(detail).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION));

        click(page.findViewById(R.id.monitor_map_button));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(popup.getContentView().findViewById(R.id.popup_map_baidu));
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", intent.getPackage());
        // The intent names the map app's package and carries the bridge's latitude, then
        // longitude, in its geocoder URI.
        assertEquals("baidumap://map/geocoder?location=36.6171,101.7782", intent.getDataString());

        MonitorDetailActivity noPlace = openBridge(2, 3);
        click(page(noPlace, MonitorSensorFragment.class).findViewById(R.id.monitor_map_button));
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(popup.getContentView().findViewById(R.id.popup_map_gaode));
        // The third bridge has no coordinates, so choosing the other map app gives a toast instead
        // of an intent.
        assertEquals("该站点坐标为空", ShadowToast.getTextOfLatestToast());

        // A coordinate filed as an empty text is no place either.
        Bridge bridge = (Bridge) noPlace.getIntent().getSerializableExtra("monitor_bridge");
        bridge.setLatitude("");
        bridge.setLongitude("94.9");
        // Resetting the toasts keeps the earlier empty-coordinate toast from satisfying the next
        // check.
        ShadowToast.reset();
        click(popup.getContentView().findViewById(R.id.popup_map_baidu));
        assertEquals("该站点坐标为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eventPageKeepsItsPickedRangeOnReturn() throws Exception {
        ActivityController<MonitorDetailActivity> controller = bridgeScreen(2);
        click(((RadioGroup) controller.get().findViewById(R.id.monitor_radio_group)).getChildAt(2));
        View page = page(controller.get(), MonitorEventFragment.class);
        RecyclerView list = page.findViewById(R.id.alarm_recycler);
        SwipeRefreshLayout refresh = page.findViewById(R.id.alarm_swipe_refresh);
        // The first load must end with this bridge's one event before the range is changed.
        waitFor(() -> !refresh.isRefreshing() && list.getAdapter().getItemCount() == 1);

        // Two years ago the bridge had no events; the range holds after the screen comes back.
        Calendar old = Calendar.getInstance();
        old.add(Calendar.YEAR, -2);
        // sendContent gets month index 0, days 1 and 2, of the year two years back, so the result
        // is empty.
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MonitorEventFragment) {
                ((MonitorEventFragment) fragment).sendContent(TimeUtils.getStartTime(old.get(Calendar.YEAR), 0, 1),
                        TimeUtils.getStartTime(old.get(Calendar.YEAR), 0, 2));
            }
        }
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        // A return through the whole life cycle must not reset the range: once any refresh ends,
        // the list is still empty.
        controller.pause().stop().restart().resume();
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
