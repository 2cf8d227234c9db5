/*
 * Runs the NFC step of a document diagnostic. updateCheckDigit takes the document data from an
 * earlier step, hides the step rows, shows a waiting image and starts a one-second timer that
 * offers to cancel after maxSecondiAttesa ticks. When reader mode delivers a tag, onTagDiscovered
 * logs the MRZ check digits and runs an EacListener. The EacListener reports each stage through
 * the callback methods, which close one row of the seven-row progress display and open the next.
 * On success the document is verified in an AsyncTask; the outcome, or a failure, goes to the host
 * through NFCTested together with an accumulated verbose log. Nearly all views and state are
 * static, so the static methods work only after onCreateView has filled those fields.
 */
package it.synonor.nfccardreader.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.synonor.nfccardreader.R;
import it.synonor.nfccardreader.activity.MainActivity;
import it.synonor.nfccardreader.beanAndUtils.AppUtil;
import it.synonor.nfccardreader.beanAndUtils.Mrz;
import it.synonor.nfccardreader.beanAndUtils.Progressione;
import it.synonor.nfccardreader.logica.Eac;
import it.synonor.nfccardreader.logica.EacListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the reader-mode callback and as the EacCallbackManager that receives stage reports
 * from EacListener; its onClick body is empty.
 */
public class FragmentDiagnostica_3 extends Fragment implements View.OnClickListener, NfcAdapter.ReaderCallback, EacCallbackManager {

    /**
     * Shared by the timeout dialog buttons, onTagDiscovered and nfcDialogTimer, each of which
     * cancels it; a cancelled Timer cannot be rescheduled, so avviaTimerSecPassati creates a new
     * one.
     */
    public static Timer timerSecPassati = null;
    /**
     * Rows 1 to 7 share one pattern: progressBarN spins while a stage runs, then it is hidden and
     * imageN appears, with labelN holding the stage text.
     */
    private static ProgressBar progressBar1 = null;
    private static ProgressBar progressBar2 = null;
    private static ProgressBar progressBar3 = null;
    private static ProgressBar progressBar4 = null;
    private static ProgressBar progressBar5 = null;
    private static ProgressBar progressBar6 = null;
    private static ProgressBar progressBar7 = null;
    private static ImageView image1 = null;
    private static ImageView image2 = null;
    private static ImageView image3 = null;
    private static ImageView image4 = null;
    private static ImageView image5 = null;
    private static ImageView image6 = null;
    private static ImageView image7 = null;
    private static TextView label1 = null;
    private static TextView label2 = null;
    private static TextView label3 = null;
    private static TextView label4 = null;
    private static TextView label5 = null;
    private static TextView label6 = null;
    private static TextView label7 = null;
    private static Mrz mrz = null;
    private static ImageView sfondo = null;
    /**
     * Ticks since the timer started, changed only on the UI thread; it is compared to
     * maxSecondiAttesa by equality, so a value already past the limit never triggers the prompt.
     */
    private static int secondiPassati = 0;
    private static int maxSecondiAttesa = 20;
    /**
     * Built once in onCreateView and shown by nfcDialogTimer when the wait runs out.
     */
    private static AlertDialog alert = null;
    /**
     * Log text handed to the result. onCreateView overwrites it, later steps append to it, and
     * callbackConnectionLost empties it.
     */
    private static String VerboseModeTesting = "";
    private static String numeroDocumento;
    private static String dataDiNascita;
    private static String dataDiScadenza;
    /**
     * Unboxed in onTagDiscovered, so updateCheckDigit must have set it before a tag is read.
     */
    private static Boolean isMrzPassed;
    private static char docType;
    /**
     * Starts true; the cancel and error paths set it false, and the success path sets it true
     * again.
     */
    private static Boolean NFCTestResult = true;
    private static String NFCTestResultString = "";
    NfcManager manager;
    NfcAdapter nfcAdapter;
    Activity activity;
    EditText txtInfo;

    /**
     * Host activity cast in onAttach and cleared in onDetach.
     */
    NFCTested mCallback;

    /**
     * Static so the static timer task can reach the Activity through the view's context.
     */
    static View view;

    /**
     * Returns a fragment with no arguments set; the document data arrives later through
     * updateCheckDigit.
     */
    public static FragmentDiagnostica_3 nuovaIstanza() {
        FragmentDiagnostica_3 fragment = new FragmentDiagnostica_3();
        Bundle args = new Bundle();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the background verification in callbackConnectionClosedWithSuccess, which needs
        // an Activity off the UI thread.
        activity = getActivity();
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_diag3, container, false);

