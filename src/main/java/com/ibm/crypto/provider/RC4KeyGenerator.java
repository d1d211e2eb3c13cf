/*
 * Produces RC4 secret keys by delegating to a RandomKeyHolder created with the name in table slot
 * 0. Initialising with a random source, or with a key length and random source, passes straight to
 * the holder, and key generation asks the holder for the key. Parameter-spec initialisation is
 * always refused, and construction fails with SecurityException unless IBMJCE.isVerified accepts
 * this class.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class RC4KeyGenerator extends KeyGeneratorSpi {
    /**
     * Created once in the constructor and used by every later call, so settings from engineInit
     * carry over to engineGenerateKey.
     */
    private RandomKeyHolder generator;
    private static final String[] strings;

    static {
        String[] temp = new String[3];
        int index = 0;
        String encoded = "";
        int catchnum = -1;
        // Follows the same filling order as the other tables: slots 0, 1 and 2 in turn, then the
        // labeled break.
        decode:
        while (true) {
            char[] cs = encoded.toCharArray();
            // each character is XOR-masked with a repeating five-value key
            for (int i = 0; i < cs.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 81;
                        break;
                    case 1:
                        mask = 111;
                        break;
                    case 2:
                        mask = 123;
                        break;
                    case 3:
                        mask = 46;
                        break;
                    default:
                        mask = 105;
                        break;
                }
                cs[i] = (char) (cs[i] ^ mask);
            }
            String string = new String(cs).intern();
            switch (catchnum) {
                case 0:
                    temp[index] = string;
                    index = 2;
                    encoded = "";
                    catchnum = 1;
                    break;
                case 1:
                    temp[index] = string;
                    break decode;
                default:
                    temp[index] = string;
                    index = 1;
                    encoded = "";
                    catchnum = 0;
                    break;
            }
        }
        strings = temp;
    }

    public RC4KeyGenerator() {
        if (!IBMJCE.isVerified(getClass())) {
            throw new SecurityException(strings[1]);
        }
        this.generator = new RandomKeyHolder(strings[0]);
    }

    @Override
    protected void engineInit(SecureRandom random) {
        this.generator.setRandom(random);
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec param, SecureRandom random) throws InvalidAlgorithmParameterException {
        // Parameter specs are refused whatever their value, including null.
        throw new InvalidAlgorithmParameterException(strings[2]);
    }

    @Override
    protected void engineInit(int keyLength, SecureRandom random) {
        // This method does not check keyLength; it hands both values to the holder unchanged.
        this.generator.init(keyLength, random);
    }

    @Override
    protected SecretKey engineGenerateKey() {
        // Each call returns whatever key the holder produces with its current settings.
        return this.generator.generateKey();
    }
}
