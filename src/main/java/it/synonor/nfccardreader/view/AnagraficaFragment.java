/*
 * Shows the personal data read from the document chip and runs the certificate check for it.
 * onCreateView takes the shared Mrz from Eac, fills one text view per field and hides the outcome
 * controls. onStart then runs Eac.verificaDocumento on a background thread. When that ends, it
 * shows the controls and colours the status line according to
 * Eac.verificaCertificati.getEsitoFinale(). onClick either opens the store listing or shows a
 * dialog with the full verification report, which reads the same static Eac state the task fills
 * in.
 */
package it.synonor.nfccardreader.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import it.synonor.nfccardreader.R;
import it.synonor.nfccardreader.beanAndUtils.Mrz;
import it.synonor.nfccardreader.logica.Eac;

public class AnagraficaFragment extends Fragment implements View.OnClickListener{

    /**
     * Kept from getActivity() in onCreateView so the background task and the dialog code can use
     * it later without calling getActivity() again.
     */
    private Activity activity;

    private ImageView fotoDocumento;
    private TextView codice_documento,
            codice_documento_label,
            cognome,
            cognome_label,
            nome,
            nome_label,
            data_nascita,
            data_nascita_label,
            data_scadenza,
            data_scadenza_label,
            sesso,
            sesso_label,
            nazionalita,
            nazionalita_label,
            certificati,
            certificati_label;


    /**
     * Reference to the Mrz held by Eac when the view is built; the text views copy its strings
     * once and are not refreshed afterwards.
     */
    private Mrz mrz = null;

    private ImageButton btnEsito;
    private ImageView imageEsito;
    private Button btnRate;

