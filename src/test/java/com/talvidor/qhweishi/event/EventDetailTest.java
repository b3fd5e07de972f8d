/*
 * Exercises the event detail screen as it is reached from a row of the alarm tab: its text rows,
 * the image viewer, clip rows with recover, refresh, download and share, a kept handling, the live
 * camera screen, key handling, a stop and resume cycle, and an event id the server does not know.
 * openRow is the shared entry point, public and static so other tests can reach the screen. Some
 * checks call the server directly with the user's token, and some read state outside the screen:
 * the static image list in EventImageLab and the downloaded-video table from VideoDbLab.
 */
package com.talvidor.qhweishi.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.jzvd.JzvdStd;

import com.talvidor.qhweishi.AppTest;
import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.alarm.AlarmTest;
import com.talvidor.qhweishi.base.ConfigFile;
import com.talvidor.qhweishi.entity.lab.EventImageLab;
import com.talvidor.qhweishi.entity.lab.UserLab;
import com.talvidor.qhweishi.entity.lab.VideoDbLab;
import com.talvidor.qhweishi.utils.HttpUtils;
import com.talvidor.qhweishi.homepage.VHomePageActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class EventDetailTest extends AppTest {

    /** Opens the row of the 报警 tab, as a person taps it. */
    public static EventDetailActivity openRow(int row) throws Exception {
        VHomePageActivity home = AlarmTest.alarmTab();
        RecyclerView list = home.findViewById(R.id.alarm_recycler);
        // row indexes the list's attached child views, not adapter positions, so only rows laid
        // out on screen can be opened.
        click(list.getChildAt(row));
        EventDetailActivity event = (EventDetailActivity) next(home);
        // A non-empty time row is the signal that the screen has shown its data; callers read the
        // other rows right after this returns.
        waitFor(() -> !rowText(event, R.id.event_detail_time).isEmpty());
        return event;
    }

    /**
     * row is the id of an included row layout. Every such row keeps its value in a child with the
     * same id, my_monitor_status, so the outer id is what tells the rows apart.
     */
    static String rowText(Activity activity, int row) {
        return ((TextView) activity.findViewById(row).findViewById(R.id.my_monitor_status)).getText().toString();
    }

    private static View videoRow(EventDetailActivity event, int i) {
        RecyclerView videos = event.findViewById(R.id.event_detail_video_recyclerview);
        // Every adapter item must have an attached view before returning, so child index i matches
        // item i; a list taller than the screen would never meet this.
        waitFor(() -> videos.getAdapter() != null && videos.getChildCount() == videos.getAdapter().getItemCount());
        return videos.getChildAt(i);
    }

    @Test
    public void eventScreenShowsRowsAndImages() throws Exception {
        EventDetailActivity event = openRow(0);
        assertEquals("QH-K1203", rowText(event, R.id.event_detail_code));
        assertEquals("西宁工务段", rowText(event, R.id.event_detail_dept));
        // The time is checked only by its shape, yyyy-MM-dd HH:mm:ss in digits, not by value.
        assertTrue(rowText(event, R.id.event_detail_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        RecyclerView images = event.findViewById(R.id.event_detail_image_recyclerview);
        // The click below needs the second image row attached with its drawable loaded.
        waitFor(() -> images.getAdapter() != null && images.getChildCount() == 2
                && ((ImageView) images.getChildAt(1).findViewById(R.id.item_event_image)).getDrawable() != null);

        // The second picture opens the viewer at it; its back icon closes it.
        click(images.getChildAt(1).findViewById(R.id.item_event_image));
        EventImageActivity viewer = (EventImageActivity) next(event);
        waitFor(() -> viewer.findViewById(R.id.event_deal_image_number) != null);
        // The viewer shows its position one-based, so the second picture reads 2, with the total
        // shown separately as /2.
        assertEquals("2", ((TextView) viewer.findViewById(R.id.event_deal_image_number)).getText().toString());
        assertEquals("/2", ((TextView) viewer.findViewById(R.id.event_deal_image_all)).getText().toString());
        assertNotNull(((ImageView) viewer.findViewById(R.id.event_deal_big_image)).getDrawable());
        click(viewer.findViewById(R.id.event_image_back));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void typeFourShowsTheBridgeProfileAndNoVideos() throws Exception {
        EventDetailActivity event = openRow(3);
        RecyclerView images = event.findViewById(R.id.event_detail_image_recyclerview);
        // Bridge 2 has two profile pictures.
        waitFor(() -> images.getAdapter() != null && images.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, event.findViewById(R.id.event_live_layout).getVisibility());
    }

    @Test
    public void clipsAreMadeThenPlayDownloadAndShare() throws Exception {
        // Write permission is granted because the download step below saves a file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on a device, the public folders lie in external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        EventDetailActivity event = openRow(0);
        // Row 0 is the clip that completes and row 1 the clip whose making failed.
        View made = videoRow(event, 0);
        View failed = videoRow(event, 1);
        // The failed clip shows the server's reason; the one being made shows its ring.
        waitFor(() -> "视频生成失败，请点击恢复".equals(((TextView) failed.findViewById(R.id.video_text)).getText().toString()));
        // surface_linear going away is taken as the sign the clip was made; its player must then
        // point at the clip file on the host.
        waitFor(() -> made.findViewById(R.id.surface_linear).getVisibility() == View.GONE);
        JzvdStd player = made.findViewById(R.id.my_video);
        // jzDataSource stays null until the player gets a source, so it is checked before reading
        // the URL.
        waitFor(() -> player.jzDataSource != null && (ConfigFile.HOST_URL + "/clips/v1001a.mp4").equals(player.jzDataSource.getCurrentUrl()));

        // Recover takes up the failed clip: the server makes it and the row follows.
        click(failed.findViewById(R.id.video_recover));
        // The toast is read right after the click, so the recover request's toast must already be
        // the latest.
        assertEquals("请求成功", ShadowToast.getTextOfLatestToast());
        // After recovery the failed row's own player must carry the second clip's URL, v1001b.
        waitFor(() -> ((JzvdStd) failed.findViewById(R.id.my_video)).jzDataSource != null
                && (ConfigFile.HOST_URL + "/clips/v1001b.mp4").equals(((JzvdStd) failed.findViewById(R.id.my_video)).jzDataSource.getCurrentUrl()));

        // Refresh starts the made clip again on the server.
        click(made.findViewById(R.id.video_refresh));
        assertEquals("刷新成功", ShadowToast.getTextOfLatestToast());
        // The token is read once and reused by the polling lambda, which fetches event 1001's
        // clips on each poll.
        String token = UserLab.getUser(event, null).getToken();
        waitFor(() -> {
            JSONObject clip = JSONUtil.parseObj(HttpUtils.get(ConfigFile.VIDEO_EVENT_URL + 1001, token)).getJSONArray("data").getJSONObject(0);
            // A first clip still named v1001a and under 100 percent shows the server restarted it.
            return clip.getStr("id").equals("v1001a") && Double.parseDouble(clip.getStr("percent")) < 100;
        });

        // Share without a file asks to download first.
        ViewGroup top = ((MyJzVideo) made.findViewById(R.id.item_event_video)).getTopView();
        ViewGroup bottom = ((MyJzVideo) made.findViewById(R.id.item_event_video)).getBottomView();
        // Share and download are found by position, as the last child of the player's top and
        // bottom bars; a view appended after them would be picked instead.
        View share = top.getChildAt(top.getChildCount() - 1);
        View download = bottom.getChildAt(bottom.getChildCount() - 1);
        click(share);
        assertEquals("请先下载视频", ShadowToast.getTextOfLatestToast());

        // Download saves the clip whole and records it.
        click(download);
        waitFor(() -> ShadowToast.showedToast("下载成功"));
        // The downloaded file is found through the local videos table by event code, and the first
        // row gives its saved path.
        Cursor rows = VideoDbLab.getVideoDb(event).query("videos", null, "eventCode = ?", new String[]{"BJ-1001"}, null, null, null);
        assertTrue(rows.moveToFirst());
        File saved = new File(rows.getString(rows.getColumnIndex("path")));
        // 48 * 1024 is 49152 bytes, the whole clip; a download that stopped part way leaves a
        // shorter file.
        assertEquals(48 * 1024, saved.length());

        click(share);
        // With a file saved, share starts a chooser whose EXTRA_INTENT carries the send intent,
        // and its stream URI must use the app's file provider authority.
        Intent chooser = shadowOf(event).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.talvidor.qhweishi.fileprovider", uri.getAuthority());
    }

    @Test
    public void handlingIsKept() throws Exception {
        EventDetailActivity event = openRow(0);
        ((TextView) event.findViewById(R.id.event_edit_text)).setText("已到现场，桥下无异常");
        click(event.findViewById(R.id.event_detail_event_deal));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Only the confirm dialog's positive button sends the typed handling.
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));

        // The list shows it done, and the event reopened shows what was written.
        waitFor(() -> {
            try {
                // The alarm tab is opened afresh on each poll, so its first row's status reflects
                // the server's current data.
                return AlarmTest.column(AlarmTest.alarmTab(), R.id.item_alarm_status).get(0).equals("已完成");
            } catch (Exception e) {
                // alarmTab declares Exception, so inside the polling lambda it is rethrown
                // unchecked as an AssertionError.
                throw new AssertionError(e);
            }
        });
        // Reopening loads the event anew, so the text must come back from the stored handling, not
        // from the earlier screen.
        EventDetailActivity again = openRow(0);
        assertEquals("已到现场，桥下无异常", ((TextView) again.findViewById(R.id.event_edit_text)).getText().toString());
    }

    @Test
    public void liveShowsTheCameraState() throws Exception {
        EventDetailActivity event = openRow(0);
        click(event.findViewById(R.id.event_live_text));
        EventLiveActivity live = (EventLiveActivity) next(event);
        TextView status = live.findViewById(R.id.event_live_status);
        waitFor(() -> "在线".equals(status.getText().toString()));
        assertEquals("CAM-1203-01", ((TextView) live.findViewById(R.id.event_live_code)).getText().toString());
        assertEquals("桥下摄像头", ((TextView) live.findViewById(R.id.event_live_name)).getText().toString());
    }

    @Test
    public void anotherKeyKeepsTheImagesAndAReopenedEventShowsOnlyItsOwn() throws Exception {
        EventDetailActivity event = openRow(0);
        RecyclerView images = event.findViewById(R.id.event_detail_image_recyclerview);
        waitFor(() -> images.getAdapter() != null && images.getAdapter().getItemCount() == 2);
        // Volume up must not be consumed, and it must leave the static EventImageLab list holding
        // its two pictures.
        assertFalse(event.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(2, EventImageLab.getEventImages().size());

        // Opened again with no Back between, the event has its two pictures, not four.
        EventDetailActivity again = openRow(0);
        RecyclerView shown = again.findViewById(R.id.event_detail_image_recyclerview);
        // Waiting until every image in the shared lab has a bitmap makes the count read next
        // final; four would mean the old screen's images were added to the new ones.
        waitFor(() -> shown.getAdapter() != null && EventImageLab.getEventImages().stream().allMatch(i -> i.getBitmap() != null));
        assertEquals(2, shown.getAdapter().getItemCount());
    }

    @Test
    public void clipsAreStillMadeAfterTheScreenStopsAndResumes() throws Exception {
        EventDetailActivity event = openRow(0);
        // Stop and resume go through instrumentation on the same activity, so the rows are bound
        // again without the screen being recreated.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(event);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(event);
        View made = videoRow(event, 0);
        waitFor(() -> made.findViewById(R.id.surface_linear).getVisibility() == View.GONE);
        // Bound again on resume, the row keeps one share and one download icon.
        ViewGroup top = ((MyJzVideo) made.findViewById(R.id.item_event_video)).getTopView();
        // The icon count is kept before notifyDataSetChanged and idle make every row bind once
        // more; an equal count afterwards shows binding does not append the icons a second time.
        int icons = top.getChildCount();
        ((RecyclerView) event.findViewById(R.id.event_detail_video_recyclerview)).getAdapter().notifyDataSetChanged();
        idle();
        assertEquals(icons, top.getChildCount());
    }

    @Test
    public void anEventTheServerLacksToastsAndItsButtonsStaySafe() throws Exception {
        home();
        // The screen is started by intent with id 99999 instead of from a list row.
        EventDetailActivity event = start(EventDetailActivity.class, EventDetailActivity.newIntent(RuntimeEnvironment.getApplication(), 99999L));
        waitFor(() -> ShadowToast.showedToast("网络异常！"));

        // With no event loaded, neither the live text nor sendContent with a time string may start
        // another screen.
        click(event.findViewById(R.id.event_live_text));
        event.sendContent(new ArrayList<>(Arrays.asList("20261201083000")));
        assertNull(shadowOf(event).getNextStartedActivity());

        // Completing it is refused, and the person is told.
        click(event.findViewById(R.id.event_detail_event_deal));
        click(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> ShadowToast.showedToast("事件不存在"));
    }
}
