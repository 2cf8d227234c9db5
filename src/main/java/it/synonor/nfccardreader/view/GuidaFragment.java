/*
 * Inflates the static guide page and gives its three text views fonts loaded from the app assets.
 * The first gets the semibold face and the others get the light one. The third view also gets link
 * handling.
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

/**
 * Pagina statica della guida: tre testi nel font Light, il primo in SemiBold come titolo.
 */
public class GuidaFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pagina_guida, container, false);

        // Both typefaces are rebuilt from assets on every view creation. They need an attached
        // activity, because getActivity supplies the asset manager.
        Typeface font_light = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-Light.ttf");
        Typeface font_bold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-SemiBold.ttf");

        ((TextView) view.findViewById(R.id.guida_text_01)).setTypeface(font_bold);
        ((TextView) view.findViewById(R.id.guida_text_02)).setTypeface(font_light);
        TextView guida_text_03 = (TextView) view.findViewById(R.id.guida_text_03);
        guida_text_03.setTypeface(font_light);
        // Without LinkMovementMethod, links in this text would be drawn but would not respond to
        // taps.
        guida_text_03.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }
}
