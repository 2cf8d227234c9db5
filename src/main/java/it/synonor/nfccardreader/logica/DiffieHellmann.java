/*
 * Does both halves of a Diffie–Hellman exchange on byte arrays. generateKey picks a private
 * exponent and computes group^priv mod prime, and computeKey raises the other side's public value
 * to the same private exponent. The keys live in static fields, so generateKey must run before
 * computeKey, and each new call replaces the keys for every caller.
 */
package it.synonor.nfccardreader.logica;

import it.synonor.nfccardreader.beanAndUtils.AppUtil;

import java.math.BigInteger;
import java.security.SecureRandom;

public class DiffieHellmann
{
	public static byte[] privateKey;
	public static byte[] publicKey;



	/**
	 * After its leading zeros are dropped, prime must be at least 20 bytes long, or the loop below
	 * uses a negative index. The dropping changes only the local variable.
	 */
	public static void generateKey(byte[] group, byte[] prime) throws Exception
	{
		while(prime[0] == 0) prime = AppUtil.getSub(prime, 1);

		// Genera chiave privata nella parte bassa del moduli
		byte[] privData = new byte[prime.length];
		SecureRandom rnd = new SecureRandom();
		// Only the last 20 bytes are filled, so the exponent is small next to the modulus. For a
		// 128-byte prime, bytes 108 to 127 get values and bytes 0 to 107 stay zero.
		for(int i = prime.length - 20; i < prime.length; i++)
		{
			privData[i] = (byte)(rnd.nextInt() % 256);
		}
		// Setting this byte to 1 keeps the exponent above zero. The leading byte is then 0 or 1,
		// so the signed constructor below reads it as positive.
		privData[prime.length - 20] = 1;

		privateKey = privData;

		BigInteger valore = new BigInteger(1, group);
		BigInteger exponent = new BigInteger(privateKey);

		// The extra leading zero byte makes the signed constructor treat the modulus as positive
		// even when its top bit is set.
		byte[] newPrime = AppUtil.appendByteArray(new byte[]{(byte)0x00}, prime);
		BigInteger modulo = new BigInteger(newPrime);

		publicKey = valore.modPow(exponent, modulo).toByteArray();

		// toByteArray may add a zero sign byte; removing leading zeros gives the shortest unsigned
		// form.
		while(publicKey[0] == 0)
			publicKey = AppUtil.getSub(publicKey, 1);
	}

	/**
	 * Uses the privateKey left by generateKey and reads prime as unsigned. Any failure is printed
	 * and then rethrown.
	 */
	public static byte[] computeKey(byte[] group, byte[] prime, byte[] dhOtherPub) throws Exception
	{
        byte[] key = null;

        BigInteger valore = new BigInteger(1, dhOtherPub);
        BigInteger esponente = new BigInteger(privateKey);
        BigInteger modulo = new BigInteger(1, prime);

        try
        {
            key = valore.modPow(esponente, modulo).toByteArray();
            while(prime[0] == 0)
                prime = AppUtil.getSub(prime, 1);

            while(key[0] == 0)
                key = AppUtil.getSub(key, 1);

            // Left-pads the result to the length of the stripped prime so the secret has a fixed
            // width. For example, a 126-byte result with a 128-byte prime gets two zero bytes in
            // front.
            if(key.length != prime.length)
            {
                key = AppUtil.appendByteArray(AppUtil.fill(prime.length - key.length, (byte)0x00), key);
            }
        }
        catch(Exception excp)
        {
            excp.printStackTrace();
            throw excp;
        }

        return key;
	}
}
