/* Stand-in for the spinner date picker library (com.tsongkha:spinnerdatepicker): the date picker
   view handed to OnDateSetListener. It wraps a platform android.widget.DatePicker in spinner mode,
   which does the real work. */
package com.tsongkha.spinnerdatepicker;

import android.content.Context;
import android.widget.FrameLayout;

public class DatePicker extends FrameLayout {

    final android.widget.DatePicker platform;

    DatePicker(Context context) {
        super(context);
        // defStyleAttr 0 makes the platform picker take the (spinner mode) legacy style
        platform = new android.widget.DatePicker(context, null, 0, android.R.style.Widget_DatePicker);
        platform.setCalendarViewShown(false);
        platform.setSpinnersShown(true);
        addView(platform, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER_HORIZONTAL));
    }
}
