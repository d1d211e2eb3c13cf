package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

class Pkcs12KeyDerivation {

    static final String providerName;


    static final byte keyIdType = 1;
    static final byte ivIdType = 2;


    protected static byte[] pkcs12Derive(byte idType, String digestAlgorithm, char[] password, byte[] salt, int iterations, int derivedKeyLength) throws NoSuchAlgorithmException {
        if (idType != keyIdType
                && idType != ivIdType
                && idType != 3) {
            throw new IllegalArgumentException(strings[8] + idType + strings[7]);
        }

        if (digestAlgorithm == null || digestAlgorithm.length() == 0)
            throw new IllegalArgumentException(strings[1]);

        if (iterations <= 0)
            throw new IllegalArgumentException(strings[2]);

        if (derivedKeyLength <= 0)
            throw new IllegalArgumentException(strings[11]);

        // block size is the working size for digest input
        // mLen   is the work size for digest output, same as output size of digest
        int blockSize, mLen;
        if (digestAlgorithm.equalsIgnoreCase(strings[10]) ||
                digestAlgorithm.equalsIgnoreCase(strings[9]) ||
                digestAlgorithm.equalsIgnoreCase(strings[0])) {
            mLen = 20;
            blockSize = 64;
        } else if (digestAlgorithm.equalsIgnoreCase(strings[3]) ||
                digestAlgorithm.equalsIgnoreCase(strings[5])) {
            mLen = 16;
            blockSize = 64;
        } else {
            throw new IllegalArgumentException(strings[12] + digestAlgorithm + strings[4]);
        }

        byte[] pwd = passwordToBytes(password);

        MessageDigest digest;

        try {
            digest = MessageDigest.getInstance(digestAlgorithm, providerName);
        } catch (NoSuchProviderException expt) {
            throw new RuntimeException(strings[6]);
        }

        // D is the diversifier block, filled with the id byte
        byte[] D = new byte[blockSize];
        byte[] S = null;
        byte[] P = null;
        byte[] buf = null;


        // number of digest-sized blocks needed for the derived key
        int blockCount = roundUp(derivedKeyLength, mLen) / mLen;

        byte[] dk = new byte[derivedKeyLength];

        Arrays.fill(D, idType);

        if (salt.length != 0) {
            // salt repeated up to a multiple of the block size
            int Slen = roundUp(salt.length, blockSize);

            S = new byte[Slen];

            fillRepeated(salt, S, 0, Slen);
        }
        if (pwd.length != 0) {
            // password repeated up to a multiple of the block size
            int Plen = roundUp(pwd.length, blockSize);
            P = new byte[Plen];

            fillRepeated(pwd, P, 0, Plen);
        }
        // buf holds S||P
        buf = new byte[(S != null ? S.length : 0) + (P != null ? P.length : 0)];
        // copy salt into front buf
        if (S != null)
            System.arraycopy(S, 0, buf, 0, S.length);
        // copy P into back of buf
        if (P != null)
            System.arraycopy(P, 0, buf, (S != null ? S.length : 0), P.length);

        int loop = 0;
        byte[] B = new byte[blockSize];
        byte[] tempB = new byte[blockSize];


        for (; ; loop++, derivedKeyLength -= mLen) {
            digest.update(D);  // D is final at this point
            digest.update( buf );

            byte[] digestArray = digest.digest();

            for (int i = 1; i < iterations; ++i) {
                digestArray = digest.digest(digestArray);
            }

            // write digest for that iteration to correct "block" of derived key
            System.arraycopy(
                    digestArray,  // source
                    0,            // starting position
                    dk,           // destination
                    loop * mLen,  // starting position
                    Math.min(derivedKeyLength, mLen)); // length

            if (loop + 1 == blockCount) break;

            // B is the digest repeated over one block; each block of buf becomes block + B + 1
            fillRepeated(digestArray, B, 0, B.length);

            BigInteger newVal = new BigInteger(1, B).add(BigInteger.ONE);

            for (int k = 0; k < buf.length; k += blockSize) {
                if (tempB.length != blockSize) {
                    tempB = new byte[blockSize];
                }
                // Copy one block of buf into tempB
                System.arraycopy(buf, k, tempB, 0, blockSize);
                tempB = new BigInteger(1, tempB).add(newVal).toByteArray();

                int source_Pos = tempB.length - blockSize;

                if (source_Pos >= 0) {
                    System.arraycopy(tempB,    // Src
                            source_Pos,       // Source Start
                            buf, k,           // Dest, start pos in dest
                            blockSize);       // length
                } else if (source_Pos < 0) {
                    // Take care of the "short" array case
                    Arrays.fill(buf, k, k + (-source_Pos), (byte) 0);
                    System.arraycopy(tempB,       // Src
                            0,                    // Start
                            buf, k + (-source_Pos),   // dest
                            tempB.length);
                }

            }

        }

        // clear pwd

        Arrays.fill(pwd, (byte) 0);

        return dk;
    }

