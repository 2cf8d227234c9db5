/*
 * Robolectric tests that open the diagnostics section of MainActivity from the navigation drawer
 * and walk its first steps: choosing the card, entering the number and dates, reading the MRZ
 * preview and moving on to the NFC page. They also check that the portrait lock survives a restart
 * and that a settings prompt appears when NFC is off. apriDiagnostica prepares the NFC shadows and
 * the activity, and anteprima builds on it to reach the preview. Both leave the controller and
 * activity in fields that the tests then use.
 */
package it.synonor.nfccardreader.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.concurrent.TimeUnit;

import it.synonor.nfccardreader.R;
import it.synonor.nfccardreader.activity.MainActivity;

/** Diagnostica, passi 1-3: scelta del documento, dati con anteprima dell'MRZ, passaggio al test NFC. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticaTest {

    /**
     * Kept beside the activity so a test can drive lifecycle steps such as pause, stop and
     * restart.
     */
    private ActivityController<MainActivity> app;
    private MainActivity main;

    /**
     * The NFC hardware flag, the declared feature and the adapter state are all set before the
     * activity is built, so its setup and the later navigation both see the requested NFC state.
     */
    private void apriDiagnostica(boolean nfcAcceso) {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(nfcAcceso);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        main = app.get();
        // Forgets dialogs shown during setup, so getLatestDialog afterwards returns one opened by
        // the diagnostics section or a later step.
        ShadowDialog.reset();
        NavigationView drawer = main.findViewById(R.id.main_drawer);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.menu_diagnostica));
        // Runs the work the selection queued on the main looper, so the section's views exist
        // before callers look them up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Le cifre di controllo in blu di una riga dell'anteprima. */
    private static String cifreBlu(TextView riga) {
        // The cast expects styled text; a row holding plain text would throw ClassCastException.
        Spanned testo = (Spanned) riga.getText();
        StringBuilder cifre = new StringBuilder();
        // Only spans of exactly this colour count, and their text is joined in the order getSpans
        // returns them.
        for (ForegroundColorSpan s : testo.getSpans(0, testo.length(), ForegroundColorSpan.class))
            if (s.getForegroundColor() == 0xff355c7d) cifre.append(testo.subSequence(testo.getSpanStart(s), testo.getSpanEnd(s)));
        return cifre.toString();
    }

    /** Passo 1 carta, passo 2 con il numero dato, nato il 12/3/1980, scadenza 5/12/2031: l'anteprima. */
    private AlertDialog anteprima(String numero) {
        apriDiagnostica(true);
        main.findViewById(R.id.carta_button).performClick();
        // Advances the looper clock by 200 ms so that work the click posted with a delay has run
        // before the page is checked.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());

        FragmentDiagnostica_2.numero_documento.setText(numero);
        // DatePicker months count from 0, so 2 is March and 11 is December, giving the MRZ dates
        // 800312 and 311205.
        InserimentoManualeTest.scegliData(FragmentDiagnostica_2.data_nascita, 1980, 2, 12);
        InserimentoManualeTest.scegliData(FragmentDiagnostica_2.data_scadenza, 2031, 11, 5);
        main.findViewById(R.id.check_card_button).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void cartaDatiAnteprimaConCifreDiControlloETestNfc() {
        AlertDialog anteprima = anteprima("CA00000AA");
        ViewPager pagine = main.findViewById(R.id.viewPager);
        TextView riga1 = anteprima.findViewById(R.id.mrz_line_1), riga2 = anteprima.findViewById(R.id.mrz_line_2);
        // The check digit 4 for CA00000AA follows the MRZ weights 7, 3, 1 with A=10 and C=12: 12×7
        // + 10×3 + zeros + 10×3 + 10×1 = 154, last digit 4.
        assertEquals("C<ITACA00000AA4<<<<<<<<<<<<<<<", riga1.getText().toString());
        // Birth 800312 gives 56+0+0+21+3+2=82, digit 2; expiry 311205 gives 21+3+1+14+0+5=44,
        // digit 4.
        assertEquals("8003122X3112054ITA<<<<<<<<<<<0", riga2.getText().toString());
        assertEquals("4", cifreBlu(riga1));
        assertEquals("240", cifreBlu(riga2));

        anteprima.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pagine.getCurrentItem());
        assertEquals("AVVICINA IL DISPOSITIVO AL DOCUMENTO PER LA LETTURA DEL CHIP", ((TextView) main.findViewById(R.id.editText3)).getText().toString());

        main.findViewById(R.id.indietro_button).performClick();
        assertEquals(1, pagine.getCurrentItem());
    }

    @Test
    public void unNumeroCortoRiempieIlCampoDellMrz() {
        AlertDialog anteprima = anteprima("CA00000A");
        // The 8-character number is padded with < to 9 characters, and its check digit is still 4
        // because < counts as 0.
        assertEquals("C<ITACA00000A<4<<<<<<<<<<<<<<<", ((TextView) anteprima.findViewById(R.id.mrz_line_1)).getText().toString());
        assertEquals("8003122X3112054ITA<<<<<<<<<<<0", ((TextView) anteprima.findViewById(R.id.mrz_line_2)).getText().toString());
    }

    @Test
    public void tornandoNellAppLaDiagnosiRestaVerticale() {
        apriDiagnostica(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        // The same activity is stopped and restarted, to check that the portrait request made on
        // opening the section is still in place on return.
        app.pause().stop();
        app.restart().start().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
    }

    @Test
    public void conNfcSpentoProponeLeImpostazioni() {
        apriDiagnostica(false);
        // With the adapter disabled, opening the section leaves this dialog as the newest one, and
        // its positive button must launch the NFC settings.
        AlertDialog richiesta = (AlertDialog) ShadowDialog.getLatestDialog();
        richiesta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }
}
