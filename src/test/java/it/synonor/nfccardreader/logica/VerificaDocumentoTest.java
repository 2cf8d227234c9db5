/*
 * Checks how the document read from the chip is verified, and the outcomes shown. Trust in the
 * issuer comes from a CSCA certificate that fidato writes under the app's files/certificati. The
 * UI tests read through MainActivity and check the screen text. esito instead reads the card
 * directly through Eac, calls verificaDocumento and compares the final code. The codes checked are
 * 1 when no CSCA is trusted, 2 for a signing date outside the Document Signer's validity, and 3
 * for an altered data group or a foreign signer.
 */
package it.synonor.nfccardreader.logica;

import static it.synonor.nfccardreader.logica.CartaDiProva.attendi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.tech.IsoDep;
import android.os.Looper;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import it.synonor.nfccardreader.R;
import it.synonor.nfccardreader.activity.MainActivity;
import it.synonor.nfccardreader.simulatore.ChipSimulato;
import it.synonor.nfccardreader.simulatore.ShadowIsoDepSimulato;

/** La verifica del documento letto (anche al passo 4 della diagnostica) e i suoi esiti. */
@RunWith(RobolectricTestRunner.class)
public class VerificaDocumentoTest {

    /**
     * Set by the UI tests only; esito works without an activity.
     */
    private MainActivity main;

    @Before
    public void prepara() {
        CartaDiProva.preparaLettura();
    }

    @After
    public void fermaTimer() {
        CartaDiProva.fermaTimer();
    }

    /** L'utente si fida dell'emittente: il suo certificato CSCA in files/certificati. */
    private static ChipSimulato fidato(ChipSimulato chip) throws Exception {
        // The folder is created if missing. verificaDocumento is expected to find trusted CSCAs by
        // this path.
        File cartella = new File(RuntimeEnvironment.getApplication().getFilesDir(), "certificati");
        cartella.mkdirs();
        // Writes the DER certificate of the CSCA that issued this simulated chip.
        Files.write(new File(cartella, "csca.cer").toPath(), chip.getCscaDer());
        return chip;
    }

    private String testo(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void laCartaDiUnEmittenteFidatoEAutentica() throws Exception {
        ChipSimulato chip = fidato(CartaDiProva.titolare().build());
        main = CartaDiProva.leggi(chip);
        // Waits until the outcome button is both inflated and visible.
        attendi(() -> main.findViewById(R.id.btnEsito) != null && main.findViewById(R.id.btnEsito).isShown());

        assertEquals("IL DOCUMENTO E' AUTENTICO", testo(R.id.verifica_certificati));
        main.findViewById(R.id.btnEsito).performClick();
        // The report dialog wraps its text in a ScrollView, and its first child holds the report,
        // beginning with the SOD signature check.
        ScrollView report = (ScrollView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(((TextView) report.getChildAt(0)).getText().toString().startsWith("OK Firma del SOD: Document Signer"));
    }

    @Test
    public void laDiagnosiDiUnaCartaAutenticaFiniscePoiTornaAllaHome() throws Exception {
        // One build is trusted and a second build is read, so the test expects both builds to
        // share the same CSCA.
        fidato(CartaDiProva.titolare().build());
        main = CartaDiProva.diagnostica(CartaDiProva.titolare().build());
        attendi(() -> testo(R.id.txt7).equals("IL DOCUMENTO E' AUTENTICO"));

        assertEquals("IL DOCUMENTO E' AUTENTICO E FUNZIONANTE", testo(R.id.verifica_certificati_label));
        // Ending the diagnostics must bring the user back to the home screen.
        main.findViewById(R.id.btnTermina).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.voce_scansione_passaporto) != null);
    }

    /** Legge la carta e ne verifica il documento, come dopo una lettura dalla schermata. */
    private static String esito(ChipSimulato chip, int atteso) throws Exception {
        ShadowIsoDepSimulato.appoggiaCarta(chip);
        IsoDep isoDep = IsoDep.get(CartaDiProva.tag());
        isoDep.connect();
        Eac eac = new Eac(isoDep);
        eac.init();
        // readDgs fills Eac's static results, which verificaDocumento then checks.
        eac.readDgs();
        Eac.verificaDocumento(RuntimeEnvironment.getApplication());
        // The full report is the failure message, so a wrong code shows which check failed.
        assertEquals(Eac.verificaCertificati.toString(), atteso, Eac.verificaCertificati.getEsitoFinale());
        return Eac.verificaCertificati.toString();
    }

    @Test
    public void senzaLaCscaDellEmittenteNonEVerificabile() throws Exception {
        // Nothing is written to certificati here, so the Document Signer cannot be traced to a
        // CSCA and the outcome is 1.
        assertTrue(esito(CartaDiProva.titolare().build(), 1).contains("KO Certificato del Document Signer: nessun certificato CSCA"));
    }

    @Test
    public void unaFirmaFuoriDallaValiditaDelDsHaLaDataSbagliata() throws Exception {
        // The SOD is signed at a date outside the Document Signer certificate's validity, which
        // gives code 2.
        assertTrue(esito(fidato(CartaDiProva.titolare().firmaFuoriValidita().build()), 2).contains("KO Data di emissione"));
    }

    @Test
    public void unDgAlteratoOUnDsNonFirmatoDallaCscaNonSonoValidi() throws Exception {
        assertTrue(esito(fidato(CartaDiProva.titolare().dgAlterato(2).build()), 3).contains("KO Hash del DG2"));
        // firmatarioEstraneo signs with a Document Signer that the trusted CSCA did not issue.
        assertTrue(esito(fidato(CartaDiProva.titolare().firmatarioEstraneo().build()), 3).contains("KO Certificato del Document Signer"));
    }
}
