package it.synonor.nfccardreader.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import it.synonor.nfccardreader.R;
import it.synonor.nfccardreader.beanAndUtils.ActivityUtils;
import it.synonor.nfccardreader.logica.Eac;
import it.synonor.nfccardreader.manager.SoundManager;
import it.synonor.nfccardreader.view.JavaCamera;
import it.synonor.nfccardreader.view.PreferenzeFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Scanning screen for the MRZ of a passport or an identity card. Each camera frame draws the
 * document outline and the MRZ frame, then hands the cropped area to TextRecognition whenever the
 * previous task has finished. When AnalisiOcr.trovato becomes true, the screen beeps and returns
 * to MainActivity.
 */
public class MrzScanActivity extends AppCompatActivity implements
        View.OnClickListener, CameraBridgeViewBase.CvCameraViewListener2, View.OnTouchListener {

    private static final float RATIO_CIE = 1.58f;
    private static final float RATIO_PE = 1.42f;
    private static final String TAG = "l.ferro";
    private static final int CIE_NCHAR = 60;
    private static final int CIE_NRIGHE = 3;
    private static final int PE_NRIGHE = 2;
    TextRecognition myTextRecognition = null;
    private Activity activity;
    private int xMirino = 0;
    private int yMirino = 0;
    // variabile per identificare se il documento e' un PE o una CIE
    public static boolean isPE = true;
    // true se il mirino presente nella schermata e' inizializzato.
    public static boolean isFocusAreaInitialized = false;
    protected static SoundManager beepSound;
    protected static File fDirFiles = null;

    private boolean status_flash = false;
    private boolean status_parametri = false;
    private Timer timerSecPassati = null;
    private int secondiPassati = 0;
    private int maxSecondiAttesa = 999;

    public static List<Mat[]> rettangoliDetectText = null;
    public static boolean debug = false;
    private AlertDialog alert = null;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;

    static {
        // Runs once when the class loads, before any Mat is created. If loading fails, only a log
        // line is written, and later Mat allocations will fail at runtime.
        if (!OpenCVLoader.initDebug()) {
            Log.i(TAG, "opencv failed");
        } else
            Log.i(TAG, "opencv init ok");
    }
    /**
     * slide1 = l'immagine di esempio, quella dell'identita'.
     * scan_passaporto e' il pulsante per visualizzare l'esempio di scansione del passaporto
     * scan_card e' il pulsante per visualizzare l'esempio di scansione della CIE
     * btn_ok_esempio_scansione permette di iniziare la scansione del documento
     * flash_icon = icona per l'attivazione del flash
     * label_info: un messaggio informativo sullo stato della scansione. es se ha aperto la camera.
     * flash_label = label sotto l'icona del flash
     * btn_ok_esempio_scansionePiu permette di inziiare la scansione del doc  e di NON visualizzare + la prossima volta l'esempio
     *
     */
    private ImageView slide1, scan_passaporto, scan_card;
    private Button btn_ok_esempio_scansione, btn_ok_esempio_scansionePiu;
    private ImageView flash_icon;
    private ImageView parametri_view;
    private TextView luce_label;
    private Mat mRgba, mGray;
    private JavaCamera mOpenCvCameraView;
    private Rect rectMirino;
    private Typeface font;
    private Animation slide_parametri_visibile, slide_parametri_invisibile, slide_parametri_off;
    private View parametri;
    private View dialog_esempio_scansione;
    private ImageView imgInsManuale;
    private TextView label_info;
    private TextView flash_label;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate MRZPE");
        super.onCreate(savedInstanceState);
        activity = this;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.mrz_surface_view);
        // tutti i findByID
        mOpenCvCameraView = (JavaCamera) findViewById(R.id.mrz_activity_java_surface_view);
        mOpenCvCameraView.setCvCameraViewListener(this);
        mOpenCvCameraView.setOnTouchListener(this);
        parametri_view = (ImageView) findViewById(R.id.parametri_view);
        parametri_view.setOnClickListener(this);
        parametri = (View) findViewById(R.id.parametri);
        dialog_esempio_scansione = (View) findViewById(R.id.dialog_esempio_scansione);
        flash_icon = (ImageView) findViewById(R.id.flash_icon);
        luce_label = (TextView) findViewById(R.id.luce_label);
        label_info = (TextView) findViewById(R.id.label_info);
        slide1 = (ImageView) findViewById(R.id.slide1);
        imgInsManuale = (ImageView) findViewById(R.id.imgInsManuale); // icona Modifica

        scan_passaporto = (ImageView) findViewById(R.id.scan_passaporto);
        scan_card = (ImageView) findViewById(R.id.scan_identita);
        btn_ok_esempio_scansione = (Button) findViewById(R.id.btn_ok_esempio_scansione);
        btn_ok_esempio_scansionePiu = (Button) findViewById(R.id.btn_ok_esempio_scansionePiu);

        flash_icon.setOnClickListener(this);
        btn_ok_esempio_scansione.setOnClickListener(this);
        btn_ok_esempio_scansionePiu.setOnClickListener(this);
        scan_passaporto.setOnClickListener(this);
        scan_card.setOnClickListener(this);
        imgInsManuale.setOnClickListener(this);
        luce_label.setTypeface(font);
        label_info.setTypeface(font);
        // start animation slide
        slide_parametri_visibile = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.slide_parametri_visibile);
        slide_parametri_invisibile = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.slide_parametri_invisibile);
        slide_parametri_off = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.slide_parametri_off);
        parametri.setAnimation(slide_parametri_off);
        parametri.animate();

        // AnalisiOcr.trovato and Eac.mrz are cleared before initOrc. The OCR data file must be
        // copied before initialisation, so checkAndDownloadFile comes first.
        beepSound = new SoundManager(this, R.raw.beep);
        try {
            checkAndDownloadFile();
            AnalisiOcr.trovato = false;
            Eac.mrz = null;
            AnalisiOcr.initOrc();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // The timer is cancelled here but not nulled. onResume or the example dialog will create a
        // new one, so a paused screen stops counting towards manual entry.
        if (timerSecPassati != null)
            timerSecPassati.cancel();
        if (mOpenCvCameraView != null) {
            mOpenCvCameraView.disableView();
        }
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume MRZPE");
        super.onResume();
        /**
         * Permessi
         */
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);
        }
        // resetto le variabili static
        AnalisiOcr.mrz = null;
        Eac.mrz = null;
        AnalisiOcr.trovato = false;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getString returns null when the bundle exists without "tipoDoc", so equals would
            // throw here.
            if (extras.getString("tipoDoc").equals("pe")) {
                Bitmap img_pe = BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.esempio_scansione_passaporto_land);
                isPE = true;
                slide1.setImageBitmap(img_pe);
                scan_passaporto.setVisibility(View.INVISIBLE);
                scan_card.setVisibility(View.VISIBLE);
            } else {
                Bitmap img_card = BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.esempio_scansione_carta_land);
                isPE = false;
                slide1.setImageBitmap(img_card);
                scan_passaporto.setVisibility(View.VISIBLE);
                scan_card.setVisibility(View.INVISIBLE);
            }
        } else {
            Bitmap img_card = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.esempio_scansione_carta_land);
            isPE = false;
            slide1.setImageBitmap(img_card);
            scan_passaporto.setVisibility(View.VISIBLE);
            scan_card.setVisibility(View.INVISIBLE);
        }
        // azzero i secondi passati
        secondiPassati = 0;
        // secondi di attesa prima di proporre l'inserimento manuale
        try {
            // Any parse failure, including a missing or non-numeric preference, falls back to 30
            // seconds.
            maxSecondiAttesa = Integer.parseInt(PreferenzeFragment.getPref(
                    PreferenzeFragment.SECONDI_ATTESA_INS_MANUALE_KEY, "String", getApplicationContext()).toString());
            Log.i(TAG, "max secondi d'attesa: " + maxSecondiAttesa);
        } catch (Exception e) {
            maxSecondiAttesa = 30;
        }

        mOpenCvCameraView.setOnTouchListener(this);
        // APERTURA TELEFONO IN LANDSCAPE (i punti di riferimento delle camere si invertono)
        if (checkOrientation() == 180) {
            mOpenCvCameraView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

        } else if (checkOrientation() == 0) {
            mOpenCvCameraView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        // When the example dialog is shown, the camera and timer are started only by its OK
        // buttons in onClick, not here.
        boolean esempioMirino = Boolean.parseBoolean(PreferenzeFragment.getPref(
                PreferenzeFragment.ESEMPIO_MIRINO_KEY, "boolean", getApplicationContext()).toString());
        if (esempioMirino) {
            dialog_esempio_scansione.setVisibility(View.VISIBLE);
        } else {
            mOpenCvCameraView.enableView();
            avviaTimerSecPassati();
        }
        // libero i drawable del layout per prevenire leak di memoria
        ActivityUtils.unbindDrawablesLoop((ViewGroup) findViewById(R.id.mrzscanidlayout)); // layout principale dell'activity
        System.gc();
    }

    /**
     * metodo che avvia il contatore per passare all'inserimento manuale.
     */
    private void avviaTimerSecPassati() {
        timerSecPassati = new Timer();
        timerSecPassati.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        secondiPassati++;
                        // Equality, not >=, so the prompt fires once per run. passaAInsManualeSiNo
                        // cancels the timer anyway.
                        if (secondiPassati == maxSecondiAttesa) {
                            passaAInsManualeSiNo();
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Cancels counting and asks whether to switch to manual entry. "No" resets the counter and
     * starts a new timer. The alert check avoids stacking a second dialog.
     */
    private void passaAInsManualeSiNo() {
        timerSecPassati.cancel();
        if (alert == null || !alert.isShowing()) {
            alert = new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage("Non sono riuscito a leggere il documento. Vuoi passare all'inserimento manuale?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            beepAndExit(false, "inserimentoManuale");
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // azzero i secondi passati e riavvio il contatore
                            secondiPassati = 0;
                            avviaTimerSecPassati();
                        }
                    }).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timerSecPassati != null)
            timerSecPassati.cancel();
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
        try {
            // myTextRecognition, mRgba and mGray are null if the camera never started.
            if (myTextRecognition != null && myTextRecognition.getStatus() != AsyncTask.Status.FINISHED) {
                myTextRecognition.cancel(true);

            }
            if (mRgba != null)
                mRgba.release();
            if (mGray != null)
                mGray.release();
            beepSound.release();
            if (alert != null && alert.isShowing()) {
                alert.cancel();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCameraViewStarted(int width, int height) {

        Log.d(TAG, "Larg: " + width + "Alt: " + height);
        //'e' la grandezza del Mat che conterrà la matrice rgba di output della camera.
        //bisogna passarci larg=altezza e alt=larghezza
        mRgba = new Mat(width, height, CvType.CV_8UC3);
        mGray = new Mat();

        isFocusAreaInitialized = false;
        List<Camera.Size> resolutions = mOpenCvCameraView.getResolutionList();
        // controllo il bilancio dimensioni tra risoluzione e form
        // la chiave e' avere una risoluzione che cmq sia la stessa di quella che abbiamo
        // nel preview. poi ridimensioniamo lo schermo per vedere i controlli.
        if (resolutions.size() > 0) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int widthDisplay = size.x;
            int heightDisplay = size.y;
            Camera.Size optimalSize = mOpenCvCameraView.getMyBestPreviewSize(resolutions, widthDisplay, heightDisplay);
            // The resolution is only changed when the best preview size differs from the current
            // one, because setResolution restarts the preview.
            if (optimalSize != null && (optimalSize.width != width || optimalSize.height != height)) {
                mOpenCvCameraView.setResolution(optimalSize);
            }
        }

        try {
            // The first task runs without params so that getStatus becomes FINISHED. onCameraFrame
            // only launches a new task once the previous one has finished.
            myTextRecognition = new TextRecognition();
            myTextRecognition.execute();
        } catch (Exception exc) {
            Log.e(TAG, " errore catturato " + exc.getStackTrace()[0]);
        }
    }

    @Override
    public void onCameraViewStopped() {
        mRgba.release();
        mGray.release();
        isFocusAreaInitialized = false;
    }

    @Override
    /**
     * il metodo invocato ad ogni frame
     */
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {

        // recupero la matrice rgba e gray
        mRgba = inputFrame.rgba();
        // setMirino needs mGray for its dimensions and sets rectMirino, which the crop below
        // reads. The order matters.
        if (AnalisiOcr.trovato == false) {
            mGray = inputFrame.gray();
            setMirino();

            Map<String, Object> params = new HashMap<String, Object>();
            // setto il rettangolo all'interno del mirino
            Rect scanRect;
            // Card: the crop is the central 19/20 of the MRZ frame in both axes, e.g. width 600
            // gives 570 and an x offset of 15. Passport: 29/30 of the width and 9/10 of the
            // height.
            if(isPE == false) {
                scanRect = new Rect(rectMirino.x + (rectMirino.width - rectMirino.width*19/20) / 2,
                        rectMirino.y + (rectMirino.height - rectMirino.height*19/20) / 2, rectMirino.width*19/20,
                        rectMirino.height*19/20);
            } else {
                scanRect = new Rect(rectMirino.x + (rectMirino.width - rectMirino.width * 29 / 30) / 2,
                        rectMirino.y + (rectMirino.height - rectMirino.height * 9 / 10) / 2, rectMirino.width * 29 / 30,
                        rectMirino.height * 9 / 10);
            }
            Rect mini;
            // Until AnalisiOcr.containsChar is set, only a narrow strip is sent: x at half the
            // crop width, one seventh of the width wide, full height.
            if (AnalisiOcr.containsChar) {
                params.put("matrice",mRgba);
                params.put("rect", scanRect);
            } else {
                mini = new Rect(scanRect.x + scanRect.width/2, scanRect.y, scanRect.width/7, scanRect.height);
                params.put("matrice",mRgba);
                params.put("rect", mini);
            }

            try {
                // At most one recognition task at a time. Frames that arrive while it runs are
                // drawn but not analysed.
                if (myTextRecognition.getStatus() == AsyncTask.Status.FINISHED) {
                    myTextRecognition = (TextRecognition) new TextRecognition().execute(params);
                }
            } catch (Exception exc) {
                Log.e(TAG, "  errore catturato " + exc.getStackTrace()[0]);
            }

        } else if (!isFinishing()) {
            // Frames keep arriving until the view is disabled: only the first one after the
            // recognition beeps and returns to MainActivity.
            beepAndExit(true, "avviaProgressione");
        }
        // Cleared after every frame so it is rebuilt from the current isPE on the next one.
        rectMirino = null;
        return mRgba;

    }

    /**
     * Disegna la sagoma del documento e il mirino della zona MRZ.
     */
    public void setMirino() {
        Rect mrzMirino;
        double sizeMirino;

        // controllo se il doc e' una CIE
        if (isPE == false) {

            //creo un rettangolo di prova che rappresenta la carta d'identita
            int cardH = (mGray.height() * 6) / 10; // altezza rettangolo carta
            int cardW = (int) (cardH * RATIO_CIE); // larghezza rettangolo carta
            // la x di spawn della carta d'identita!
            int cardX = (mGray.width() / 2) - (cardW / 2);
            // la y di spawn della carta d'identita!
            int cardY = (mGray.height() / 2) - (cardH / 2);
            Rect rectCard = new Rect(cardX, cardY, cardW, cardH);
            Imgproc.rectangle(mRgba, rectCard.tl(), rectCard.br(), new Scalar(0, 0, 255), 2);

            sizeMirino = 2.7; // 3 righe di mrz
            // altezza del mirino che conterrà l'MRZ.
            int mirinoHeight = (int) (cardH / sizeMirino);
            xMirino = cardX; // la X del mrzMirino sempre uguale a quella iniziale della carta d'id.
            yMirino = cardY + cardH - mirinoHeight;
            // definisco il rettangolo che contiene la zona MRZ
            mrzMirino = new Rect(xMirino, yMirino, cardW, mirinoHeight);
            rectMirino = mrzMirino;
            // disegno il mirino, 2 e' lo spessore
            Imgproc.rectangle(mRgba, mrzMirino.tl(), mrzMirino.br(), new Scalar(0, 0, 255), 2, Imgproc.LINE_8, 0);
        } else { // PASSAPORTO
            int cardH = (mGray.height() * 7) / 10; // altezza rettangolo carta
            int cardW = (int) (cardH * RATIO_PE); // larghezza rettangolo carta
            // la x di spawn della carta d'identita!
            int cardX = (mGray.width() / 2) - (cardW / 2);
            // la y di spawn della carta d'identita!
            int cardY = (mGray.height() / 2) - (cardH / 2);
            Rect rectCard = new Rect(cardX, cardY, cardW, cardH);
            Imgproc.rectangle(mRgba, rectCard.tl(), rectCard.br(), new Scalar(0, 0, 255), 2);

            sizeMirino = cardH / 3.79;  //  3.79 se 2 righe
            int mirinoHeight = (int) (sizeMirino);
            xMirino = cardX; // la X del mrzMirino sempre uguale a quella iniziale della carta d'id.
            yMirino = cardY + cardH - mirinoHeight;
            // definisco il rettangolo che contiene la zona MRZ
            mrzMirino = new Rect(xMirino, yMirino, cardW, mirinoHeight);
            rectMirino = mrzMirino;
            Imgproc.rectangle(mRgba, mrzMirino.tl(), mrzMirino.br(), new Scalar(0, 0, 255), 2, Imgproc.LINE_8, 0);
        }
    }

    /**
     * Focus is submitted only once per camera start. riavviaCamera and onCameraViewStopped clear
     * the flag so the next call applies again.
     */
    public void setFocusArea(Rect areaRect) {

        // settato il focus una volta
        if (!isFocusAreaInitialized) {
            mOpenCvCameraView.submitFocusAreaRect(areaRect,
                    mOpenCvCameraView.getResolution().width,
                    mOpenCvCameraView.getResolution().height);
            isFocusAreaInitialized = true;
        }
    }

    /**
     * Play tone and exit activity, returning to MainActivity with the given action.
     *
     * @param beep: se deve fare il beep
     * @param action: differenzio tra il chiamarla dal mirino, dal pulsante back e dall'inserimento manuale
     */
    public void beepAndExit(boolean beep, String action) {

        Intent returnIntent = new Intent(this, MainActivity.class);
        if ("avviaProgressione".equals(action)) {
            returnIntent.putExtra("action", "avviaProgressione");
        } else if ("tastoIndietro".equals(action)) {
            returnIntent.putExtra("action", "tastoIndietro");
        } else if ("inserimentoManuale".equals(action)) {

            returnIntent.putExtra("action", "inserimentoManuale");
        }

        try {
            Log.i(TAG, " remove elements in list ");
            mOpenCvCameraView.turnOnFlash(false);
            if (beep) {
                beepSound.playAndVibrate();
                Log.i(TAG, " beep ");
            }
            if (myTextRecognition.getStatus() != AsyncTask.Status.FINISHED) {
                myTextRecognition.cancel(true);
            }
        } catch (Exception e) {
            Log.i(TAG, "esco da mrzpescanactivity");
        } finally {
            finish();
            startActivity(returnIntent);
        }
    } // end beepAndExit()

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        beepAndExit(false, "tastoIndietro");
    }

    /**
     * Copies the OCR training data from assets into files/tesseract/tessdata on every creation,
     * overwriting any existing copy. fDirFiles is set to the files dir as the base path.
     */
    public void checkAndDownloadFile() {

        fDirFiles = getApplicationContext().getFilesDir();
        File folder = new File(getApplicationContext().getFilesDir(), "tesseract/tessdata/");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File saving = new File(folder, "ocrb.traineddata");
        try {
            if (!saving.exists()) {
                saving.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        InputStream in = null;
        try {
            in = getApplicationContext().getAssets().open("ocrb.traineddata", AssetManager.ACCESS_STREAMING);
        } catch (IOException e) {
            e.printStackTrace();

        }
        if (in != null)
            copyInputStreamToFile(in, saving);

    }

    private void copyInputStreamToFile(InputStream in, File file) {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1 or 0. Both streams are closed
            // even if an exception occurs.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarting the view re-runs onCameraViewStarted, which resets the focus area and starts a
     * fresh recognition task for the new document type.
     */
    private void riavviaCamera() {
        mOpenCvCameraView.disableView();
        isFocusAreaInitialized = false;
        mOpenCvCameraView.enableView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == scan_passaporto.getId()) {
            isPE = true;
            scan_passaporto.setVisibility(View.INVISIBLE);
            scan_card.setVisibility(View.VISIBLE);
            riavviaCamera();
        } else if (v.getId() == scan_card.getId()) {
            isPE = false;
            scan_passaporto.setVisibility(View.VISIBLE);
            scan_card.setVisibility(View.INVISIBLE);

            riavviaCamera();
        } else if (v.getId() == flash_icon.getId()) {
            // The icon and torch follow status_flash. beepAndExit always turns the flash off
            // without updating this flag.
            status_flash = status_flash ? false : true;
            Log.v(TAG, "Status Flash > " + status_flash);
            if(status_flash)
                flash_icon.setImageResource(R.drawable.icon_flash_on);
            else
                flash_icon.setImageResource(R.drawable.icon_flash_off);

            mOpenCvCameraView.turnOnFlash(status_flash);

        } else if (v.getId() == R.id.btn_ok_esempio_scansione || v.getId() == R.id.btn_ok_esempio_scansionePiu) {
            // The "Più" button also turns the example dialog off for future visits, via the
            // ESEMPIO_MIRINO_KEY preference.
            if (v.getId() == R.id.btn_ok_esempio_scansionePiu) {
                PreferenzeFragment.setPref(PreferenzeFragment.ESEMPIO_MIRINO_KEY, false, getApplicationContext());

            }

            dialog_esempio_scansione.setVisibility(View.INVISIBLE);
            mOpenCvCameraView.enableView();
            avviaTimerSecPassati();
        } else if (v.getId() == imgInsManuale.getId()) {
            beepAndExit(false, "inserimentoManuale");
        } else if (v.getId() == parametri_view.getId()) {
            // Each tap alternates between the show and hide slide animations.
            status_parametri = status_parametri ? false : true;
            if (status_parametri) {
                parametri.startAnimation(slide_parametri_visibile);
            } else {
                parametri.startAnimation(slide_parametri_invisibile);
            }
            Log.i(TAG, "start_animation, status_parametri vale: " + status_parametri);
        }
    }

    /**
     * Verifica quale orientamento ha il telefono
     *
     * @return l'angolo in gradi tra la camera posteriore e il display
     */
    public int checkOrientation() {

        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();

        // Camera 0 is assumed to be the one used for the preview.
        android.hardware.Camera.getCameraInfo(0, info);

        int degrees = 0;
        switch (rotation) {

            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int resultAngle;

        // front mirror image
        if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera: the angle is mirrored. For example, orientation 270 with 90 degrees
            // gives (270+90)%360 = 0, so 0 is returned.
            resultAngle = ((info.orientation + degrees) % 360);
            resultAngle = (360 - resultAngle) % 360;
        } else {
            resultAngle = ((info.orientation - degrees + 360) % 360);
        }
        Log.i(TAG, "onConfigurationChanged mrzscan: resultAngle: " + resultAngle);
        return resultAngle;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves touch events to the camera view.
        return false;
    }

    // esito della richiesta del permesso camera
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            // Any code other than MY_PERMISSIONS_REQUEST_CAMERA throws.
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                return;
            }

            default:
                throw new IllegalStateException("Unexpected value: " + requestCode);
        }

    }
}