        txtInfo = view.findViewById(R.id.txtInfo);

        // Views go into static fields so static methods such as updateCheckDigit and the timer can
        // update them without an instance.
        progressBar1 = view.findViewById(R.id.progress1);
        progressBar2 = view.findViewById(R.id.progress2);
        progressBar3 = view.findViewById(R.id.progress3);
        progressBar4 = view.findViewById(R.id.progress4);
        progressBar5 = view.findViewById(R.id.progress5);
        progressBar6 = view.findViewById(R.id.progress6);
        progressBar7 = view.findViewById(R.id.progress7);
        image1 = view.findViewById(R.id.image1);
        image2 = view.findViewById(R.id.image2);
        image3 = view.findViewById(R.id.image3);
        image4 = view.findViewById(R.id.image4);
        image5 = view.findViewById(R.id.image5);
        image6 = view.findViewById(R.id.image6);
        image7 = view.findViewById(R.id.image7);
        label1 = view.findViewById(R.id.txt1);
        label2 = view.findViewById(R.id.txt2);
        label3 = view.findViewById(R.id.txt3);
        label4 = view.findViewById(R.id.txt4);
        label5 = view.findViewById(R.id.txt5);
        label6 = view.findViewById(R.id.txt6);
        label7 = view.findViewById(R.id.txt7);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-Light.ttf");
        label1.setTypeface(font);
        label2.setTypeface(font);
        label3.setTypeface(font);
        label4.setTypeface(font);
        label5.setTypeface(font);
        label6.setTypeface(font);
        label7.setTypeface(font);
        // The waiting image is brought to the front so it covers the rows until a card is read.
        sfondo = view.findViewById(R.id.waitingSlide);
        sfondo.bringToFront();

