/* Stand-in for the spinner date picker library (com.tsongkha:spinnerdatepicker): an AlertDialog
   showing a spinner DatePicker; OK reports the chosen date (month 0-based) to the listener. */
package com.tsongkha.spinnerdatepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DatePickerDialog extends AlertDialog {

    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    DatePickerDialog(Context context, final DatePicker picker, final OnDateSetListener callback) {
        super(context);
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                android.widget.DatePicker p = picker.platform;
                p.clearFocus();  // commits a value typed into a spinner
                if (callback != null) callback.onDateSet(picker, p.getYear(), p.getMonth(), p.getDayOfMonth());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }
}
