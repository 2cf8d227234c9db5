package it.synonor.nfccardreader.logica;

/**
 * Coppia di chiavi Diffie-Hellmann: esponente privato e chiave pubblica (byte senza segno).
 */
public class DHKey {

	public byte[] privateKey;
	public byte[] publicKey;

	/**
	 * The arrays are kept as given, not copied.
	 */
	public DHKey(byte[] privateKey, byte[] publicKey) {
		this.privateKey = privateKey;
		this.publicKey = publicKey;
	}
}
