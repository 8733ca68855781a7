/*
 * Wraps the platform DatePickerDialog. setDate seeds the shared calendar, and show reads that
 * calendar's year, month and day once, when it builds a new dialog, so setDate must come before
 * show to have any effect. When a day is chosen, the dialog's callback rebuilds it in a cleared
 * Calendar and passes it to the listener. The listener is read only at that moment, and if it is
 * null the choice is dropped.
 */
package com.app.commonlib.customer.pickerview;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A date picker dialog. The chosen day goes to the OnTimeSelectListener as a Date at 00:00.
 */
public class TimePickerView {

    public enum TimeType {
        YEAR_MONTH_DAY
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date);
    }

    private Context context;
    /**
     * Starts as the current time, so show without setDate opens on today.
     */
    private Calendar calendar = Calendar.getInstance();
    private OnTimeSelectListener timeSelectListener;

    /**
     * YEAR_MONTH_DAY is the only type: the dialog picks a day.
     */
    public TimePickerView(Context context, TimeType type) {
        this.context = context;
    }

    /**
     * The day the picker opens on.
     */
    public void setDate(Date date) {
        calendar.setTime(date);
    }

    public void setOnTimeSelectListener(OnTimeSelectListener listener) {
        this.timeSelectListener = listener;
    }

    public void show() {
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar selected = Calendar.getInstance();
                // clear() zeroes every field first, so the time of day comes out as 00:00:00.000
                // instead of the current time. The dialog gives month 0-based, and Calendar.set
                // takes it the same way, so no adjustment is needed.
                selected.clear();
                selected.set(year, month, dayOfMonth);
                if (timeSelectListener != null) {
                    timeSelectListener.onTimeSelect(selected.getTime());
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
