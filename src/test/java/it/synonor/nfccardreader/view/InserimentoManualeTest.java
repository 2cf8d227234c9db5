/*
 * Robolectric tests for the manual entry screen and its voice input. Data is typed or picked
 * through date dialogs. The connect button then either stores the key in Eac.mrz and opens
 * ProgressioneFragment, or shows a toast. Dictation runs in VocalRecActivity and is driven through
 * ShadowSpeechRecognizer: detta grants the microphone, registers a recognizer app, and captures
 * the intent MainActivity starts for a result. It then feeds partial results and end of speech,
 * and hands the result back by hand.
 */
package it.synonor.nfccardreader.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import it.synonor.nfccardreader.R;
import it.synonor.nfccardreader.activity.MainActivity;
import it.synonor.nfccardreader.activity.VocalRecActivity;
import it.synonor.nfccardreader.logica.Eac;

/** Inserimento manuale e dettatura (ShadowSpeechRecognizer fa da microfono). */
@RunWith(RobolectricTestRunner.class)
public class InserimentoManualeTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity, set up through
     * resume.
     */
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    private void apriInserimento() {
        // Opens manual entry from the home screen; idle runs the work this queues so the form's
        // views can be found.
        main.findViewById(R.id.voce_inserimento_manuale).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Il "dispositivo": un'app che risponde a ACTION_RECOGNIZE_SPEECH. */
    private void installaRiconoscitore() {
        // The package and class only need to be registered with the package manager shadow, which
        // then answers queries for ACTION_RECOGNIZE_SPEECH with them.
        ComponentName riconoscitore = new ComponentName("voce", "voce.Riconoscitore");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(riconoscitore);
        // The filter is attached to the activity added just above, so that registration has to
        // come first.
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(riconoscitore, new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
    }

    /** Tocca il campo data, sceglie il giorno nel selettore a rulli e preme OK. */
    static void scegliData(View campo, int anno, int mese, int giorno) {
        campo.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // If the dialog's view tree holds no DatePicker, trova returns null and updateDate throws
        // NullPointerException.
        DatePicker picker = trova(dialog.getWindow().getDecorView());
        picker.updateDate(anno, mese, giorno);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the effects of OK reach the field before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth-first in pre-order: a view is checked before its children, and the first
     * DatePicker met is returned.
     */
    private static DatePicker trova(View v) {
        if (v instanceof DatePicker) return (DatePicker) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                DatePicker p = trova(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        return null;
    }

    @Test
    public void datiValidiImpostanoLaChiaveEApronoLaLettura() {
        apriInserimento();
        ((TextView) main.findViewById(R.id.numero_documento)).setText("ca00000aa");
        scegliData(main.findViewById(R.id.data_nascita), 1980, 2, 12);
        scegliData(main.findViewById(R.id.data_scadenza), 2031, 11, 5);
        assertEquals("12 MARZO 1980", ((TextView) main.findViewById(R.id.data_nascita)).getText().toString());
        main.findViewById(R.id.btn_connetti_documento).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Eac.mrz is static, so the key outlives the form. Dates are kept as YYMMDD, so 12/3/1980
        // becomes 800312.
        assertEquals("CA00000AA", Eac.mrz.getIdCarta());
        assertEquals("800312", Eac.mrz.getDataNascitaMrz());
        assertEquals("311205", Eac.mrz.getDataScadenzaMrz());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_contenitore) instanceof ProgressioneFragment);
        // Cancels the static timer of ProgressioneFragment so that it does not keep running after
        // this test.
        ProgressioneFragment.timer.cancel();
    }

    @Test
    public void datiNonConformiMostranoIlMessaggio() {
        apriInserimento();
        ((TextView) main.findViewById(R.id.numero_documento)).setText("CA0000");
        scegliData(main.findViewById(R.id.data_nascita), 1980, 2, 12);
        scegliData(main.findViewById(R.id.data_scadenza), 2031, 11, 5);
        main.findViewById(R.id.btn_connetti_documento).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Dati non conformi"));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_contenitore) instanceof InserimentoManuale);
    }

    /** Tocca il microfono, il riconoscitore da' i risultati parziali e la fine del parlato, il testo torna all'inserimento. */
    private VocalRecActivity detta(int microfono, String testo, String instabile) {
        // The permission is granted before the voice activity starts because, without it, no
        // recognizer is created, as ilRiconoscimentoParteQuandoIlMicrofonoEConcesso shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        installaRiconoscitore();
        apriInserimento();
        main.findViewById(microfono).performClick();
        // The same intent both launches VocalRecActivity and is passed back to receiveResult, so
        // the result matches this request.
        Intent richiesta = shadowOf(main).getNextStartedActivityForResult().intent;

        VocalRecActivity voce = Robolectric.buildActivity(VocalRecActivity.class, richiesta).setup().get();
        Bundle parziali = new Bundle();
        parziali.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(testo)));
        // The unstable tail is joined to the stable text in the result: "5 gennaio" plus " 1982"
        // gives "5011982".
        if (instabile != null)
            parziali.putStringArrayList("android.speech.extra.UNSTABLE_TEXT", new ArrayList<>(Arrays.asList(instabile)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(parziali);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnEndOfSpeech();
        // Robolectric does not pass results between the two activities, so the voice activity's
        // result code and intent are delivered to main by hand.
        shadowOf(main).receiveResult(richiesta, shadowOf(voce).getResultCode(), shadowOf(voce).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return voce;
    }

    @Test
    public void dataDettataRiempieIlCampo() {
        // mic3 fills the birth date: day 5, January as 01 and year 1982, shown with a zero-padded
        // day.
        VocalRecActivity voce = detta(R.id.mic3, "5 gennaio", " 1982");
        assertTrue(voce.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(voce).getResultCode());
        assertEquals("5011982", shadowOf(voce).getResultIntent().getStringExtra("testoTradotto"));
        assertEquals("05 GENNAIO 1982", ((TextView) main.findViewById(R.id.data_nascita)).getText().toString());
    }

    @Test
    public void scadenzaDettataInCifreRiempieLaScadenza() {
        // mic2 fills the expiry date; the spoken digits "5 01 2031" give the same day-month-year
        // string, 5012031.
        VocalRecActivity voce = detta(R.id.mic2, "5 01 2031", null);
        assertEquals("5012031", shadowOf(voce).getResultIntent().getStringExtra("testoTradotto"));
        assertEquals("05 GENNAIO 2031", ((TextView) main.findViewById(R.id.data_scadenza)).getText().toString());
    }

    @Test
    public void ilRiconoscimentoParteQuandoIlMicrofonoEConcesso() {
        installaRiconoscitore();
        VocalRecActivity voce = Robolectric.buildActivity(VocalRecActivity.class, new Intent().putExtra("tipoDoc", "numDoc")).setup().get();
        // Built without RECORD_AUDIO, the activity has not created a recognizer yet.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // The grant followed by the permission callback with request code 1 makes the activity
        // start recognition, and the activity stays open.
        voce.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertFalse(voce.isFinishing());
    }

    @Test
    public void erroreDelRiconoscitoreMostraIlTestoEChiude() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        installaRiconoscitore();
        VocalRecActivity voce = Robolectric.buildActivity(VocalRecActivity.class, new Intent().putExtra("tipoDoc", "numDoc")).setup().get();
        // ERROR_NO_MATCH is raised on the recognizer created during setup. The toast must show the
        // activity's own text for that code, and the activity must finish.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VocalRecActivity.getErrorText(SpeechRecognizer.ERROR_NO_MATCH), ShadowToast.getTextOfLatestToast());
        assertTrue(voce.isFinishing());
    }
}
