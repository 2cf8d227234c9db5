/*
 * Shows the app's version name as the summary of a preference row, read once from the package
 * manager when the row is built from XML. On every bind, the title and summary are set in the
 * Titillium Web Light font.
 */
package it.synonor.nfccardreader.view;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class VersionPreference extends Preference {

    private Typeface font;

    public VersionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        PackageManager packageManager = context.getPackageManager();
        // With no package manager, the summary is not touched and keeps whatever the XML set.
        if (packageManager != null) {
            String versionNumber = null;
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                // Concatenating with an empty string turns a null versionName into the text "null"
                // rather than a null summary.
                versionNumber = packageInfo.versionName + "";
            } catch (PackageManager.NameNotFoundException ignored) {
            }

            // If the package lookup throws, versionNumber is still null here and the summary is
            // set to null.
            setSummary(versionNumber);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The font is loaded again from assets on each bind and applied to both title and summary.
        font = Typeface.createFromAsset(getContext().getAssets(), "fonts/TitilliumWeb-Light.ttf");

        TextView textView = (TextView) holder.findViewById(android.R.id.title);
        textView.setTypeface(font);

        TextView summary = (TextView) holder.findViewById(android.R.id.summary);
        summary.setTypeface(font);
      }

}
