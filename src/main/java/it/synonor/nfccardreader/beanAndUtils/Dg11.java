/*
 * Parses DG11 bytes with Asn1Tag.parse and stores the second child's data, read as UTF-8, as the
 * name in Eac.getMrz(). It then checks every child, and each one whose text is exactly eight
 * digits is taken as a date and stored as the birth date. A later match overwrites an earlier one.
 */
package it.synonor.nfccardreader.beanAndUtils;

import android.util.Log;

import it.synonor.nfccardreader.logica.Eac;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class Dg11 {
	
	private static final String TAG = "m.recupero";
	
	static public Mrz mrz = null;
	
	public boolean parse(byte[] dg11) throws Exception {
		Pattern DATE_PATTERN = Pattern.compile("^\\d{4}\\d{2}\\d{2}$");
		Asn1Tag dg11Tag = Asn1Tag.parse(dg11, true);
		byte[] nomeCognome = dg11Tag.child(1).getData();

		String nomeDg11= new String(nomeCognome, StandardCharsets.UTF_8);
		Eac.getMrz().setNomeCognome(nomeDg11);
		Log.i(TAG," nomeDg11: "+nomeDg11);
		
		for(Asn1Tag child : dg11Tag.getChildren()){
			byte[] riga = child.getData();
			String dg11String = new String(riga, StandardCharsets.UTF_8); 
			if(DATE_PATTERN.matcher(dg11String).matches( )){
				Log.i(TAG," match come data: "+ dg11String);
				char[] dn = dg11String.toCharArray();
				// Reorders year-month-day into day/month/year: "19800312" becomes "12/03/1980".
				Eac.getMrz().setDataNascita(""+dn[6]+dn[7]+"/"+dn[4]+dn[5]+"/"+dn[0]+dn[1]+dn[2]+dn[3]);
			}else {
				Log.i(TAG,"NON match come data: "+ dg11String);
			}

		}
		return true;
	}
}
