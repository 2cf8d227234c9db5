/*
 * Declares the mapping step that turns a secret and a nonce into a PaceAlgo.
 */
package it.synonor.nfccardreader.logica;

public interface PaceMapping {
	public PaceAlgo map(byte[] secret, byte[] nonce);
}
/* vim:ts=4:sw=4 */
