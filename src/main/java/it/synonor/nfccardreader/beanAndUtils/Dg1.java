/*
 * Parses DG1 bytes with Asn1Tag.parse, reads the first child's data as a UTF-8 MRZ string, and
 * stores it in the Mrz returned by Eac.getMrz().
 */
package it.synonor.nfccardreader.beanAndUtils;

import android.util.Log;

import it.synonor.nfccardreader.logica.Eac;

import java.nio.charset.StandardCharsets;

public class Dg1 {
	
	private static final String TAG = "m.recupero";
	
	static public Mrz mrz = null;
	
	public boolean parse(byte[] dg1) throws Exception {
		Asn1Tag dg1Tag = Asn1Tag.parse(dg1, true);
		byte[] datiMrz = dg1Tag.child(0).getData();

		String mrzString = new String(datiMrz, StandardCharsets.UTF_8); 
		Log.i(TAG," mrz dal chip:" + mrzString);
		Eac.getMrz().setMrz(mrzString);
		return true;
	}
}
