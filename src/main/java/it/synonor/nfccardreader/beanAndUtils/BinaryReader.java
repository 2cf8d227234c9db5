/*
 * Reads big-endian 16- and 32-bit integers one byte at a time from the wrapped stream. The integer
 * readers throw EOFException at end of stream, while both read methods pass the stream's -1
 * through.
 */
package it.synonor.nfccardreader.beanAndUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lettore big-endian di interi da uno stream.
 */
public class BinaryReader {

	private final InputStream in;

	public BinaryReader(InputStream in) {
		this.in = in;
	}

	public int readInt32() throws IOException {
		// Java evaluates the left operand first, so the high half is read first: bytes 00 01 00 02
		// give 0x00010002, which is 65538.
		return (readInt16() << 16) | readInt16();
	}

	public int readInt16() throws IOException {
		return (leggiByte() << 8) | leggiByte();
	}

	/**
	 * Un byte (0..255), -1 a fine stream.
	 */
	public int read() throws IOException {
		return in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	private int leggiByte() throws IOException {
		int b = in.read();
		if (b < 0) throw new EOFException("Fine dei dati");
		return b;
	}
}
