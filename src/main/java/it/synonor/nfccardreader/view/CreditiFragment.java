/*
 * Credits page that inflates a static layout, gives its nine text views the app's light and
 * semibold fonts, and makes the links in most of them tappable. It keeps no state beyond the view
 * references, which are filled once in onCreateView.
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

public class CreditiFragment extends Fragment {

    private Typeface font_bold, font_light;

    private TextView crediti_text_01, crediti_text_02, crediti_text_03, crediti_text_04, crediti_text_05,
                     crediti_text_06, crediti_text_07, crediti_text_08, crediti_text_09;

    private String TAG = "m.recupero";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.pagina_credits, container, false);

        // Both typefaces come from the app assets; only crediti_text_01 gets the semibold one, and
        // the other eight use the light one.
        font_light = Typeface.createFromAsset(getActivity().getAssets() ,"fonts/TitilliumWeb-Light.ttf");
        font_bold = Typeface.createFromAsset(getActivity().getAssets() ,"fonts/TitilliumWeb-SemiBold.ttf");

        crediti_text_01 = (TextView) view.findViewById(R.id.crediti_text_01);
        crediti_text_02 = (TextView) view.findViewById(R.id.crediti_text_02);
        crediti_text_03 = (TextView) view.findViewById(R.id.crediti_text_03);
        crediti_text_04 = (TextView) view.findViewById(R.id.crediti_text_04);
        crediti_text_05 = (TextView) view.findViewById(R.id.crediti_text_05);
        crediti_text_06 = (TextView) view.findViewById(R.id.crediti_text_06);
        crediti_text_07 = (TextView) view.findViewById(R.id.crediti_text_07);
        crediti_text_08 = (TextView) view.findViewById(R.id.crediti_text_08);
        crediti_text_09 = (TextView) view.findViewById(R.id.crediti_text_09);

        crediti_text_01.setTypeface(font_bold);
        crediti_text_02.setTypeface(font_light);
        crediti_text_03.setTypeface(font_light);
        crediti_text_04.setTypeface(font_light);
        crediti_text_05.setTypeface(font_light);
        crediti_text_06.setTypeface(font_light);
        crediti_text_07.setTypeface(font_light);
        crediti_text_08.setTypeface(font_light);
        crediti_text_09.setTypeface(font_light);

        // LinkMovementMethod lets links inside these texts respond to taps. It is set on seven
        // views, so crediti_text_01 and crediti_text_05 keep plain text handling.
        crediti_text_06.setMovementMethod(LinkMovementMethod.getInstance());
        crediti_text_07.setMovementMethod(LinkMovementMethod.getInstance());
        crediti_text_08.setMovementMethod(LinkMovementMethod.getInstance());
        crediti_text_02.setMovementMethod(LinkMovementMethod.getInstance());
        crediti_text_03.setMovementMethod(LinkMovementMethod.getInstance());
        crediti_text_04.setMovementMethod(LinkMovementMethod.getInstance());
        crediti_text_09.setMovementMethod(LinkMovementMethod.getInstance());



        return view;
    }
}
