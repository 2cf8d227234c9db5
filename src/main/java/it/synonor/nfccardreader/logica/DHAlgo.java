package it.synonor.nfccardreader.logica;

/**
 * Algoritmo Diffie-Hellman per PACE (issue 7).
 */
public class DHAlgo implements PaceAlgo {

	public byte[] group;
	public byte[] prime;

	@Override
	public byte[] encrypt(byte[] plaintext) {
		throw new UnsupportedOperationException("issue 7");
	}

	@Override
	public DHKey generateKeyPair() {
		throw new UnsupportedOperationException("issue 7");
	}

	@Override
	public byte[] getSharedSecret(byte[] otherPublicKey) {
		throw new UnsupportedOperationException("issue 7");
	}

	@Override
	public PaceAlgo clone() {
		throw new UnsupportedOperationException("issue 7");
	}
}
