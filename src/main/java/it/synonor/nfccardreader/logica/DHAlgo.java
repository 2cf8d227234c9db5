package it.synonor.nfccardreader.logica;

import java.math.BigInteger;

/**
 * Algoritmo Diffie-Hellmann per PACE: generatore (group) e modulo (prime) come byte senza segno;
 * coppia di chiavi e segreto condiviso passano da DiffieHellmann.
 */
public class DHAlgo implements PaceAlgo {

	public byte[] group;
	public byte[] prime;

	/**
	 * Il generatore elevato al dato, modulo prime.
	 */
	@Override
	public byte[] encrypt(byte[] plaintext) {
		// BigInteger.toByteArray can add a leading zero sign byte, so the result may be one byte
		// longer than the modulus.
		return new BigInteger(1, group).modPow(new BigInteger(1, plaintext), new BigInteger(1, prime)).toByteArray();
	}

	@Override
	public DHKey generateKeyPair() {
		try {
			DiffieHellmann.generateKey(group, prime);
		} catch (Exception e) {
			throw new IllegalStateException("Generazione della chiave DH fallita", e);
		}
		// Reads the fields that generateKey has just set, so the pair must be taken before any
		// other generateKey.
		return new DHKey(DiffieHellmann.privateKey, DiffieHellmann.publicKey);
	}

	/**
	 * Usa la chiave privata dell'ultima generateKeyPair.
	 */
	@Override
	public byte[] getSharedSecret(byte[] otherPublicKey) {
		try {
			return DiffieHellmann.computeKey(group, prime, otherPublicKey);
		} catch (Exception e) {
			throw new IllegalStateException("Calcolo del segreto DH fallito", e);
		}
	}

	@Override
	public PaceAlgo clone() {
		// Deep copy of the parameters, so mapping the copy leaves this group unchanged.
		DHAlgo copia = new DHAlgo();
		copia.group = group.clone();
		copia.prime = prime.clone();
		return copia;
	}
}
