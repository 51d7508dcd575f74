// Stand-in for the spinner date picker library (not served here): builds the spinner date
// dialog. Written from the app's callers only.
package com.tsongkha.spinnerdatepicker;

import android.content.Context;
import android.view.ContextThemeWrapper;

import java.util.Calendar;

public class SpinnerDatePickerDialogBuilder {

    private Context context;
    private DatePickerDialog.OnDateSetListener callback;
    private boolean showTitle = true;
    private int spinnerTheme;
    private Calendar minDate;
    private Calendar maxDate;
    private Calendar defaultDate;

    public SpinnerDatePickerDialogBuilder() {
    }

    public SpinnerDatePickerDialogBuilder context(Context context) {
        this.context = context;
        return this;
    }

    public SpinnerDatePickerDialogBuilder callback(DatePickerDialog.OnDateSetListener callback) {
        this.callback = callback;
        return this;
    }

    public SpinnerDatePickerDialogBuilder showTitle(boolean showTitle) {
        this.showTitle = showTitle;
        return this;
    }

    /** Theme applied to the spinners (a style resource). */
    public SpinnerDatePickerDialogBuilder spinnerTheme(int spinnerTheme) {
        this.spinnerTheme = spinnerTheme;
        return this;
    }

    /** monthOfYear is 0-based, as everywhere in this picker. */
    public SpinnerDatePickerDialogBuilder minDate(int year, int monthOfYear, int dayOfMonth) {
        minDate = date(year, monthOfYear, dayOfMonth);
        return this;
    }

    public SpinnerDatePickerDialogBuilder maxDate(int year, int monthOfYear, int dayOfMonth) {
        maxDate = date(year, monthOfYear, dayOfMonth);
        return this;
    }

    /** The date shown first (kept within min and max). */
    public SpinnerDatePickerDialogBuilder defaultDate(int year, int monthOfYear, int dayOfMonth) {
        defaultDate = date(year, monthOfYear, dayOfMonth);
        return this;
    }

    public DatePickerDialog build() {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        // Without a default date this stub starts at today, and unset min and max dates stay null,
        // unlike the library's builder, which defaults to 1 January 1980 with bounds of 1900 and
        // 2100.
        Calendar start = defaultDate != null ? (Calendar) defaultDate.clone() : Calendar.getInstance();
        if (minDate != null && start.before(minDate)) {
            start = (Calendar) minDate.clone();
        }
        if (maxDate != null && start.after(maxDate)) {
            start = (Calendar) maxDate.clone();
        }
        Context pickerContext = spinnerTheme != 0
                ? new ContextThemeWrapper(context, spinnerTheme) : context;
        return new DatePickerDialog(context, pickerContext, callback, showTitle, minDate, maxDate,
                start);
    }

    private static Calendar date(int year, int monthOfYear, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, monthOfYear, dayOfMonth);
        return c;
    }
}
