package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 *  This class implements Diffie-Hellman key agreement.
 */
public final class DHKeyAgreement extends KeyAgreementSpi implements DHKeyAgreementSupport
{
   private boolean      keyReady       = false;
   private BigInteger   prime          = null;
   private BigInteger   generator      = null;
   private BigInteger   privateValue;
   private BigInteger   publicValue;

   private static final String[] strings;

   static
   {
	String[] encoded = {
	    "", "", "", "", "", "", "", "", "", "",
	    "", "", "", "", "", "", "", "", "", ""
	};
	strings = new String[encoded.length];
	for (int i = 0; i < encoded.length; i++)
	    strings[i] = decode(encoded[i]);
   }

   /* XOR every character with a key that repeats every five characters */
   private static String decode(String s)
   {
	char[] chars = s.toCharArray();
	for (int i = 0; i < chars.length; i++)
	{
	    int mask;
	    switch (i % 5)
	    {
		case 0:
		    mask = 35;
		    break;
		case 1:
		    mask = 15;
		    break;
		case 2:
		    mask = 123;
		    break;
		case 3:
		    mask = 50;
		    break;
		default:
		    mask = 46;
		    break;
	    }
	    chars[i] = (char) (chars[i] ^ mask);
	}
	return new String(chars).intern();
   }

    /**
     *  Creates the key agreement; fails if this class does not pass the provider's check.
     */
    public DHKeyAgreement()
    {
		if(!IBMJCE.isVerified(this.getClass()))
			throw new SecurityException(strings[7]);
   	}

    /**
     * Initialize this key agreement with a key and source of randomness.
     *
     * @param key The party's private information. For example, in the case
     * of the Diffie-Hellman key agreement, this would be the party's own
     * Diffie-Hellman private key.
     *
     * @param random The source of randomness.
     *
     *
     * @exception InvalidKeyException If the key is
     * improperly encoded, parameters are missing, and so on.
     */
    protected void engineInit(Key key, java.security.SecureRandom random)
             throws InvalidKeyException
    {
        try
        {
            engineInit(key, null, random);
        }
        catch(InvalidAlgorithmParameterException e) { }
        // never thrown
    }

    /**
     * Initialize this key agreement with a key, a set of parameters, and a
     * source of randomness.
     *
     * @param key The party's private information. For example, in the case
     * of the Diffie-Hellman key agreement, this would be the party's own
     * Diffie-Hellman private key.
     *
     * @param params The key generation parameters. For example, in the case
     * of Diffie-Hellman, this would be the set of Diffie-Hellman system-wide
     * parameters from which the party's Diffie-Hellman key was generated.
     *
     * @param random The source of randomness.
     *
     * @exception InvalidKeyException If the key is
     * improperly encoded, parameters are missing, and so on.
     *
     * @exception InvalidAlgorithmParameterException If the given parameters
     * are inappropriate for this key agreement.
     */
    protected void engineInit(Key key, AlgorithmParameterSpec params,
                         java.security.SecureRandom random)
	 throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	keyReady = false;
	prime = null;
	generator = null;

	if((params != null) && (!(params instanceof DHParameterSpec)))
	    throw new InvalidAlgorithmParameterException(strings[5]);

	if (!(key instanceof javax.crypto.interfaces.DHPrivateKey))
	    throw new InvalidKeyException(strings[4]);

	javax.crypto.interfaces.DHPrivateKey dhKey = (javax.crypto.interfaces.DHPrivateKey) key;

	if(params != null)
	{
	    prime = ((DHParameterSpec)params).getP();
	    generator = ((DHParameterSpec)params).getG();
	}

	BigInteger keyPrime = dhKey.getParams().getP();
	BigInteger keyGenerator = dhKey.getParams().getG();
	if( prime != null && keyPrime!= null && !prime.equals(keyPrime) )
	    throw new InvalidKeyException(strings[6]);
	if( generator != null && keyGenerator!= null && !generator.equals(keyGenerator) )
	    throw new InvalidKeyException(strings[6]);

	// See if p and g are specified either
	// from the keys or parameters and defined.
	if((prime == null && keyPrime == null) || (generator == null && keyGenerator == null))
	    throw new InvalidKeyException(strings[3]);

