/*
 * Declares the operations a PACE algorithm offers: encryption, key-pair generation, shared-secret
 * derivation, and a public clone that returns PaceAlgo.
 */
package it.synonor.nfccardreader.logica;

public interface PaceAlgo extends Cloneable {
    public byte[] encrypt(byte[] plaintext);

    public DHKey generateKeyPair();

    public byte[] getSharedSecret(byte[] otherPublicKey);

    public PaceAlgo clone();
}
/* vim:ts=4:sw=4 */
