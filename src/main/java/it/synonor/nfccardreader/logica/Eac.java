package it.synonor.nfccardreader.logica;

import android.app.Activity;
import android.content.Context;
import android.nfc.tech.IsoDep;

import it.synonor.nfccardreader.beanAndUtils.Mrz;
import it.synonor.nfccardreader.beanAndUtils.VerificaCertificati;

/**
 * Accesso al chip del documento (issue 4: BAC, secure messaging, lettura dei DG; issue 7: chip
 * authentication e PACE; issue 5: verifica del documento).
 */
public class Eac {

	public static Mrz mrz = null;
	public static VerificaCertificati verificaCertificati = new VerificaCertificati();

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
		throw new UnsupportedOperationException("issue 5");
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
