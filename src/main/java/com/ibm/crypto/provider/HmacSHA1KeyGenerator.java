package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class HmacSHA1KeyGenerator extends KeyGeneratorSpi
{

    //random number generator
    private java.security.SecureRandom random = null;

    //key size
    private int keyByteLength = 64;

    //lookup strings
    private static final String[] lookupStrings = {
        "".intern(), //0
        "".intern(), //1
        "".intern(), //2
        "".intern(), //3
    };

    /**
     * Checks that this class is authorized for use.
     */
    public HmacSHA1KeyGenerator()
    {
        if ( !IBMJCE.isVerified(this.getClass()) )
        {
            throw new SecurityException( lookupStrings[1] );
        }
    }

    /**
     * Sets the source of randomness for this key generator.
     *
     * @param random the source of randomness for this generator
     */
    protected void engineInit( java.security.SecureRandom random )
    {
        this.random = random;
    }

    /**
     * Initializes the key generator for a certain set of algorithm-specific parameters.
     *
     * @param params the set of algorithm-specific parameters
     * @param random the source of randomness for this key generator
     */
    protected void engineInit( AlgorithmParameterSpec params, java.security.SecureRandom random )
        throws InvalidAlgorithmParameterException
    {
        throw new InvalidAlgorithmParameterException( lookupStrings[0] );
    }

    /**
     * Initializes the key generator for a certain keysize, using the default parameter set.
     *
     * @param keysize the keysize, in bits
     * @param random the source of randomness for this key generator
     */
    protected void engineInit( int keysize, java.security.SecureRandom random )
    {
        keyByteLength = (keysize+7)/8;
        this.engineInit( random );
    }

    /**
     * Generates a secret key object.
     *
     * @return the newly generated key
     */
    protected SecretKey engineGenerateKey()
    {
        if ( random == null )
        {
            try
            {
                random = java.security.SecureRandom.getInstance( lookupStrings[3] );
            }
            catch ( NoSuchAlgorithmException e )
            {
                random = new java.security.SecureRandom();
            }
        }

        byte[] keyBytes = new byte[ keyByteLength ];
        random.nextBytes( keyBytes );
        return( new SecretKeySpec( keyBytes, lookupStrings[2] ) );
    }

}
