/*
 * Runs the reading flow end to end against a simulated chip under Robolectric. Before each test,
 * CartaDiProva switches NFC on, clears the static Progressione state and sets the specimen key in
 * Eac.mrz. A test then opens MainActivity on the reading screen or on the diagnostics, places the
 * card, and polls the UI with attendi until an outcome shows. The last helper skips the UI: it
 * drives Eac directly on the shadowed IsoDep to check secure-messaging failures. The screen timers
 * run in real time, so they are cancelled after every test.
 */
package it.synonor.nfccardreader.logica;

import static it.synonor.nfccardreader.logica.CartaDiProva.attendi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.nfc.tech.IsoDep;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

import it.synonor.nfccardreader.R;
import it.synonor.nfccardreader.activity.MainActivity;
import it.synonor.nfccardreader.beanAndUtils.Mrz;
import it.synonor.nfccardreader.beanAndUtils.Progressione;
import it.synonor.nfccardreader.simulatore.ChipSimulato;
import it.synonor.nfccardreader.simulatore.ShadowIsoDepSimulato;

/** La carta letta dalla schermata di lettura, i suoi errori e quelli del secure messaging. */
@RunWith(RobolectricTestRunner.class)
public class LetturaChipTest {

    /**
     * Set by each test that opens the activity; testo reads its views.
     */
    private MainActivity main;

    @Before
    public void prepara() {
        // The key holds the specimen's document number, birth date and expiry. Tests that need a
        // wrong key or no key overwrite Eac.mrz after this.
        CartaDiProva.preparaLettura();
    }

    @After
    public void fermaTimer() {
        // These timers count real seconds instead of looper time, so they are cancelled here so
        // they don't outlive the test.
        CartaDiProva.fermaTimer();
    }

    private void leggi(ChipSimulato chip) {
        main = CartaDiProva.leggi(chip);
    }

