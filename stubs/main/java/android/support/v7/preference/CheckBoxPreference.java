/* Stand-in for the support preference-v7 library (com.android.support:preference-v7): a
   preference with a CheckBox, persisted as a boolean under its key; a click toggles it. */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckBoxPreference extends Preference {

    /** Value used when nothing is stored (android:defaultValue), or the value itself without key. */
    private boolean checked;

    public CheckBoxPreference(Context context) {
        this(context, null, 0, 0);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        checked = Boolean.parseBoolean(defaultValue);
    }

    /** The stored value (so changes written elsewhere are seen). */
    public boolean isChecked() {
        // Reads the stored value on every call, whereas the library returns its in-memory state.
        return getKey() == null ? checked : getSharedPreferences().getBoolean(getKey(), checked);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        if (getKey() != null) getSharedPreferences().edit().putBoolean(getKey(), checked).commit();
        rebind();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        Checkable box = (Checkable) holder.findViewById(android.R.id.checkbox);
        if (box != null) box.setChecked(isChecked());
    }

    @Override
    protected void onClick() {
        setChecked(!isChecked());
    }

    @Override
    void persistDefault() {
        if (getKey() != null && defaultValue != null && !getSharedPreferences().contains(getKey())) {
            getSharedPreferences().edit().putBoolean(getKey(), checked).commit();
        }
    }

    @Override
    void addWidget(LinearLayout row) {
        CheckBox box = new CheckBox(row.getContext());
        box.setId(android.R.id.checkbox);
        box.setClickable(false);  // the row handles the click
        box.setFocusable(false);
        row.addView(box);
    }
}
