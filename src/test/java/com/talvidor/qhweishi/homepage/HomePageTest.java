/*
 * Exercises the card home screen for the admin account: its title, totals and two-press exit, that
 * destroying it disconnects and drops the camera it connected, where each card leads, and the main
 * bridge list's sensor states. cardHome signs in and starts the screen. rows waits until every
 * adapter item has a laid-out child before reading one TextView per row, so it only suits lists
 * that end up non-empty.
 */
package com.talvidor.qhweishi.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvidor.qhweishi.AppTest;
import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.bridge.BridgeActivity;
import com.talvidor.qhweishi.bridge.MainBridgeActivity;
import com.talvidor.qhweishi.entity.lab.HiManageLab;
import com.talvidor.qhweishi.event.EventActivity;
import com.talvidor.qhweishi.event.EventDetailActivity;
import com.talvidor.qhweishi.history.HistoryActivity;
import com.talvidor.qhweishi.history.HistoryDetailActivity;
import com.talvidor.qhweishi.user.UserActivity;
import com.velrevia.control.HiCamera;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class HomePageTest extends AppTest {

    /**
     * Passes the result of signIn into the screen's own newIntent factory, so every test starting
     * here is signed in as admin.
     */
    public static HomePageActivity cardHome() throws Exception {
        return start(HomePageActivity.class, HomePageActivity.newIntent(RuntimeEnvironment.getApplication(), signIn("admin", "admin123")));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> rows(Activity activity, int list, int id) {
        RecyclerView view = activity.findViewById(list);
        // The wait needs at least one item, so an empty list would never satisfy it; matching
        // child count to item count means every row is bound before reading, e.g. three bridges
        // need three children.
        waitFor(() -> view.getAdapter() != null && view.getAdapter().getItemCount() > 0 && view.getChildCount() == view.getAdapter().getItemCount());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            texts.add(((TextView) view.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void homeShowsTotalsAndLeavesOnTheSecondPress() throws Exception {
        HomePageActivity home = cardHome();
        assertEquals("主页", text(home, R.id.base_title_text));
        // The greeting depends on the clock, so any of the three greetings after the account name
        // is accepted.
        assertTrue(text(home, R.id.home_title_user).matches("admin,(上午好|下午好|晚上好)"));
        assertEquals("西宁工务段", text(home, R.id.home_title_address));
        // The totals arrive after the screen starts, so the test waits on the alarm total before
        // reading all three.
        waitFor(() -> !text(home, R.id.alarm_sum).isEmpty());
        assertEquals("4", text(home, R.id.sensor_sum));
        assertEquals("4", text(home, R.id.camera_sum));
        assertEquals("7", text(home, R.id.alarm_sum));

        // A volume key is the system's, and no step towards leaving.
        assertTrue(!home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // The first back press only warns with a toast, and the screen must still be alive
        // afterwards.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertTrue(!home.isFinishing());
        // A second press right after the first finishes the screen.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
    }

    @Test
    public void leavingDisconnectsEveryCamera() throws Exception {
        // Built through a controller rather than start, so the test can drive pause, stop and
        // destroy itself.
        ActivityController<HomePageActivity> controller = Robolectric.buildActivity(HomePageActivity.class,
                HomePageActivity.newIntent(RuntimeEnvironment.getApplication(), signIn("admin", "admin123"))).setup();
        HiCamera camera = HiManageLab.getInstance("CAM-1203-01").getHiCamera();
        // The wait for state 4 lets the screen finish its own camera work before the controller
        // tears it down; after destroy the state must fall to 0.
        waitFor(() -> camera.getConnectState() == 4);
        controller.pause().stop().destroy();
        waitFor(() -> camera.getConnectState() == 0);
        // Besides the state change, no lab in the shared list may still hold this camera object,
        // compared by identity.
        assertTrue(HiManageLab.getHiManageLabs().stream().noneMatch(lab -> lab.getHiCamera() == camera));
    }

    @Test
    public void cardsOpenTheirScreens() throws Exception {
        HomePageActivity home = cardHome();
        click(home.findViewById(R.id.home_btn_user));
        // next(home) is read right after each click, so each card's started screen is checked
        // before the following click.
        assertTrue(next(home) instanceof UserActivity);
        click(home.findViewById(R.id.home_btn_online));
        assertTrue(next(home) instanceof BridgeActivity);

        // The events card is the alarm list; its rows open the event.
        click(home.findViewById(R.id.home_btn_evnet));
        EventActivity events = (EventActivity) next(home);
        RecyclerView list = events.findViewById(R.id.alarm_recycler);
        // Seven rows matches the alarm total shown on the home screen.
        assertEquals(7, rows(events, R.id.alarm_recycler, R.id.item_alarm_bridge).size());
        click(list.getChildAt(0));
        assertTrue(next(events) instanceof EventDetailActivity);

        // The history card lists bridges; a row opens its last camera's history.
        click(home.findViewById(R.id.home_btn_history));
        HistoryActivity history = (HistoryActivity) next(home);
        assertEquals(List.of("QH-K1203", "QH-K1388", "QH-K1520"), rows(history, R.id.history_recycler_view, R.id.item_history_bridge_code));
        // Child 2 is the third bridge, so the detail must show that bridge's code and have its
        // search start enabled.
        click(((RecyclerView) history.findViewById(R.id.history_recycler_view)).getChildAt(2));
        HistoryDetailActivity detail = (HistoryDetailActivity) next(history);
        assertEquals("QH-K1520", text(detail, R.id.history_detail_bridge_code));
        assertTrue(detail.findViewById(R.id.history_search_start).isEnabled());
    }

    @Test
    public void mainBridgeListShowsEachSensorState() throws Exception {
        home();
        MainBridgeActivity main = start(MainBridgeActivity.class, MainBridgeActivity.newIntent(RuntimeEnvironment.getApplication()));
        assertEquals(List.of("湟水河特大桥", "格尔木河大桥", "昆仑山口桥"), rows(main, R.id.main_bridge_recycler_view, R.id.item_main_bridge));
        // Both lists are read in row order, so each status lines up with the bridge name above it:
        // only the third bridge is in fault.
        assertEquals(List.of("正常", "正常", "故障"), rows(main, R.id.main_bridge_recycler_view, R.id.item_main_status));
    }
}
