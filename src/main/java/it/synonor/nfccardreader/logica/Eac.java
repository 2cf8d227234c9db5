package it.synonor.nfccardreader.logica;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.tech.IsoDep;
import android.util.Log;

import it.synonor.nfccardreader.activity.TestActivity;
import it.synonor.nfccardreader.beanAndUtils.AppUtil;
import it.synonor.nfccardreader.beanAndUtils.Asn1Tag;
import it.synonor.nfccardreader.beanAndUtils.Dg1;
import it.synonor.nfccardreader.beanAndUtils.Dg11;
import it.synonor.nfccardreader.beanAndUtils.Iso19794_5;
import it.synonor.nfccardreader.beanAndUtils.Mrz;
import it.synonor.nfccardreader.beanAndUtils.Progressione;
import it.synonor.nfccardreader.beanAndUtils.VerificaCertificati;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.icao.DataGroupHash;
import org.bouncycastle.asn1.icao.LDSSecurityObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Accesso al chip del documento (ICAO 9303 parte 11): BAC con la chiave dell'MRZ o PACE con il CAN,
 * chip authentication DH, secure messaging 3DES, lettura e parsing dei DG; la verifica del documento
 * usa quanto letto.
 */
public class Eac {

	private static final String TAG = "m.recupero";
	private static final byte[] AID_EMRTD = {(byte)0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
	// id-PACE-DH-GM-3DES-CBC-CBC (0.4.0.127.0.7.2.2.4.1.1) e dhpublicnumber (1.2.840.10046.2.1)
	private static final byte[] OID_PACE_DH_GM_3DES = {0x04, 0x00, 0x7F, 0x00, 0x07, 0x02, 0x02, 0x04, 0x01, 0x01};
	private static final byte[] OID_DH_PUBLIC_NUMBER = {0x2A, (byte)0x86, 0x48, (byte)0xCE, 0x3E, 0x02, 0x01};
	// gruppo DH standard di PACE con parameterId 0: RFC 5114, MODP 1024 bit con sottogruppo primo di 160 bit
	private static final String P_1024_160 = "B10B8F96A080E01DDE92DE5EAE5D54EC52C99FBCFB06A3C69A6A9DCA52D23B61"
			+ "6073E28675A23D189838EF1E2EE652C013ECB4AEA906112324975C3CD49B83BFACCBDD7D90C4BD7098488E9C219A7372"
			+ "4EFFD6FAE5644738FAA31A4FF55BCCC0A151AF5F0DC8B4BD45BF37DF365C1A65E68CFDA76D4DA708DF1FB2BC2E4A4371";
	private static final String G_1024_160 = "A4D1CBD5C3FD34126765A442EFB99905F8104DD258AC507FD6406CFF14266D31"
			+ "266FEA1E5C41564B777E690F5504F213160217B4B01B886A5E91547F9E2749F4D7FBD7D3B9A92EE1909D0D2263F80A76"
			+ "A6A24C087A091F531DBF0A0169B6A28AD662A4D18E73AFA32D779D5918D08BC8858F4DCEF97C2A24855E6EEB22B3B2E5";
	// byte letti per READ BINARY: risposta cifrata, DO99 e DO8E stanno nei 256 byte
	private static final int BLOCCO_LETTURA = 0xDF;

	/**
	 * Static, so shared by every Eac and by the verification. init resets sod, dgLetti and
	 * verificaCertificati but not mrz.
	 */
	public static Mrz mrz = null;
	public static VerificaCertificati verificaCertificati = new VerificaCertificati();
	/** EF.SOD come letto dal chip, con il suo tag 0x77 */
	public static byte[] sod = null;
	/** numero del DG -> byte del file del DG come letti dal chip */
	public static Map<Integer, byte[]> dgLetti = new HashMap<Integer, byte[]>();

	private IsoDep isoDep;
	private Activity activity;
	private Object widget;
	private byte[] kSessEnc;
	private byte[] kSessMac;
	private byte[] ssc;

	public Eac(IsoDep isoDep) {
		this.isoDep = isoDep;
	}

	/**
	 * Modalita' diagnostica: ogni passo e' riportato sul widget con Progressione.append.
	 */
	public Eac(IsoDep isoDep, Activity activity, Object widget) {
		this.isoDep = isoDep;
		this.activity = activity;
		this.widget = widget;
	}

	/**
	 * Il titolare: quello con la chiave dell'MRZ, o uno nuovo che la lettura riempie (accesso con il CAN).
	 */
	public static Mrz getMrz() {
		if (mrz == null)
			mrz = new Mrz(null, null, null);
		return mrz;
	}

	public static void verificaDocumento(Context context) throws Exception {
		// passive authentication; il nuovo esito sostituisce il precedente solo alla fine
		VerificaCertificati esito = new VerificaCertificati();
		try {
			// EF.SOD: il tag 0x77 contiene la ContentInfo della CMS SignedData
			CMSSignedData cms = new CMSSignedData(ContentInfo.getInstance(ASN1TaggedObject.getInstance(sod).getExplicitBaseObject()));
			// Only the first signer and the first certificate matching its SID are used.
			SignerInformation firmatario = cms.getSignerInfos().getSigners().iterator().next();
			X509CertificateHolder ds = (X509CertificateHolder) cms.getCertificates().getMatches(firmatario.getSID()).iterator().next();

			// firma del SOD con la chiave del Document Signer (la data di firma si controlla a parte)
			boolean firmaOk;
			try {
				firmaOk = firmatario.verify(new JcaSimpleSignerInfoVerifierBuilder().build(new JcaX509CertificateConverter().getCertificate(ds).getPublicKey()));
			} catch (CMSException e) {
				// A CMSException counts as a failed signature (3), not as an unverifiable
				// document.
				firmaOk = false;
			}
			esito.aggiungi("Firma del SOD", firmaOk, "Document Signer " + ds.getSubject(), 3);

			// la data di firma deve cadere nella validita' del certificato del Document Signer
			Attribute dataFirma = firmatario.getSignedAttributes() == null ? null : firmatario.getSignedAttributes().get(CMSAttributes.signingTime);
			// Without a signing time this check is skipped and does not affect the result.
			if (dataFirma != null) {
				Date data = Time.getInstance(dataFirma.getAttrValues().getObjectAt(0)).getDate();
				esito.aggiungi("Data di emissione", ds.isValidOn(data), "firma del " + data + ", certificato DS valido dal "
						+ ds.getNotBefore() + " al " + ds.getNotAfter(), 2);
			}

			// certificato del Document Signer firmato da una CSCA di files/certificati
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			File[] cer = new File(context.getFilesDir(), "certificati").listFiles();
			boolean cscaTrovata = false, catenaOk = false;
			// listFiles gives null when the folder is missing. Then no CSCA is found and the
			// result is 1.
			for (File f : cer == null ? new File[0] : cer) {
				if (!f.getName().toLowerCase().endsWith(".cer")) continue;
				InputStream in = new FileInputStream(f);
				X509Certificate csca = (X509Certificate) cf.generateCertificate(in);
				in.close();
				// Names are compared as X500Name. Only matching certificates are tried, and one
				// valid signature is enough.
				if (!X500Name.getInstance(csca.getSubjectX500Principal().getEncoded()).equals(ds.getIssuer())) continue;
				cscaTrovata = true;
				catenaOk |= ds.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csca));
			}
			// Matching CSCAs that all fail give 3. No matching CSCA at all gives only 1.
			if (cscaTrovata)
				esito.aggiungi("Certificato del Document Signer", catenaOk, "emesso da " + ds.getIssuer(), 3);
			else
				esito.aggiungi("Certificato del Document Signer", false, "nessun certificato CSCA per " + ds.getIssuer(), 1);

			// hash dei DG letti contro quelli del LDS security object
			LDSSecurityObject lds = LDSSecurityObject.getInstance(ASN1Primitive.fromByteArray((byte[]) cms.getSignedContent().getContent()));
			Map<Integer, byte[]> hashSod = new HashMap<Integer, byte[]>();
			for (DataGroupHash h : lds.getDatagroupHash())
				hashSod.put(h.getDataGroupNumber(), h.getDataGroupHashValue().getOctets());
			DigestCalculatorProvider calcolatori = new JcaDigestCalculatorProviderBuilder().build();
			// Only the DGs actually read are checked, including DG14 when chip authentication read
			// it.
			for (Map.Entry<Integer, byte[]> dg : dgLetti.entrySet()) {
				// A new calculator is used per DG because its stream accumulates everything
				// written to it.
				DigestCalculator calcolo = calcolatori.get(lds.getDigestAlgorithmIdentifier());
				calcolo.getOutputStream().write(dg.getValue());
				// A DG absent from the SOD is compared against null and fails with 3.
				esito.aggiungi("Hash del DG" + dg.getKey(), Arrays.equals(calcolo.getDigest(), hashSod.get(dg.getKey())),
						hashSod.containsKey(dg.getKey()) ? "confronto con il SOD" : "assente nel SOD", 3);
			}
		} catch (Exception e) {
			// Checks already recorded stay, and this failure raises the result to at least 1.
			esito.aggiungi("Verifica del documento", false, "impossibile verificare: " + e, 1);
		}
		verificaCertificati = esito;
	}

	/**
	 * Apre il chip: BAC con la chiave dell'MRZ, oppure PACE con TestActivity.CAN se l'MRZ manca;
	 * poi chip authentication con la chiave DH del DG14.
	 */
	public void init() throws Exception {
		// Cleared before access, so a failed reading leaves no data from the previous document.
		dgLetti.clear();
		sod = null;
		verificaCertificati = new VerificaCertificati();
		// The MRZ key takes precedence; the CAN is used only when no MRZ is set.
		if (mrz != null)
			bac();
		else if (TestActivity.CAN != null && TestActivity.CAN.length() > 0)
			pace(TestActivity.CAN);
		else
			throw new IOException("Nessuna chiave di accesso al chip: manca l'MRZ o il CAN");
		// Runs after BAC or PACE because its MSE command travels under their secure messaging.
		chipAuthentication();
	}

	private void bac() throws Exception {
		Progressione.append("Selezione dell'applicazione eMRTD", activity, widget);
		// Unprotected SELECT (CLA 00) with P2 0C, so no response data is requested.
		trasmetti(0x00, 0xA4, 0x04, 0x0C, AID_EMRTD, -1, "SELECT applicazione eMRTD");

		// K_seed: SHA-1 di numero, nascita e scadenza, ciascuno con il suo check digit
		String numero = mrz.getIdCartaMrz();
		// Example: a 9-character number, two 6-digit dates and three check digits give 24 bytes.
		// SHA-1 of these, cut to 16 bytes, is K_seed.
		byte[] info = new byte[0];
		for (String campo : new String[]{numero, mrz.getDataNascitaMrz(), mrz.getDataScadenzaMrz()})
			info = AppUtil.appendByte(AppUtil.appendByteArray(info, campo.getBytes(StandardCharsets.US_ASCII)), AppUtil.checkdigit(campo.getBytes(StandardCharsets.US_ASCII)));
		byte[] seme = AppUtil.getSub(sha1(info), 0, 16);
		byte[] kEnc = kdf(seme, 1);
		byte[] kMac = kdf(seme, 2);

		byte[] rndIc = trasmetti(0x00, 0x84, 0x00, 0x00, null, 8, "GET CHALLENGE");
		SecureRandom rnd = new SecureRandom();
		byte[] rndIfd = new byte[8];
		byte[] kIfd = new byte[16];
		rnd.nextBytes(rndIfd);
		rnd.nextBytes(kIfd);
		// S = RND.IFD || RND.IC || K.IFD is 32 bytes, so it needs no padding.
		byte[] eIfd = cifra(kEnc, AppUtil.appendByteArray(AppUtil.appendByteArray(rndIfd, rndIc), kIfd), false);
		Progressione.append("Autenticazione BAC", activity, widget);
		byte[] risposta;
		try {
			// Sends 40 bytes: E_IFD (32) and its MAC (8). The chip answers in the same shape.
			risposta = trasmetti(0x00, 0x82, 0x00, 0x00, AppUtil.appendByteArray(eIfd, mac(kMac, eIfd)), 40, "BAC (EXTERNAL AUTHENTICATE)");
		} catch (StatoException e) {
			// Only a status error means a wrong key. Other exceptions keep their own message.
			Progressione.testoErrore = "Accesso al chip negato: controlla numero e date del documento.";
			throw e;
		}
		// The MAC is checked before anything is decrypted.
		if (risposta.length != 40 || !Arrays.equals(mac(kMac, AppUtil.getSub(risposta, 0, 32)), AppUtil.getSub(risposta, 32, 8)))
			throw new IOException("BAC: MAC della risposta del chip non valido");
		byte[] s = cifra(kEnc, AppUtil.getSub(risposta, 0, 32), true);
		// The chip returns RND.IC || RND.IFD || K.IC, and both nonces must come back in that
		// order.
		if (!Arrays.equals(AppUtil.getSub(s, 0, 8), rndIc) || !Arrays.equals(AppUtil.getSub(s, 8, 8), rndIfd))
			throw new IOException("BAC: la risposta del chip non corrisponde alla sfida");
		byte[] semeSessione = AppUtil.getSub(s, 16, 16);
		// Session seed = K.IC xor K.IFD.
		for (int i = 0; i < 16; i++) semeSessione[i] ^= kIfd[i];
		// SSC = last 4 bytes of RND.IC followed by the last 4 bytes of RND.IFD.
		avviaSecureMessaging(semeSessione, AppUtil.appendByteArray(AppUtil.getSub(rndIc, 4, 4), AppUtil.getSub(rndIfd, 4, 4)));
		Progressione.append("BAC eseguito, secure messaging attivo", activity, widget);
	}

	private void pace(String can) throws Exception {
		Progressione.append("Avvio PACE con il CAN", activity, widget);
		// Read without secure messaging (CLA 00), since no session keys exist yet.
		byte[] cardAccess = leggiFile(0x011C, "EF.CardAccess", false);
		// PACEInfo: SEQUENCE { protocol, version, parameterId }
		Asn1Tag paceInfo = null;
		// Only direct children of the SET are checked, and with several matches the last one wins.
		// size > 2 guarantees that child(2) exists.
		for (Asn1Tag info : Asn1Tag.parse(cardAccess, true).getChildren())
			if (info.getChildren().size() > 2 && Arrays.equals(info.child(0).getData(), OID_PACE_DH_GM_3DES))
				paceInfo = info;
		if (paceInfo == null)
			throw new IOException("PACE: EF.CardAccess non offre id-PACE-DH-GM-3DES-CBC-CBC");
		int parameterId = new BigInteger(paceInfo.child(2).getData()).intValue();
		// Only group 0 is handled, since its p and g are the constants above.
		if (parameterId != 0)
			throw new IOException("PACE: gruppo DH standard " + parameterId + " non gestito");
		DHAlgo algo = new DHAlgo();
		algo.prime = esadecimale(P_1024_160);
		algo.group = esadecimale(G_1024_160);

		// MSE:Set AT con il protocollo e la chiave CAN (riferimento 2)
		trasmetti(0x00, 0x22, 0xC1, 0xA4, AppUtil.appendByteArray(tlv(0x80, OID_PACE_DH_GM_3DES), tlv(0x83, new byte[]{0x02})), -1, "PACE (MSE:Set AT)");
		// Counter 3 derives the password key from the CAN.
		byte[] kPi = kdf(can.getBytes(StandardCharsets.US_ASCII), 3);
		// The first step sends an empty template, and the chip returns the nonce encrypted with
		// K.pi.
		byte[] nonce = cifra(kPi, generalAuthenticate(true, new byte[0], "PACE (nonce)"), true);

		// mapping generico: g' = g^nonce * h mod p
		DHKey chiaveMapping = algo.generateKeyPair();
		// Every GENERAL AUTHENTICATE except the last sets command chaining (CLA 10).
		byte[] pkMappingChip = generalAuthenticate(true, tlv(0x81, chiaveMapping.publicKey), "PACE (mapping)");
		DHAlgo mappato = (DHAlgo)new GenericMapping(algo).map(algo.getSharedSecret(pkMappingChip), nonce);

		DHKey chiave = mappato.generateKeyPair();
		byte[] pkChip = generalAuthenticate(true, tlv(0x83, chiave.publicKey), "PACE (accordo della chiave)");
		// Secure messaging starts on the shared secret with SSC at zero, before the tokens,
		// because the tokens use kSessMac.
		avviaSecureMessaging(mappato.getSharedSecret(pkChip), new byte[8]);

		// token: MAC della chiave pubblica dell'altra parte
		byte[] tokenChip;
		try {
			// Our token is the MAC of the chip's public key. This last step is not chained.
			tokenChip = generalAuthenticate(false, tlv(0x85, mac(kSessMac, chiavePubblicaPace(pkChip))), "PACE (token di autenticazione)");
		} catch (StatoException e) {
			Progressione.testoErrore = "Accesso al chip negato: controlla il CAN.";
			throw e;
		}
		// The chip's token must be the MAC of our public key.
		if (!Arrays.equals(tokenChip, mac(kSessMac, chiavePubblicaPace(chiave.publicKey))))
			throw new IOException("PACE: token del chip non valido");
		Progressione.append("PACE eseguito, secure messaging attivo", activity, widget);
		// After PACE the application is selected again, now under secure messaging.
		trasmetti(0x0C, 0xA4, 0x04, 0x0C, AID_EMRTD, -1, "SELECT applicazione eMRTD");
	}

	/**
	 * GENERAL AUTHENTICATE di PACE: manda i dati nel template 7C e restituisce il valore del primo
	 * oggetto del 7C di risposta.
	 */
	private byte[] generalAuthenticate(boolean concatena, byte[] dati, String passo) throws Exception {
		// Le 256 is sent as 00.
		byte[] risposta = trasmetti(concatena ? 0x10 : 0x00, 0x86, 0x00, 0x00, tlv(0x7C, dati), 256, passo);
		// A 7C with no objects throws on child(0).
		return Asn1Tag.parse(risposta, true).child(0).getData();
	}

	private static byte[] chiavePubblicaPace(byte[] chiave) {
		// Public key data object 7F49, holding the protocol OID (06) and the DH value (84).
		return tlv(0x7F49, AppUtil.appendByteArray(tlv(0x06, OID_PACE_DH_GM_3DES), tlv(0x84, chiave)));
	}

	/**
	 * Chip authentication DH (3DES): chiave del chip dal DG14, chiave effimera del terminale con
	 * MSE:Set KAT, nuove chiavi di sessione dal segreto condiviso e SSC a zero.
	 */
	private void chipAuthentication() throws Exception {
		byte[] dg14;
		try {
			dg14 = leggiFile(0x010E, "DG14", true);
		} catch (StatoException e) {
			// documento senza DG14: la chip authentication non e' prevista
			Progressione.append("Chip authentication non eseguita: " + e.getMessage(), activity, widget);
			return;
		}
		// Stored so that its hash is checked against the SOD.
		dgLetti.put(14, dg14);
		Asn1Tag spki = trovaChiaveDh(Asn1Tag.parse(dg14, true));
		if (spki == null) {
			Progressione.append("Chip authentication non eseguita: il DG14 non ha una chiave DH", activity, widget);
			return;
		}
		// AlgorithmIdentifier { dhpublicnumber, { p, g, q } }, BIT STRING { INTEGER y }
		byte[] p = spki.child(0).child(1).child(0).getData();
		byte[] g = spki.child(0).child(1).child(1).getData();
		// The first BIT STRING byte counts unused bits and is skipped. What follows is the INTEGER
		// y.
		byte[] y = Asn1Tag.parse(AppUtil.getSub(spki.child(1).getData(), 1), false).getData();
		DiffieHellmann.generateKey(g, p);
		// The terminal's ephemeral key goes in DO91 under the old keys, and the response is
		// verified with them too.
		trasmetti(0x0C, 0x22, 0x41, 0xA6, tlv(0x91, DiffieHellmann.publicKey), -1, "Chip authentication (MSE:Set KAT)");
		// Only after that response do the keys switch to the new secret, with SSC at zero.
		avviaSecureMessaging(DiffieHellmann.computeKey(g, p, y), new byte[8]);
		Progressione.append("Chip authentication eseguita", activity, widget);
	}

	/**
	 * Depth-first search: the first SubjectPublicKeyInfo-shaped object with the dhpublicnumber OID
	 * is used.
	 */
	private static Asn1Tag trovaChiaveDh(Asn1Tag t) {
		if (t.getChildren().size() == 2 && t.child(0).getChildren().size() == 2
				&& Arrays.equals(t.child(0).child(0).getData(), OID_DH_PUBLIC_NUMBER))
			return t;
		for (Asn1Tag figlio : t.getChildren()) {
			Asn1Tag trovato = trovaChiaveDh(figlio);
			if (trovato != null) return trovato;
		}
		return null;
	}

	/**
	 * Legge EF.COM, DG1, DG2, DG11 ed EF.SOD sotto secure messaging.
	 */
	public void readDgs() throws Exception {
		// EF.COM is read but not kept.
		leggiFile(0x011E, "EF.COM", true);
		// A DG that answers with an error status ends the reading here, before the SOD.
		dgLetti.put(1, leggiFile(0x0101, "DG1", true));
		dgLetti.put(2, leggiFile(0x0102, "DG2", true));
		dgLetti.put(11, leggiFile(0x010B, "DG11", true));
		sod = leggiFile(0x011D, "EF.SOD", true);
		Progressione.append("Lettura dei DG eseguita", activity, widget);
	}

	public void parseDg1() throws Exception {
		// dgLetti.get gives null if the DG was not read.
		new Dg1().parse(dgLetti.get(1));
		Progressione.append("DG1: " + getMrz().getCognome() + " " + getMrz().getNome(), activity, widget);
	}

	public void parseDg11() throws Exception {
		new Dg11().parse(dgLetti.get(11));
		Progressione.append("DG11: data di nascita " + getMrz().getDataNascita(), activity, widget);
	}

	/**
	 * DG2: template biometrico (7F61, 7F60) -> blocco 5F2E o 7F2E -> record ISO 19794-5 -> foto.
	 */
	public void parseDg2() throws Exception {
		// Pre-order search: the first 5F2E or 7F2E found is used.
		Asn1Tag blocco = trovaTag(Asn1Tag.parse(dgLetti.get(2), true), 0x5F2E, 0x7F2E);
		if (blocco == null)
			throw new IOException("DG2: manca il blocco biometrico del volto");
		byte[] immagine = Iso19794_5.getImage(blocco.getData());
		// decodeByteArray returns null for data it cannot decode.
		Bitmap foto = BitmapFactory.decodeByteArray(immagine, 0, immagine.length);
		if (foto == null)
			throw new IOException("DG2: immagine del volto non leggibile");
		getMrz().setFoto(foto);
		Progressione.append("DG2: foto letta", activity, widget);
	}

	private static Asn1Tag trovaTag(Asn1Tag t, int tag1, int tag2) {
		if (t.getTag() == tag1 || t.getTag() == tag2) return t;
		for (Asn1Tag figlio : t.getChildren()) {
			Asn1Tag trovato = trovaTag(figlio, tag1, tag2);
			if (trovato != null) return trovato;
		}
		return null;
	}

	/**
	 * SELECT del file e READ BINARY a blocchi: i primi 4 byte danno tag e lunghezza del file.
	 */
	private byte[] leggiFile(int fid, String nome, boolean protetto) throws Exception {
		Progressione.append("Lettura " + nome, activity, widget);
		int cla = protetto ? 0x0C : 0x00;
		trasmetti(cla, 0xA4, 0x02, 0x0C, new byte[]{(byte)(fid >> 8), (byte)fid}, -1, "SELECT " + nome);
		// 4 bytes cover a one-byte tag and a length of up to 82 xx xx.
		byte[] file = trasmetti(cla, 0xB0, 0x00, 0x00, null, 4, "READ BINARY " + nome);
		if (file.length < 2)
			throw new IOException("READ BINARY " + nome + ": file vuoto");
		// file[1] is the length byte, which assumes a one-byte tag.
		int lunghezza = file[1] & 0xff;
		int intestazione = 2;
		if (lunghezza > 0x80) {
			intestazione = 2 + (lunghezza & 0x7F);
			// Example: 77 82 05 DC gives a header of 4, a length of 1500 and a total of 1504.
			lunghezza = new BigInteger(1, AppUtil.getSub(file, 2, intestazione - 2)).intValue();
		}
		int totale = intestazione + lunghezza;
		// A short file may end within the first 4 bytes, and the surplus is cut.
		if (file.length > totale) file = AppUtil.getSub(file, 0, totale);
		while (file.length < totale) {
			// The offset goes in P1-P2. The chip may return less than asked, and the loop
			// continues from the new length.
			byte[] parte = trasmetti(cla, 0xB0, file.length >> 8, file.length & 0xff, null, Math.min(BLOCCO_LETTURA, totale - file.length), "READ BINARY " + nome);
			if (parte.length == 0)
				throw new IOException("READ BINARY " + nome + ": file troncato");
			file = AppUtil.appendByteArray(file, parte);
		}
		Log.i(TAG, nome + " letto: " + file.length + " byte");
		return file;
	}

	/**
	 * Manda un comando (sotto secure messaging se cla e' 0x0C) e ne restituisce i dati di risposta;
	 * uno stato diverso da 9000 da' una StatoException che nomina il passo. Le (-1 se assente, 256
	 * per 00).
	 */
	private byte[] trasmetti(int cla, int ins, int p1, int p2, byte[] dati, int le, String passo) throws Exception {
		if (cla == 0x0C)
			return trasmettiProtetto(ins, p1, p2, dati, le, passo);
		byte[] comando = {(byte)cla, (byte)ins, (byte)p1, (byte)p2};
		if (dati != null)
			comando = AppUtil.appendByteArray(AppUtil.appendByte(comando, (byte)dati.length), dati);
		if (le >= 0)
			comando = AppUtil.appendByte(comando, (byte)le);
		byte[] risposta = isoDep.transceive(comando);
		// The last two bytes are the status. Fewer than 2 bytes is reported as an empty response.
		controllaStato(risposta, risposta.length - 2, passo);
		return AppUtil.getSub(risposta, 0, risposta.length - 2);
	}

	/**
	 * Secure messaging 3DES: dati cifrati in DO87, Le in DO97, MAC (con l'SSC) in DO8E; nella
	 * risposta MAC di DO87 e DO99 verificato prima dello stato.
	 */
	private byte[] trasmettiProtetto(int ins, int p1, int p2, byte[] dati, int le, String passo) throws Exception {
		byte[] intestazione = {0x0C, (byte)ins, (byte)p1, (byte)p2};
		byte[] corpo = new byte[0];
		if (dati != null)
			corpo = tlv(0x87, AppUtil.appendByteArray(new byte[]{0x01}, cifra(kSessEnc, pad(dati), false)));
		if (le >= 0)
			corpo = AppUtil.appendByteArray(corpo, new byte[]{(byte)0x97, 0x01, (byte)le});
		// The SSC is incremented once for the command and once for the response, even if the
		// response is then rejected, to stay in step with the chip.
		incrementaSsc();
		// MAC input is SSC, padded header, DO87 and DO97; mac adds the final padding.
		byte[] mac = mac(kSessMac, AppUtil.appendByteArray(AppUtil.appendByteArray(ssc, pad(intestazione)), corpo));
		corpo = AppUtil.appendByteArray(corpo, tlv(0x8E, mac));
		// Lc is the body length, and the trailing 00 is the protected command's Le.
		byte[] comando = AppUtil.appendByte(AppUtil.appendByteArray(AppUtil.appendByte(intestazione, (byte)corpo.length), corpo), (byte)0x00);

		byte[] risposta = isoDep.transceive(comando);
		int n = risposta.length - 2;
		incrementaSsc();
		if (n < 0)
			throw new IOException(passo + ": risposta vuota");
		// Only a status word came back. A non-9000 status gives a StatoException, and a bare 9000
		// is still an error.
		if (n == 0) {
			controllaStato(risposta, 0, passo);
			throw new IOException(passo + ": risposta senza secure messaging");
		}
		// DO8E e' l'ultimo oggetto: il MAC copre tutto cio' che lo precede (DO87, DO99)
		if (n < 10 || risposta[n - 10] != (byte)0x8E || risposta[n - 9] != 0x08
				|| !Arrays.equals(mac(kSessMac, AppUtil.appendByteArray(ssc, AppUtil.getSub(risposta, 0, n - 10))), AppUtil.getSub(risposta, n - 8, 8)))
			throw new IOException(passo + ": MAC della risposta non valido");
		byte[] risultato = new byte[0];
		// Wrapping in a constructed 30 makes parse list DO87 and DO99 as children.
		Asn1Tag oggetti = Asn1Tag.parse(tlv(0x30, AppUtil.getSub(risposta, 0, n - 10)), true);
		boolean statoPresente = false;
		for (Asn1Tag oggetto : oggetti.getChildren()) {
			if (oggetto.getTag() == 0x99) {
				// DO99 holds the two status bytes.
				controllaStato(oggetto.getData(), 0, passo);
				statoPresente = true;
			}
			else if (oggetto.getTag() == 0x87)
				risultato = unpad(cifra(kSessEnc, AppUtil.getSub(oggetto.getData(), 1), true));
		}
		if (!statoPresente)
			throw new IOException(passo + ": manca lo stato protetto (DO99)");
		return risultato;
	}

	private static void controllaStato(byte[] risposta, int pos, String passo) throws IOException {
		if (pos < 0 || risposta.length < pos + 2)
			throw new IOException(passo + ": risposta vuota");
		if (risposta[pos] != (byte)0x90 || risposta[pos + 1] != 0x00)
			throw new StatoException(passo + ": stato " + AppUtil.bytesToHex(AppUtil.getSub(risposta, pos, 2)));
	}

	/**
	 * Stato di risposta diverso da 9000.
	 */
	private static class StatoException extends IOException {
		StatoException(String messaggio) {
			super(messaggio);
		}
	}

	private void avviaSecureMessaging(byte[] seme, byte[] sscIniziale) throws Exception {
		kSessEnc = kdf(seme, 1);
		kSessMac = kdf(seme, 2);
		// The array is kept and incremented in place, and callers pass a fresh one.
		ssc = sscIniziale;
	}

	private void incrementaSsc() {
		// Big-endian increment with carry, e.g. ... 00 FF becomes ... 01 00.
		for (int i = ssc.length - 1; i >= 0; i--)
			if (++ssc[i] != 0) break;
	}

	/**
	 * Derivazione della chiave 3DES (16 byte): primi 16 byte di SHA-1(seme || contatore), con la
	 * parita' dispari dei byte DES.
	 */
	private static byte[] kdf(byte[] seme, int contatore) throws Exception {
		byte[] chiave = AppUtil.getSub(sha1(AppUtil.appendByteArray(seme, new byte[]{0, 0, 0, (byte)contatore})), 0, 16);
		for (int i = 0; i < chiave.length; i++) {
			int b = chiave[i] & 0xFE;
			// Keeps the top 7 bits and sets the low bit so the count of ones is odd, e.g. 0x00
			// becomes 0x01 and 0x03 becomes 0x02.
			chiave[i] = (byte)(b | ((Integer.bitCount(b) & 1) ^ 1));
		}
		return chiave;
	}

	private static byte[] esadecimale(String testo) {
		byte[] b = new BigInteger(testo, 16).toByteArray();
		// toByteArray adds a zero sign byte when the top bit is set, so the last length/2 bytes
		// are kept. A hex string starting with 00 would give a negative start.
		return AppUtil.getSub(b, b.length - testo.length() / 2);
	}

	private static byte[] sha1(byte[] dati) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(dati);
	}

	/**
	 * 3DES a due chiavi in CBC con IV a zero, senza padding.
	 */
	private static byte[] cifra(byte[] chiave, byte[] dati, boolean decifra) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		cipher.init(decifra ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE,
				new SecretKeySpec(AppUtil.appendByteArray(chiave, AppUtil.getSub(chiave, 0, 8)), "DESede"), new IvParameterSpec(new byte[8]));
		return cipher.doFinal(dati);
	}

	/**
	 * MAC ISO 9797-1 algoritmo 3 (retail MAC) con padding metodo 2: DES CBC con Ka su tutti i
	 * blocchi, poi l'ultimo decifrato con Kb e cifrato con Ka.
	 */
	private static byte[] mac(byte[] chiave, byte[] dati) throws Exception {
		SecretKeySpec ka = new SecretKeySpec(AppUtil.getSub(chiave, 0, 8), "DES");
		SecretKeySpec kb = new SecretKeySpec(AppUtil.getSub(chiave, 8, 8), "DES");
		Cipher cbc = Cipher.getInstance("DES/CBC/NoPadding");
		cbc.init(Cipher.ENCRYPT_MODE, ka, new IvParameterSpec(new byte[8]));
		byte[] cifrato = cbc.doFinal(pad(dati));
		Cipher ecb = Cipher.getInstance("DES/ECB/NoPadding");
		ecb.init(Cipher.DECRYPT_MODE, kb);
		// Only the last CBC block is processed.
		byte[] ultimo = ecb.doFinal(cifrato, cifrato.length - 8, 8);
		ecb.init(Cipher.ENCRYPT_MODE, ka);
		return ecb.doFinal(ultimo);
	}

	/**
	 * Padding ISO 7816-4 (ISO 9797-1 metodo 2): 0x80 e zeri fino a un multiplo di 8.
	 */
	private static byte[] pad(byte[] dati) {
		byte[] riempito = AppUtil.appendByte(dati, (byte)0x80);
		// Always adds at least one byte: 5 bytes become 8, and 8 become 16.
		return AppUtil.appendByteArray(riempito, new byte[(8 - riempito.length % 8) % 8]);
	}

	private static byte[] unpad(byte[] dati) throws IOException {
		int i = dati.length - 1;
		while (i >= 0 && dati[i] == 0) i--;
		if (i < 0 || dati[i] != (byte)0x80)
			throw new IOException("Padding della risposta non valido");
		return AppUtil.getSub(dati, 0, i);
	}

	/**
	 * Oggetto BER-TLV con tag di uno o due byte e lunghezza corta o lunga.
	 */
	private static byte[] tlv(int tag, byte[] valore) {
		byte[] t = tag > 0xFF ? new byte[]{(byte)(tag >> 8), (byte)tag} : new byte[]{(byte)tag};
		int l = valore.length;
		// Lengths up to 65535 use 82 xx xx. Tags have at most two bytes, e.g. 7F49 is written as
		// 7F 49.
		byte[] lunghezza = l < 0x80 ? new byte[]{(byte)l} : l < 0x100 ? new byte[]{(byte)0x81, (byte)l} : new byte[]{(byte)0x82, (byte)(l >> 8), (byte)l};
		return AppUtil.appendByteArray(AppUtil.appendByteArray(t, lunghezza), valore);
	}
}