    private String testo(int id) {
        // Call only once the view exists. Tests first wait for the view with a null check, or wait
        // on text that only the result screen has.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void laCartaLettaMostraLAnagraficaConLaFoto() throws Exception {
        ChipSimulato chip = CartaDiProva.titolare().build();
        leggi(chip);
        // The surname view only exists once the result layout is shown; attendi gives it up to 10
        // s.
        attendi(() -> main.findViewById(R.id.cognome) != null);

        assertEquals("D23145890", testo(R.id.codice_documento));
        assertEquals("ERIKSSON", testo(R.id.cognome));
        assertEquals("ANNA MARIA", testo(R.id.nome));
        assertEquals("12/08/1974", testo(R.id.data_nascita2));
        assertEquals("15/04/2012", testo(R.id.scadenza_documento));
        assertEquals("F", testo(R.id.sesso));
        assertEquals("UTO", testo(R.id.nazionalita));
        // A width of 60 matches the JPEG drawn in CartaDiProva.titolare, which shows that the
        // displayed bitmap was decoded from the chip's photo.
        assertEquals(60, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.foto)).getDrawable()).getBitmap().getWidth());
        assertTrue(chip.isChipAutenticato());
        // Four data groups read, and a SOD kept with its 0x77 outer tag, show that the whole read
        // was stored in Eac's static fields.
        assertEquals(4, Eac.dgLetti.size());
        assertEquals(0x77, Eac.sod[0]);
    }

    @Test
    public void laDiagnosiRiempieLeSetteRighe() throws Exception {
        main = CartaDiProva.diagnostica(CartaDiProva.titolare().build());
        // No CSCA certificate is installed in this class, so the diagnostics ends as not
        // verifiable rather than authentic.
        attendi(() -> testo(R.id.txt7).equals("DOCUMENTO NON VERIFICABILE"));

        assertEquals("BAC eseguito", testo(R.id.txt4));
        assertEquals("Lettura DG eseguita", testo(R.id.txt5));
        assertEquals("Parsing DG1 e DG11 eseguito", testo(R.id.txt6));
        assertTrue(testo(R.id.txtInfo).contains("CHIP AUTHENTICATION ESEGUITA"));
    }

    @Test
    public void laDiagnosiLeggeAncheTornandoNellApp() throws Exception {
        // The controller is kept so the test can drive the lifecycle between step 3 and placing
        // the card.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        main = CartaDiProva.passo3(app);
        // Leaving the app and coming back before the card is placed: the tag must still reach the
        // diagnostics and start BAC.
        app.pause().stop();
        app.restart().start().resume();
        CartaDiProva.avvicina(CartaDiProva.titolare().build());
        attendi(() -> testo(R.id.txt4).equals("BAC eseguito"));
    }

    @Test
    public void laDiagnosiLasciataPrimaDellEsitoNonFaCadereLApp() throws Exception {
        // AsyncTask work now runs inline on the calling thread, so the read completes while the
        // diagnostics is still open and its result arrives after the user has left.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = CartaDiProva.diagnostica(CartaDiProva.titolare().build());
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        // The home menu entry being present means the activity survived and returned home.
        assertTrue(main.findViewById(R.id.voce_scansione_passaporto) != null);
    }

    /** La data di scadenza sbagliata di un giorno: il chip nega l'accesso. */
    private void leggiConUnaChiaveSbagliata() throws Exception {
        // An expiry off by one day gives a different BAC key, so mutual authentication with the
        // chip fails.
        Eac.mrz = new Mrz("D23145890", "740812", "120416");
        leggi(CartaDiProva.titolare().build());
        attendi(() -> testo(R.id.txtErrore).startsWith("Accesso al chip negato"));
    }

    @Test
    public void unErroreConLaSchermataGiaLasciataNonFaCadereLApp() throws Exception {
        leggiConUnaChiaveSbagliata();
        main.onBackPressed();
        // Five seconds of looper time let the delayed return-to-home run after the user has
        // already gone back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(main.findViewById(R.id.voce_scansione_passaporto) != null);
    }

    @Test
    public void unaChiaveSbagliataMostraLErroreETornaAllaHome() throws Exception {
        leggiConUnaChiaveSbagliata();
        assertTrue(Progressione.erroreBloccante);

        // With no user action, the error screen falls back to home once five seconds of looper
        // time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(main.findViewById(R.id.voce_scansione_passaporto) != null);
    }

    @Test
    public void unaCartaToltaDuranteLaLetturaLoDice() throws Exception {
        // Arms ShadowIsoDepSimulato to drop the card partway through the exchange, which the app
        // must report as a lost tag.
        ShadowIsoDepSimulato.togliCartaDopo(12);
        leggi(CartaDiProva.titolare().build());
        attendi(() -> testo(R.id.txtErrore).equals("Il tag nfc è stato perso."));
    }

    @Test
    public void senzaMrzIlTagChiedeLaScansione() throws Exception {
        // With no key the reading doesn't start, and a toast asks for the MRZ scan first.
        Eac.mrz = null;
        leggi(CartaDiProva.titolare().build());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Prima devi eseguire la scansione"));
    }

    @Test
    public void macOStatoSbagliatiNelSecureMessagingSonoErrori() throws Exception {
        // false corrupts the MACs of the chip's responses; true makes every response status 6A82.
        // Either way the first secured command, SELECT EF.COM, must fail with that message.
        assertEquals("SELECT EF.COM: MAC della risposta non valido", erroreDopoLAccesso(false));
        assertEquals("SELECT EF.COM: stato 6A82", erroreDopoLAccesso(true));
    }

    private String erroreDopoLAccesso(boolean stato) throws Exception {
        ChipSimulato chip = CartaDiProva.titolare().build();
        ShadowIsoDepSimulato.appoggiaCarta(chip);
        IsoDep isoDep = IsoDep.get(CartaDiProva.tag());
        isoDep.connect();
        // init runs the access protocol first, so the fault armed next only hits the secure
        // messaging that follows.
        Eac eac = new Eac(isoDep);
        eac.init();
        if (stato) chip.rispondiSempre(0x6A82);
        else chip.alteraMacRisposte();
        try {
            eac.readDgs();
        } catch (IOException e) {
            return e.getMessage();
        }
        // Returns null only if readDgs did not throw, which makes the calling assertion fail.
        return null;
    }
}