    private Typeface font;
    /**
     * Log tag shared by every message this fragment writes.
     */
    private String TAG = "m.recupero";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.fragment_angrafica, container, false);

        activity = getActivity();
        // The typeface is loaded from the app assets each time the view is created, and then
        // applied to every label and value below.
        font = Typeface.createFromAsset(getActivity().getAssets() ,"fonts/TitilliumWeb-Light.ttf");
        fotoDocumento = (ImageView) view.findViewById(R.id.foto);

        mrz = Eac.getMrz();

        // The photo is optional; without a bitmap the image view keeps whatever the layout gives
        // it.
        if (  mrz != null &&  mrz.getFoto() != null) {
            fotoDocumento.setImageBitmap(mrz.getFoto());
        }

        codice_documento = (TextView) view.findViewById(R.id.codice_documento);
        codice_documento.setText(mrz.getIdCarta());
        codice_documento_label = (TextView) view.findViewById(R.id.codice_documento_label);

        cognome = (TextView) view.findViewById(R.id.cognome);
        cognome.setText(mrz.getCognome());
        cognome_label = (TextView) view.findViewById(R.id.cognome_label);

        nome = (TextView) view.findViewById(R.id.nome);
        nome.setText(mrz.getNome());
        nome_label = (TextView) view.findViewById(R.id.nome_label);

        data_nascita = (TextView) view.findViewById(R.id.data_nascita2);
        data_nascita.setText(mrz.getDataNascita());
        data_nascita_label = (TextView) view.findViewById(R.id.data_nascita2_label);

        data_scadenza = (TextView) view.findViewById(R.id.scadenza_documento);
        data_scadenza.setText(mrz.getDataScadenza());
        data_scadenza_label = (TextView) view.findViewById(R.id.scadenza_documento_label);

        sesso = (TextView) view.findViewById(R.id.sesso);
        sesso.setText(mrz.getSesso());
        sesso_label = (TextView) view.findViewById(R.id.sesso_label);

        nazionalita = (TextView) view.findViewById(R.id.nazionalita);
        nazionalita.setText(mrz.getCountry());
        nazionalita_label = (TextView) view.findViewById(R.id.nazionalita_label);

        certificati = (TextView) view.findViewById(R.id.verifica_certificati);
        // Placeholder text, replaced by the outcome message in onPostExecute.
        certificati.setText("Verifica in corso...");
        certificati_label = (TextView) view.findViewById(R.id.verifica_certificati_label);

        btnRate = (Button) view.findViewById(R.id.btnRate);
        btnRate.setOnClickListener(this);
        // The rate button, the report button and the outcome icon stay hidden until verification
        // finishes, so the user cannot open the report before it exists.
        btnRate.setVisibility(View.GONE);

        btnEsito = (ImageButton) view.findViewById(R.id.btnEsito);
        btnEsito.setOnClickListener(this);
        btnEsito.setVisibility(View.GONE);

        imageEsito = (ImageView) view.findViewById(R.id.imgEsito);
        imageEsito.setOnClickListener(this);
        imageEsito.setVisibility(View.GONE);

        //font default

        codice_documento.setTypeface(font);
        codice_documento_label.setTypeface(font);
        cognome.setTypeface(font);
        cognome_label.setTypeface(font);
        nome.setTypeface(font);
        nome_label.setTypeface(font);
        data_nascita.setTypeface(font);
        data_nascita_label.setTypeface(font);
        data_scadenza.setTypeface(font);
        data_scadenza_label.setTypeface(font);
        sesso.setTypeface(font);
        sesso_label.setTypeface(font);
        nazionalita.setTypeface(font);
        nazionalita_label.setTypeface(font);
        btnRate.setTypeface(font);

        certificati_label.setTypeface(font);
        certificati.setTypeface(font);

        Log.i(TAG, "onCreateView fragment anagrafica");

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new task is built on every onStart, so the verification runs again each time the
        // fragment is started after being stopped.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // onPostExecute runs on the main thread, which is why the views can be changed
                // directly here.
                Log.i(TAG, "fine processo!");
                //l'utente ora può cliccare sui bottoni
                btnRate.setVisibility(View.VISIBLE);
                btnEsito.setVisibility(View.VISIBLE);
                imageEsito.setVisibility(View.VISIBLE);

                // Outcome code 0 is the only success case. Codes 1 and 2 share the same background
                // and icon and differ only in the message. Every other value, including negatives,
                // falls into the last branch.
                if (Eac.verificaCertificati.getEsitoFinale() == 0) {
                    certificati.setBackgroundColor(Color.parseColor("#355c7d"));
                    certificati.setTextColor(Color.WHITE);
                    certificati.setText("IL DOCUMENTO E' AUTENTICO");
                    imageEsito.setImageResource(R.drawable.mini_ok_card);
                }
                else if (Eac.verificaCertificati.getEsitoFinale() == 1) {
                    certificati.setBackgroundColor(Color.parseColor("#ffa200"));
                    certificati.setTextColor(Color.WHITE);
                    certificati.setText("DOCUMENTO NON E' VERIFICABILE");
                    imageEsito.setImageResource(R.drawable.mini_error_orange_card);
                }
                else if (Eac.verificaCertificati.getEsitoFinale() == 2) {
                    certificati.setBackgroundColor(Color.parseColor("#ffa200"));
                    certificati.setTextColor(Color.WHITE);
                    certificati.setText("LA DATA DI EMISSIONE NON E' CORRETTA");
                    imageEsito.setImageResource(R.drawable.mini_error_orange_card);
                }
                else {
                    certificati.setBackgroundColor(Color.parseColor("#FF5722"));
                    certificati.setTextColor(Color.WHITE);
                    certificati.setText("IL DOCUMENTO NON E' VALIDO");
                    imageEsito.setImageResource(R.drawable.mini_error_red_card);
                }


            }

            @Override
            protected Void doInBackground(Void... params) {

                Log.i(TAG, "doInBackground....verificaSod()");

                // Any exception from the verification is printed and swallowed, so onPostExecute
                // still runs and shows whatever outcome Eac holds at that point.
                try {
                    // Runs off the main thread, with the activity passed to Eac as its context.
                    Eac.verificaDocumento(activity);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        };
        task.execute();

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnRate) {

            // The market: scheme is handled by an installed store app; adding the package name
            // makes it open this app's own listing.
            Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // With these flags the store opens as a separate document task and is not kept in the
            // history once the user leaves it.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
            }
        }

        if (v.getId() == R.id.btnEsito) {

            final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle("Verifica di autenticit\u00e0"); //set alertdialog title

            alert.setIcon(R.mipmap.ic_launcher); //set alertdialog icon

            final TextView output = new TextView(getContext());
            // The report is the toString of the shared verification object. It is wrapped in a
            // ScrollView so long reports can be read in full.
            output.setText(Eac.verificaCertificati.toString());

            ScrollView scroll = new ScrollView(getContext());
            scroll.addView(output);
            alert.setView(scroll);

            FrameLayout fl = new FrameLayout(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            params.leftMargin = 30;//left margin

            output.setLayoutParams(params);

                // The listener is empty because the AlertDialog dismisses itself when one of its
                // buttons is pressed.
                alert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
            alert.show(); //show alertdialog

        }
    }

    /**
     * Returns the text after the last dot: "scan.jpg" gives "jpg" and "a.b.png" gives "png". A
     * name with no dot comes back whole, because lastIndexOf returns -1 and the start index
     * becomes 0.
     */
    public static String getFileExt(String fileName) {
        return fileName.substring(fileName.lastIndexOf(".")+1, fileName.length());
    }

    public void messaggio(final String msg) {

        // Toasts must be shown on the UI thread, so the message is posted there. This lets the
        // method be called from any thread while the fragment is attached to an activity.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
               Toast toast = Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_LONG);
                     toast.show();
            }
        });

    }
}
