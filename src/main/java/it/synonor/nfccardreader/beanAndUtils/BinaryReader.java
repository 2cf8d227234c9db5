package it.synonor.nfccardreader.beanAndUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lettore big-endian di interi da uno stream (issue 4).
 */
public class BinaryReader {

	public BinaryReader(InputStream in) {
		throw new UnsupportedOperationException("issue 4");
	}

	public int readInt32() throws IOException {
		throw new UnsupportedOperationException("issue 4");
	}

	public int readInt16() throws IOException {
		throw new UnsupportedOperationException("issue 4");
	}

	public int read() throws IOException {
		throw new UnsupportedOperationException("issue 4");
	}

	public int read(byte[] b, int off, int len) throws IOException {
		throw new UnsupportedOperationException("issue 4");
	}
}
