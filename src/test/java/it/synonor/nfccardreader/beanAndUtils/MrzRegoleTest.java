/*
 * Checks the ICAO 9303 check-digit routine on the fields of the ICAO specimen, and checks that Mrz
 * reads the same holder identically from the three-line TD1 layout and the two-line TD3 layout.
 * Each check-digit case compares one MRZ field with its expected digit. The parsing test runs both
 * parsed objects through one shared list of assertions, then checks the document number separately
 * because its position differs between the two layouts.
 */
package it.synonor.nfccardreader.beanAndUtils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Check digit ICAO 9303 e lettura dell'MRZ sui documenti di esempio ICAO (TD1 e TD3). */
@RunWith(RobolectricTestRunner.class)
public class MrzRegoleTest {

    @Test
    public void checkDigitDegliEsempiIcao() {
        // checkdigit returns the ASCII digit character rather than its numeric value, so the
        // result is cast to char and compared with a char literal.
        assertEquals('6', (char) AppUtil.checkdigit("L898902C3".getBytes()));
        assertEquals('7', (char) AppUtil.checkdigit("D23145890".getBytes()));
        // Worked with the ICAO 7-3-1 weights, mod 10: 7·7 + 4·3 + 0·1 + 8·7 + 1·3 + 2·1 = 122, and
        // 122 mod 10 = 2.
        assertEquals('2', (char) AppUtil.checkdigit("740812".getBytes()));
        assertEquals('9', (char) AppUtil.checkdigit("120415".getBytes()));
        // This is the TD1 composite input: document number with its check digit, the optional-data
        // filler, then birth and expiry dates with their digits. Filler '<' characters weigh zero.
        assertEquals('6', (char) AppUtil.checkdigit("D231458907<<<<<<<<<<<<<<<74081221204159<<<<<<<<<<<".getBytes()));
    }

    @Test
    public void setMrzLeggeTd1ETd3() {
        // Both objects start from empty strings, so every value asserted below has to come from
        // setMrz.
        Mrz td1 = new Mrz("", "", "");
        // The TD1 lines (3 × 30 characters) and the TD3 lines (2 × 44) are passed joined together
        // with no separator.
        td1.setMrz("I<UTOD231458907<<<<<<<<<<<<<<<7408122F1204159UTO<<<<<<<<<<<6ERIKSSON<<ANNA<MARIA<<<<<<<<<<");
        Mrz td3 = new Mrz("", "", "");
        td3.setMrz("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<L898902C36UTO7408122F1204159ZE184226B<<<<<10");
        for (Mrz m : new Mrz[]{td1, td3}) {
            assertEquals("ERIKSSON", m.getCognome());
            assertEquals("ANNA MARIA", m.getNome());
            assertEquals("F", m.getSesso());
            assertEquals("UTO", m.getCountry());
            // The YYMMDD dates are turned into DD/MM/YYYY: 74 becomes 1974, and 12 becomes 2012
            // for the expiry.
            assertEquals("12/08/1974", m.getDataNascita());
            assertEquals("15/04/2012", m.getDataScadenza());
            // getDataNascitaMrz keeps the raw YYMMDD form that the access key uses.
            assertEquals("740812", m.getDataNascitaMrz());
        }
        assertEquals("D23145890", td1.getIdCarta());
        assertEquals("L898902C3", td3.getIdCarta());
    }
}
