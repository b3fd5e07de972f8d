/*
 * Shows a dialog for choosing a start date and time in 24-hour format, and on confirm sends the
 * list of strings built by TimeUtils.getDownloadTime to the host activity. The host must implement
 * HistoryDateListener, because the activity is cast to it on every dialog creation. The remaining
 * helpers walk a view tree to collect NumberPickers and give each one a fixed width.
 */
package com.talvidor.qhweishi.history;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史视频 -- 起始时间选择
 */

public class HistoryDatePickerFragment extends DialogFragment {
    private HistoryDateListener mDateListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.history_dialog_date, null);
        // Throws ClassCastException if the hosting activity does not implement
        // HistoryDateListener.
        mDateListener = (HistoryDateListener) getActivity();
        DatePicker startDatePicker = v.findViewById(R.id.history_picker_start);
        TimePicker startTimePicker = v.findViewById(R.id.history_time_start);
        startTimePicker.setIs24HourView(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("请选择起始时间")
                .setView(v)
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       int startYear = startDatePicker.getYear();
                        // DatePicker months are zero-based (January is 0), and the value is passed
                        // on unchanged.
                        int startMonth = startDatePicker.getMonth();
                        int startDay = startDatePicker.getDayOfMonth();
                        int startHour = startTimePicker.getCurrentHour();
                        int startMinute = startTimePicker.getCurrentMinute();
                        // The chosen hour and minute are passed twice, once after the day and
                        // again as the closing arguments, each time with seconds set to 0.
                        List<String> downloadTime = TimeUtils.getDownloadTime(startYear, startMonth, startDay, startHour, startMinute,0,startHour,startMinute,0);
                        mDateListener.sendContent(downloadTime);
                    }
                }).setNegativeButton("取消", null);
        return builder.create();
    }

    private void resizePicker(FrameLayout tp) {
        List<NumberPicker> npList = findNumberPicker(tp);
        for (NumberPicker np : npList) {
            resizeNumberPicker(np);
        }
    }

    /**
     * Collects NumberPickers among direct children. When it recurses into a LinearLayout child
     * that yields a non-empty list, it returns that nested list at once and drops any pickers
     * already gathered at this level. A null group returns an empty list.
     */
    private List<NumberPicker> findNumberPicker(ViewGroup viewGroup) {
        List<NumberPicker> npList = new ArrayList<>();
        View child = null;
        if (null != viewGroup) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                child = viewGroup.getChildAt(i);
                if (child instanceof NumberPicker) {
                    npList.add((NumberPicker) child);
                } else if (child instanceof LinearLayout) {
                    List<NumberPicker> result = findNumberPicker((ViewGroup) child);
                    if (result.size() > 0) {
                        return result;
                    }
                }
            }
        }
        return npList;
    }

    private void resizeNumberPicker(NumberPicker np) {
        // Replaces the picker's layout params with LinearLayout params, so the parent is expected
        // to be a LinearLayout. The width of 100 and the side margins of 10 are raw pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 0, 10, 0);
        np.setLayoutParams(params);
    }

    /**
     * Receives the start-time strings from the confirm button.
     */
    public interface HistoryDateListener {
        void sendContent(List<String> content);
    }
}
