package it.synonor.nfccardreader.logica;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import it.synonor.nfccardreader.R;
import it.synonor.nfccardreader.activity.MainActivity;
import it.synonor.nfccardreader.beanAndUtils.Mrz;
import it.synonor.nfccardreader.beanAndUtils.Progressione;
import it.synonor.nfccardreader.simulatore.ChipSimulato;
import it.synonor.nfccardreader.simulatore.ShadowIsoDepSimulato;
import it.synonor.nfccardreader.view.DiagnosticaFragment;
import it.synonor.nfccardreader.view.FragmentDiagnostica_3;
import it.synonor.nfccardreader.view.ProgressioneFragment;

/** Per i test: la titolare dello specimen ICAO 9303 (TD1) su un chip simulato, il tag, l'attesa. */
public final class CartaDiProva {

    /**
     * Document D23145890, birth 740812, expiry 120415: the same values that preparaLettura and
     * passo3 use as the access key.
     */
    public static final String MRZ_TD1 = "I<UTOD231458907<<<<<<<<<<<<<<<"
            + "7408122F1204159UTO<<<<<<<<<<<6" + "ERIKSSON<<ANNA<MARIA<<<<<<<<<<";

    /** Il chip della titolare, con una foto JPEG 60x80 fatta qui. */
    public static ChipSimulato.Builder titolare() throws Exception {
        // LetturaChipTest checks the displayed photo against this 60-pixel width.
        BufferedImage volto = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = volto.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillOval(10, 10, 40, 55);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(volto, "jpg", jpeg);
        // The full name keeps the MRZ << separator, and the birth date is yyyyMMdd, not the MRZ
        // yyMMdd.
        return new ChipSimulato.Builder().mrz(MRZ_TD1).nomeCompleto("ERIKSSON<<ANNA<MARIA")
                .dataNascita("19740812").foto(jpeg.toByteArray());
    }

    /** NFC acceso: va chiamato prima di avviare la schermata che legge. */
    public static void accendiNfc() {
        ShadowIsoDepSimulato.reset();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // The hardware flag, the system feature and the enabled adapter are each set, so any of
        // the three checks sees NFC on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    /** NFC acceso, progressione azzerata e la chiave della titolare come la mette l'inserimento manuale. */
    public static void preparaLettura() {
        accendiNfc();
        Progressione.svuotaProgressione();
        // The BAC key is document number, birth date and expiry date. Changing one of them, as
        // leggiConUnaChiaveSbagliata does, makes the chip deny access.
        Eac.mrz = new Mrz("D23145890", "740812", "120415");
    }

    /** Ferma i timer (in tempo reale) delle schermate di lettura. */
    public static void fermaTimer() {
        // These timers run in real time, outside the paused looper, so they must be cancelled by
        // hand. They are null when their screen never opened.
        if (ProgressioneFragment.timer != null) ProgressioneFragment.timer.cancel();
        if (FragmentDiagnostica_3.timerSecPassati != null) FragmentDiagnostica_3.timerSecPassati.cancel();
    }

    /** Apre la schermata di lettura (action avviaProgressione) e vi appoggia la carta. */
    public static MainActivity leggi(ChipSimulato chip) {
        // The "avviaProgressione" action opens the reading screen directly, without going through
        // the menu.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("action", "avviaProgressione");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        avvicina(chip);
        return main;
    }

    /** Apre la diagnostica, passa i passi 1 e 2 con la carta della titolare e al passo 3 vi appoggia la carta. */
    public static MainActivity diagnostica(ChipSimulato chip) {
        MainActivity main = passo3(Robolectric.buildActivity(MainActivity.class).setup());
        avvicina(chip);
        return main;
    }

    /** Apre la diagnostica e passa i passi 1 e 2 con la carta della titolare. */
    public static MainActivity passo3(ActivityController<MainActivity> app) {
        MainActivity main = app.get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.main_drawer)).getMenu().findItem(R.id.menu_diagnostica));
        // Idles the looper so the diagnostics fragment is in place before the static step calls
        // act on it.
        shadowOf(Looper.getMainLooper()).idle();
        DiagnosticaFragment.enableButtonFrom1To2('C');
        // Runs whatever step 1 posted within the next 200 ms of looper time before step 2 starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        DiagnosticaFragment.enableButtonFrom2To3('C', "D23145890", "740812", "120415", true);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    public static Tag tag() {
        // A mock tag with a 4-byte UID and only ISO_DEP, so IsoDep.get on it returns an IsoDep.
        return Tag.createMockTag(new byte[]{0x04, 0x11, 0x22, 0x33}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
    }

    /** Appoggia la carta sul lettore: il reader mode dell'activity riceve il tag. */
    public static void avvicina(ChipSimulato chip) {
        ShadowIsoDepSimulato.appoggiaCarta(chip);
        // The chip goes onto the shadow before the tag is dispatched, because the reader connects
        // as soon as it receives the tag.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).dispatchTagDiscovered(tag());
    }

    /** Lascia girare i timer (tempo reale) e il main looper finche' la condizione vale (al piu' 10 s). */
    public static void attendi(BooleanSupplier condizione) throws InterruptedException {
        // At most 100 rounds of 100 ms, about 10 s. Each round idles the looper so posted UI
        // updates run.
        for (int i = 0; i < 100 && !condizione.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserting after the loop makes a timeout fail the test instead of passing silently.
        assertTrue(condizione.getAsBoolean());
    }
}