        // Shown when the wait times out. Yes records a missing-tag failure and ends the step with
        // result code 1; No restarts the countdown from zero.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(view.getContext())
                .setTitle(R.string.app_name)
                .setMessage("Nessun tag NFC rilevato. Vuoi annullare la diagnosi?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("SI, annulla", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        VerboseModeTesting = VerboseModeTesting + "\nERRORE: Nessun Tag NFC rilevato";
                        NFCTestResult = false;
                        NFCTestResultString = "\nERRORE: Nessun Tag NFC rilevato";
                        timerSecPassati.cancel();

                        DiagnosticaFragment.enableButtonFrom3ToResult(docType, NFCTestResult, NFCTestResultString, VerboseModeTesting,
                                1, "Verifica dei certificati non avviata");

                    }
                })
                .setNegativeButton("NO, riprova", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //close
                        timerSecPassati.cancel();
                        // Needed because the timer stopped with the counter at 20. Without the
                        // reset the new timer would count 21, 22 and so on, never equal 20 again,
                        // so the prompt would not reappear.
                        secondiPassati = 0;
                        avviaTimerSecPassati();
                    }
                });
        alert = alertBuilder.create();

        try {
            Bundle bundle = new Bundle();
            // Sets a 1000 ms gap between the platform's presence checks on a connected tag.
            bundle.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000);

            manager = ((NfcManager) getContext().getSystemService(Context.NFC_SERVICE));
            // Reader mode is enabled only when an adapter exists and is switched on. The flags
            // limit polling to NFC-A and NFC-B and skip the NDEF check, so the raw tag reaches
            // onTagDiscovered.
            if (manager.getDefaultAdapter() != null && manager.getDefaultAdapter().isEnabled()) {
                nfcAdapter = NfcAdapter.getDefaultAdapter(getContext());
                nfcAdapter.enableReaderMode(getActivity(),
                        this,
                        NfcAdapter.FLAG_READER_NFC_A |
                                NfcAdapter.FLAG_READER_NFC_B |
                                NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                        bundle);
                Log.i("m.recupero", "NFC Abilitato");
                VerboseModeTesting = "NFC abilitato";
            } else {
                // With an adapter that is off, the log records it; with no adapter at all, the log
                // is left unset. In both cases the settings prompt is shown.
                if (manager.getDefaultAdapter() != null && !manager.getDefaultAdapter().isEnabled()) {
                    VerboseModeTesting = "NFC non abilitato";
                }
                vuoiAbilitareNFC();
            }

        } catch (Exception e) {
        }
        return view;
    }

    /**
     * Entry point from the previous step; onCreateView must already have run, since every view it
     * touches is a static field filled there. It stores the document data, starts the countdown
     * and resets the display to the waiting image.
     */
    public static void updateCheckDigit(char tipocarta, String numeroDocumentoPassed, String dataDiNascitaPassed, String dataDiScadenzaPassed, Boolean isMrzOk) {

        docType = tipocarta;
        numeroDocumento = numeroDocumentoPassed;
        dataDiNascita = dataDiNascitaPassed;
        dataDiScadenza = dataDiScadenzaPassed;
        isMrzPassed = isMrzOk;

        avviaTimerSecPassati();

        image1.setVisibility(View.INVISIBLE);
        image2.setVisibility(View.INVISIBLE);
        image3.setVisibility(View.INVISIBLE);
        image4.setVisibility(View.INVISIBLE);
        image5.setVisibility(View.INVISIBLE);
        image6.setVisibility(View.INVISIBLE);
        image7.setVisibility(View.INVISIBLE);

        sfondo.setVisibility(View.VISIBLE);
        label1.setVisibility(View.INVISIBLE);
        label2.setVisibility(View.INVISIBLE);
        label3.setVisibility(View.INVISIBLE);
        label4.setVisibility(View.INVISIBLE);
        label5.setVisibility(View.INVISIBLE);
        label6.setVisibility(View.INVISIBLE);
        label7.setVisibility(View.INVISIBLE);
        progressBar1.setVisibility(View.INVISIBLE);
        progressBar2.setVisibility(View.INVISIBLE);
        progressBar3.setVisibility(View.INVISIBLE);
        progressBar4.setVisibility(View.INVISIBLE);
        progressBar5.setVisibility(View.INVISIBLE);
        progressBar6.setVisibility(View.INVISIBLE);
        progressBar7.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the system NFC settings screen. Reader mode is enabled again in onResume.
     */
    private void vuoiAbilitareNFC() {
        // Yes opens the system NFC settings through startActivityForResult; No only closes the
        // dialog.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.app_name)
                .setMessage("Occorre abilitare l'NFC. \nVuoi andare nelle impostazioni?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        startActivityForResult(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS), 0);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //close
                    }
                })
                .show();
    }

    /**
     * Reader-mode callbacks are not delivered on the UI thread, so view changes are posted with
     * runOnUiThread while the card session itself runs on this thread.
     */
    @Override
    public void onTagDiscovered(Tag tag) {

        Log.i("m.recupero", "**** onTagDiscovered **** ");
        VerboseModeTesting = VerboseModeTesting + "\nTAG DISCOVERED";
        VerboseModeTesting = VerboseModeTesting + "\nTipo carta: " + docType;
        VerboseModeTesting = VerboseModeTesting + "\nNumero carta: " + numeroDocumento;
        VerboseModeTesting = VerboseModeTesting + "\nData di nascita: " + dataDiNascita;
        VerboseModeTesting = VerboseModeTesting + "\nData di scadenza: " + dataDiScadenza;
        // A false flag means the user reported in the earlier step that the MRZ check digits do
        // not match the printed data; it is only noted in the log.
        if (!isMrzPassed)
            VerboseModeTesting = VerboseModeTesting + "\n" +
                    "\nL_utente afferma che i Check Digit dell_MRZ non corrispondono ai dati stampati sulla carta" + "\n";
        try {
            // Row 1 shows the connecting state and the remaining rows are hidden before the read
            // starts.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    sfondo.setVisibility(View.INVISIBLE);
                    label1.setVisibility(View.VISIBLE);
                    label1.setText("Connessione in corso...");
                    progressBar1.setVisibility(View.VISIBLE);
                    label2.setVisibility(View.INVISIBLE);
                    progressBar2.setVisibility(View.INVISIBLE);
                    label3.setVisibility(View.INVISIBLE);
                    progressBar3.setVisibility(View.INVISIBLE);
                    label4.setVisibility(View.INVISIBLE);
                    progressBar4.setVisibility(View.INVISIBLE);
                    label5.setVisibility(View.INVISIBLE);
                    progressBar5.setVisibility(View.INVISIBLE);
                    label6.setVisibility(View.INVISIBLE);
                    progressBar6.setVisibility(View.INVISIBLE);
                    label7.setVisibility(View.INVISIBLE);
                    progressBar7.setVisibility(View.INVISIBLE);
                }
            });

            // Set on the static Eac field, where the later EAC stages can reach it.
            Eac.mrz = new Mrz(numeroDocumento, dataDiNascita, dataDiScadenza);

            // Each field gets its own check digit first, because the composite digit is computed
            // over the fields with their digits appended.
            // In the MRZ the number fills its 9-character field, padded with '<'.
            String numeroMrz = Eac.mrz.getIdCartaMrz();
            final byte cdCarta = AppUtil.checkdigit(numeroMrz.getBytes());
            final byte cdDataN = AppUtil.checkdigit(dataDiNascita.getBytes());
            final byte cdDataS = AppUtil.checkdigit(dataDiScadenza.getBytes());

            // Composite check digit over document number, birth date and expiry date with their check digits
            byte[] checkComplessivo = AppUtil.appendByte(numeroMrz.getBytes(), cdCarta);
            checkComplessivo = AppUtil.appendByteArray(checkComplessivo, dataDiNascita.getBytes());
            checkComplessivo = AppUtil.appendByte(checkComplessivo, cdDataN);
            checkComplessivo = AppUtil.appendByteArray(checkComplessivo, dataDiScadenza.getBytes());
            checkComplessivo = AppUtil.appendByte(checkComplessivo, cdDataS);
            byte cdComplessivo = AppUtil.checkdigit(checkComplessivo);

            // Here the digits are only written to the verbose log, cast to char.
            VerboseModeTesting = VerboseModeTesting + "\nCodice di controllo per il numero carta: " + (char) cdCarta;
            VerboseModeTesting = VerboseModeTesting + "\nCodice di controllo per la data di nascita: " + (char) cdDataN;
            VerboseModeTesting = VerboseModeTesting + "\nCodice di controllo per la data di scadenza: " + (char) cdDataS;
            VerboseModeTesting = VerboseModeTesting + "\nCodice di controllo complessivo: " + (char) cdComplessivo;

            // A tag was found, so the timeout prompt is dismissed and the countdown stopped so it
            // cannot pop up during the read.
            if (alert.isShowing()) {
                alert.cancel();
            }
            timerSecPassati.cancel();

            // Empties Progressione before a new read; an exception here skips the whole read
            // through the catch below.
            pulisci();
            // IsoDep.get returns null for a tag without ISO-DEP support; the result is passed to
            // EacListener unchanged.
            IsoDep isoDep = IsoDep.get(tag);

            // Index 0 becomes the text of row 1 and index 1 the technology shown in row 2; both
            // are logged first.
            final String[] infoTag = MainActivity.getTagInfo(tag);
            VerboseModeTesting = VerboseModeTesting + "\n" + infoTag[0];
            VerboseModeTesting = VerboseModeTesting + "\n" + infoTag[1];

            // Rows 1 and 2 are marked done in one step and row 3 is opened for the card-type
            // stage.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    label1.setText(infoTag[0]);
                    progressBar1.setVisibility(View.INVISIBLE);
                    image1.setVisibility(View.VISIBLE);
                    progressBar2.setVisibility(View.VISIBLE);
                    label2.setVisibility(View.VISIBLE);
                    label2.setText("Tech: " + infoTag[1]);
                    progressBar2.setVisibility(View.INVISIBLE);
                    image2.setVisibility(View.VISIBLE);
                    progressBar3.setVisibility(View.VISIBLE);
                    label3.setVisibility(View.VISIBLE);
                    label3.setText("Leggo il tipo di carta");
                }
            });


            // run() is called directly, not on a new Thread, so the whole card session happens on
            // the thread that delivered the tag.
            EacListener eacListener = new EacListener(isoDep, getActivity(), txtInfo, this);
            eacListener.run();

        } catch (Exception exc) {
            exc.printStackTrace();
        }

    }

    /**
     * First of the stage reports. Each one appends its text to the log, closes its row and opens
     * the next: card type, then BAC, then DG reading, then DG parsing.
     */
    @Override
    public void callbackCardType(final String text) {
        VerboseModeTesting = VerboseModeTesting + "\n" + text;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                progressBar3.setVisibility(View.INVISIBLE);
                image3.setVisibility(View.VISIBLE);
                label3.setText(text);
                progressBar4.setVisibility(View.VISIBLE);
                label4.setVisibility(View.VISIBLE);
                label4.setText("Avvio BAC Auth...");
            }
        });
    }

    /**
     * Closes row 4 (BAC) and opens row 5 for data group reading.
     */
    @Override
    public void callbackBac(final String text) {
        VerboseModeTesting = VerboseModeTesting + "\n" + text;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                progressBar4.setVisibility(View.INVISIBLE);
                image4.setVisibility(View.VISIBLE);
                label4.setText(text);
                progressBar5.setVisibility(View.VISIBLE);
                label5.setVisibility(View.VISIBLE);
                label5.setText("Lettura dei DG...");
            }
        });
    }

    /**
     * Closes row 5 and opens row 6 for data group parsing.
     */
    @Override
    public void callbackDgReading(final String text) {
        VerboseModeTesting = VerboseModeTesting + "\n" + text;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                progressBar5.setVisibility(View.INVISIBLE);
                image5.setVisibility(View.VISIBLE);
                label5.setText(text);
                progressBar6.setVisibility(View.VISIBLE);
                label6.setVisibility(View.VISIBLE);
                label6.setText("Parsing dei DG...");
            }
        });
    }

    /**
     * Closes row 6 and opens row 7, which stays spinning until the authenticity check finishes.
     */
    @Override
    public void callbackDgParsing(final String text) {
        VerboseModeTesting = VerboseModeTesting + "\n" + text;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                progressBar6.setVisibility(View.INVISIBLE);
                image6.setVisibility(View.VISIBLE);
                label6.setText(text);
                progressBar7.setVisibility(View.VISIBLE);
                label7.setVisibility(View.VISIBLE);
                label7.setText("Verifico l'autenticità...");
            }
        });
    }

    /**
     * Runs the document verification in an AsyncTask, so the work is off the UI thread;
     * onPostExecute then updates row 7 on the UI thread.
     */
    @Override
    public void callbackConnectionClosedWithSuccess(String text) {
        VerboseModeTesting = VerboseModeTesting + "\n" + text;

        NFCTestResult = true;

        new AsyncTask<Void, Void, Void>() {

            protected Void doInBackground(Void... params) {

                Log.i("m.recupero", "doInBackground....verificaSod()");
                try {
                    Eac.verificaDocumento(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Log.i("m.recupero", "fine processo!");

                // Maps the outcome code: 0 is authentic, 1 is not verifiable, and any other value,
                // for example 2, is not valid. The same code is passed on as the root argument.
                if (Eac.verificaCertificati.getEsitoFinale() == 0)
                    label7.setText("IL DOCUMENTO E' AUTENTICO");
                else if (Eac.verificaCertificati.getEsitoFinale() == 1)
                    label7.setText("DOCUMENTO NON VERIFICABILE");
                else
                    label7.setText("IL DOCUMENTO NON E' VALIDO");

                image7.setVisibility(View.VISIBLE);
                progressBar7.setVisibility(View.INVISIBLE);

                // Passes the verification's own toString as fullChain alongside the outcome code.
                if (mCallback != null)
                    mCallback.enableButtonFrom3ToResult(docType, NFCTestResult, NFCTestResultString,
                        VerboseModeTesting, Eac.verificaCertificati.getEsitoFinale(), Eac.verificaCertificati.toString());


            }
        }.execute();
    }

    /**
     * Empties the log, shows a toast and returns the display to the waiting image. NFCTestResult
     * and the countdown are left as they are.
     */
    @Override
    public void callbackConnectionLost(final String text) {
        VerboseModeTesting = "";

        messaggio("Connessione persa");
        Log.d("m.recupero", text);
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                image1.setVisibility(View.INVISIBLE);
                image2.setVisibility(View.INVISIBLE);
                image3.setVisibility(View.INVISIBLE);
                image4.setVisibility(View.INVISIBLE);
                image5.setVisibility(View.INVISIBLE);
                image6.setVisibility(View.INVISIBLE);
                image7.setVisibility(View.INVISIBLE);
                label1.setVisibility(View.INVISIBLE);
                progressBar1.setVisibility(View.INVISIBLE);
                label2.setVisibility(View.INVISIBLE);
                progressBar2.setVisibility(View.INVISIBLE);
                label3.setVisibility(View.INVISIBLE);
                progressBar3.setVisibility(View.INVISIBLE);
                label4.setVisibility(View.INVISIBLE);
                progressBar4.setVisibility(View.INVISIBLE);
                label5.setVisibility(View.INVISIBLE);
                progressBar5.setVisibility(View.INVISIBLE);
                label6.setVisibility(View.INVISIBLE);
                progressBar6.setVisibility(View.INVISIBLE);
                label7.setVisibility(View.INVISIBLE);
                progressBar7.setVisibility(View.INVISIBLE);
                sfondo.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Records the failure and reports it with code 1 and the same text as the cancel path. The
     * rows are not reset.
     */
    @Override
    public void callbackError(final String text) {
        VerboseModeTesting = VerboseModeTesting + "\nERROR: " + text;

        NFCTestResult = false;
        NFCTestResultString = text;

        Log.d("m.recupero", text);

        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                if (mCallback != null)
                    mCallback.enableButtonFrom3ToResult(docType, NFCTestResult, NFCTestResultString,
                        VerboseModeTesting, 1, "Verifica dei certificati non avviata");
            }
        });
    }

    /**
     * Any exception thrown here reaches onTagDiscovered's catch and aborts the read.
     */
    public void pulisci() throws Exception {
        Log.i("m.recupero", "DiagnosticaFragment pulisci");
        Progressione.svuotaProgressione();
    }

    /**
     * Ticks every 1000 ms starting immediately. The counter is updated on the UI thread, so it is
     * only touched from one thread. With maxSecondiAttesa at 20, the prompt appears on the 20th
     * tick, about 19 seconds after start.
     */
    private static void avviaTimerSecPassati() {
        // a countdown still running is stopped before the new one starts
        if (timerSecPassati != null)
            timerSecPassati.cancel();
        // A Timer runs its tasks on its own background thread, so the count is posted to the UI
        // thread. The schedule starts at once and repeats every 1000 ms.
        timerSecPassati = new Timer();
        timerSecPassati.schedule(new TimerTask() {
            @Override
            public void run() {

                // Requires the fragment view to have been inflated with an Activity context for
                // this cast to succeed.
                Activity activity = (Activity) view.getContext();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        secondiPassati = secondiPassati + 1;
                        if (secondiPassati == maxSecondiAttesa) {
                            nfcDialogTimer();
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Stops counting and shows the prompt unless it is already on screen.
     */
    private static void nfcDialogTimer() {
        timerSecPassati.cancel();
        if (alert == null || !alert.isShowing()) {
            alert.show();
        }
    }

    /**
     * Posts the toast to the UI thread, so it can be called from the reader thread, as
     * callbackConnectionLost does.
     */
    public void messaggio(final String msg) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Implemented by the host activity. It receives the document type, pass or fail, the failure
     * text, the verbose log, an outcome code (0, 1 or other, as in onPostExecute) and the
     * certificate check text.
     */
    public interface NFCTested {
        public void enableButtonFrom3ToResult(char docType, Boolean result, String result_string,
                                              String verbose_test, int root, String fullChain);
    }

    /**
     * The host must implement NFCTested; otherwise attaching fails with a ClassCastException
     * naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.mCallback = (NFCTested) activity;
        } catch (ClassCastException castException) {
            throw new ClassCastException(activity.toString()
                    + " must implement NFCTested");
        }
    }

    /**
     * The reference is cleared on detach, so results delivered after detaching are dropped.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.mCallback = null;
        Log.i("m.recupero", "onDetach");
    }

    /**
     * MainActivity's onResume takes reader mode for itself (also back from the NFC settings), so
     * this page takes it again on every resume and hands it back to the activity when it is left.
     */
    @Override
    public void onResume() {
        super.onResume();
        lettore(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hands reader mode back to the host, which must also implement NfcAdapter.ReaderCallback
        // for this cast.
        lettore((NfcAdapter.ReaderCallback) getActivity());
    }

    /**
     * Uses the same flags and 1000 ms presence delay as onCreateView; with no adapter, or with NFC
     * off, it does nothing.
     */
    private void lettore(NfcAdapter.ReaderCallback callback) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getContext());
        if (adapter != null && adapter.isEnabled()) {
            Bundle bundle = new Bundle();
            bundle.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000);
            adapter.enableReaderMode(getActivity(), callback,
                    NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, bundle);
        }
    }

    /**
     * Required by View.OnClickListener; clicks have no effect here.
     */
    @Override
    public void onClick(View v) {
    }
}