    /*
     * Rounds x up to the next multiple of y.
     */
    private static int roundUp(final int x, final int y) {
        // Round up to next multiple of y
        return (((x + (y - 1)) / y) * y);
    }


    private static void fillRepeated(
            final byte[] source, // Initial data
            final byte[] output, // Output byte array
            final int startPos, // Offset from beginning of the array
            final int outputLength) {  // Number of bytes to fill


        final int fillReps = outputLength / source.length;

        for (int i = 0, end = fillReps; i < end; ++i) {
            // Writes a source.length block on each iteration
            System.arraycopy(source, 0, output, (i * source.length) + startPos, source.length);
        }
        // Writes a "partial" block at the end
        System.arraycopy(source, 0, output, (fillReps * source.length) + startPos, outputLength - (fillReps * source.length));

    }

    private static byte[] passwordToBytes(final char[] password) {
        byte[] output = new byte[0];

        if( password == null )
            return output;

        if (password.length > 0) {
            output = new byte[(password.length + 1) * 2];
        }


        for (int i = 0, j = 0, len = password.length; i < len; j += 2, i++) {
            // big-endian UTF-16; the last two bytes stay zero as terminator

            output[j] = (byte) ((password[i] >>> 8) & 0xFF);
            output[j + 1] = (byte) (password[i] & 0xFF);

        }

        return output;
    }


    private static final String[] strings;

    static {
        int state = 12;
        String tmp = "";
        strings = new String[13];
        String[] arr = strings;
        int pos = 0;
        String provider = null;

        for (; ; ) {
            char[] chars = tmp.toCharArray();
            for (int i = 0, len = chars.length; i < len; i++) {
                final int bits = (i % 5);
                int xorValue = (bits == 0) ? 0x37
                        : (bits == 1) ? 0xd
                        : (bits == 2) ? 0x5
                        : (bits == 3) ? 0x2
                        : 0x26;
                xorValue ^= chars[i];
                chars[i] = (char) xorValue;
            }
            String deObfStr = new String(chars).intern();

            switch (state) {
                case 0:
                    arr[pos] = deObfStr;
                    arr = strings;
                    pos = 2;
                    tmp = "";
                    state = 1;
                    continue;
                case 1:
                    arr[pos] = deObfStr;
                    arr = strings;
                    pos = 3;
                    tmp = "";
                    state = 2;
                    continue;
                case 2:
                    arr[pos] = deObfStr;
                    arr = strings;
                    pos = 4;
                    tmp = "";
                    state = 3;
                    continue;
                case 3:
                    arr[pos] = deObfStr;
                    arr = strings;
                    pos = 5;
                    tmp = "";
                    state = 4;
                    continue;
                case 4:
                    arr[pos] = deObfStr;
                    arr = strings;
                    pos = 6;
                    tmp = "";
                    state = 5;
                    continue;
                case 5:
                    arr[pos] = deObfStr;
                    arr = strings;
                    pos = 7;
                    tmp = "";
                    state = 6;
                    continue;
                case 6:
                    arr[pos] = deObfStr;
                    arr = strings;
                    pos = 8;
                    tmp = "";
                    state = 7;
                    continue;
                case 7:
                    arr[pos] = deObfStr;
                    arr = strings;
                    pos = 9;
                    tmp = "";
                    state = 8;
                    continue;
                case 8:
                    arr[pos] = deObfStr;
                    arr = strings;
                    pos = 10;
                    tmp = "";
                    state = 9;
                    continue;
                case 9:
                    arr[pos] = deObfStr;
                    arr = strings;
                    pos = 11;
                    tmp = "";
                    state = 10;
                    continue;
                case 10:
                    arr[pos] = deObfStr;
                    arr = strings;
                    pos = 12;
                    tmp = "";
                    state = 11;
                    continue;
                case 11:
                    arr[pos] = deObfStr;
                    break;
                case 12:
                    provider = deObfStr;
                    tmp = "";
                    state = -1;
                    continue;
                default:
                    arr[pos] = deObfStr;
                    arr = strings;
                    pos = 1;
                    tmp = "";
                    state = 1 - 1;
                    continue;
            }
            break;
        }
        providerName = provider;
    }
}
