/* Stand-in: il chip eMRTD di una carta d'identita' o di un passaporto (un dispositivo). Risponde
   davvero agli APDU secondo ICAO 9303 parte 11: SELECT dell'applicazione (AID A0000002471001) e dei
   file, GET CHALLENGE, EXTERNAL/MUTUAL AUTHENTICATE (BAC con la chiave dalla sua MRZ), MSE:Set AT e
   GENERAL AUTHENTICATE (PACE DH generic mapping 3DES con il suo CAN), MSE:Set KAT (chip
   authentication DH), READ BINARY; dopo l'accesso tutto sotto secure messaging 3DES (javax.crypto
   DESede, MAC ISO 9797-1 alg. 3 di BouncyCastle, KDF SHA-1). I file (EF.COM, DG1, DG2, DG11, DG14,
   EF.SOD, EF.CardAccess) sono costruiti dai dati del titolare che il chiamante da'. Nessuna risposta
   preconfezionata. Si appoggia sul lettore con ShadowIsoDepSimulato. */
package it.synonor.nfccardreader.simulatore;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.DESedeParameters;
import org.bouncycastle.crypto.params.KeyParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class ChipSimulato {

    static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
    // id-PACE-DH-GM-3DES-CBC-CBC, id-PK-DH, id-CA-DH-3DES-CBC-CBC, dhpublicnumber
    private static final String OID_PACE = "0.4.0.127.0.7.2.2.4.1.1";
    private static final String OID_PK_DH = "0.4.0.127.0.7.2.2.1.1";
    private static final String OID_CA_DH = "0.4.0.127.0.7.2.2.3.1.1";
    private static final String OID_DH = "1.2.840.10046.2.1";
    // RFC 5114, gruppo MODP 1024 bit con sottogruppo primo di 160 bit (PACE parameterId 0)
    static final BigInteger P = new BigInteger("B10B8F96A080E01DDE92DE5EAE5D54EC52C99FBCFB06A3C69A6A9DCA52D23B61"
            + "6073E28675A23D189838EF1E2EE652C013ECB4AEA906112324975C3CD49B83BFACCBDD7D90C4BD7098488E9C219A7372"
            + "4EFFD6FAE5644738FAA31A4FF55BCCC0A151AF5F0DC8B4BD45BF37DF365C1A65E68CFDA76D4DA708DF1FB2BC2E4A4371", 16);
    static final BigInteger G = new BigInteger("A4D1CBD5C3FD34126765A442EFB99905F8104DD258AC507FD6406CFF14266D31"
            + "266FEA1E5C41564B777E690F5504F213160217B4B01B886A5E91547F9E2749F4D7FBD7D3B9A92EE1909D0D2263F80A76"
            + "A6A24C087A091F531DBF0A0169B6A28AD662A4D18E73AFA32D779D5918D08BC8858F4DCEF97C2A24855E6EEB22B3B2E5", 16);
    static final BigInteger Q = new BigInteger("F518AA8781A8DF278ABA4E7D64B7CB9D49462353", 16);
    private static final int EF_CARD_ACCESS = 0x011C;

    private final SecureRandom rnd = new SecureRandom();
    private final Map<Integer, byte[]> file = new HashMap<>();
    private final byte[] kEncBac;
    private final byte[] kMacBac;
    private final byte[] kPi;
    private final BigInteger chiaveCa;
    private final byte[] cscaDer;

    // stato della sessione
    private boolean applicazione;
    private byte[] fileCorrente;
    private byte[] rndIc;
    private boolean sm;
    private byte[] ksEnc;
    private byte[] ksMac;
    private byte[] ssc;
    private byte[] chiaviCaInAttesa;
    private boolean chipAutenticato;
    // PACE
    private boolean paceAvviato;
    private byte[] nonce;
    private BigInteger gMappato;
    private byte[] pkChip;
    private byte[] pkTerminale;
    // guasti simulati
    private boolean macAlterato;
    private int statoForzato;

    private ChipSimulato(Builder b) throws Exception {
        String mrz = b.mrz;
        String chiave = mrz.length() == 90
                ? mrz.substring(5, 15) + mrz.substring(30, 37) + mrz.substring(38, 45)
                : mrz.substring(44, 54) + mrz.substring(57, 64) + mrz.substring(65, 72);
        byte[] seme = Arrays.copyOf(sha1(chiave.getBytes(StandardCharsets.US_ASCII)), 16);
        kEncBac = kdf(seme, 1);
        kMacBac = kdf(seme, 2);
        kPi = b.can != null ? kdf(b.can.getBytes(StandardCharsets.US_ASCII), 3) : null;
        chiaveCa = new BigInteger(159, rnd).add(BigInteger.TWO);

        // DG del titolare
        Map<Integer, byte[]> dg = new TreeMap<>();
        dg.put(1, tlv(0x61, tlv(0x5F1F, mrz.getBytes(StandardCharsets.US_ASCII))));
        dg.put(2, dg2(b.foto));
        dg.put(11, tlv(0x6B, concat(tlv(0x5C, new byte[]{0x5F, 0x0E, 0x5F, 0x2B}),
                tlv(0x5F0E, b.nome.getBytes(StandardCharsets.UTF_8)), tlv(0x5F2B, b.dataNascita.getBytes(StandardCharsets.US_ASCII)))));
        dg.put(14, tlv(0x6E, new DERSet(new ASN1Encodable[]{
                new DERSequence(new ASN1Encodable[]{new ASN1ObjectIdentifier(OID_CA_DH), new ASN1Integer(1)}),
                new DERSequence(new ASN1Encodable[]{new ASN1ObjectIdentifier(OID_PK_DH), new SubjectPublicKeyInfo(
                        new AlgorithmIdentifier(new ASN1ObjectIdentifier(OID_DH), new DERSequence(new ASN1Encodable[]{
                                new ASN1Integer(P), new ASN1Integer(G), new ASN1Integer(Q)})),
                        new ASN1Integer(G.modPow(chiaveCa, P)))})}).getEncoded()));
        file.put(0x011D, AutoritaSimulata.sod(dg, b.firmatarioEstraneo, b.firmaFuoriValidita));
        cscaDer = AutoritaSimulata.cscaDer();
        if (b.dgAlterato != 0) {
            byte[] alterato = dg.get(b.dgAlterato).clone();
            alterato[alterato.length - 1] ^= 0x01;
            dg.put(b.dgAlterato, alterato);
        }
        file.put(0x011E, tlv(0x60, concat(tlv(0x5F01, "0107".getBytes(StandardCharsets.US_ASCII)),
                tlv(0x5F36, "040000".getBytes(StandardCharsets.US_ASCII)), tlv(0x5C, new byte[]{0x61, 0x75, 0x6B, 0x6E}))));
        file.put(0x0101, dg.get(1));
        file.put(0x0102, dg.get(2));
        file.put(0x010B, dg.get(11));
        file.put(0x010E, dg.get(14));
        if (kPi != null)
            file.put(EF_CARD_ACCESS, new DERSet(new DERSequence(new ASN1Encodable[]{
                    new ASN1ObjectIdentifier(OID_PACE), new ASN1Integer(2), new ASN1Integer(0)})).getEncoded());
    }

    /** DG2: template biometrico 7F61 / 7F60 con l'intestazione A1 e il record ISO 19794-5 in 5F2E. */
    private static byte[] dg2(byte[] jpeg) throws Exception {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(new byte[]{'F', 'A', 'C', 0, '0', '1', '0', 0});
        r.write(int32(14 + 32 + jpeg.length));
        r.write(new byte[]{0, 1});                          // numero di immagini
        r.write(int32(32 + jpeg.length));                   // blocco del volto
        r.write(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}); // punti, sesso, occhi, capelli, maschera, espressione, posa, incertezza
        r.write(new byte[]{1, 0});                          // tipo volto: frontale; dati: JPEG
        r.write(new byte[]{(byte) (img.getWidth() >> 8), (byte) img.getWidth(), (byte) (img.getHeight() >> 8), (byte) img.getHeight()});
        r.write(new byte[]{1, 0, 0, 0, 0, 0});              // spazio colore, sorgente, dispositivo, qualita'
        r.write(jpeg);
        byte[] intestazione = tlv(0xA1, concat(tlv(0x80, new byte[]{1, 1}), tlv(0x81, new byte[]{2}),
                tlv(0x87, new byte[]{1, 1}), tlv(0x88, new byte[]{0, 8})));
        return tlv(0x75, tlv(0x7F61, concat(tlv(0x02, new byte[]{1}),
                tlv(0x7F60, concat(intestazione, tlv(0x5F2E, r.toByteArray()))))));
    }

    /** Il certificato CSCA dell'emittente in DER, da scrivere come .cer in files/certificati. */
    public byte[] getCscaDer() {
        return cscaDer.clone();
    }

    /** Vero quando la chip authentication ha cambiato le chiavi di sessione. */
    public boolean isChipAutenticato() {
        return chipAutenticato;
    }

    /** Guasto: da ora le risposte protette portano un MAC sbagliato. */
    public void alteraMacRisposte() {
        macAlterato = true;
    }

    /** Guasto: da ora ogni comando ha questo stato (protetto, se c'e' il secure messaging). */
    public void rispondiSempre(int stato) {
        statoForzato = stato;
    }

    /** La risposta del chip a un APDU (dati e stato). */
    public byte[] rispondi(byte[] apdu) {
        try {
            boolean protetto = (apdu[0] & 0x0C) == 0x0C;
            if (protetto != sm) {
                chiudiSessione();
                return stato(0x6987);
            }
            if (!protetto) {
                if (statoForzato != 0) return stato(statoForzato);
                // Lc and Le are read as single bytes, so this chip does not understand the
                // extended-length APDUs that ISO 7816-4 and ICAO 9303 allow.
                int lc = apdu.length > 5 ? apdu[4] & 0xff : 0;
                byte[] dati = Arrays.copyOfRange(apdu, 5, 5 + lc);
                int le = apdu.length == 5 ? apdu[4] & 0xff : apdu.length > 5 + lc ? apdu[5 + lc] & 0xff : -1;
                return esegui(apdu[1], apdu[2], apdu[3], dati, le);
            }
            // secure messaging: DO87 (dati cifrati), DO97 (Le), DO8E (MAC di tutto cio' che precede)
            byte[] corpo = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xff));
            Map<Integer, byte[]> oggetti = leggiTlv(corpo);
            incrementaSsc();
            byte[] atteso = mac(ksMac, concat(ssc, pad(Arrays.copyOf(apdu, 4)), Arrays.copyOf(corpo, Math.max(0, corpo.length - 10))));
            if (!Arrays.equals(atteso, oggetti.get(0x8E))) {
                chiudiSessione();
                return stato(0x6988);
            }
            byte[] dati = oggetti.containsKey(0x87) ? unpad(cifra(ksEnc, Arrays.copyOfRange(oggetti.get(0x87), 1, oggetti.get(0x87).length), false)) : new byte[0];
            int le = oggetti.containsKey(0x97) ? oggetti.get(0x97)[0] & 0xff : -1;
            byte[] r = statoForzato != 0 ? stato(statoForzato) : esegui(apdu[1], apdu[2], apdu[3], dati, le);
            byte[] risposta = proteggi(r);
            if (chiaviCaInAttesa != null) {
                // chip authentication: la risposta a MSE:Set KAT va ancora con le chiavi vecchie
                ksEnc = kdf(chiaviCaInAttesa, 1);
                ksMac = kdf(chiaviCaInAttesa, 2);
                ssc = new byte[8];
                chiaviCaInAttesa = null;
                chipAutenticato = true;
            }
            return risposta;
        } catch (Exception e) {
            return stato(0x6F00);
        }
    }

    private byte[] proteggi(byte[] r) throws Exception {
        byte[] dati = Arrays.copyOf(r, r.length - 2);
        byte[] do87 = dati.length > 0 ? tlv(0x87, concat(new byte[]{1}, cifra(ksEnc, pad(dati), true))) : new byte[0];
        byte[] do99 = tlv(0x99, Arrays.copyOfRange(r, r.length - 2, r.length));
        incrementaSsc();
        byte[] cc = mac(ksMac, concat(ssc, do87, do99));
        if (macAlterato) cc[7] ^= 0x01;
        return concat(do87, do99, tlv(0x8E, cc), Arrays.copyOfRange(r, r.length - 2, r.length));
    }

    private byte[] esegui(byte ins, byte p1, byte p2, byte[] dati, int le) throws Exception {
        switch (ins) {
            case (byte) 0xA4:
                return seleziona(p1, dati);
            case (byte) 0xB0: {
                if (fileCorrente == null) return stato(0x6986);
                // Bit 8 of P1 is just masked off here. Under ISO 7816-4 that bit marks a short
                // file identifier in P1 with the offset in P2, and this chip does not read that
                // form.
                int offset = ((p1 & 0x7F) << 8) | (p2 & 0xff);
                if (offset > fileCorrente.length) return stato(0x6B00);
                int n = Math.min(le <= 0 ? 256 : le, fileCorrente.length - offset);
                return concat(Arrays.copyOfRange(fileCorrente, offset, offset + n), stato(0x9000));
            }
            case (byte) 0x84:
                if (!applicazione) return stato(0x6985);
                if (le != 8) return stato(0x6700);
                rndIc = new byte[8];
                rnd.nextBytes(rndIc);
                return concat(rndIc, stato(0x9000));
            case (byte) 0x82:
                return autenticaBac(dati);
            case 0x22:
                if (p1 == 0x41 && p2 == (byte) 0xA6 && sm) {
                    BigInteger pkTerminaleCa = new BigInteger(1, leggiTlv(dati).get(0x91));
                    chiaviCaInAttesa = senzaSegno(pkTerminaleCa.modPow(chiaveCa, P), 128);
                    return stato(0x9000);
                }
                // Only the CAN (password reference 02) is accepted for PACE, and the domain
                // parameter ID in DO84 is not read. ICAO 9303 also lets the terminal use the MRZ
                // (reference 01), which gets 6A80 here.
                if (p1 == (byte) 0xC1 && p2 == (byte) 0xA4 && kPi != null) {
                    Map<Integer, byte[]> o = leggiTlv(dati);
                    paceAvviato = Arrays.equals(o.get(0x80), Arrays.copyOfRange(new ASN1ObjectIdentifier(OID_PACE).getEncoded(), 2, 12))
                            && Arrays.equals(o.get(0x83), new byte[]{2});
                    return stato(paceAvviato ? 0x9000 : 0x6A80);
                }
                return stato(0x6A86);
            case (byte) 0x86:
                return generalAuthenticate(dati);
            // Every other instruction gets 6D00, including READ BINARY with the odd INS B1, which
            // ISO 7816-4 defines for offsets beyond 32767.
            default:
                return stato(0x6D00);
        }
    }

    private byte[] seleziona(byte p1, byte[] dati) {
        fileCorrente = null;
        if (p1 == 0x04) {
            applicazione = Arrays.equals(dati, AID);
            return stato(applicazione ? 0x9000 : 0x6A82);
        }
        int fid = ((dati[0] & 0xff) << 8) | (dati[1] & 0xff);
        if (fid != EF_CARD_ACCESS && (!applicazione || !sm))
            return stato(applicazione ? 0x6982 : 0x6A82);
        fileCorrente = file.get(fid);
        return stato(fileCorrente != null ? 0x9000 : 0x6A82);
    }

    /** BAC: controlla il MAC e la sfida del terminale, risponde con la sua parte di chiave. */
    private byte[] autenticaBac(byte[] dati) throws Exception {
        if (rndIc == null) return stato(0x6985);
        byte[] sfida = rndIc;
        rndIc = null;
        if (dati.length != 40 || !Arrays.equals(mac(kMacBac, Arrays.copyOf(dati, 32)), Arrays.copyOfRange(dati, 32, 40)))
            return stato(0x6300);
        byte[] s = cifra(kEncBac, Arrays.copyOf(dati, 32), false);
        if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), sfida))
            return stato(0x6300);
        byte[] rndIfd = Arrays.copyOf(s, 8);
        byte[] kIc = new byte[16];
        rnd.nextBytes(kIc);
        byte[] eIc = cifra(kEncBac, concat(sfida, rndIfd, kIc), true);
        byte[] seme = new byte[16];
        for (int i = 0; i < 16; i++) seme[i] = (byte) (s[16 + i] ^ kIc[i]);
        avviaSm(seme, concat(Arrays.copyOfRange(sfida, 4, 8), Arrays.copyOfRange(rndIfd, 4, 8)));
        return concat(eIc, mac(kMacBac, eIc), stato(0x9000));
    }

    /** PACE: nonce cifrato con il CAN, mapping generico, accordo della chiave, token. */
    private byte[] generalAuthenticate(byte[] dati) throws Exception {
        if (!paceAvviato) return stato(0x6985);
        Map<Integer, byte[]> o = leggiTlv(leggiTlv(dati).get(0x7C));
        if (o.isEmpty()) {
            nonce = new byte[8];
            rnd.nextBytes(nonce);
            return risposta(0x80, cifra(kPi, nonce, true));
        }
        if (o.containsKey(0x81)) {
            BigInteger x = new BigInteger(159, rnd).add(BigInteger.TWO);
            BigInteger h = new BigInteger(1, o.get(0x81)).modPow(x, P);
            gMappato = G.modPow(new BigInteger(1, nonce), P).multiply(h).mod(P);
            return risposta(0x82, senzaSegno(G.modPow(x, P), 128));
        }
        if (o.containsKey(0x83)) {
            BigInteger y = new BigInteger(159, rnd).add(BigInteger.TWO);
            pkTerminale = o.get(0x83);
            pkChip = senzaSegno(gMappato.modPow(y, P), 128);
            byte[] k = senzaSegno(new BigInteger(1, pkTerminale).modPow(y, P), 128);
            ksEnc = kdf(k, 1);
            ksMac = kdf(k, 2);
            return risposta(0x84, pkChip);
        }
        if (o.containsKey(0x85) && pkChip != null) {
            paceAvviato = false;
            if (!Arrays.equals(o.get(0x85), mac(ksMac, chiavePubblica(pkChip))))
                return stato(0x6300);
            byte[] token = mac(ksMac, chiavePubblica(pkTerminale));
            sm = true;
            ssc = new byte[8];
            return risposta(0x86, token);
        }
        return stato(0x6A80);
    }

    private static byte[] chiavePubblica(byte[] pk) throws Exception {
        return tlv(0x7F49, concat(new ASN1ObjectIdentifier(OID_PACE).getEncoded(), tlv(0x84, pk)));
    }

    private static byte[] risposta(int tag, byte[] valore) {
        return concat(tlv(0x7C, tlv(tag, valore)), stato(0x9000));
    }

    private void avviaSm(byte[] seme, byte[] sscIniziale) throws Exception {
        ksEnc = kdf(seme, 1);
        ksMac = kdf(seme, 2);
        ssc = sscIniziale;
        sm = true;
    }

    private void chiudiSessione() {
        sm = false;
        applicazione = false;
        fileCorrente = null;
        paceAvviato = false;
    }

    private void incrementaSsc() {
        ssc = senzaSegno(new BigInteger(1, ssc).add(BigInteger.ONE), 8);
    }

    // --- crittografia (javax.crypto DESede, MAC ISO 9797-1 alg. 3 di BouncyCastle, KDF SHA-1)

    private static byte[] kdf(byte[] seme, int contatore) throws Exception {
        byte[] k = Arrays.copyOf(sha1(concat(seme, new byte[]{0, 0, 0, (byte) contatore})), 16);
        DESedeParameters.setOddParity(k);
        return k;
    }

    private static byte[] sha1(byte[] dati) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(dati);
    }

    private static byte[] cifra(byte[] k, byte[] dati, boolean cifra) throws Exception {
        Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
        c.init(cifra ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(concat(k, Arrays.copyOf(k, 8)), "DESede"),
                new IvParameterSpec(new byte[8]));
        return c.doFinal(dati);
    }

    private static byte[] mac(byte[] k, byte[] dati) {
        ISO9797Alg3Mac m = new ISO9797Alg3Mac(new DESEngine(), new ISO7816d4Padding());
        m.init(new KeyParameter(k));
        m.update(dati, 0, dati.length);
        byte[] out = new byte[8];
        m.doFinal(out, 0);
        return out;
    }

    private static byte[] pad(byte[] dati) {
        byte[] r = Arrays.copyOf(dati, (dati.length / 8 + 1) * 8);
        r[dati.length] = (byte) 0x80;
        return r;
    }

    private static byte[] unpad(byte[] dati) {
        int i = dati.length - 1;
        while (dati[i] == 0) i--;
        return Arrays.copyOf(dati, i);
    }

    // --- codifica

    static byte[] tlv(int tag, byte[] valore) {
        byte[] t = tag > 0xFF ? new byte[]{(byte) (tag >> 8), (byte) tag} : new byte[]{(byte) tag};
        int l = valore.length;
        byte[] lun = l < 0x80 ? new byte[]{(byte) l} : l < 0x100 ? new byte[]{(byte) 0x81, (byte) l}
                : new byte[]{(byte) 0x82, (byte) (l >> 8), (byte) l};
        return concat(t, lun, valore);
    }

    /** Oggetti BER-TLV in fila (tag di uno o due byte) per tag. */
    private static Map<Integer, byte[]> leggiTlv(byte[] b) {
        Map<Integer, byte[]> m = new LinkedHashMap<>();
        for (int i = 0; i < b.length; ) {
            int tag = b[i++] & 0xff;
            if ((tag & 0x1F) == 0x1F) tag = (tag << 8) | (b[i++] & 0xff);
            int l = b[i++] & 0xff;
            if (l > 0x80) {
                int n = l & 0x7F;
                l = 0;
                while (n-- > 0) l = (l << 8) | (b[i++] & 0xff);
            }
            m.put(tag, Arrays.copyOfRange(b, i, i + l));
            i += l;
        }
        return m;
    }

    private static byte[] senzaSegno(BigInteger v, int lunghezza) {
        byte[] b = v.toByteArray();
        byte[] r = new byte[lunghezza];
        int n = Math.min(b.length, lunghezza);
        System.arraycopy(b, b.length - n, r, lunghezza - n, n);
        return r;
    }

    private static byte[] int32(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    static byte[] stato(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    static byte[] concat(byte[]... parti) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parti) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /**
     * Costruttore del chip dai dati del titolare: MRZ (TD1 di 90 caratteri o TD3 di 88), nome del
     * DG11 ("COGNOME<<NOME"), data di nascita completa (yyyyMMdd), foto JPEG; CAN facoltativo
     * (abilita PACE ed EF.CardAccess); opzioni per produrre ogni esito della verifica.
     */
    public static class Builder {
        private String mrz;
        private String nome;
        private String dataNascita;
        private byte[] foto;
        private String can;
        private int dgAlterato;
        private boolean firmatarioEstraneo;
        private boolean firmaFuoriValidita;

        public Builder mrz(String mrz) { this.mrz = mrz; return this; }

        public Builder nomeCompleto(String nome) { this.nome = nome; return this; }

        public Builder dataNascita(String yyyyMMdd) { this.dataNascita = yyyyMMdd; return this; }

        public Builder foto(byte[] jpeg) { this.foto = jpeg; return this; }

        public Builder can(String can) { this.can = can; return this; }

        /** Il DG n servito differisce (ultimo byte) da quello di cui l'EF.SOD porta l'hash. */
        public Builder dgAlterato(int n) { this.dgAlterato = n; return this; }

        /** Il certificato DS e' firmato da una CSCA estranea con lo stesso nome di quella consegnata. */
        public Builder firmatarioEstraneo() { this.firmatarioEstraneo = true; return this; }

        /** La data di firma dell'EF.SOD precede la validita' del certificato DS. */
        public Builder firmaFuoriValidita() { this.firmaFuoriValidita = true; return this; }

        public ChipSimulato build() throws Exception {
            return new ChipSimulato(this);
        }
    }
}
