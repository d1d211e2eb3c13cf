package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
  *
  * This class implements a Diffie-Hellman key factory for public and
  * private keys, and performs conversions between key specifications.
  */
public final class DHKeyFactory extends KeyFactorySpi
{
    private static final String[] strings;

    static
    {
        String[] encoded = {
            "", "", "", "", "", "", "", "", ""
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
                    mask = 19;
                    break;
                case 1:
                    mask = 48;
                    break;
                case 2:
                    mask = 75;
                    break;
                case 3:
                    mask = 13;
                    break;
                default:
                    mask = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Creates a public key from the provided key specification.
     *
     * @param keySpec the specification (key material) of the public key.
     *
     * @return the public key.
     *
     * @exception InvalidKeySpecException if the given key specification
     * is inappropriate for this key factory to produce a public key.
     */
    protected PublicKey engineGeneratePublic(KeySpec keySpec)
	 throws InvalidKeySpecException
    {
        try
        {
            if(keySpec instanceof DHPublicKeySpec)
            {
                DHPublicKeySpec spec = (DHPublicKeySpec)keySpec;
                return new DHPublicKey(spec.getY(), spec.getP(), spec.getG());
            }
            if(keySpec instanceof X509EncodedKeySpec)
            {
                X509EncodedKeySpec spec = (X509EncodedKeySpec)keySpec;
                return new DHPublicKey(spec.getEncoded());
            }
            throw new InvalidKeySpecException(strings[0]);
        }
        catch(InvalidKeyException _ex)
        { throw new InvalidKeySpecException(strings[0]); }
    }

	    /**
     * Creates a private key from the provided key specification.
     *
     * @param keySpec the specification (key material) of the private key.
     *
     * @return the private key.
     *
     * @exception InvalidKeySpecException if the given key specification
     * is inappropriate for this key factory to produce a private key.
     */

    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
	 throws InvalidKeySpecException
    {
        try
        {
            if(keySpec instanceof DHPrivateKeySpec)
            {
                DHPrivateKeySpec spec = (DHPrivateKeySpec)keySpec;
                return new DHPrivateKey(spec.getX(), spec.getP(), spec.getG());
            }
            if(keySpec instanceof PKCS8EncodedKeySpec)
            {
                PKCS8EncodedKeySpec spec = (PKCS8EncodedKeySpec)keySpec;
                return new DHPrivateKey(spec.getEncoded());
            }
            throw new InvalidKeySpecException(strings[0]);
        }
        catch(InvalidKeyException _ex)
        {
            throw new InvalidKeySpecException(strings[0]);
        }
    }

    /**
     * Returns a specification (key material) of the given key
     * object in the requested format.
     *
     * @param key the key
     *
     * @param keySpec the requested format in which the key material shall be
     * returned
     *
     * @return the underlying key specification (key material) in the
     * requested format
     *
     * @exception InvalidKeySpecException if the requested key specification is
     * inappropriate for the given key (e.g., the algorithms associated with
     * key and keySpec do not match, or key references a key on a cryptographic
     * hardware device whereas keySpec is the specification of a software-based
     * key), or the given key cannot be processed (e.g., the key format is not
     * supported or key implementation is transparent and its key material
     * cannot be obtained).
     */
    protected KeySpec engineGetKeySpec(Key key, Class keySpec)
	 throws InvalidKeySpecException
    {
        try
        {
        if(key instanceof javax.crypto.interfaces.DHPublicKey)
        {
            Class publicKeySpecClass = Class.forName( strings[4] );
            Class x509KeySpecClass = Class.forName( strings[3] );

            if(publicKeySpecClass.isAssignableFrom(keySpec))
            {
                javax.crypto.interfaces.DHPublicKey dhKey = (javax.crypto.interfaces.DHPublicKey)key;
                DHParameterSpec params = dhKey.getParams();
                return new DHPublicKeySpec(dhKey.getY(), params.getP(), params.getG());
            }

            if(x509KeySpecClass.isAssignableFrom(keySpec))
            {
                return new X509EncodedKeySpec(key.getEncoded());
            }

	    	throw new InvalidKeySpecException(strings[0]);
        }

        if(key instanceof javax.crypto.interfaces.DHPrivateKey)
        {
            Class privateKeySpecClass = Class.forName( strings[2] );
            Class pkcs8KeySpecClass = Class.forName( strings[1] );


            if(privateKeySpecClass.isAssignableFrom(keySpec))
            {
                javax.crypto.interfaces.DHPrivateKey dhKey = (javax.crypto.interfaces.DHPrivateKey)key;
                DHParameterSpec params = dhKey.getParams();
                return new DHPrivateKeySpec(dhKey.getX(), params.getP(), params.getG());
            }
            if(pkcs8KeySpecClass.isAssignableFrom(keySpec))
            {
                return (new PKCS8EncodedKeySpec(key.getEncoded()));
            }

	    	throw new InvalidKeySpecException(strings[0]);
        }

        throw new InvalidKeySpecException(strings[6]);
        }
        catch (ClassNotFoundException e)
        {
            throw new InvalidKeySpecException(strings[5] +
                                            e.getMessage());
        }
    }

    /**
     * Translates a key object, whose provider may be unknown or potentially
     * untrusted, into a corresponding key object of this key factory.
     *
     * @param key the key whose provider is unknown or untrusted
     *
     * @return the translated key
     *
     * @exception InvalidKeyException if the given key cannot be processed
     * by this key factory.
     */
    protected Key engineTranslateKey(Key key)
	 throws InvalidKeyException
    {
        try
        {
            if(key instanceof javax.crypto.interfaces.DHPublicKey)
            {
                if(key instanceof DHPublicKey)
                    return key;
                DHPublicKeySpec spec = (DHPublicKeySpec)engineGetKeySpec(key, DHPublicKeySpec.class);
                return engineGeneratePublic(spec);
            }
            if(key instanceof javax.crypto.interfaces.DHPrivateKey)
            {
                if(key instanceof DHPrivateKey)
                    return key;
                DHPrivateKeySpec spec = (DHPrivateKeySpec)engineGetKeySpec(key, DHPrivateKeySpec.class);
                return engineGeneratePrivate(spec);
            }
            throw new InvalidKeyException(strings[7]);
        }
        catch(InvalidKeySpecException _ex)
        { throw new InvalidKeyException(strings[8]); }
    }
}
