/* Stand-in: il collegamento NFC fra il telefono e la carta (un dispositivo). Shadow Robolectric di
   android.nfc.tech.IsoDep (registrato in src/test/resources/robolectric.properties): connect,
   transceive e close vanno al ChipSimulato appoggiato sul lettore; la carta si puo' togliere subito
   o dopo un certo numero di comandi, e allora IsoDep da' TagLostException come su un telefono.
   Robolectric non chiama il @Resetter degli shadow registrati cosi': chiamare reset() a mano. */
package it.synonor.nfccardreader.simulatore;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

@Implements(IsoDep.class)
public class ShadowIsoDepSimulato extends ShadowBasicTagTechnology {

    private static ChipSimulato chip;
    /** comandi che la carta riceve ancora prima di essere tolta; -1 finche' resta */
    private static int comandiRimasti = -1;

    private boolean connesso;

    /** Appoggia la carta sul lettore (resta finche' togliCartaDopo non la toglie). */
    public static synchronized void appoggiaCarta(ChipSimulato carta) {
        chip = carta;
    }

    /** Toglie la carta, appoggiata ora o dopo, quando ha ricevuto altri n comandi (0: subito). */
    public static synchronized void togliCartaDopo(int comandi) {
        comandiRimasti = comandi;
    }

    @Resetter
    public static synchronized void reset() {
        chip = null;
        comandiRimasti = -1;
    }

    @Override
    @Implementation
    protected void connect() throws IOException {
        synchronized (ShadowIsoDepSimulato.class) {
            if (chip == null || comandiRimasti == 0) throw new TagLostException("Nessuna carta sul lettore");
        }
        connesso = true;
    }

    @Override
    @Implementation
    protected void close() {
        connesso = false;
    }

    @Override
    @Implementation
    protected boolean isConnected() {
        return connesso;
    }

    /**
     * The timeout is ignored in this stub, unlike Android's IsoDep, where it limits how long each
     * later transceive call waits for the card.
     */
    @Implementation
    protected void setTimeout(int timeout) {
        // il chip simulato risponde subito: il timeout non serve
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (!connesso) throw new IllegalStateException("Call connect() first!");
        ChipSimulato carta;
        synchronized (ShadowIsoDepSimulato.class) {
            if (comandiRimasti == 0) chip = null;
            if (chip == null) throw new TagLostException("Tag was lost.");
            if (comandiRimasti > 0) comandiRimasti--;
            carta = chip;
        }
        return carta.rispondi(data);
    }
}
