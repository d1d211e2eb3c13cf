/*
 * Secret key for the cipher above that holds the raw key bytes and exposes them only as a copy
 * through getEncoded. Its algorithm and format names come from a static string table. One
 * constructor copies a slice of a larger array and checks its length; the other keeps the given
 * array as is.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

final class ARCFOURSecretKey implements SecretKey {
    private byte[] key;
    /**
     * Fixed serialization version, so saved keys stay readable as long as this value is unchanged.
     */
    static final long serialVersionUID = -5823718662294584643L;
    private static final String[] strings;

    /**
     * Takes the bytes from offset to the end of the array, and there must be from 1 to 256 of
     * them. Example: a 20-byte array with offset 4 gives a 16-byte key copied from index 4, while
     * offset 20 throws.
     */
    public ARCFOURSecretKey(byte[] encodedKey, int offset) throws InvalidKeyException {
        if (encodedKey == null || encodedKey.length - offset < 1) {
            throw new InvalidKeyException(strings[1]);
        } else if (encodedKey.length - offset > 256) {
            throw new InvalidKeyException(strings[2]);
        } else {
            int keyLength = encodedKey.length - offset;
            this.key = new byte[keyLength];
            System.arraycopy(encodedKey, offset, this.key, 0, keyLength);
        }
    }

    /**
     * Rejects only null and stores the caller's array itself, so later writes to that array change
     * this key. No length limit is applied here.
     */
    public ARCFOURSecretKey(byte[] encodedKey) throws InvalidKeyException {
        if (encodedKey == null) {
            throw new InvalidKeyException(strings[4]);
        } else {
            this.key = encodedKey;
        }
    }

    public String getAlgorithm() {
        // Returns a fresh String on each call rather than the shared interned table entry.
        return new String(strings[3]);
    }

    public String getFormat() {
        return new String(strings[0]);
    }

    public byte[] getEncoded() {
        // A copy is returned, so callers cannot alter the stored key bytes.
        return this.key.clone();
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
                        mask = 120;
                        break;
                    case 1:
                        mask = 23;
                        break;
                    case 2:
                        mask = 82;
                        break;
                    case 3:
                        mask = 86;
                        break;
                    default:
                        mask = 63;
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
