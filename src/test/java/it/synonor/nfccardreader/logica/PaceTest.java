/*
 * Opens the chip with the CAN through TestActivity and checks the resulting data and errors, plus
 * the generic-mapping and Diffie-Hellman arithmetic on tiny numbers. Before each test Eac.mrz is
 * cleared, so any MRZ found afterwards must come from the chip's DG1. Without NFC the CAN screen
 * must still open. The arithmetic test fixes p = 251, g = 5 and a static private key, so every
 * result can be checked by hand.
 */
package it.synonor.nfccardreader.logica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.math.BigInteger;

import it.synonor.nfccardreader.R;
import it.synonor.nfccardreader.activity.TestActivity;
import it.synonor.nfccardreader.beanAndUtils.Progressione;
import it.synonor.nfccardreader.simulatore.ChipSimulato;

/** Il chip aperto con il CAN (PACE, mapping generico DH) e i conti DH su cui poggia. */
@RunWith(RobolectricTestRunner.class)
public class PaceTest {

    @Before
    public void prepara() {
        CartaDiProva.accendiNfc();
        Progressione.svuotaProgressione();
        Eac.mrz = null;
    }

    private void leggiConIlCan(String can, ChipSimulato chip) {
        // The CAN is typed into the field before the card arrives. The tests assert right after
        // avvicina, with no polling.
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        ((EditText) test.findViewById(R.id.txtCAN)).setText(can);
        CartaDiProva.avvicina(chip);
    }

    @Test
    public void ilCanApreIlChipEDaLaMrzDelDg1() throws Exception {
        ChipSimulato chip = CartaDiProva.titolare().can("123456").build();
        leggiConIlCan("123456", chip);

        // Since Eac.mrz started null, these values could only be filled from the DG1 read after
        // PACE.
        assertEquals("D23145890", Eac.getMrz().getIdCarta());
        assertEquals("740812", Eac.getMrz().getDataNascitaMrz());
        assertEquals("120415", Eac.getMrz().getDataScadenzaMrz());
        assertEquals("ERIKSSON", Eac.getMrz().getCognome());
        assertTrue(chip.isChipAutenticato());
    }

    @Test
    public void unCanSbagliatoFermaLaLettura() throws Exception {
        leggiConIlCan("654321", CartaDiProva.titolare().can("123456").build());

        assertTrue(Progressione.erroreBloccante);
        assertEquals("Accesso al chip negato: controlla il CAN.", Progressione.testoErrore);
        // A refused CAN leaves no MRZ behind.
        assertNull(Eac.mrz);
    }

    @Test
    public void senzaNfcLaSchermataDelCanSiApreComunque() {
        // Simulates a device without NFC hardware; the activity must not finish itself.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertFalse(test.isFinishing());
    }

    @Test
    public void mappingGenericoESegretoDhSuUnPiccoloEsempio() {
        DHAlgo algo = new DHAlgo();
        algo.group = new byte[]{5};
        // 0xFB is 251, read as an unsigned value, a prime small enough to check by hand.
        algo.prime = new byte[]{(byte) 0xFB};
        // g' = 5^3 * 10 mod 251 = 1250 mod 251 = 246
        DHAlgo mappato = (DHAlgo) new GenericMapping(algo).map(new byte[]{10}, new byte[]{3});
        // BigInteger(1, …) reads the mapped generator unsigned; otherwise the byte 246 would come
        // out negative.
        assertEquals(246, new BigInteger(1, mappato.group).intValue());

        // segreto = 200^3 mod 251: 200^2 = 40000 = 91 mod 251, 91 * 200 = 18200 = 128 mod 251
        DiffieHellmann.privateKey = new byte[]{3};
        // getSharedSecret takes the exponent from the static DiffieHellmann.privateKey set just
        // above.
        assertArrayEquals(new byte[]{(byte) 128}, mappato.getSharedSecret(new byte[]{(byte) 200}));
    }
}
