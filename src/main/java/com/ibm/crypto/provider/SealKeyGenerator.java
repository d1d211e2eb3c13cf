/*
 * Creates random 160-bit secret keys for the cipher. The size is fixed: init accepts only 160 and
 * rejects parameter specs. A SecureRandom supplied at init is used as given, and if none was
 * supplied one is obtained on the first generateKey call and kept for later calls. The drawn bytes
 * are wrapped in SealSecretKey.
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

public final class SealKeyGenerator
extends KeyGeneratorSpi
{
    /**
     * Defaults to 160 bits, and init accepts no other value, so each key is 20 bytes.
     */
    private int keySize;
    private SecureRandom random;

    public SealKeyGenerator()
    {
         keySize = 160;
         random = null;
        // Construction throws a SecurityException when the provider's verification of this class
        // fails.
        if (IBMJCE.isVerified(getClass()) == false)
            throw new SecurityException(strings[1]);
    }

    protected void engineInit(SecureRandom random)
    {
        // A null random is allowed; generateKey then picks its own source.
        this.random = random;
    }

    protected void engineInit(AlgorithmParameterSpec params,
                               SecureRandom random)
    throws InvalidAlgorithmParameterException
    {
        // Every parameter spec is rejected, null included.
        throw new InvalidAlgorithmParameterException(strings[3]);
    }

    protected void engineInit(int keySize, SecureRandom random)
    {
        // Any size other than 160 bits fails with InvalidParameterException before the stored size
        // or random changes.
        if (keySize != 160)
            throw new InvalidParameterException(strings[2]);
        this.keySize = keySize;
        engineInit(random);
    }

    protected SecretKey engineGenerateKey()
    {
        if (random == null)
            try
            {
                // Tries the named SecureRandom algorithm first and falls back to the default
                // SecureRandom when it is not available.
                random = SecureRandom.getInstance(strings[0]);
            }
            catch (NoSuchAlgorithmException nosuchalgorithmexception)
            {
                random = new SecureRandom();
            }
        // 160 / 8 = 20 random bytes.
        byte bytes[] = new byte[keySize / 8];
        random.nextBytes(bytes);
        SealSecretKey result = null;
        try
        {
            result = new SealSecretKey(bytes);
        }
        catch (InvalidKeyException invalidkeyexception) { }
        return result;
    }

    private static final String[] strings;

    // Decodes the message strings
    static
    {
        // Same per-position XOR scheme as in Seal, with its own five key values.
        String s = "";
        char ac[] = null;
        int i = -1;
        int j1 = 0;
        String as[] = new String[4];
        do
        {
            int l = i;
            i = 0;
            ac = s.toCharArray();
            for (int j = ac.length; j > i; i++)
            {
                char c = ac[i];
                int k = 0;
                switch (i % 5)
                {
                case 0: // '\0'
                    k = 86;
                    break;

                case 1: // '\001'
                    k = 116;
                    break;

                case 2: // '\002'
                    k = 30;
                    break;

                case 3: // '\003'
                    k = 48;
                    break;

                default:
                    k = 34;
                    break;
                }
                ac[i] = (char)(c ^ k);
            }

            s = (new String(ac)).intern();
            // Slots are filled in order 0 to 3; case 2 stores the last one and publishes the
            // array.
            switch (l)
            {
            default:
                as[j1] = s;
                j1 = 1;
                s = "";
                i = 0;
                continue;

            case 0: // '\0'
                as[j1] = s;
                j1 = 2;
                s = "";
                i = 1;
                continue;

            case 1: // '\001'
                as[j1] = s;
                j1 = 3;
                s = "";
                i = 2;
                continue;

            case 2: // '\002'
                as[j1] = s;
                break;
            }
            strings = as;
            break;
        } while (true);
    }
}
