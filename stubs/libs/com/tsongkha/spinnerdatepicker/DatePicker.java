// Stand-in for the spinner date picker library (not served here): the picker view, a frame
// around the platform DatePicker in spinner mode. Written from the app's callers only.
package com.tsongkha.spinnerdatepicker;

import android.content.Context;
import android.widget.FrameLayout;

public class DatePicker extends FrameLayout {

    final android.widget.DatePicker picker;

    @SuppressWarnings("deprecation")
    DatePicker(Context context) {
        super(context);
        // No style: the platform picker then defaults to its spinner mode.
        picker = new android.widget.DatePicker(context, null, 0, 0);
        picker.setCalendarViewShown(false);
        picker.setSpinnersShown(true);
        addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER));
    }
}
