/*
 * Holds raw key bytes for an RC2 key specification by copying the caller's array from a given
 * offset to its end, so later changes to that array do not reach the stored key. The constructors
 * reject a null array, an empty array, or an offset past the end, and each uses a message from the
 * strings table that the static initializer fills once at class load. getKey hands out a fresh
 * copy on every call.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public class RC2KeySpec implements KeySpec {
    private byte[] keyBytes;
    /**
     * Message table of three entries, filled once by the static initializer and read only by the
     * constructor's error paths.
     */
    private static final String[] strings;

    static {
        String[] temp = new String[3];
        int index = 0;
        String encoded = "";
        int catchnum = -1;
        // Each pass unmasks the current encoded text and stores it in the next slot. catchnum
        // starts at -1, so the default branch fills slot 0, case 0 fills slot 1, and case 1 fills
        // slot 2 and leaves the labeled loop.
        decode:
        while (true) {
            char[] cs = encoded.toCharArray();
            // each character is XOR-masked with a repeating five-value key
            for (int i = 0; i < cs.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 121;
                        break;
                    case 1:
                        mask = 25;
                        break;
                    case 2:
                        mask = 119;
                        break;
                    case 3:
                        mask = 77;
                        break;
                    default:
                        mask = 122;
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

    public RC2KeySpec(byte[] keyBytes) throws InvalidKeyException {
        this(keyBytes, 0);
    }

    public RC2KeySpec(byte[] keyBytes, int offset) throws InvalidKeyException {
        if (keyBytes == null) {
            throw new InvalidKeyException(strings[1]);
        } else if (keyBytes.length == 0) {
            throw new InvalidKeyException(strings[0]);
        } else if (keyBytes.length - offset < 0) {
            throw new InvalidKeyException(strings[2]);
        } else {
            // Reaching here means the offset is at most the length, and an offset equal to the
            // length gives a zero-length key. With 16 bytes and offset 4, the 12 bytes from index
            // 4 are copied.
            this.keyBytes = new byte[(keyBytes.length - offset)];
            System.arraycopy(keyBytes, offset, this.keyBytes, 0, keyBytes.length - offset);
        }
    }

    public byte[] getKey() {
        // Returns a clone so callers cannot alter the stored bytes.
        return this.keyBytes.clone();
    }
}
