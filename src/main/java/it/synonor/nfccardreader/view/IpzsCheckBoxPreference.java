/*
 * A checkbox preference that draws its title and summary in the TitilliumWeb-Light asset font.
 * Every constructor but the first loads that font from the assets and ignores its Typeface
 * argument. onBindViewHolder loads it again on each bind before applying it, so the font is used
 * whichever constructor built the preference.
 */
package it.synonor.nfccardreader.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

/**
 * Classe per la personalizzazione della CheckBox pernsonalizzata
 */
public class IpzsCheckBoxPreference extends CheckBoxPreference {

    private Typeface font;

    public IpzsCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IpzsCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, Typeface font) {
        super(context, attrs, defStyleAttr, defStyleRes);

        this.font = Typeface.createFromAsset(getContext().getAssets(), "fonts/TitilliumWeb-Light.ttf");
    }

    public IpzsCheckBoxPreference(Context context, Typeface font) {
        super(context);
        this.font = Typeface.createFromAsset(getContext().getAssets(), "fonts/TitilliumWeb-Light.ttf");
    }

    public IpzsCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, Typeface font) {
        super(context, attrs, defStyleAttr);
        this.font = Typeface.createFromAsset(getContext().getAssets(), "fonts/TitilliumWeb-Light.ttf");
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        Log.i("m.recupero","entro");
        // Reloaded on every bind, so a preference built by the two-argument constructor, which
        // sets no font, still gets it.
        font = Typeface.createFromAsset(getContext().getAssets(), "fonts/TitilliumWeb-Light.ttf");

        // The bound layout must contain both the title and summary views. If either lookup returns
        // null, the setTypeface call throws.
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        titleView.setTypeface(font);
        TextView summaryView = (TextView) holder.findViewById(android.R.id.summary);
        summaryView.setTypeface(font);
    }
}
