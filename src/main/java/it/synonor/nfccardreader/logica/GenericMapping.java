/*
 * Does the generic PACE mapping for Diffie–Hellman: map replaces the algorithm's generator with a
 * value built from the nonce and the shared secret, then returns the same object.
 */
package it.synonor.nfccardreader.logica;

import java.math.BigInteger;

public class GenericMapping implements PaceMapping
{
    public PaceAlgo algo;
	
	public GenericMapping(PaceAlgo algo)
	{
		this.algo = algo;
	}
	
	@Override
	public PaceAlgo map(byte[] secret, byte[] nonce)
	{
		// Any other PaceAlgo is returned unchanged.
		if (algo instanceof DHAlgo) 
		{
			DHAlgo dhAlgo = (DHAlgo) algo;
			// nuovo generatore: g^nonce * secret mod p
			BigInteger valore, exp, prime, potenza, prodotto;
			valore = new BigInteger(1, dhAlgo.group);
			exp = new BigInteger(1, nonce);
			prime = new BigInteger(1, dhAlgo.prime);
			potenza = valore.modPow(exp, prime);
			prodotto = potenza.multiply(new BigInteger(1, secret));
			// The change is made in place on dhAlgo, so the caller's object changes too. Example:
			// g=2, nonce=3, secret=5, p=11 gives 2^3=8, then 8*5=40, and 40 mod 11=7.
			dhAlgo.group = prodotto.remainder(prime).toByteArray();
		}
		return algo;
	}
}
