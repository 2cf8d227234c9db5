/*
 * Shows the privacy page: it inflates the privacy layout, applies the Titillium Web Light font to
 * its four text blocks, and makes links in the fourth block respond to taps.
 */
package it.synonor.nfccardreader.view;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.synonor.nfccardreader.R;

public class PrivacyFragment extends Fragment {


    private TextView privacy_text_01, privacy_text_02, privacy_text_03, privacy_text_04;
    private Typeface font_light, font_bold;
    private String TAG = "m.recupero";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.pagina_privacy, container, false);


        //recupero le stringhe della pagina
        privacy_text_01 = (TextView) view.findViewById(R.id.privacy_text_01);
        privacy_text_02 = (TextView) view.findViewById(R.id.privacy_text_02);
        privacy_text_03 = (TextView) view.findViewById(R.id.privacy_text_03);
        privacy_text_04 = (TextView) view.findViewById(R.id.privacy_text_04);

        //setto i font di testo
        font_light = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-Light.ttf");
        // Both fonts are read from the activity's assets, so this needs the fragment to be
        // attached when the view is created.
        font_bold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-SemiBold.ttf");

        // All four blocks get the light face.
        privacy_text_01.setTypeface(font_light);
        privacy_text_02.setTypeface(font_light);
        privacy_text_03.setTypeface(font_light);
        privacy_text_04.setTypeface(font_light);

        // Without a link movement method, links in the text are drawn but do not react to taps.
        privacy_text_04.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }


}
