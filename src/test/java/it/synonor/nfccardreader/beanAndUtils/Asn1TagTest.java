package it.synonor.nfccardreader.beanAndUtils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** BER-TLV: tag di piu' byte, lunghezze lunghe, blocchi che non sono tag. */
public class Asn1TagTest {

    @Test
    public void tagDiPiuByteELunghezzeLunghe() throws Exception {
        // 7F61 con lunghezza 82 01 03: 02 01 01 e 5F2E con lunghezza 81 FC (252 byte)
        byte[] dati = new byte[5 + 259];
        System.arraycopy(new byte[]{0x7F, 0x61, (byte) 0x82, 0x01, 0x03, 0x02, 0x01, 0x01, 0x5F, 0x2E, (byte) 0x81, (byte) 0xFC}, 0, dati, 0, 12);
        // This is the last of the 252 bytes of 5F2E, so it checks that the long length reaches the
        // end of the buffer.
        dati[dati.length - 1] = 0x55;

        Asn1Tag tag = Asn1Tag.parse(dati, true);
        assertEquals(0x7F61, tag.getTag());
        assertEquals(259, tag.getData().length);
        assertEquals(2, tag.getChildren().size());
        assertEquals(1, tag.child(0).getData()[0]);
        assertEquals(0x5F2E, tag.child(1).getTag());
        assertEquals(252, tag.child(1).getData().length);
        assertEquals(0x55, tag.child(1).getData()[251]);

        // un tag costruito il cui valore non e' fatto di tag (un blocco biometrico) resta senza figli
        tag = Asn1Tag.parse(new byte[]{0x7F, 0x2E, 0x03, 0x46, 0x41, 0x43}, true);
        assertEquals(0, tag.getChildren().size());
        assertEquals("FAC", new String(tag.getData(), "US-ASCII"));
    }
}
