/* Stand-in for the support preference-v7 library (com.android.support:preference-v7): gives
   Preference.onBindViewHolder the views of a preference's row. */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {

    public final View itemView;

    PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
