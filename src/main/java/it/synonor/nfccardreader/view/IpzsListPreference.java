/*
 * Renders a list preference whose title and summary use the Titillium Web Light font asset, and
 * whose title can wrap. The font field is filled in three of the constructors, and filled again on
 * every bind, so whichever constructor built the object the typeface is in place when the row is
 * drawn.
 */
package it.synonor.nfccardreader.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class IpzsListPreference extends ListPreference {

    private Typeface font;

    public IpzsListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IpzsListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, Typeface font) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.font = Typeface.createFromAsset(getContext().getAssets(), "fonts/TitilliumWeb-Light.ttf");
    }

    public IpzsListPreference(Context context, Typeface font) {
        super(context);
        this.font = Typeface.createFromAsset(getContext().getAssets(), "fonts/TitilliumWeb-Light.ttf");
    }

    public IpzsListPreference(Context context, AttributeSet attrs, int defStyleAttr, Typeface font) {
        super(context, attrs, defStyleAttr);
        this.font = Typeface.createFromAsset(getContext().getAssets(), "fonts/TitilliumWeb-Light.ttf");
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Loading here on every bind means the two-argument constructor, which never sets the
        // field, still has a typeface to apply.
        font = Typeface.createFromAsset(getContext().getAssets(), "fonts/TitilliumWeb-Light.ttf");

        // The title is switched from the single-line default so long labels wrap onto at most
        // three lines before being cut.
        TextView textView = (TextView) holder.findViewById(android.R.id.title);
        textView.setTypeface(font);
        textView.setSingleLine(false);
        textView.setMaxLines(3);

        // The summary gets the same font but keeps its default line settings.
        TextView summary = (TextView) holder.findViewById(android.R.id.summary);
        summary.setTypeface(font);
    }
}
