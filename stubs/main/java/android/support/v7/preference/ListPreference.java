/* Stand-in for the support preference-v7 library (com.android.support:preference-v7): a
   preference whose String value is one of android:entryValues; a click opens a single-choice
   dialog of android:entries, and choosing persists the value and shows the entry as summary. */
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

public class ListPreference extends Preference {

    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private String value;

    public ListPreference(Context context) {
        this(context, null, 0, 0);
    }

    public ListPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public ListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        entries = array(attrs, "entries");
        entryValues = array(attrs, "entryValues");
        value = defaultValue;
    }

    private CharSequence[] array(AttributeSet attrs, String name) {
        int res = attrs == null ? 0 : attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return res == 0 ? null : getContext().getResources().getTextArray(res);
    }

    public CharSequence[] getEntries() {
        return entries;
    }

    public CharSequence[] getEntryValues() {
        return entryValues;
    }

    /** The stored value, or android:defaultValue when nothing is stored. */
    public String getValue() {
        return getKey() == null ? value : getSharedPreferences().getString(getKey(), value);
    }

    public void setValue(String value) {
        this.value = value;
        if (getKey() != null) getSharedPreferences().edit().putString(getKey(), value).commit();
        rebind();
    }

    /** Index of {@code value} in the entry values, or -1. */
    public int findIndexOfValue(String value) {
        if (value != null && entryValues != null) {
            for (int i = 0; i < entryValues.length; i++) {
                if (value.equals(entryValues[i].toString())) return i;
            }
        }
        return -1;
    }

    @Override
    protected void onClick() {
        // Without entries or entry values, the click does nothing in this stub, whereas the
        // support library's list dialog throws IllegalStateException.
        if (entries == null || entryValues == null) return;
        new AlertDialog.Builder(getContext())
                .setTitle(title())
                .setSingleChoiceItems(entries, findIndexOfValue(getValue()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The choice is stored at once, without first consulting the preference's
                        // change listener as the support library does before setValue.
                        setValue(entryValues[which].toString());
                        setSummary(entries[which]);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    void persistDefault() {
        if (getKey() != null && defaultValue != null && !getSharedPreferences().contains(getKey())) {
            getSharedPreferences().edit().putString(getKey(), defaultValue).commit();
        }
    }
}
