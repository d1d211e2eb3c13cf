/*
 * Holds exactly 20 key bytes copied from a caller's array at a given offset. The constructor
 * rejects a null array, an empty one, and one with fewer than 20 bytes at or after the offset.
 * getKey returns a copy each time, so neither the caller's array nor later edits to a returned
 * array change what the spec holds.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public class SealKeySpec
implements KeySpec
{

    public SealKeySpec(byte keyBytes[])
    throws InvalidKeyException
    {
        // Starts reading at offset 0.
        this(keyBytes, 0);
    }

    public SealKeySpec(byte keyBytes[], int offset)
    throws InvalidKeyException
    {
        // Checks run in order, so a null or empty array is reported before any length check.
        if (keyBytes == null)
            throw new InvalidKeyException(strings[1]);
        if (keyBytes.length == 0)
            throw new InvalidKeyException(strings[0]);
        if (keyBytes.length - offset < 1)
            throw new InvalidKeyException(strings[2]);
        // Example: a 32-byte array passes with offset 12, since 20 bytes remain, and fails with
        // offset 13, since only 19 remain.
        if (keyBytes.length - offset < 20)
            throw new InvalidKeyException(strings[3]);
        // Exactly 20 bytes are copied; any bytes past offset + 20 are ignored.
        this.keyBytes = new byte[20];
        System.arraycopy(keyBytes, offset, this.keyBytes, 0, 20);
    }

    public byte[] getKey()
    {
        // Returns a clone, so changing the result leaves the stored key unchanged.
        return keyBytes.clone();
    }

    private byte keyBytes[];
    private static final String[] strings;

    // Decodes the message strings
    static
    {
        // Same per-position XOR scheme as in Seal, with its own key values, and it fills four
        // message slots.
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
                    k = 70;
                    break;

                case 1: // '\001'
                    k = 97;
                    break;

                case 2: // '\002'
                    k = 43;
                    break;

                case 3: // '\003'
                    k = 75;
                    break;

                default:
                    k = 102;
                    break;
                }
                ac[i] = (char)(c ^ k);
            }

            s = (new String(ac)).intern();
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
