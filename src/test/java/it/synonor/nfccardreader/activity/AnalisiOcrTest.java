package it.synonor.nfccardreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.synonor.nfccardreader.logica.Eac;

/**
 * Regole di AnalisiOcr.setTestoTradotto: riga 2 del TD3 o righe 1-2 del TD1, accettate solo con
 * le cifre di controllo giuste.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalisiOcrTest {

    private static final String TD3 = "AB123456<4ITA7001017F3001019<<<<<<<<<<<<<<00";
    private static final String TD1 = "C<ITACA35871DF4<<<<<<<<<<<<<<<8811075F3502077ITA<<<<<<<<<<<6";

    /**
     * This resets static fields that would otherwise carry a result from one test into the next.
     */
    @Before
    public void azzera() {
        AnalisiOcr.trovato = false;
        AnalisiOcr.mrz = null;
        Eac.mrz = null;
    }

    @Test
    public void accettaTd3ETd1() {
        // spazi e a capo dell'OCR non contano; il riempitivo del numero si toglie
        AnalisiOcr.setTestoTradotto("AB123456<4ITA7001017F3001019 <<<<<<<<<<<<<<00\n");
        assertTrue(AnalisiOcr.trovato);
        // An accepted MRZ is published to Eac as the same object, not as a copy.
        assertSame(AnalisiOcr.mrz, Eac.mrz);
        assertEquals("AB123456", Eac.mrz.getIdCarta());
        assertEquals("700101", Eac.mrz.getDataNascitaMrz());
        assertEquals("300101", Eac.mrz.getDataScadenzaMrz());
        // A later valid reading replaces the earlier one. TD1 is two 30-character lines read as 60
        // characters.
        AnalisiOcr.setTestoTradotto(TD1);
        assertEquals("CA35871DF", Eac.mrz.getIdCarta());
        assertEquals("881107", Eac.mrz.getDataNascitaMrz());
        assertEquals("350207", Eac.mrz.getDataScadenzaMrz());
    }

    @Test
    public void rifiutaCifreErrateEFormatoNonMrz() {
        String[] errati = {
                TD3.replace("<4ITA", "<5ITA"),          // cifra del numero
                TD3.replace("7001017", "7001018"),      // cifra della nascita
                TD3.substring(0, 43) + "1",             // cifra composita
                TD3.substring(1),                       // 43 caratteri
                TD3.replace("700101", "70U101"),        // lettera in una data (le cifre tornano: U vale 30)
                TD1.replace("DF4", "DF5"),              // TD1: cifra del numero
                TD1.substring(0, 59) + "7"};            // TD1: cifra composita
        // Each case changes only one thing compared with a valid string, so a failure points at
        // the one rule that let it through.
        for (String testo : errati) {
            AnalisiOcr.setTestoTradotto(testo);
            assertFalse(testo, AnalisiOcr.trovato);
        }
        // This proves none of the rejected strings got as far as Eac.
        assertNull(Eac.mrz);
    }
}
