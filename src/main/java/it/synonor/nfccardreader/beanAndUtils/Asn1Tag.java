package it.synonor.nfccardreader.beanAndUtils;

import java.util.List;

/**
 * Tag BER-TLV (issue 4).
 */
public class Asn1Tag {

	public static Asn1Tag parse(byte[] data, boolean figli) throws Exception {
		throw new UnsupportedOperationException("issue 4");
	}

	public Asn1Tag child(int i) {
		throw new UnsupportedOperationException("issue 4");
	}

	public byte[] getData() {
		throw new UnsupportedOperationException("issue 4");
	}

	public List<Asn1Tag> getChildren() {
		throw new UnsupportedOperationException("issue 4");
	}
}
