/*
 * Generates random secret keys of a configurable byte length, wrapped in a SecretKeySpec under the
 * algorithm name in strings[2]. The init calls only record the random source and the size.
 * engineGenerateKey creates a SecureRandom on first use if none was supplied and keeps it for
 * later keys.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class BlowfishKeyGenerator extends KeyGeneratorSpi {
    /**
     * Null until it is supplied by init or created lazily in engineGenerateKey.
     */
    private SecureRandom random = null;
    /**
     * Key length in bytes: 16 bytes (128 bits) unless init chooses another size.
     */
    private int keySizeBytes = 16;
    private static final String[] strings;

    public BlowfishKeyGenerator() {
        // Construction fails with SecurityException unless IBMJCE.isVerified accepts this class.
        if (!IBMJCE.isVerified(this.getClass())) {
            throw new SecurityException(strings[3]);
        }
    }

    protected void engineInit(SecureRandom random) {
        // Passing null makes the next key request create a random source itself.
        this.random = random;
    }

    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(strings[0]);
    }

    protected void engineInit(int keysize, SecureRandom random) {
        // The size is in bits and must be a multiple of 8 from 32 to 448: 256 gives a 32-byte key,
        // 40 gives 5 bytes, and 33 or 456 throw. Validation comes first, so a rejected size leaves
        // both the size and the random source unchanged.
        if (keysize % 8 == 0 && keysize >= 32 && keysize <= 448) {
            this.keySizeBytes = keysize / 8;
            this.engineInit(random);
        } else {
            throw new InvalidParameterException(strings[4]);
        }
    }

    protected SecretKey engineGenerateKey() {
        if (this.random == null) {
            // Tries the SecureRandom algorithm named in strings[1] and falls back to the platform
            // default when that algorithm is unavailable.
            try {
                this.random = SecureRandom.getInstance(strings[1]);
            } catch (NoSuchAlgorithmException e) {
                this.random = new SecureRandom();
            }
        }

        byte[] blowFishKey = new byte[this.keySizeBytes];
        this.random.nextBytes(blowFishKey);
        return new SecretKeySpec(blowFishKey, strings[2]);
    }

    static {
        // Fills the five-entry string table in slot order 0 to 4, with one decoded and interned
        // string per pass, leaving after slot 4.
        String[] table = new String[5];
        String[] target = table;
        int slot = 0;
        String encoded = "";
        int state = -1;

        decode:
        while(true) {
            char[] chars = encoded.toCharArray();

            // each character is XORed with a five-value repeating mask
            for(int pos = 0; pos < chars.length; ++pos) {
                int mask;
                switch(pos % 5) {
                case 0:
                    mask = 106;
                    break;
                case 1:
                    mask = 41;
                    break;
                case 2:
                    mask = 86;
                    break;
                case 3:
                    mask = 21;
                    break;
                default:
                    mask = 20;
                }

                chars[pos] = (char)(chars[pos] ^ mask);
            }

            String decoded = (new String(chars)).intern();
            switch(state) {
            case 0:
                target[slot] = decoded;
                target = table;
                slot = 2;
                encoded = "";
                state = 1;
                break;
            case 1:
                target[slot] = decoded;
                target = table;
                slot = 3;
                encoded = "";
                state = 2;
                break;
            case 2:
                target[slot] = decoded;
                target = table;
                slot = 4;
                encoded = "";
                state = 3;
                break;
            case 3:
                target[slot] = decoded;
                break decode;
            default:
                target[slot] = decoded;
                target = table;
                slot = 1;
                encoded = "";
                state = 0;
            }
        }

        strings = table;
    }
}
