/* Stand-in for the support preference-v7 library (com.android.support:preference-v7): a support
   Fragment that inflates a preference XML (addPreferencesFromResource) and shows one row per
   preference in a ScrollView. */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.xmlpull.v1.XmlPullParser;

public abstract class PreferenceFragmentCompat extends Fragment {

    private PreferenceScreen screen;

    /** Rebinds the row of a preference whose stored value changed (held strongly: the platform keeps listeners weakly). */
    private final SharedPreferences.OnSharedPreferenceChangeListener rebinder =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    Preference p = findPreference(key);
                    if (p != null) p.rebind();
                }
            };

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = null;  // a re-added fragment inflates afresh
        onCreatePreferences(savedInstanceState, null);
    }

    /**
     * Inflates a preference XML: tags are full class names or short names of this package; each
     * is built through its (Context, AttributeSet) constructor. Tags whose class is unknown are
     * skipped, their children are still read.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        Context context = getContext();
        XmlResourceParser parser = getResources().getXml(preferencesResId);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) continue;
                String name = parser.getName();
                Class<?> cls;
                try {
                    cls = Class.forName(name.indexOf('.') < 0 ? "android.support.v7.preference." + name : name);
                } catch (ClassNotFoundException e) {
                    // Unknown tags are skipped in this stub, while the support library's inflater
                    // fails with an InflateException.
                    continue;
                }
                Preference pref = (Preference) cls.getConstructor(Context.class, AttributeSet.class)
                        .newInstance(context, attrs);
                if (screen == null && pref instanceof PreferenceScreen) {
                    screen = (PreferenceScreen) pref;
                    continue;
                }
                if (screen == null) screen = new PreferenceScreen(context, null);
                // Every preference after the root, including any inside categories or sub-screens,
                // goes into one flat list under the root, unlike the support library, which keeps
                // the nesting.
                screen.children.add(pref);
                pref.persistDefault();
            }
        } catch (Exception e) {
            throw new RuntimeException("Cannot inflate preferences from resource " + preferencesResId, e);
        } finally {
            parser.close();
        }
    }

    public PreferenceScreen getPreferenceScreen() {
        return screen;
    }

    public Preference findPreference(CharSequence key) {
        if (screen == null || key == null) return null;
        for (Preference p : screen.children) {
            if (TextUtils.equals(key, p.getKey())) return p;
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        ScrollView scroll = new ScrollView(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list, new ScrollView.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT,
                ScrollView.LayoutParams.WRAP_CONTENT));
        if (screen != null) {
            for (Preference p : screen.children) {
                list.addView(p.buildRow(context), new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
        return scroll;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (screen != null) {
            screen.getSharedPreferences().registerOnSharedPreferenceChangeListener(rebinder);
            for (Preference p : screen.children) p.rebind();  // show changes made while away
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (screen != null) screen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(rebinder);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (screen != null) {
            for (Preference p : screen.children) p.unbind();
        }
    }
}
