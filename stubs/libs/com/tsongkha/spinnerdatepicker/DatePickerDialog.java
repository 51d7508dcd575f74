// Stand-in for the spinner date picker library (not served here): an AlertDialog holding the
// spinner picker; OK reports the picked date (month 0-based). Written from the app's callers
// only.
package com.tsongkha.spinnerdatepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.text.DateFormat;
import java.util.Calendar;

public class DatePickerDialog extends AlertDialog {

    /** Receives the picked date; monthOfYear is 0-based (January = 0). */
    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private final DatePicker datePicker;
    private final boolean showTitle;

    DatePickerDialog(Context context, Context pickerContext, OnDateSetListener callback,
                     boolean showTitle, Calendar minDate, Calendar maxDate, Calendar defaultDate) {
        super(context);
        this.showTitle = showTitle;
        datePicker = new DatePicker(pickerContext);
        android.widget.DatePicker picker = datePicker.picker;
        if (minDate != null) {
            picker.setMinDate(minDate.getTimeInMillis());
        }
        if (maxDate != null) {
            picker.setMaxDate(maxDate.getTimeInMillis());
        }
        picker.init(defaultDate.get(Calendar.YEAR), defaultDate.get(Calendar.MONTH),
                defaultDate.get(Calendar.DAY_OF_MONTH),
                (view, year, month, day) -> updateTitle(year, month, day));
        setView(datePicker);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok),
                (DialogInterface dialog, int which) -> {
                    picker.clearFocus();
                    if (callback != null) {
                        callback.onDateSet(datePicker, picker.getYear(), picker.getMonth(),
                                picker.getDayOfMonth());
                    }
                });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
                (DialogInterface dialog, int which) -> cancel());
        updateTitle(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
    }

    private void updateTitle(int year, int month, int day) {
        if (!showTitle) {
            setTitle(null);
            return;
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        setTitle(DateFormat.getDateInstance(DateFormat.LONG).format(c.getTime()));
    }
}
