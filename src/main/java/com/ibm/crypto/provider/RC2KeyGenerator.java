/*
 * Produces random RC2SecretKey instances whose length in bits is set by engineInit, defaulting to
 * 64. A SecureRandom passed to engineInit is stored and used by engineGenerateKey. If none was
 * passed, or null was passed, one is obtained on the first generation and kept. Parameter-spec
 * initialization is not supported, and construction fails unless IBMJCE.isVerified accepts this
 * class.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class RC2KeyGenerator extends KeyGeneratorSpi    
{

    private SecureRandom random;
    private int keySize;

    public RC2KeyGenerator()
    {
        random = null;
        keySize = 64;
        if(!IBMJCE.isVerified(getClass()))
            throw new SecurityException(strings[3]);
        else
            return;
    }

    protected void engineInit(SecureRandom random)
    {
        this.random = random;
    }

    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
    {
        // Always throws, so callers must initialize with a key size or with a SecureRandom alone.
        throw new InvalidAlgorithmParameterException(strings[0]);
    }

    protected void engineInit(int keySize, SecureRandom random)
    {
        // Sizes from 8 to 1024 bits inclusive are accepted; outside that range an
        // InvalidParameterException is thrown and the earlier size and random stay in place.
        if(keySize >= 8 && keySize <= 1024)
        {
            this.keySize = keySize;
            this.random = random;
        }
        else
        {
            throw new InvalidParameterException(strings[1]);
        }
    }

    protected SecretKey engineGenerateKey()
    {
        RC2SecretKey key = null;
        if(random == null)
            try
            {
                // The generator named by strings[2] is tried first, falling back to the default
                // SecureRandom; whichever is chosen is stored, so later calls reuse it.
                random = SecureRandom.getInstance(strings[2]);
            }
            catch(NoSuchAlgorithmException nosuchalgorithmexception)
            {
                random = new SecureRandom();
            }
        // Integer division drops leftover bits: 64 gives 8 bytes, while 100 gives 12 bytes (96
        // bits).
        byte keyBytes[] = new byte[keySize / 8];
        random.nextBytes(keyBytes);
        try
        {
            // If RC2SecretKey rejects the bytes, the exception is swallowed and null is returned.
            key = new RC2SecretKey(keyBytes);
        }
        catch(InvalidKeyException invalidkeyexception) { }
        return key;
    }

    private static final String[] strings;

    // Builds the string table by XOR-decoding each entry.
    static 
    {
        // Slots are filled in order: index 0 on the first pass, then 1, 2 and 3, after which the
        // loop ends; masks repeat every 5 characters.
        String values[] = new String[4];
        int i = 0;
        String s = "";
        int j = -1;
        do
        {
            char chars[] = s.toCharArray();
            int k = chars.length;
            for(int l = 0; k > l; l++)
            {
                char c = chars[l];
                byte mask;
                switch(l % 5)
                {
                case 0:
                    mask = 109;
                    break;

                case 1:
                    mask = 41;
                    break;

                case 2:
                    mask = 56;
                    break;

                case 3:
                    mask = 119;
                    break;

                default:
                    mask = 50;
                    break;
                }
                chars[l] = (char)(c ^ mask);
            }

            s = (new String(chars)).intern();
            switch(j)
            {
            case 0:
                values[i] = s;
                i = 2;
                s = "";
                j = 1;
                continue;

            case 1:
                values[i] = s;
                i = 3;
                s = "";
                j = 2;
                continue;

            case 2:
                values[i] = s;
                break;

            default:
                values[i] = s;
                i = 1;
                s = "";
                j = 0;
                continue;
            }
            break;
        } while(true);
        strings = values;
    }
}
