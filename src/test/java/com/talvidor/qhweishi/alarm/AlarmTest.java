package com.talvidor.qhweishi.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talvidor.qhweishi.AppTest;
import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.event.EventDetailActivity;
import com.talvidor.qhweishi.homepage.VHomePageActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmTest extends AppTest {

    public static VHomePageActivity alarmTab() throws Exception {
        VHomePageActivity home = home();
        home.findViewById(R.id.v_home_tab_alarm).performClick();
        RecyclerView list = home.findViewById(R.id.alarm_recycler);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount());
        return home;
    }

    public static List<String> column(Activity activity, int id) {
        RecyclerView list = activity.findViewById(R.id.alarm_recycler);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void eventListShowsRowsAndThumbnails() throws Exception {
        VHomePageActivity home = alarmTab();
        // Newest first, the seven events of the default window.
        assertEquals(List.of("QH-K1203", "QH-K1388", "QH-K1203", "QH-K1388", "QH-K1520", "QH-K1203", "QH-K1388"),
                column(home, R.id.item_alarm_bridge));
        assertEquals(List.of("未查看", "已查看", "已完成", "未查看", "误报", "已查看", "未查看"), column(home, R.id.item_alarm_status));
        assertEquals("工务段:西宁工务段", column(home, R.id.item_alarm_dept).get(0));
        assertTrue(column(home, R.id.item_alarm_time).get(0).matches("时间:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // Event 1001 has pictures of its own; 1004 is of type 4 and shows its bridge's profile.
        RecyclerView list = home.findViewById(R.id.alarm_recycler);
        ImageView first = list.getChildAt(0).findViewById(R.id.item_alarm_phone);
        ImageView typeFour = list.getChildAt(3).findViewById(R.id.item_alarm_phone);
        waitFor(() -> first.getDrawable() instanceof BitmapDrawable && typeFour.getDrawable() instanceof BitmapDrawable);

        // Pull to refresh loads again.
        SwipeRefreshLayout refresh = home.findViewById(R.id.alarm_swipe_refresh);
        pull(refresh);
        assertEquals(7, list.getAdapter().getItemCount());

        // A row opens its event.
        click(list.getChildAt(0));
        assertEquals(EventDetailActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** Pulls the list down, as a person does, and waits for the load to end. */
    private static void pull(SwipeRefreshLayout refresh) throws Exception {
        refresh.setRefreshing(true);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor(() -> !refresh.isRefreshing());
    }

    @Test
    public void aFailedLoadStopsTheSpinnerAndTheNextPullLoads() throws Exception {
        VHomePageActivity home = alarmTab();
        AlarmFragment alarms = null;
        for (androidx.fragment.app.Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AlarmFragment) {
                alarms = (AlarmFragment) fragment;
            }
        }
        // The sign-in has run out on the server.
        java.lang.reflect.Field token = AlarmFragment.class.getDeclaredField("mToken");
        token.setAccessible(true);
        String signedIn = (String) token.get(alarms);
        token.set(alarms, "expired");
        SwipeRefreshLayout refresh = home.findViewById(R.id.alarm_swipe_refresh);
        pull(refresh);
        assertEquals("网络异常！", ShadowToast.getTextOfLatestToast());

        token.set(alarms, signedIn);
        RecyclerView list = home.findViewById(R.id.alarm_recycler);
        list.setAdapter(null);
        pull(refresh);
        assertEquals(7, list.getAdapter().getItemCount());
    }

    @Test
    public void filtersNarrowTheList() throws Exception {
        VHomePageActivity home = alarmTab();
        pick(home.findViewById(R.id.alarm_code_text), "QH-K1388");
        assertEquals(List.of("QH-K1388", "QH-K1388", "QH-K1388"), column(home, R.id.item_alarm_bridge));
        pick(home.findViewById(R.id.alarm_user_text), "张工");
        assertEquals(List.of("QH-K1388", "QH-K1520"), column(home, R.id.item_alarm_bridge));
        pick(home.findViewById(R.id.alarm_status_text), "误报");
        assertEquals(List.of("误报"), column(home, R.id.item_alarm_status));
        pick(home.findViewById(R.id.alarm_status_text), "已完成");
        assertEquals(List.of("QH-K1203"), column(home, R.id.item_alarm_bridge));
    }

    private static void pickRange(Activity activity, Calendar start, Calendar end) {
        click(activity.findViewById(R.id.alarm_time_text));
        DialogFragment picker = (DialogFragment) ((VHomePageActivity) activity).getSupportFragmentManager().findFragmentByTag("DialogDate");
        Dialog dialog = picker.getDialog();
        ((DatePicker) dialog.findViewById(R.id.event_date_start)).updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE));
        ((DatePicker) dialog.findViewById(R.id.event_date_end)).updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DATE));
        click(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void pickedRangeReloads() throws Exception {
        VHomePageActivity home = alarmTab();
        RecyclerView list = home.findViewById(R.id.alarm_recycler);
        // The last sixty days hold all eight events.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -60);
        pickRange(home, start, Calendar.getInstance());
        waitFor(() -> list.getAdapter().getItemCount() == 8);
        // A range with no events leaves an empty list.
        Calendar old = Calendar.getInstance();
        old.add(Calendar.YEAR, -2);
        pickRange(home, old, old);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
    }
}
