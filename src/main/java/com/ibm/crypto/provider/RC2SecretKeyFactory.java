/*
 * Converts between RC2 keys and key specifications for the JCA key factory API.
 * engineGenerateSecret turns an RC2KeySpec or SecretKeySpec into an RC2SecretKey. engineGetKeySpec
 * does the reverse after checking the key's algorithm and format against table entries, and
 * engineTranslateKey turns any matching SecretKey into an RC2SecretKey. All messages, and the
 * names compared or loaded, come from an eleven-entry strings table decoded once at class load.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class RC2SecretKeyFactory extends SecretKeyFactorySpi {
    private static final String[] strings;

    static {
        String[] temp = new String[11];
        int index = 0;
        String encoded = "";
        int catchnum = -1;
        // Walks catchnum from -1 through 9, storing each unmasked string into slots 0 to 10 in
        // turn and leaving the loop after slot 10.
        decode:
        while (true) {
            char[] cs = encoded.toCharArray();
            // each character is XOR-masked with a repeating five-value key
            for (int i = 0; i < cs.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 82;
                        break;
                    case 1:
                        mask = 113;
                        break;
                    case 2:
                        mask = 70;
                        break;
                    case 3:
                        mask = 82;
                        break;
                    default:
                        mask = 89;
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
                    index = 3;
                    encoded = "";
                    catchnum = 2;
                    break;
                case 2:
                    temp[index] = string;
                    index = 4;
                    encoded = "";
                    catchnum = 3;
                    break;
                case 3:
                    temp[index] = string;
                    index = 5;
                    encoded = "";
                    catchnum = 4;
                    break;
                case 4:
                    temp[index] = string;
                    index = 6;
                    encoded = "";
                    catchnum = 5;
                    break;
                case 5:
                    temp[index] = string;
                    index = 7;
                    encoded = "";
                    catchnum = 6;
                    break;
                case 6:
                    temp[index] = string;
                    index = 8;
                    encoded = "";
                    catchnum = 7;
                    break;
                case 7:
                    temp[index] = string;
                    index = 9;
                    encoded = "";
                    catchnum = 8;
                    break;
                case 8:
                    temp[index] = string;
                    index = 10;
                    encoded = "";
                    catchnum = 9;
                    break;
                case 9:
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

    public RC2SecretKeyFactory() {
        // Creating the factory fails with SecurityException when IBMJCE.isVerified rejects this
        // class.
        if (!IBMJCE.isVerified(getClass())) {
            throw new SecurityException(strings[9]);
        }
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException {
        RC2SecretKey k = null;
        // Only the two supported spec types get past this check; a null spec is refused with the
        // same message.
        if (spec == null || (!(spec instanceof RC2KeySpec) && !(spec instanceof SecretKeySpec))) {
            throw new InvalidKeySpecException(strings[10]);
        }
        try {
            // Either branch passes the whole byte array, so RC2SecretKey's rules apply: an empty
            // array fails and anything beyond 128 bytes is dropped. The SecretKeySpec's own
            // algorithm name is not consulted.
            if (spec instanceof RC2KeySpec) {
                k = new RC2SecretKey(((RC2KeySpec) spec).getKey());
            } else {
                k = new RC2SecretKey(((SecretKeySpec) spec).getEncoded());
            }
            return k;
        } catch (InvalidKeyException e) {
            // Rewraps the constructor's failure as the exception type this method declares,
            // keeping its message.
            throw new InvalidKeySpecException(e.getMessage());
        }
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
        KeySpec rc2ks;
        try {
            // The key must report the algorithm and format named by table slots 0 and 3, compared
            // ignoring case. This exception is not an InvalidKeyException, so it passes through
            // the catches below unchanged.
            if (key == null || !(key instanceof SecretKey) || !key.getAlgorithm().equalsIgnoreCase(strings[0]) || !key.getFormat().equalsIgnoreCase(strings[3])) {
                throw new InvalidKeySpecException(strings[5]);
            }
            // The two target classes are loaded by name from the table. A failed lookup becomes an
            // InvalidKeySpecException whose message ends with the loader's message.
            Class rc2cls = Class.forName(strings[4]);
            Class secretkeycls = Class.forName(strings[7]);
            // The requested class is tried against the first loaded class, then against the
            // second. A null request, or one that matches neither, is refused.
            if (keySpec == null || !rc2cls.isAssignableFrom(keySpec)) {
                if (keySpec == null || !secretkeycls.isAssignableFrom(keySpec)) {
                    throw new InvalidKeySpecException(strings[2]);
                }
                rc2ks = new SecretKeySpec(key.getEncoded(), strings[0]);
            } else {
                // RC2KeySpec rejects an empty encoding, which lands in the InvalidKeyException
                // handler below with the slot-6 message.
                rc2ks = new RC2KeySpec(key.getEncoded());
            }
            return rc2ks;
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(strings[6]);
        } catch (ClassNotFoundException e) {
            throw new InvalidKeySpecException(strings[1] + e.getMessage());
        }
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        try {
            // Applies the same case-insensitive algorithm and format check as engineGetKeySpec.
            if (key == null || !key.getAlgorithm().equalsIgnoreCase(strings[0]) || !key.getFormat().equalsIgnoreCase(strings[3])) {
                throw new InvalidKeyException(strings[5]);
            } else if (key instanceof RC2SecretKey) {
                // An RC2SecretKey is returned as is, without copying.
                return key;
            } else {
                return new RC2SecretKey(key.getEncoded());
            }
        } catch (InvalidKeyException e) {
            // Every InvalidKeyException in the try, including the mismatch thrown just above,
            // leaves with the slot-8 message instead of its own.
            throw new InvalidKeyException(strings[8]);
        }
    }
}
