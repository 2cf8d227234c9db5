package it.synonor.nfccardreader.logica;

import android.app.Activity;
import android.content.Context;
import android.nfc.tech.IsoDep;

import it.synonor.nfccardreader.beanAndUtils.Mrz;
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
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Accesso al chip del documento (issue 4: BAC, secure messaging, lettura dei DG; issue 7: chip
 * authentication e PACE; issue 5: verifica del documento).
 */
public class Eac {

	public static Mrz mrz = null;
	public static VerificaCertificati verificaCertificati = new VerificaCertificati();
	/** EF.SOD come letto dal chip, con il suo tag 0x77 */
	public static byte[] sod = null;
	/** numero del DG -> byte del file del DG come letti dal chip */
	public static Map<Integer, byte[]> dgLetti = new HashMap<Integer, byte[]>();

	public Eac(IsoDep isoDep) {
		throw new UnsupportedOperationException("issue 4");
	}

	public Eac(IsoDep isoDep, Activity activity, Object widget) {
		throw new UnsupportedOperationException("issue 4");
	}

	public static Mrz getMrz() {
		throw new UnsupportedOperationException("issue 4");
	}

	public static void verificaDocumento(Context context) throws Exception {
		// passive authentication; il nuovo esito sostituisce il precedente solo alla fine
		VerificaCertificati esito = new VerificaCertificati();
		try {
			// EF.SOD: il tag 0x77 contiene la ContentInfo della CMS SignedData
			CMSSignedData cms = new CMSSignedData(ContentInfo.getInstance(ASN1TaggedObject.getInstance(sod).getExplicitBaseObject()));
			SignerInformation firmatario = cms.getSignerInfos().getSigners().iterator().next();
			X509CertificateHolder ds = (X509CertificateHolder) cms.getCertificates().getMatches(firmatario.getSID()).iterator().next();

			// firma del SOD con la chiave del Document Signer (la data di firma si controlla a parte)
			boolean firmaOk;
			try {
				firmaOk = firmatario.verify(new JcaSimpleSignerInfoVerifierBuilder().build(new JcaX509CertificateConverter().getCertificate(ds).getPublicKey()));
			} catch (CMSException e) {
				firmaOk = false;
			}
			esito.aggiungi("Firma del SOD", firmaOk, "Document Signer " + ds.getSubject(), 3);

			// la data di firma deve cadere nella validita' del certificato del Document Signer
			Attribute dataFirma = firmatario.getSignedAttributes() == null ? null : firmatario.getSignedAttributes().get(CMSAttributes.signingTime);
			if (dataFirma != null) {
				Date data = Time.getInstance(dataFirma.getAttrValues().getObjectAt(0)).getDate();
				esito.aggiungi("Data di emissione", ds.isValidOn(data), "firma del " + data + ", certificato DS valido dal "
						+ ds.getNotBefore() + " al " + ds.getNotAfter(), 2);
			}

			// certificato del Document Signer firmato da una CSCA di files/certificati
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			File[] cer = new File(context.getFilesDir(), "certificati").listFiles();
			boolean cscaTrovata = false, catenaOk = false;
			for (File f : cer == null ? new File[0] : cer) {
				if (!f.getName().toLowerCase().endsWith(".cer")) continue;
				InputStream in = new FileInputStream(f);
				X509Certificate csca = (X509Certificate) cf.generateCertificate(in);
				in.close();
				if (!X500Name.getInstance(csca.getSubjectX500Principal().getEncoded()).equals(ds.getIssuer())) continue;
				cscaTrovata = true;
				catenaOk |= ds.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csca));
			}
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
			for (Map.Entry<Integer, byte[]> dg : dgLetti.entrySet()) {
				DigestCalculator calcolo = calcolatori.get(lds.getDigestAlgorithmIdentifier());
				calcolo.getOutputStream().write(dg.getValue());
				esito.aggiungi("Hash del DG" + dg.getKey(), Arrays.equals(calcolo.getDigest(), hashSod.get(dg.getKey())),
						hashSod.containsKey(dg.getKey()) ? "confronto con il SOD" : "assente nel SOD", 3);
			}
		} catch (Exception e) {
			esito.aggiungi("Verifica del documento", false, "impossibile verificare: " + e, 1);
		}
		verificaCertificati = esito;
	}

	public void init() throws Exception {
		throw new UnsupportedOperationException("issue 4");
	}

	public void readDgs() throws Exception {
		throw new UnsupportedOperationException("issue 4");
	}

	public void parseDg1() throws Exception {
		throw new UnsupportedOperationException("issue 4");
	}

	public void parseDg11() throws Exception {
		throw new UnsupportedOperationException("issue 4");
	}

	public void parseDg2() throws Exception {
		throw new UnsupportedOperationException("issue 4");
	}
}
