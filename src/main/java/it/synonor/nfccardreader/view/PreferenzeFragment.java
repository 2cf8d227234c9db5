/*
 * Hosts the settings screen built from the preferences XML and keeps the stored values and the
 * shown summaries in step. While the screen is visible, a change listener reacts to each stored
 * change: a checkbox's current state is written back under its key, and a list's summary is set to
 * the label of the stored value. At creation, the same handler runs once for every key already
 * stored, so summaries are right before any edit. The static setPref and getPref helpers read and
 * write the default shared preferences for other callers.
 */
package it.synonor.nfccardreader.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import it.synonor.nfccardreader.R;

public class PreferenzeFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener{


    /**
     * Each key below is paired with a default value; the "30" default is also the fallback used by
     * getPref for strings and by the list handler.
     */
    public static String SECONDI_ATTESA_INS_MANUALE_KEY="SECONDI_ATTESA_INS_MANUALE_KEY";
    public static String SECONDI_ATTESA_INS_MANUALE_VAL="30";
    public static String CRASH_KEY="CRASH_KEY";
    public static String CRASH_VAL="";

    public static String VERSIONCODE_KEY="VERSIONCODE_KEY";
    public static int VERSIONCODE_VAL=1;

    public static String ESEMPIO_MIRINO_KEY="ESEMPIO_MIRINO_KEY";
    public static boolean ESEMPIO_MIRINO_VAL=true;

    private String TAG="m.recupero";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Only keys that already have a stored value are visited, so a list that was never saved
        // keeps the summary from the XML.
        for (String k : prefs.getAll().keySet()) {
            onSharedPreferenceChanged(prefs, k);  // give each pref its initial value
        }
    }

    /**
     * Only Integer, String and Boolean values are written; any other type, or null, writes
     * nothing, though the commit still runs.
     */
    public static void setPref(String chiave, Object val, Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor= prefs.edit();

        if(val instanceof Integer){
            editor.putInt(chiave,(Integer)val);
        }
        else if(val instanceof String){
            editor.putString(chiave,val.toString());
        }
        else if(val instanceof Boolean){
            editor.putBoolean(chiave,(Boolean)val);
        }
        // commit writes synchronously, so a getPref right after this call sees the new value.
        editor.commit();
    }

    /**
     * The type name must match exactly "boolean", "String" or "int", with defaults true, "30" and
     * 30 when the key is absent; any other name returns null.
     */
    public static Object getPref(String key, String type, Context context){
        SharedPreferences preferences =PreferenceManager.getDefaultSharedPreferences(context);

        if(type.equals("boolean")){
            return preferences.getBoolean(key,true);
        }
        else if(type.equals("String")){
            return preferences.getString(key,SECONDI_ATTESA_INS_MANUALE_VAL);
        }
        else if(type.equals("int")){
            return preferences.getInt(key, 30);
        }
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only between onResume and onPause, so changes made while the
        // screen is hidden do not reach it.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // findPreference returns null for a key that has no row in the XML, and null matches
        // neither branch, so such keys are ignored.
        Preference preference = findPreference(key);

        if (preference instanceof CheckBoxPreference) {
            CheckBoxPreference check = ((CheckBoxPreference) preference);
            if (check.isChecked()) {
                setPref(key,true,getContext());
            } else {
                setPref(key,false,getContext());
            }
        } else if (preference instanceof ListPreference) {
            Log.i(TAG, "ola hai cliccatoListPreference : ");
            ListPreference listPreference = ((ListPreference) preference);
            // For example, if the stored value is "30" and "30" is the third entry value, the
            // index is 2 and the third entry label becomes the summary.
            String valoreSec = sharedPreferences.getString(key,SECONDI_ATTESA_INS_MANUALE_VAL);

            int prefIndex = listPreference.findIndexOfValue(valoreSec);
            // A value that is not among the entry values gives -1, which leaves both the summary
            // and the stored value as they were.
            if (prefIndex >= 0) {
                preference.setSummary(listPreference.getEntries()[prefIndex]);
                setPref(key,listPreference.getEntryValues()[prefIndex],getContext());
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
