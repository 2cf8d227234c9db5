/* Stand-in: la PKI dello Stato emittente dietro il chip eMRTD simulato (parte della carta simulata,
   un dispositivo). Con BouncyCastle fa una CSCA di prova (autofirmata), il certificato del Document
   Signer firmato da essa e l'EF.SOD che l'emittente scrive sul chip: LDS security object (SHA-256 di
   ogni DG) in una CMS SignedData firmata dal Document Signer, con il suo certificato e l'attributo
   firmato signing-time. Le chiavi sono fatte una volta per JVM; nessun certificato viene da fuori. */
package it.synonor.nfccardreader.simulatore;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.icao.DataGroupHash;
import org.bouncycastle.asn1.icao.ICAOObjectIdentifiers;
import org.bouncycastle.asn1.icao.LDSSecurityObject;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.Date;
import java.util.Map;

final class AutoritaSimulata {

    static final X500Name NOME_CSCA = new X500Name("C=IT,O=Simulatore eMRTD,CN=CSCA di prova");
    static final X500Name NOME_DS = new X500Name("C=IT,O=Simulatore eMRTD,CN=Document Signer di prova");
    private static final long GIORNO = 24L * 3600 * 1000;

    private static KeyPair chiaveCsca;
    /** seconda chiave CSCA con lo stesso nome: una CSCA estranea che la carta non consegna mai */
    private static KeyPair chiaveCscaEstranea;
    private static KeyPair chiaveDs;
    private static byte[] cscaDer;

    private AutoritaSimulata() {
    }

    private static synchronized void prepara() throws Exception {
        if (cscaDer != null) return;
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        chiaveCsca = kpg.generateKeyPair();
        chiaveCscaEstranea = kpg.generateKeyPair();
        chiaveDs = kpg.generateKeyPair();
        long ora = System.currentTimeMillis();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(NOME_CSCA, BigInteger.ONE,
                new Date(ora - 3 * 365 * GIORNO), new Date(ora + 10 * 365 * GIORNO), NOME_CSCA, chiaveCsca.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(0));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        cscaDer = firma(b, chiaveCsca.getPrivate()).getEncoded();
    }

    /** DER del certificato CSCA che l'emittente pubblica (da mettere in files/certificati come .cer). */
    static byte[] cscaDer() throws Exception {
        prepara();
        return cscaDer.clone();
    }

    /**
     * EF.SOD (tag 0x77) sui DG dati. estraneo: il certificato DS e' firmato dalla chiave CSCA
     * estranea; fuoriValidita: la data di firma precede la validita' del certificato DS.
     */
    static byte[] sod(Map<Integer, byte[]> dg, boolean estraneo, boolean fuoriValidita) throws Exception {
        prepara();
        long ora = System.currentTimeMillis();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(NOME_CSCA, BigInteger.valueOf(ora),
                new Date(ora - 365 * GIORNO), new Date(ora + 2 * 365 * GIORNO), NOME_DS, chiaveDs.getPublic());
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
        X509CertificateHolder ds = firma(b, (estraneo ? chiaveCscaEstranea : chiaveCsca).getPrivate());

        DataGroupHash[] hash = new DataGroupHash[dg.size()];
        int i = 0;
        for (Map.Entry<Integer, byte[]> e : dg.entrySet())
            hash[i++] = new DataGroupHash(e.getKey(), new DEROctetString(MessageDigest.getInstance("SHA-256").digest(e.getValue())));
        LDSSecurityObject lds = new LDSSecurityObject(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), hash);

        Date dataFirma = new Date(ora - (fuoriValidita ? 2 * 365 : 30) * GIORNO);
        AttributeTable attributi = new AttributeTable(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(dataFirma))));
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(attributi))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(chiaveDs.getPrivate()), ds));
        gen.addCertificate(ds);
        byte[] contenuto = lds.getEncoded(ASN1Encoding.DER);
        byte[] cms = gen.generate(new CMSProcessableByteArray(ICAOObjectIdentifiers.id_icao_ldsSecurityObject, contenuto), true)
                .getEncoded(ASN1Encoding.DER);
        return ChipSimulato.tlv(0x77, cms);
    }

    private static X509CertificateHolder firma(X509v3CertificateBuilder b, PrivateKey chiave) throws Exception {
        return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(chiave));
    }
}
