/*
 * Collects a document number, a birth date and an expiry date for an identity card or passport,
 * checks them, and has the user confirm them against the printed document before passing them to
 * the host activity. Tapping a date field opens a spinner date picker whose result comes back
 * through onDateSet, which stores both a display text and a yyMMdd string in static fields; the
 * static corrente field tells onDateSet which of the two dates was being picked. The check button
 * runs validaCampi, stores a new Mrz in Eac.mrz, computes check digits and shows the
 * machine-readable lines as HTML in a dialog. Confirming there, or in a second dialog that lists
 * the entered values, calls enableButtonFrom2To3 on the activity captured in onAttach. The views
 * and values are static, so updateDocType and resettaCampi act on the layout inflated most
 * recently.
 */
package it.synonor.nfccardreader.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import it.synonor.nfccardreader.R;
import it.synonor.nfccardreader.activity.MainActivity;
import it.synonor.nfccardreader.beanAndUtils.AppUtil;
import it.synonor.nfccardreader.beanAndUtils.Mrz;
import it.synonor.nfccardreader.logica.Eac;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Handles its own clicks and date-picker results, so every button and date field in the layout
 * routes back into onClick or onDateSet.
 */
public class FragmentDiagnostica_2 extends Fragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener
{
    private static final String TAG = "n.verdi";

