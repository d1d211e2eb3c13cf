/*
 * Stores an RC2 secret key of at most 128 bytes, taken from a caller's array starting at an
 * offset. The constructor demands at least one byte after the offset and drops anything beyond 128
 * bytes. getEncoded returns a copy, and the algorithm and format names come from a three-entry
 * strings table decoded at class load.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

final class RC2SecretKey implements SecretKey {
    /**
     * Fixed serialization identifier; changing it makes previously serialized instances
     * unreadable.
     */
    static final long serialVersionUID = 6747031219036560126L;
    private byte[] key;
    private static final String[] strings;

    static {
        String[] temp = new String[3];
        int index = 0;
        String encoded = "";
        int catchnum = -1;
        // The loop fills the table in order: the default branch fills slot 0, case 0 fills slot 1,
        // and case 1 fills slot 2 before breaking out.
        decode:
        while (true) {
            char[] cs = encoded.toCharArray();
            // each character is XOR-masked with a repeating five-value key
            for (int i = 0; i < cs.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 53;
                        break;
                    case 1:
                        mask = 17;
                        break;
                    case 2:
                        mask = 48;
                        break;
                    case 3:
                        mask = 5;
                        break;
                    default:
                        mask = 107;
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

    public RC2SecretKey(byte[] keyBytes) throws InvalidKeyException {
        this(keyBytes, 0);
    }

    public RC2SecretKey(byte[] keyBytes, int offset) throws InvalidKeyException {
        // This check also catches an offset equal to the length, since fewer than one byte would
        // remain.
        if (keyBytes == null || keyBytes.length - offset < 1) {
            throw new InvalidKeyException(strings[1]);
        }
        // Caps the copied length at 128. For example, 200 bytes at offset 0 keep the first 128,
        // while 20 bytes at offset 5 keep all 15.
        int len = keyBytes.length - offset <= 128 ? keyBytes.length - offset : 128;
        this.key = new byte[len];
        System.arraycopy(keyBytes, offset, this.key, 0, len);
    }

    @Override
    public byte[] getEncoded() {
        // Returns a clone so the stored key cannot be changed through the returned array.
        return this.key.clone();
    }

    @Override
    public String getAlgorithm() {
        // Both name getters read fixed table slots, so every instance reports the same values.
        return strings[0];
    }

    @Override
    public String getFormat() {
        return strings[2];
    }
}
