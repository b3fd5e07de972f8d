/*
 * Drives the history path from an event: opens the first event row, picks a start date and time in
 * the event's dialog, then checks that the history screen lists one clip at that time, downloads
 * it into the public Downloads folder and hands the saved file to the player. Each step waits on
 * the screen's own state through waitFor, because the camera field, the row list and the download
 * label are filled in after the screens open.
 */
package com.talvidor.qhweishi.history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.jzvd.JzvdStd;

import com.talvidor.qhweishi.AppTest;
import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.event.EventDetailActivity;
import com.talvidor.qhweishi.event.EventDetailTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

public class HistoryDetailTest extends AppTest {

    @Test
    public void pickedTimeIsMadeDownloadedAndPlayed() throws Exception {
        // Storage permission is granted up front, since the download writes under the public
        // Downloads directory.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EventDetailActivity event = EventDetailTest.openRow(0);
        // The event's camera comes after its rows.
        Field device = EventDetailActivity.class.getDeclaredField("mDevice");
        // The field is private, so reflection opens it; inside the wait, a checked
        // IllegalAccessException becomes an AssertionError.
        device.setAccessible(true);
        waitFor(() -> {
            try {
                return device.get(event) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });

        click(event.findViewById(R.id.event_live_time));
        DialogFragment picker = (DialogFragment) event.getSupportFragmentManager().findFragmentByTag("EventDialog");
        Dialog dialog = picker.getDialog();
        ((DatePicker) dialog.findViewById(R.id.history_picker_start)).updateDate(2026, 11, 1);
        // DatePicker months are zero-based: index 11 above appears as month 12 in the row's time
        // text below, with 8 and 30 as hour and minute.
        TimePicker time = dialog.findViewById(R.id.history_time_start);
        time.setHour(8);
        time.setMinute(30);
        click(((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));

        HistoryDetailActivity history = (HistoryDetailActivity) next(event);
        assertEquals("QH-K1203", ((TextView) history.findViewById(R.id.history_detail_bridge_code)).getText().toString());
        RecyclerView rows = history.findViewById(R.id.history_detail_recycler_view);
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("2026-12-01 08:30:00", ((TextView) rows.getChildAt(0).findViewById(R.id.progress_time)).getText().toString());

        // The clip server makes the clip as it is polled; then it can be downloaded.
        Button download = rows.getChildAt(0).findViewById(R.id.history_detail_download);
        waitFor(() -> download.isEnabled() && "下载".contentEquals(download.getText()));
        click(download);
        waitFor(() -> "完成".contentEquals(download.getText()));
        // The expected name joins the bridge folder with the camera id and the picked start time
        // written without separators.
        File saved = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS),
                "Sentinel/QH-K1203/CAM-1203-01_20261201083000.mp4");
        assertEquals(48 * 1024, saved.length());

        click(rows.getChildAt(0).findViewById(R.id.history_detail_start));
        // The player is handed the local file's absolute path rather than a stream address.
        TestActivity player = (TestActivity) next(history);
        JzvdStd video = player.findViewById(R.id.history_video);
        assertEquals(saved.getAbsolutePath(), video.jzDataSource.getCurrentUrl());
    }
}
