/*
 * Before each test, a back-facing camera rotated 90 degrees is registered with three preview
 * sizes, AsyncTask work is made to run inline, and camera permission is granted. avvia stores the
 * sample-overlay preference and reaches MrzScanActivity through the intent that a home icon click
 * started. inquadra renders a document at the current preview size, converts it to NV21 and feeds
 * it through the preview callback, draining the looper after each frame. Tests then check the
 * intent the scan left with and the MRZ parsed into Eac.
 */
package it.synonor.nfccardreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import it.synonor.nfccardreader.R;
import it.synonor.nfccardreader.logica.Eac;
import it.synonor.nfccardreader.view.PreferenzeFragment;

/**
 * La camera (ShadowCamera) inquadra un documento disegnato con l'MRZ nel mirino di setMirino;
 * l'OCR lo legge e la scansione torna a MainActivity con avviaProgressione. Poi i comandi della
 * schermata. Display 16:9 (anteprima 1920x1080) o 4:3 (1920x1440).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class ScansioneMrzTest {

    /**
     * A two-line passport MRZ with 44 characters per line. The second line carries the number,
     * nationality, birth date, sex, expiry and their check digits, ending with the composite
     * digit.
     */
    private static final String TD3_1 = "P<ITAROSSI<<MARIO<<<<<<<<<<<<<<<<<<<<<<<<<<<";
    private static final String TD3_2 = "YA72583416ITA7908220M3408227<<<<<<<<<<<<<<<4";

    @Before
    public void dispositivo() {
        // The camera info must be registered before Camera.open, which opens camera 0.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open();
        ShadowCamera.ShadowParameters parametri = Shadow.extract(camera.getParameters());
        parametri.initSupportedPreviewSizes();
        parametri.addSupportedPreviewSize(640, 480);
        parametri.addSupportedPreviewSize(1920, 1080);
        parametri.addSupportedPreviewSize(1920, 1440);
        // The temporary camera is released so the activity can open the camera itself.
        camera.release();
        // Runs AsyncTask work on the calling thread, so the OCR result is already available when
        // the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private MrzScanActivity avvia(int icona, boolean esempio) {
        // Stored before MainActivity is built so the scan screen reads it at startup. True shows
        // the sample overlay and delays opening the camera.
        PreferenzeFragment.setPref(PreferenzeFragment.ESEMPIO_MIRINO_KEY, esempio, RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(icona).performClick();
        // If the icon click started nothing, the intent here is null.
        return Robolectric.buildActivity(MrzScanActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static Camera camera(MrzScanActivity scan) {
        // Reads the camera view's mCamera field by reflection. It is null while the camera is not
        // open, as in the sample-overlay case.
        return ReflectionHelpers.getField(scan.findViewById(R.id.mrz_activity_java_surface_view), "mCamera");
    }

    /** Inquadra il documento per al piu' 3 frame (striscia, MRZ, uscita); da' l'intent con cui la scansione esce. */
    private static Intent inquadra(MrzScanActivity scan, String... righe) {
        Camera camera = camera(scan);
        // The document is drawn at the preview size the activity chose, so the frame length
        // matches what the callback expects.
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] nv21 = nv21(documento(size.width, size.height, righe));
        // Stops early once the activity finishes, so later frames are not fed to a closed scan.
        for (int i = 0; i < 3 && !scan.isFinishing(); i++) {
            ((ShadowCamera) Shadow.extract(camera)).invokePreviewCallback(nv21);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Null means the scan started nothing, which is how a rejected read shows up.
        return shadowOf(scan).getNextStartedActivity();
    }

    /** Documento bianco sul tavolo con l'MRZ nero in OCR-B dove setMirino mette il mirino. */
    private static Bitmap documento(int w, int h, String[] righe) {
        // Two lines mean a passport and three lines an identity card; the document proportions and
        // the viewfinder fraction differ between them. For a 1920x1080 passport: altezza = 756,
        // larghezza = (int)(756*1.42) = 1073, x = 424, y = 162, mirino = (int)(756/3.79) = 199.
        boolean pe = righe.length == 2;
        int altezza = h * (pe ? 7 : 6) / 10, larghezza = (int) (altezza * (pe ? 1.42f : 1.58f));
        int x = w / 2 - larghezza / 2, y = h / 2 - altezza / 2, mirino = (int) (altezza / (pe ? 3.79 : 2.7));
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.DKGRAY);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRect(x, y, x + larghezza, y + altezza, paint);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.createFromFile("/usr/share/fonts/opentype/ocr-b/OCRB.otf"));
        paint.setTextSize(100);
        // Measures the first line at size 100, then scales the size linearly so that line spans
        // 88% of the document width.
        paint.setTextSize(100 * larghezza * 0.88f / paint.measureText(righe[0]));
        // The viewfinder band at the bottom of the document is split evenly, one slot per line.
        // With mirino 199 and two lines, passo is 99.5, and the first baseline is y+756-199+49.75
        // plus 0.36 of the text size.
        float passo = (float) mirino / righe.length;
        for (int i = 0; i < righe.length; i++)
            canvas.drawText(righe[i], x + larghezza * 0.04f,
                    y + altezza - mirino + passo * (i + 0.5f) + paint.getTextSize() * 0.36f, paint);
        return bmp;
    }

    /** Il frame NV21: luminanza dai pixel, crominanza neutra. */
    private static byte[] nv21(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] pixel = new int[w * h];
        bmp.getPixels(pixel, 0, w, 0, 0, w, h);
        // NV21 layout: w*h luma bytes followed by w*h/2 bytes of interleaved chroma.
        byte[] dati = new byte[w * h * 3 / 2];
        for (int i = 0; i < pixel.length; i++)
            dati[i] = (byte) (16 + Color.green(pixel[i]) * 219 / 255);
        // A chroma value of 128 means no colour, so the frame is pure greyscale.
        Arrays.fill(dati, w * h, dati.length, (byte) 128);
        return dati;
    }

    private static void assertUscita(Intent ritorno, String action) {
        assertEquals(MainActivity.class.getName(), ritorno.getComponent().getClassName());
        // The action extra names why the scan returned to MainActivity.
        assertEquals(action, ritorno.getStringExtra("action"));
    }

    @Test
    @Config(qualifiers = "w640dp-h480dp-land")
    public void passaportoLettoTornaAllaProgressione() {
        MrzScanActivity scan = avvia(R.id.voce_scansione_passaporto, false);
        assertUscita(inquadra(scan, TD3_1, TD3_2), "avviaProgressione");
        // un frame che arriva dopo non riapre MainActivity
        Camera.Size size = camera(scan).getParameters().getPreviewSize();
        ((ShadowCamera) Shadow.extract(camera(scan))).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        // The earlier call already consumed the exit intent, so null here means the late all-zero
        // frame started nothing new.
        assertNull(shadowOf(scan).getNextStartedActivity());
        // The id is the nine characters before the check digit 6. The birth and expiry dates are
        // the six digits before their own check digits.
        assertEquals("YA7258341", Eac.mrz.getIdCarta());
        assertEquals("790822", Eac.mrz.getDataNascitaMrz());
        assertEquals("340822", Eac.mrz.getDataScadenzaMrz());
    }

    @Test
    public void cartaLettaTornaAllaProgressione() {
        MrzScanActivity scan = avvia(R.id.voce_scansione_carta, false);
        // A three-line card with 30 characters per line; the checked fields are on the first two
        // lines and the name is on the third.
        assertUscita(inquadra(scan, "C<ITACA72584BE3<<<<<<<<<<<<<<<", "8811075F3502077ITA<<<<<<<<<<<8",
                "BIANCHI<<LAURA<<<<<<<<<<<<<<<<"), "avviaProgressione");
        assertEquals("CA72584BE", Eac.mrz.getIdCarta());
        assertEquals("881107", Eac.mrz.getDataNascitaMrz());
        assertEquals("350207", Eac.mrz.getDataScadenzaMrz());
    }

    @Test
    @Config(qualifiers = "w640dp-h480dp-land")
    public void cifraDiControlloErrataNonAccettata() {
        MrzScanActivity scan = avvia(R.id.voce_scansione_passaporto, false);
        // Changing only the birth check digit keeps the text readable but makes validation fail.
        String errata = TD3_2.replace("7908220", "7908221");
        assertNull(inquadra(scan, TD3_1, errata));
        // The OCR still read the exact text, so the rejection comes from the check digit and not
        // from the reading.
        assertEquals(errata, TaskAsincronoOcr.recognizedText);
        assertFalse(AnalisiOcr.trovato);
        assertNull(Eac.mrz);
    }

    @Test
    public void esempioPoiIndietro() {
        MrzScanActivity scan = avvia(R.id.voce_scansione_passaporto, true);
        View esempio = scan.findViewById(R.id.dialog_esempio_scansione);
        assertEquals(View.VISIBLE, esempio.getVisibility());
        // While the sample overlay is shown, the camera is not open. The OK button hides the
        // overlay, stores false and starts the preview.
        assertNull(camera(scan));
        scan.findViewById(R.id.btn_ok_esempio_scansionePiu).performClick();
        assertEquals(View.INVISIBLE, esempio.getVisibility());
        assertFalse((Boolean) PreferenzeFragment.getPref(PreferenzeFragment.ESEMPIO_MIRINO_KEY, "boolean", scan));
        assertTrue(((ShadowCamera) Shadow.extract(camera(scan))).isPreviewing());
        scan.onBackPressed();
        // Back from the scan returns to MainActivity with the tastoIndietro action.
        assertUscita(shadowOf(scan).getNextStartedActivity(), "tastoIndietro");
    }

    @Test
    public void flashCambioDocumentoEInserimentoManuale() {
        MrzScanActivity scan = avvia(R.id.voce_scansione_passaporto, false);
        ImageView flash = scan.findViewById(R.id.flash_icon);
        // The first click switches the torch on and changes the icon; the second click switches it
        // off.
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(scan).getParameters().getFlashMode());
        assertEquals(R.drawable.icon_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(scan).getParameters().getFlashMode());
        Camera prima = camera(scan);
        // Choosing the identity card clears isPE and reopens the camera: the Camera object differs
        // from the previous one and is previewing again.
        scan.findViewById(R.id.scan_identita).performClick();
        assertFalse(MrzScanActivity.isPE);
        assertNotSame(prima, camera(scan));
        assertTrue(((ShadowCamera) Shadow.extract(camera(scan))).isPreviewing());
        scan.findViewById(R.id.imgInsManuale).performClick();
        assertUscita(shadowOf(scan).getNextStartedActivity(), "inserimentoManuale");
    }

    @Test
    public void dopoISecondiPreferitiProponeInserimentoManuale() throws Exception {
        // The wait is stored as a string, in the same form the list preference saves.
        PreferenzeFragment.setPref(PreferenzeFragment.SECONDI_ATTESA_INS_MANUALE_KEY, "1", RuntimeEnvironment.getApplication());
        MrzScanActivity scan = avvia(R.id.voce_scansione_carta, false);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is taken to be the manual-entry question. Its positive button must
        // make the scan leave with the inserimentoManuale action.
        AlertDialog domanda = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        domanda.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertUscita(shadowOf(scan).getNextStartedActivity(), "inserimentoManuale");
    }
}
