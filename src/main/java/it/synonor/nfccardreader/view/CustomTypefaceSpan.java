package it.synonor.nfccardreader.view;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Span che disegna il testo con un Typeface dato (ad esempio un font degli assets).
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface newType;

    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        newType = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applica(ds);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applica(paint);
    }

    /**
     * Measure and draw both go through here so the measured width matches the glyphs drawn with
     * newType. The family given to super never decides the font.
     */
    private void applica(Paint paint) {
        paint.setTypeface(newType);
    }
}
