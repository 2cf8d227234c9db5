package it.synonor.nfccardreader.logica;

import java.math.BigInteger;

/**
 * Generic mapping for PACE: derives a new Diffie-Hellman generator from the nonce and the shared
 * secret.
 */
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
		// The same algorithm object is changed in place and returned, so the original group value
		// is replaced.
		PaceAlgo newAlgo = algo;
		if (newAlgo instanceof DHAlgo) 
		{
			DHAlgo dhNewAlgo = (DHAlgo) newAlgo;
			// nuovo generatore: g^nonce * secret mod p
			BigInteger valore, exp, prime, temp, temp2;
			// Sign-1 constructors read every byte array as an unsigned magnitude.
			valore = new BigInteger(1, dhNewAlgo.group);
			exp = new BigInteger(1, nonce);
			prime = new BigInteger(1, dhNewAlgo.prime);
			temp = valore.modPow(exp, prime);
			temp2 = temp.multiply(new BigInteger(1, secret));
			dhNewAlgo.group = temp2.remainder(prime).toByteArray();
		}
		return newAlgo;
	}
}
