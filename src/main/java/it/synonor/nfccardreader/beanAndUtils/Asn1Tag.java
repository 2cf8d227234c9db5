package it.synonor.nfccardreader.beanAndUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tag BER-TLV: tag anche di piu' byte (es. 5F1F, 7F61), lunghezza corta o lunga (81 xx, 82 xx xx),
 * valore e, per i tag costruiti, i tag figli.
 */
public class Asn1Tag {

	private int tag;
	private byte[] data;
	private int lunghezzaTotale;
	private final List<Asn1Tag> children = new ArrayList<Asn1Tag>();

	/**
	 * Legge il primo tag di data; con figli a true legge anche, ricorsivamente, i figli dei tag
	 * costruiti.
	 */
	public static Asn1Tag parse(byte[] data, boolean figli) throws Exception {
		// Only the first object is read, and any bytes after it are ignored.
		return parse(data, 0, data.length, figli);
	}

	private static Asn1Tag parse(byte[] buf, int inizio, int fine, boolean figli) throws IOException {
		Asn1Tag t = new Asn1Tag();
		int i = inizio;
		if (i >= fine) throw new IOException("Tag ASN.1 mancante");
		int primo = buf[i++] & 0xff;
		t.tag = primo;
		// tag di piu' byte: dopo il primo seguono byte con il bit alto a 1, l'ultimo con il bit alto a 0
		if ((primo & 0x1F) == 0x1F) {
			int b;
			do {
				if (i >= fine) throw new IOException("Tag ASN.1 troncato");
				b = buf[i++] & 0xff;
				// Each following byte is appended to the tag, e.g. 5F 1F gives 0x5F1F.
				t.tag = (t.tag << 8) | b;
			} while ((b & 0x80) != 0);
		}
		if (i >= fine) throw new IOException("Lunghezza ASN.1 mancante");
		int len = buf[i++] & 0xff;
		// Indefinite length (0x80) and length fields of more than 4 bytes are rejected.
		if (len == 0x80 || len > 0x84) throw new IOException("Lunghezza ASN.1 non gestita: " + len);
		if (len > 0x80) {
			int n = len & 0x7F;
			if (i + n > fine) throw new IOException("Lunghezza ASN.1 troncata");
			len = 0;
			for (int k = 0; k < n; k++) len = (len << 8) | (buf[i++] & 0xff);
		}
		// len < 0 catches a 4-byte length with the high bit set, which overflows the int.
		if (len < 0 || len > fine - i) throw new IOException("Valore ASN.1 troncato");
		// The value is a copy, so children are indexed from 0 within it.
		t.data = Arrays.copyOfRange(buf, i, i + len);
		// Header plus value, used to step to the next sibling.
		t.lunghezzaTotale = i + len - inizio;
		// figli solo per i tag costruiti (bit 6 del primo byte); se il valore non si legge come
		// sequenza di tag (es. un blocco biometrico in 7F2E) il tag resta senza figli
		if (figli && (primo & 0x20) != 0) {
			try {
				for (int j = 0; j < len; ) {
					Asn1Tag figlio = parse(t.data, j, len, true);
					t.children.add(figlio);
					j += figlio.lunghezzaTotale;
				}
			} catch (IOException e) {
				// On failure the value is kept and only the children are dropped.
				t.children.clear();
			}
		}
		return t;
	}

	public Asn1Tag child(int i) {
		return children.get(i);
	}

	/**
	 * Il tag con tutti i suoi byte, es. 0x5F1F.
	 */
	public int getTag() {
		return tag;
	}

	public byte[] getData() {
		return data;
	}

	public List<Asn1Tag> getChildren() {
		return children;
	}
}
