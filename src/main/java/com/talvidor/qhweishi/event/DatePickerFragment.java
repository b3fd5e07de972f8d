package com.talvidor.qhweishi.event;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.utils.TimeUtils;

/**
 * Picks a range of days for the event lists and sends it, from the start of the first day to the
 * start of the day after the last, to the listener.
 */
public class DatePickerFragment extends DialogFragment {

    private final EventDateListener mListener;

    public DatePickerFragment(EventDateListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_event_date, null);
        DatePicker start = v.findViewById(R.id.event_date_start);
        DatePicker end = v.findViewById(R.id.event_date_end);
        return new AlertDialog.Builder(getActivity())
                .setTitle("请选择起止日期")
                .setView(v)
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.sendContent(TimeUtils.getStartTime(start.getYear(), start.getMonth(), start.getDayOfMonth()),
                                TimeUtils.getStartTime(end.getYear(), end.getMonth(), end.getDayOfMonth() + 1));
                    }
                })
                .setNegativeButton("取消", null)
                .create();
    }

    /**
     * Receives the picked range.
     */
    public interface EventDateListener {
        void sendContent(String startTime, String endTime);
    }
}
