/*
 * Shows a dialog for choosing a start date and time, and turns the choice into a list of time
 * strings for the nine minutes from that point, which it hands to the host activity.
 * onCreateDialog inflates the date and time pickers and takes the activity as its listener. On
 * confirm it works out the end time with a Calendar and passes start and end to
 * TimeUtils.getDownloadTime, then sends the resulting list to sendContent. The other helpers look
 * for NumberPicker views inside a layout and give them a fixed width.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HistoryLongPickerFragment extends DialogFragment {

    private HistoryDatePickerFragment.HistoryDateListener mDateListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.history_dialog_date_long,null);

        // The cast throws if the host activity does not implement
        // HistoryDatePickerFragment.HistoryDateListener; HistoryDetailActivity does.
        mDateListener = (HistoryDatePickerFragment.HistoryDateListener) getActivity();

        final DatePicker startDate = v.findViewById(R.id.history_picker_start_long);
        final TimePicker startTime = v.findViewById(R.id.history_time_start_long);

        // In 24-hour view getCurrentHour gives 0–23, the range Calendar.set expects for the hour.
        startTime.setIs24HourView(true);

        return new AlertDialog.Builder(getActivity())
                .setTitle("请选择起始时间")
                .setView(v)
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int sYear = startDate.getYear();
                        int sMonth = startDate.getMonth();
                        int sDay = startDate.getDayOfMonth();
                        int sHour = startTime.getCurrentHour();
                        int sMin = startTime.getCurrentMinute();

                        Calendar calendar = Calendar.getInstance();
                        calendar.set(sYear,sMonth,sDay,sHour,sMin,0);
                        // The end time is the start plus nine minutes with seconds at zero. For
                        // example, 10:55 gives 11:04:00, and 23:55 rolls to 00:04 of the next day.
                        // Only the end's hour, minute and second are passed on, alongside the
                        // start's date.
                        calendar.add(Calendar.MINUTE,9);

                        // DatePicker months run from 0, and that value is passed on unchanged,
                        // just as Calendar.set received it.
                        List<String> list = TimeUtils.getDownloadTime(sYear,
                                sMonth,
                                sDay,
                                sHour,
                                sMin,
                                0,
                                calendar.get(Calendar.HOUR_OF_DAY),
                                calendar.get(Calendar.MINUTE),
                                calendar.get(Calendar.SECOND));
                        System.out.println("得到的时间：" + list);
                        mDateListener.sendContent(list);
                    }
                })
                .setNegativeButton("取消",null)
                .create();
    }

    /**
     * Applies the fixed width to each picker that findNumberPicker returns.
     */
    private void resizePicker(FrameLayout tp){
        List<NumberPicker> npList = findNumberPicker(tp);
        for(NumberPicker np:npList){
            resizeNumberPicker(np);
        }
    }


    /**
     * 得到viewGroup里面的numberpicker组件
     */
    private List<NumberPicker> findNumberPicker(ViewGroup viewGroup){
        // Searches children in order and recurses only into LinearLayout children. The first
        // nested LinearLayout that yields any picker returns its list at once, which drops pickers
        // already collected at the current level. A null group gives an empty list.
        List<NumberPicker> npList = new ArrayList<NumberPicker>();
        View child = null;
        if(null != viewGroup){
            for(int i = 0;i<viewGroup.getChildCount();i++){
                child = viewGroup.getChildAt(i);
                if(child instanceof NumberPicker){
                    npList.add((NumberPicker)child);
                }
                else if(child instanceof LinearLayout){
                    List<NumberPicker> result = findNumberPicker((ViewGroup)child);
                    if(result.size()>0){
                        return result;
                    }
                }
            }
        }
        return npList;
    }
    /*
     * 调整numberpicker大小
     */
    private void resizeNumberPicker(NumberPicker np){
        // Replaces the picker's layout params with 100 px width, wrap-content height and 10 px
        // margins on the left and right.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100, LinearLayout.LayoutParams.
                WRAP_CONTENT);
        params.setMargins(10, 0, 10, 0);
        np.setLayoutParams(params);
    }

    /**
     * Has the same single-method shape as HistoryDatePickerFragment.HistoryDateListener, but
     * onCreateDialog casts the activity to that other interface, not to this one.
     */
    public interface HistoryDateListener{
        void sendContent(List<String> times);
    }
}
