package it.synonor.nfccardreader.activity;

import com.googlecode.tesseract.android.TessBaseAPI;

import it.synonor.nfccardreader.beanAndUtils.Mrz;

/**
 * Motore OCR e analisi del testo riconosciuto dell'MRZ (issue 6).
 */
public class AnalisiOcr {

	public static TessBaseAPI baseApi;
	public static boolean trovato = false;
	public static boolean containsChar = false;
	public static Mrz mrz = null;

	public static void initOrc() {
		throw new UnsupportedOperationException("issue 6");
	}

	public static void setTestoTradotto(String testo) {
		throw new UnsupportedOperationException("issue 6");
	}
}
