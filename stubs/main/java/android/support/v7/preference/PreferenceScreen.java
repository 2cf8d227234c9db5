/* Stand-in for the support preference-v7 library (com.android.support:preference-v7): the root
   of an inflated preference XML, holding the preferences shown as rows. */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen extends Preference {

    final List<Preference> children = new ArrayList<>();

    public PreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
