package it.synonor.nfccardreader.activity;

import com.googlecode.tesseract.android.TessBaseAPI;

import it.synonor.nfccardreader.beanAndUtils.AppUtil;
import it.synonor.nfccardreader.beanAndUtils.Mrz;
import it.synonor.nfccardreader.logica.Eac;

/**
 * Motore OCR e analisi del testo riconosciuto dell'MRZ: la riga 2 del TD3 (passaporto, 44
 * caratteri) o le righe 1 e 2 del TD1 (carta, 30 + 30 caratteri). Il testo e' accettato solo se
 * le cifre di controllo tornano.
 */
public class AnalisiOcr {

	/**
	 * Static state shared with TextRecognition. initOrc resets containsChar, while trovato and mrz
	 * keep their last value.
	 */
	public static TessBaseAPI baseApi;
	public static boolean trovato = false;
	public static boolean containsChar = false;
	public static Mrz mrz = null;

	private static final String CARATTERI_MRZ = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789<";
	private static final String TD3_RIGA2 = "[A-Z0-9<]{9}[0-9][A-Z<]{3}[0-9]{7}[MFX<][0-9]{7}[A-Z0-9<]{14}[0-9<][0-9]";
	private static final String TD1_RIGHE12 = "[A-Z][A-Z0-9<][A-Z<]{3}[A-Z0-9<]{9}[0-9<][A-Z0-9<]{15}"
			+ "[0-9]{7}[MFX<][0-9]{7}[A-Z<]{3}[A-Z0-9<]{11}[0-9]";

	/**
	 * Avvia tesseract sui dati in files/tesseract/tessdata/ocrb.traineddata (copiati da
	 * MrzScanActivity.checkAndDownloadFile), con i soli caratteri dell'MRZ.
	 */
	public static void initOrc() {
		containsChar = false;
		// Releases the native engine of the previous call before replacing it.
		if (baseApi != null)
			baseApi.end();
		baseApi = new TessBaseAPI();
		// The path given is the parent folder of tessdata, and "ocrb" selects ocrb.traineddata
		// inside it.
		baseApi.init(MrzScanActivity.fDirFiles.getAbsolutePath() + "/tesseract/", "ocrb");
		baseApi.setVariable(TessBaseAPI.VAR_CHAR_WHITELIST, CARATTERI_MRZ);
		baseApi.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SINGLE_BLOCK);
	}

	public static void setTestoTradotto(String testo) {
		// Line breaks are removed, so the two TD1 lines are matched as one 60-character string.
		// matches needs the whole text, so any extra line rejects it.
		String t = testo.replaceAll("\\s", "");
		String numero, nascita, scadenza;
		if (t.matches(TD3_RIGA2)) {
			// The TD3 composite joins characters 0-9, 13-19 and 21-42 (39 characters) and checks
			// them against the character at 43.
			if (!cifraOk(t, 0, 9) || !cifraOk(t, 13, 19) || !cifraOk(t, 21, 27)
					|| !cifraOk(t.substring(0, 10) + t.substring(13, 20) + t.substring(21, 43) + t.charAt(43), 0, 39))
				return;
			numero = t.substring(0, 9);
			nascita = t.substring(13, 19);
			scadenza = t.substring(21, 27);
		} else if (t.matches(TD1_RIGHE12)) {
			// The TD1 composite joins 5-29, 30-36, 38-44 and 48-58 (50 characters) and checks them
			// against the last character, at 59.
			if (!cifraOk(t, 5, 14) || !cifraOk(t, 30, 36) || !cifraOk(t, 38, 44)
					|| !cifraOk(t.substring(5, 30) + t.substring(30, 37) + t.substring(38, 45) + t.substring(48, 60), 0, 50))
				return;
			numero = t.substring(5, 14);
			nascita = t.substring(30, 36);
			scadenza = t.substring(38, 44);
		} else
			return;
		// Filler '<' is dropped from the number and Mrz.getIdCartaMrz adds it back for the BAC
		// key. Setting Eac.mrz makes the next chip access use BAC.
		mrz = new Mrz(numero.replace("<", ""), nascita, scadenza);
		Eac.mrz = mrz;
		trovato = true;
	}

	// la cifra di controllo dei caratteri da..a-1 e' il carattere in posizione a
	private static boolean cifraOk(String t, int da, int a) {
		// Compares the ASCII digit byte with the char. A '<' in the check position never matches.
		return AppUtil.checkdigit(t.substring(da, a).getBytes()) == t.charAt(a);
	}
}