    View view;
    String myFormat = "dd MMMM yyyy";
    String formatPES = "yyMMdd";
    /**
     * Display format for the date fields, for example 7 May 2030 becomes "07 maggio 2030", then
     * upper-cased by onDateSet.
     */
    SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ITALIAN);
    /**
     * Compact year-month-day form used in the MRZ and passed on, for example 7 May 2030 becomes
     * "300507".
     */
    SimpleDateFormat sdfPES = new SimpleDateFormat(formatPES, Locale.ITALIAN);

    /**
     * Static so that the static resettaCampi can reach them; they are null until onCreateView
     * runs, so updateDocType and resettaCampi must not be called before then.
     */
    public static TextView data_scadenza;
    public static TextView data_nascita;
    public static EditText numero_documento;
    private TextView numero_documento_label;
    private TextView data_scadenza_label;
    private TextView data_nascita_label;
    private ImageButton help1;
    private ImageButton help2;
    private ImageButton help3;

    public TextView mrzTextView1;
    public TextView mrzTextView2;
    public TextView mrzTextView3;
    private ImageView documentImage;

    private ImageButton resetButton;
    private ImageButton checkCardButton;

    /**
     * Set only through updateDocType; 'C' and 'P' select the card or passport MRZ layout on check,
     * and the help dialog treats any value other than 'C' as a passport.
     */
    private static char docType;
    private static String numeroDocumento;
    /**
     * Filled by onDateSet in yyMMdd form and cleared to "" by resettaCampi; these are the values
     * given to Mrz, to the check digits and to the callback.
     */
    public static String dataNascitaString = "";
    public static String dataScadenzaString = "";
    private static String dataDiNascita;
    private static String dataDiScadenza;
    /**
     * Last picked dates, used by validaCampi and as the picker's starting date; resettaCampi does
     * not clear them, so a picker reopened after a reset starts on the previous choice.
     */
    private static Date dataScadenzaDate;
    private static Date dataNascitaDate;

    private Typeface font;

    /**
     * HTML text for the three MRZ rows, rebuilt on each successful check and kept between checks.
     */
    private String mrzStringLine1 = "";
    private String mrzStringLine2 = "";
    private String mrzStringLine3 = "";

    /**
     * 1 while the expiry picker is open, 2 while the birth picker is open; onDateSet reads it to
     * know which field to fill.
     */
    public static Integer corrente;

    Mrz mrz;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container.
        view = inflater.inflate(R.layout.fragment_diag2, container, false);
        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-Light.ttf");

        numero_documento = (EditText) view.findViewById(R.id.numero_documento);
        // The AllCaps filter upper-cases typed letters; the check step upper-cases again in case
        // text arrived another way.
        numero_documento.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        numero_documento_label = (TextView) view.findViewById(R.id.numero_documento_label);
        // Each freshly inflated layout starts with empty fields, replacing whatever the static
        // views held before.
        numero_documento.setText("");

        data_scadenza = (TextView) view.findViewById(R.id.data_scadenza);
        data_scadenza_label = (TextView) view.findViewById(R.id.data_scadenza_label);
        data_scadenza.setText("");

        data_nascita = (TextView) view.findViewById(R.id.data_nascita);
        data_nascita_label = (TextView) view.findViewById(R.id.data_nascita_label);
        data_nascita.setText("");

        numero_documento.setTypeface(font);
        numero_documento_label.setTypeface(font);
        data_scadenza.setTypeface(font);
        data_scadenza_label.setTypeface(font);
        data_nascita.setTypeface(font);
        data_nascita_label.setTypeface(font);

        help1 = (ImageButton) view.findViewById(R.id.help1);
        help2 = (ImageButton) view.findViewById(R.id.help2);
        help3 = (ImageButton) view.findViewById(R.id.help3);

        documentImage = (ImageView) view.findViewById(R.id.card_image);

        help1.setOnClickListener(this);
        help2.setOnClickListener(this);
        help3.setOnClickListener(this);

        data_nascita.setOnClickListener(this);
        data_scadenza.setOnClickListener(this);

        resetButton = (ImageButton) view.findViewById(R.id.reset_button);
        checkCardButton = (ImageButton) view.findViewById((R.id.check_card_button));

        resetButton.setOnClickListener(this);
        checkCardButton.setOnClickListener(this);

        return view;
    }

    /**
     * Returns a new fragment with no arguments set on it.
     */
    public static FragmentDiagnostica_2 nuovaIstanza(){
        FragmentDiagnostica_2 f = new FragmentDiagnostica_2();
        Bundle bl = new Bundle();
        return f;
    }

    /**
     * Changes the layout used by the next check and help dialog, and clears the inputs so values
     * entered for one document type are not reused for the other.
     */
    public static void updateDocType(char tipoDoc ) {
        docType = tipoDoc;
        resettaCampi();
    }

    @Override
    public void onClick(View v) {

        final MainActivity activity = (MainActivity) getActivity();

        // Any exception while handling a click, such as a missing dialog view, is printed and the
        // click is otherwise dropped.
        try {
            if (v.getId() == data_scadenza.getId()) {

                // Must be set before the picker opens, because onDateSet is called later and
                // relies on it.
                corrente = 1;
                int giorno = 1;
                int mese = Calendar.JANUARY;
                int anno = 2010;
                if (dataScadenzaDate != null) {
                    // DateFormat "MM" gives 1–12 but the picker takes Calendar's 0–11 months, so
                    // one is subtracted; 15 March 2025 gives "03", so mese becomes 2.
                    giorno = Integer.parseInt((String) DateFormat.format("dd", dataScadenzaDate));
                    mese = Integer.parseInt((String) DateFormat.format("MM", dataScadenzaDate)) - 1;
                    anno = Integer.parseInt((String) DateFormat.format("yyyy", dataScadenzaDate));
                }

                // Expiry dates are limited to 1 January 2010 through the same day fifty years from
                // today.
                new SpinnerDatePickerDialogBuilder()
                        .context(getContext())
                        .callback(this)
                        .defaultDate(anno, mese, giorno)
                        .maxDate(Calendar.getInstance().get(Calendar.YEAR) + 50, Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
                        .minDate(2010, Calendar.JANUARY, 1)
                        .build()
                        .show();

            } else if (v.getId() == data_nascita.getId()) {

                corrente = 2;
                int giorno = 1;
                int mese = Calendar.JANUARY;
                // Without an earlier choice the birth picker starts on 1 January 1990.
                int anno = 1990;
                if (dataNascitaDate != null) {
                    giorno = Integer.parseInt((String) DateFormat.format("dd", dataNascitaDate));
                    mese = Integer.parseInt((String) DateFormat.format("MM", dataNascitaDate)) - 1;
                    anno = Integer.parseInt((String) DateFormat.format("yyyy", dataNascitaDate));
                }
                // Birth dates are limited to 1 January 1900 through today.
                new SpinnerDatePickerDialogBuilder()
                        .context(getContext())
                        .callback(this)
                        .defaultDate(anno, mese, giorno)
                        .maxDate(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
                        .minDate(1900, Calendar.JANUARY, 1)
                        .build()
                        .show();

            } else if(v.getId() == help1.getId()) {


                showHelpDialog("numero");

            } else if (v.getId() == help2.getId()) {

                showHelpDialog("nascita");

            } else if (v.getId() == help3.getId()) {

                showHelpDialog("scadenza");

            } else if (v.getId() == R.id.reset_button) {

                // Empties the three inputs and the two yyMMdd strings, leaving the picked Date
                // objects and docType in place.
                resettaCampi();

            } else if (v.getId() == R.id.check_card_button) {

                // Only valid input builds an MRZ; otherwise a toast explains the rules.
                if(validaCampi()) {

                    // Kept in a static field because the dialog listeners read it later, after
                    // this method has returned.
                    numeroDocumento = numero_documento.getText().toString().toUpperCase().trim();
                    //controllo i campi, contruisco la mrz e l'immagine corrispondente

                    Eac.mrz = new Mrz(numeroDocumento, dataNascitaString, dataScadenzaString);
                    // In the MRZ the number fills its 9-character field, padded with '<'.
                    String numeroMrz = Eac.mrz.getIdCartaMrz();

                    // Each result byte is later cast to char, so it is shown as the character with
                    // that code in the MRZ text.
                    byte cdCarta = AppUtil.checkdigit(numeroMrz.getBytes());
                    byte cdDataN = AppUtil.checkdigit(dataNascitaString.getBytes());
                    byte cdDataS = AppUtil.checkdigit(dataScadenzaString.getBytes());
                    // The composite digit is computed over number, its digit, birth date, its
                    // digit, expiry date and its digit joined in that order; with a nine-character
                    // number field and six-character dates that is 9+1+6+1+6+1 = 24 bytes.
                    byte[] checkComplessivo = AppUtil.appendByte(AppUtil.appendByteArray(AppUtil.appendByte(AppUtil.appendByteArray(AppUtil.appendByte(numeroMrz.getBytes(), cdCarta), dataNascitaString.getBytes()), cdDataN), dataScadenzaString.getBytes()), cdDataS);
                    byte cdComplessivo = AppUtil.checkdigit(checkComplessivo);

                    char cd1 = (char) cdCarta;
                    char cd2 = (char) cdDataN;
                    char cd3 = (char) cdDataS;
                    // A fixed character written just before the composite digit in the passport
                    // layout only.
                    char cd4 = '0';

                    char cd5 = (char) cdComplessivo;
                    // Only 'C' and 'P' give an image and MRZ rows here; for any other docType the
                    // id stays 0 and the rows keep what the previous check built.
                    int idImmagine = 0;

                    if(docType == 'C') {
                        idImmagine = R.drawable.card_example;
                        // '<' is written as "&lt;" because these strings go through Html.fromHtml.
                        // A bare '<' would be read as the start of a tag and dropped, while the
                        // font tags must stay real markup to colour the check digits.
                        mrzStringLine1 = docType + "&lt;ITA" + numeroMrz.replace("<", "&lt;") + "<font color='#355c7d'><b>" + cd1 + "</b></font>&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;";
                        // Second card row: birth date, its digit, a fixed 'X', expiry date, its
                        // digit, "ITA", filler and the composite digit, with each digit coloured
                        // and bold.
                        mrzStringLine2 = dataNascitaString + "<font color='#355c7d'><b>" + cd2 + "</b></font>X" + dataScadenzaString + "<font color='#355c7d'><b>" + cd3 + "</b></font>ITA&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;<font color='#355c7d'><b>" + cd5 + "</b></font>";
                        // The name row uses placeholder words, since this screen asks for no name.
                        mrzStringLine3 = "COGNOME&lt;&lt;NOME&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;";
                    } else if (docType == 'P') {
                        // Passport layout has two rows: placeholder name on row two, data on row
                        // three, and row one left empty.
                        idImmagine = R.drawable.pass_example;
                        mrzStringLine2 = "P&lt;ITACOGNOME&lt;NOME&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;";
                        // Passport data row: number, its digit, "ITA", birth date and digit, 'X',
                        // expiry date and digit, filler, the fixed cd4 and the composite digit;
                        // digits are coloured but not bold here.
                        mrzStringLine3 = numeroMrz.replace("<", "&lt;") + "<font color='#355c7d'>" + cd1 + "</font>ITA" + dataNascitaString + "<font color='#355c7d'>" + cd2 + "</font>X" + dataScadenzaString + "<font color='#355c7d'>" + cd3 + "</font>&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;&lt;" + cd4 + "<font color='#355c7d'>" + cd5 + "</font>";
                        mrzStringLine1 = "";
                    }

                    // First confirmation: the user compares the coloured check digits with the
                    // printed document.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setPositiveButton("Si, i dati corrispondono", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A match reports the data with conferma true and then clears the
                            // inputs for the next document.
                            mCallback.enableButtonFrom2To3(docType, numeroDocumento, dataNascitaString, dataScadenzaString, true);
                            resettaCampi();
                        }
                    }).setNegativeButton("No, i dati non corrispondono", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // When the digits do not match, a second dialog asks the user to
                            // compare the entered values themselves.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setPositiveButton("Si, i dati corrispondono", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Here a match reports the data with conferma false and leaves
                                    // the inputs filled.
                                    mCallback.enableButtonFrom2To3(docType, numeroDocumento, dataNascitaString, dataScadenzaString, false);
                                }
                            }).setNegativeButton("No, i dati non corrispondono", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A second mismatch only shows a toast, leaving the inputs for
                                    // the user to correct.
                                    messaggio("Correggi i dati");
                                }
                            });

                            final AlertDialog dialogConferma = builder.create();
                            LayoutInflater inflater = getActivity().getLayoutInflater();
                            View dialogLayout = inflater.inflate(R.layout.document_confirm_dialog, null);
                            dialogConferma.setView(dialogLayout);
                            // Window features must be requested before show installs the dialog's
                            // content.
                            dialogConferma.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            TextView textView = new TextView(getContext());
                            textView.setText("Verifica che i dati qui mostrati siano gli stessi stampati sulla carta");
                            textView.setTextColor(Color.parseColor("#355c7d"));
                            textView.setGravity(Gravity.CENTER);
                            textView.setTypeface(font);
                            textView.setTextSize(20);
                            dialogConferma.setCustomTitle(textView);

                            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                            lp.copyFrom(dialogConferma.getWindow().getAttributes());
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            // Shown first because the buttons and inflated views exist only after
                            // show, and the width set below is applied to the live window.
                            dialogConferma.show();
                            dialogConferma.getWindow().setAttributes(lp);
                            dialogConferma.getWindow().setBackgroundDrawableResource(android.R.color.white);

                            Button nbutton = dialogConferma.getButton(DialogInterface.BUTTON_NEGATIVE);
                            nbutton.setTextColor(Color.parseColor("#ef3159"));
                            Button pbutton = dialogConferma.getButton(DialogInterface.BUTTON_POSITIVE);
                            pbutton.setTextColor(Color.parseColor("#355c7d"));

                            TextView nDoc = (TextView) dialogConferma.findViewById(R.id.doc);
                            TextView dataNas = (TextView) dialogConferma.findViewById(R.id.nas);
                            TextView dataScad = (TextView) dialogConferma.findViewById(R.id.scad);
                            // Shows the display texts as typed and picked, not the yyMMdd strings
                            // used in the MRZ.
                            nDoc.setText(Html.fromHtml("NUMERO DOCUMENTO: <b>" + numero_documento.getText() + "</b>"), TextView.BufferType.SPANNABLE);
                            dataNas.setText(Html.fromHtml("DATA DI NASCITA: <b>" + data_nascita.getText() + "</b>"), TextView.BufferType.SPANNABLE);
                            dataScad.setText(Html.fromHtml("DATA DI SCADENZA: <b>" + data_scadenza.getText() + "</b>"), TextView.BufferType.SPANNABLE);
                            nDoc.setTypeface(font);
                            dataNas.setTypeface(font);
                            dataScad.setTypeface(font);

                            dialogConferma.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                }
                            });
                        }
                    });

                    // Built after both listeners are attached, so the second dialog is only
                    // created when the user answers no.
                    final AlertDialog dialog = builder.create();
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View dialogLayout = inflater.inflate(R.layout.document_dialog, null);
                    dialog.setView(dialogLayout);
                    // Same no-title request as the second dialog, placed before show for the same
                    // reason.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    TextView textView = new TextView(getContext());
                    textView.setText(Html.fromHtml("Confronta i caratteri evidenziati in<b> BLU </b>nell'immagine sottostante e verifica che corrispondano ai dai sulla carta"), TextView.BufferType.SPANNABLE);
                    textView.setTextColor(Color.parseColor("#355c7d"));
                    textView.setGravity(Gravity.CENTER);
                    textView.setTypeface(font);
                    textView.setTextSize(20);
                    dialog.setCustomTitle(textView);

                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    // As in the second dialog, show must precede getButton, setAttributes and the
                    // findViewById calls below.
                    dialog.show();
                    dialog.getWindow().setAttributes(lp);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.white);

                    Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    nbutton.setTextColor(Color.parseColor("#ef3159"));
                    Button pbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    pbutton.setTextColor(Color.parseColor("#355c7d"));

                    // These views belong to the dialog layout; documentImage is reassigned here,
                    // replacing the reference taken in onCreateView.
                    mrzTextView1 = (TextView) dialog.findViewById(R.id.mrz_line_1);
                    mrzTextView2 = (TextView) dialog.findViewById(R.id.mrz_line_2);
                    mrzTextView3 = (TextView) dialog.findViewById(R.id.mrz_line_3);
                    documentImage = (ImageView) dialog.findViewById(R.id.card_image);

                    documentImage.setImageResource(idImmagine);
                    // Html.fromHtml turns the escaped filler into literal '<' and the font tags
                    // into coloured spans.
                    mrzTextView1.setText(Html.fromHtml(mrzStringLine1), TextView.BufferType.SPANNABLE);
                    mrzTextView2.setText(Html.fromHtml(mrzStringLine2), TextView.BufferType.SPANNABLE);
                    mrzTextView3.setText(Html.fromHtml(mrzStringLine3), TextView.BufferType.SPANNABLE);

                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                        }
                    });
                } else {
                    // Shown when validaCampi returns false for any reason, including a missing
                    // date.
                    messaggio("Dati non conformi: Il numero documento deve avere 8 o 9 caratteri, la data di scandenza deve essere maggiore della data di nascita.");
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Set in onAttach and cleared in onDetach; the confirm buttons call it, so it must be non-null
     * while a dialog can be answered.
     */
    CheckDigitChecked mCallback;

    // Container Activity e Fragment devono implementare questa interfaccia
    public interface CheckDigitChecked {
        // Callback per passare l'evento all'activity
        public void enableButtonFrom2To3(char docType, String numeroDocumento, String dataNascita, String dataScadenza, Boolean conferma);
    }

    /**
     * Shows an example picture that points out where a field is printed on the document; tipoHelp
     * is one of "numero", "nascita" or "scadenza", compared ignoring case, and any other value
     * leaves the picture and the "HELP" title unchanged.
     */
    private void showHelpDialog(String tipoHelp) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setPositiveButton("CHIUDI", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final AlertDialog dialogHelp = builder.create();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.document_example_dialog, null);
        dialogHelp.setView(dialogLayout);
        dialogHelp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView textView = new TextView(getContext());
        textView.setText("HELP");
        textView.setTextColor(Color.parseColor("#355c7d"));
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(font);
        textView.setTextSize(20);
        dialogHelp.setCustomTitle(textView);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialogHelp.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Shown before reading the button and image view, which exist only after show.
        dialogHelp.show();
        dialogHelp.getWindow().setAttributes(lp);
        dialogHelp.getWindow().setBackgroundDrawableResource(android.R.color.white);

        Button pbutton = dialogHelp.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(Color.parseColor("#355c7d"));

        ImageView img = (ImageView) dialogHelp.findViewById(R.id.doc_example_image);
        Resources resources = getResources();

        // Card pictures are used only for 'C'; every other docType, including an unset one, gets
        // the passport pictures.
        if(docType == 'C') {

            if (tipoHelp.equalsIgnoreCase("numero")) {
                // The title view was already handed to the dialog, so changing its text after show
                // still updates the visible title.
                textView.setText("Numero documento");
                img.setImageDrawable(resources.getDrawable(R.drawable.cie_numero));
            } else if(tipoHelp.equalsIgnoreCase("nascita")) {
                textView.setText("Data di nascita");
                img.setImageDrawable(resources.getDrawable(R.drawable.cie_data));
            } else if(tipoHelp.equalsIgnoreCase("scadenza")){
                textView.setText("Data di scadenza");
                img.setImageDrawable(resources.getDrawable(R.drawable.cie_scadenza));
            }
        } else {

            if (tipoHelp.equalsIgnoreCase("numero")) {
                textView.setText("Numero documento");
                img.setImageDrawable(resources.getDrawable(R.drawable.pe_numero));
            } else if(tipoHelp.equalsIgnoreCase("nascita")) {
                textView.setText("Data di nascita");
                img.setImageDrawable(resources.getDrawable(R.drawable.pe_nascita));
            } else if(tipoHelp.equalsIgnoreCase("scadenza")){
                textView.setText("Data di scadenza");
                img.setImageDrawable(resources.getDrawable(R.drawable.pe_scadenza));
            }
        }

        dialogHelp.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement CheckDigitChecked, because the confirm buttons
            // report through mCallback.
            mCallback = (CheckDigitChecked) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement CheckDigitChecked");
        }
    }

    @Override
    public void onDetach() {
        // Dropped so the fragment no longer holds the activity once detached.
        mCallback = null;
        super.onDetach();
        Log.i("l.neri", "onDetach");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Returns true only when all three fields have text, the trimmed number has 7 to 9 characters,
     * expiry is after birth and birth is before now.
     */
    private boolean validaCampi() {

        boolean validazione = false;

        try {
            if ((!TextUtils.isEmpty(data_nascita.getText())) && (!TextUtils.isEmpty(data_scadenza.getText())) && (!TextUtils.isEmpty(numero_documento.getText()))) {
                String numDoc = numero_documento.getText().toString().trim();
                if (!numDoc.equals("")) {
                    // For example "AB1234567" (9) and "AB12345" (7) pass, while "AB12" fails.
                    if (numDoc.length() <= 9 && numDoc.length() >= 7) {

                        Date adesso = Calendar.getInstance().getTime();
                        // A null date throws here; the exception is caught and the method returns
                        // false.
                        if (dataScadenzaDate.after(dataNascitaDate)) {
                            if (dataNascitaDate.before(adesso)) {
                                validazione = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return validazione;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        // Built on each call; the picker's numbers are turned into a Date by formatting and
        // parsing them.
        SimpleDateFormat formatoGiornoMeseAnno = new SimpleDateFormat("dd/MM/yyyy");
        Date d1 = null;

        try {
            // The picker's month is 0-based, so one is added; year 2030, month 4, day 7 gives
            // "7/5/2030", which the parser reads as 7 May 2030.
            d1 = formatoGiornoMeseAnno.parse(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);

            // corrente is unboxed here, so it must have been set by onClick before the picker
            // reports; any value other than 1 or 2 leaves both dates unchanged.
            if (corrente == 1) {
                data_scadenza.setText(sdf.format(d1).toUpperCase());
                dataScadenzaString = sdfPES.format(d1);
                dataScadenzaDate = d1;
            } else if (corrente == 2) {
                data_nascita.setText(sdf.format(d1).toUpperCase());
                dataNascitaString = sdfPES.format(d1);
                dataNascitaDate = d1;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static so updateDocType can call it; it touches only the static views, which must already be
     * inflated.
     */
    public static void resettaCampi() {
        data_nascita.setText("");
        data_scadenza.setText("");
        numero_documento.setText("");
        dataScadenzaString = "";
        dataNascitaString = "";
    }

    /**
     * Long toast shown on the fragment's current context, used for validation and correction
     * messages.
     */
    public void messaggio(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
    }
}
