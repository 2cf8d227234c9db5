/*
 * Shows the last step of a card diagnosis: an image and a label give the result of the card read
 * and of the certificate check, and two buttons open a report dialog or go back home. The result
 * arrives through the static updateNFC, which stores it in static fields and updates views that
 * onCreateView also keeps in static fields. So the fragment's view must have been created before a
 * result is pushed. onClick later reads the stored result to build the report text, and the home
 * button hands over to MainActivity.vaiHome.
 */
package it.synonor.nfccardreader.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import it.synonor.nfccardreader.R;
import it.synonor.nfccardreader.activity.MainActivity;
import it.synonor.nfccardreader.logica.Eac;

public class FragmentDiagnostica_4 extends Fragment implements View.OnClickListener {
    View view;


    private ProgressDialog mProgress = null;
    /**
     * Static so that the static updateNFC can reach the views of whichever instance last ran
     * onCreateView.
     */
    private static TextView certificati_label;

    private static char docType;
    private static Boolean risultato;
    private static String verboseTestNFC;
    private static String risultatoNFC;
    /**
     * Certificate outcome code: 0, 1, 2 and 3 each pick a different label in updateNFC.
     */
    private static int risultatoCertificati;

    private static Button btnReport;
    private static Button btnTermina;
    private static ImageView resultImage;
    private static ImageView imgEsito;

    private static String verificaCert = "";

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.fragment_diag4, container, false);
        resultImage = view.findViewById(R.id.resultImage);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-Light.ttf");

        btnReport = view.findViewById(R.id.btnReport);
        btnReport.setOnClickListener(this);
        btnReport.setTypeface(font);
        btnTermina = view.findViewById(R.id.btnTermina);
        btnTermina.setOnClickListener(this);
        btnTermina.setTypeface(font);


        certificati_label = view.findViewById(R.id.verifica_certificati_label);
        // This placeholder stays until updateNFC replaces or clears it.
        certificati_label.setText("Verifica di autenticità in corso...");
        imgEsito = view.findViewById(R.id.imgEsito);
        // Hidden at start and made visible only for certificate code 1.
        imgEsito.setVisibility(View.GONE);
        return view;
    }

    public static FragmentDiagnostica_4 nuovaIstanza() {
        FragmentDiagnostica_4 f = new FragmentDiagnostica_4();
        Bundle args = new Bundle();
        return f;
    }

    /**
     * Stores the result for the report dialog, then chooses image and label. It throws if result
     * is null, when unboxed, or if called before onCreateView has set the static views. With a
     * true result and a code outside 0 to 3, such as 4, no branch matches and the views keep their
     * current state.
     */
    public static void updateNFC(char tipocarta, Boolean result, String resultString, String verbose, int resultCertificati, String verificaCertificati) {
        //risultato per carta
        docType = tipocarta;
        risultato = result;
        verboseTestNFC = verbose;
        risultatoNFC = resultString;
        verificaCert = verificaCertificati;
        risultatoCertificati = resultCertificati;
        // A failed read shows the error card and an empty label, whatever the certificate code.
        if (!risultato) {
            resultImage.setImageResource(R.drawable.error_card);
            certificati_label.setText("");
            certificati_label.setText("");
        } else if (risultato && resultCertificati == 0) {
            resultImage.setImageResource(R.drawable.ok_card);
            certificati_label.setText("");
            // With code 0 there is nothing left to report, so the report button is hidden.
            btnReport.setVisibility(View.INVISIBLE);
            certificati_label.setText("IL DOCUMENTO E' AUTENTICO E FUNZIONANTE");
        } else if (risultato && resultCertificati == 1) {
            resultImage.setImageResource(R.drawable.ok_card);
            imgEsito.setVisibility(View.VISIBLE);
            // Code 1 means the read worked but authenticity is unknown, shown in orange with
            // imgEsito visible.
            certificati_label.setText("IL DOCUMENTO FUNZIONA CORRETTAMENTE MA NON E' STATO POSSIBILE VERIFICARNE L'AUTENTICITA'");
            certificati_label.setTextColor(Color.parseColor("#ffa200"));
        } else if (risultato && resultCertificati == 2) {
            resultImage.setImageResource(R.drawable.error_card);
            certificati_label.setText("LA DATA DI EMISSIONE NON E' CORRETTA");
            certificati_label.setTextColor(Color.parseColor("#ffa200"));
        } else if (risultato && resultCertificati == 3) {
            resultImage.setImageResource(R.drawable.error_card);
            certificati_label.setText("IL DOCUMENTO NON E' VALIDO");
            certificati_label.setTextColor(Color.parseColor("#FF5722"));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i("m.recupero", "onDetach");
    }

    public void onPause() {
        super.onPause();
    }

    public void onClick(View v) {

        try {

            if (v.getId() == btnReport.getId()) {

                final AlertDialog.Builder report = new AlertDialog.Builder(getContext());
                report.setTitle("Verifica del documento");
                report.setIcon(R.mipmap.ic_launcher);

                TextView output = new TextView(getContext());

                // Report text: on success it is risultatoNFC, then a blank line, then
                // Eac.verificaCertificati, or that text alone when risultatoNFC is empty. On
                // failure it is only risultatoNFC. A null risultato or risultatoNFC throws here
                // and is caught below.
                if (risultato) {
                    if (risultatoNFC.length() > 0) {
                        output.setText(risultatoNFC + "\n\n" + Eac.verificaCertificati.toString());

                    } else {
                        output.setText(Eac.verificaCertificati.toString());
                    }
                } else {
                    output.setText(risultatoNFC);
                }


                ScrollView scroll = new ScrollView(getContext());
                // The text sits in a ScrollView so that long reports stay readable inside the
                // dialog.
                scroll.addView(output);

                report.setView(scroll);

                new FrameLayout(getActivity());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );
                params.leftMargin = 30;

                output.setLayoutParams(params);
                // The close button has no action beyond the dialog's default dismissal.
                report.setPositiveButton("CHIUDI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                Log.i("m.recupero", "Report errori disabilitato ");
                report.show();
            }

            else if (v.getId() == btnTermina.getId()) {
             tornaHome();
            }


        } catch (Exception exc) {
            // Any failure while building the dialog or navigating is only printed, so the click
            // has no visible effect.
            exc.printStackTrace();
        }
    }



    private void tornaHome(){
        ((MainActivity) getActivity()).vaiHome();
    }


    private void inviaDiagnosi() {

        Log.i("m.recupero", "Report errori disabilitato");

    }

    public void messaggio(final String msg) {
        // Posted to the UI thread so the toast can be requested from any thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
