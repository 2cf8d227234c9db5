/*
 * Declares the style codes, summary setter and context access that a styled preference row
 * exposes.
 */
package it.synonor.nfccardreader.view;

import android.content.Context;

public interface PreferenceStyle {

    /**
     * The codes step by ten, from 0 (disabled) up to 50 (summary warning).
     */
    int STYLE_DISABLED =      0x0;
    int STYLE_NORMAL =        0xa;
    int STYLE_ALARMED =       0x14;
    int STYLE_WARNING =       0x1e;
    int STYLE_SUMMARY_ALARM = 0x28;
    int STYLE_SUMMARY_WARNING = 0x32;

    void setSummary(CharSequence text);

    void setStyle(int style);

    Context getContext();
}
