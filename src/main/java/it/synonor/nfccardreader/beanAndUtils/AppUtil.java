package it.synonor.nfccardreader.beanAndUtils;

import android.util.Log;

import java.util.Arrays;

/**
 * Funzioni di utilita': formattazione degli errori, operazioni su array di byte e check digit
 * ICAO 9303.
 */
public class AppUtil {

	private static final String TAG = "m.recupero";

	/**
	 * Testo dell'errore per l'utente e per il log: tipo, messaggio e punto in cui e' nato.
	 */
	public static String formattaErrore(Exception exc) {
		StackTraceElement[] st = exc.getStackTrace();
		// Only the top stack frame goes into the text; the full trace goes to the log.
		String testo = "Errore: " + formattaDiagnosi(exc) + (st.length > 0 ? "\n" + st[0] : "");
		Log.e(TAG, testo, exc);
		return testo;
	}

	/**
	 * Testo breve dell'errore: il tipo e il messaggio.
	 */
	public static String formattaDiagnosi(Exception exc) {
		return exc.getClass().getSimpleName() + (exc.getMessage() != null ? " - " + exc.getMessage() : "");
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		// The mask makes negative bytes print as two digits, e.g. (byte)-1 gives FF.
		for (byte b : bytes) sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}

	public static byte[] getSub(byte[] array, int start) {
		return Arrays.copyOfRange(array, start, array.length);
	}

	public static byte[] getSub(byte[] array, int start, int num) {
		// copyOfRange pads with zeros when start + num passes the end, and throws when start is
		// beyond it.
		return Arrays.copyOfRange(array, start, start + num);
	}

	public static byte[] appendByteArray(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	public static byte[] appendByte(byte[] a, byte b) {
		byte[] c = Arrays.copyOf(a, a.length + 1);
		c[a.length] = b;
		return c;
	}

	public static byte[] fill(int n, byte b) {
		byte[] c = new byte[n];
		Arrays.fill(c, b);
		return c;
	}

	/**
	 * Check digit ICAO 9303 (pesi 7, 3, 1; '<' vale 0, le lettere da A=10), restituito come il byte
	 * ASCII della cifra.
	 */
	public static byte checkdigit(byte[] dati) {
		int[] pesi = {7, 3, 1};
		int somma = 0;
		for (int i = 0; i < dati.length; i++) {
			int c = dati[i];
			// '<', lowercase letters and any other byte count as 0. Example: "AB1" gives 10*7 +
			// 11*3 + 1*1 = 104, so '4'.
			int valore = (c >= '0' && c <= '9') ? c - '0' : (c >= 'A' && c <= 'Z') ? c - 'A' + 10 : 0;
			somma += valore * pesi[i % 3];
		}
		return (byte) ('0' + somma % 10);
	}
}