	prime = keyPrime;
	generator = keyGenerator;
	privateValue = dhKey.getX();
    }

    /**
     * This method can be called at different phases of an algorithm that supports them.
     *
     * @param key  This may vary depending on the phase.
     *
     * @param lastPhase Boolean denoting the last phase of the algorithm.
     *
     * @exception InvalidKeyException if the value is inappropriate.
     */
    protected Key engineDoPhase(Key key, boolean lastPhase)
	 throws InvalidKeyException, IllegalStateException
    {
	if (!(key instanceof javax.crypto.interfaces.DHPublicKey))
		throw new InvalidKeyException(strings[18]);

	javax.crypto.interfaces.DHPublicKey dhPublicKey = (javax.crypto.interfaces.DHPublicKey) key;

	if ((prime == null) || (generator == null))
		throw new IllegalStateException(strings[17]);

	// make sure p and g are the same as in the parameters

	BigInteger peerPrime = dhPublicKey.getParams().getP();
	BigInteger peerGenerator = dhPublicKey.getParams().getG();

	if (peerPrime != null && !prime.equals(peerPrime))
		throw new InvalidKeyException(strings[6]);

	if (peerGenerator != null && !generator.equals(peerGenerator))
		throw new InvalidKeyException(strings[6]);

/* get y */
         KeyUtil.validate(dhPublicKey);
	publicValue = dhPublicKey.getY();
	keyReady = true;

	if(lastPhase != true)
	{
		byte secret[] = engineGenerateSecret();
		return new DHPublicKey(new BigInteger(1, secret), prime, generator);
	}
	else
		return null;
    }


    /**
     * Generates the key material for this Diffie-Hellman key agreement.
     *
     * @return the new buffer with the key material
     *
     * @exception IllegalStateException If this key agreement has not been
     * initialized.
     */
   protected byte[] engineGenerateSecret()
    throws IllegalStateException
    {
		if (!keyReady)
			throw new IllegalStateException(strings[0]);

		keyReady = false;

		/*
		 * generate the secret
		 */
		BigInteger p = prime;
		int expectedLen = (p.bitLength()+7)>>>3; // = (bitLength+7)/8
		byte ret[] = publicValue.modPow(privateValue, p).toByteArray();

		/*
		 * returned array is minimum size to hold value, it may be too
		 * big, too small or just right
		 */
		if (ret.length == expectedLen)
			return (ret);

		byte tmp[] = new byte[expectedLen];

		/* value is too small, pad on left with 0's */
		if (ret.length < expectedLen) 
		{
			System.arraycopy(ret, 0, tmp,
				   expectedLen-ret.length, ret.length);
		} 
		else 
		{	
			/* value is too big, verify it is the same length as expected	*/	
			if (ret.length != expectedLen+1 || ret[0] != 0)
				throw new ProviderException(strings[19]);

			System.arraycopy(ret, 1, tmp, 0, expectedLen);
		}

		return tmp;
    }

    /**
     * Generates the key material for this Diffie-Hellman key agreement.
     * This is equivalent to calling engineGenerateSecret() and storing the
     * result in sharedSecret starting at offset.  
     *
     * @param sharedSecret the buffer for the key material
     *
     * @param offset the offset in sharedSecret where the shared secret
     * will be stored
     *
     * @return the number of bytes placed into sharedSecret
     *
     * @exception ShortBufferException If the given output buffer is too small
     * to hold the secret.
     *
     * @exception IllegalStateException If this key agreement has not been
     * initialized.
     */
    protected int engineGenerateSecret(byte [] sharedSecret, int offset)
	 throws IllegalStateException, ShortBufferException
    {
	if (!keyReady)
	    throw new IllegalStateException(strings[0]);
	if (sharedSecret == null)
    {
	    throw new ShortBufferException(strings[2]);
	}

	byte secret[] = engineGenerateSecret();
	if (sharedSecret.length - offset < secret.length)
	{
		keyReady = true; // allow the user to try again
	    throw new ShortBufferException(strings[1]);
	}

	System.arraycopy(secret, 0, sharedSecret, offset, secret.length);
	return secret.length;
    }

    /**
     * Creates the shared secret and returns it as a secret key
     * object of the requested algorithm type.
     *
     * @param algorithm the requested secret key algorithm type
     *
     * @return the new secret key
     *
     * @exception IllegalStateException If this key agreement has not been
     * initialized.
     *
     * @exception InvalidKeyException If the shared secret material cannot
     * be used to generate a secret of the requested type because, for
     * example, the shared secret is too short.
     *
     * @exception NoSuchAlgorithmException If the requested secret key
     * algorithm type does not exist.
     */
    protected SecretKey engineGenerateSecret(String algorithm)
	 throws IllegalStateException, NoSuchAlgorithmException,
			InvalidKeyException
    {
		if ( algorithm == null)
	    	throw new NoSuchAlgorithmException( strings[12] );
 
		byte [] secret = engineGenerateSecret();

	  	if (algorithm.equalsIgnoreCase( strings[14] ))
	    	return new DESKey(secret);

	  	if (algorithm.equalsIgnoreCase( strings[15] ) || 
		  		algorithm.equalsIgnoreCase( strings[9] ))
	            return new DESedeKey(secret);
 
	  	if (algorithm.equalsIgnoreCase( strings[11] ))
		{
	      	int len = (secret.length >= 56? 56 : secret.length);
	      	return new SecretKeySpec(secret, 0, len, strings[11]);
	    }

	  	if (algorithm.equalsIgnoreCase( strings[13] ))
		{
	      	int len = secret.length;
	      	SecretKeySpec key = null;
	      	for (int i = AESConstants.AES_KEYSIZES.length -1; (key == null) && (i >= 0); i--)
		  	{
		  		if(len >= AESConstants.AES_KEYSIZES[i])
		      	{
		      		key = new SecretKeySpec(secret, 0, (len = AESConstants.AES_KEYSIZES[i]), strings[13]);
		      	}
		  	}
	      	if(key == null) //The key length is smaller than the smallest AES keysize
		  		throw new InvalidKeyException(strings[8]);
	      	return key;
	    }
	  	if(algorithm.equals(strings[16]))
			return(new SecretKeySpec(KeyUtil.trimZeroes(secret), strings[16]));
		else
			 throw new NoSuchAlgorithmException(strings[10] + algorithm);
    }
}
