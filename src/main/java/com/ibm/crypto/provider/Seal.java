/*
 * Implements a stream cipher as a CipherSpi. engineInit reads the first 20 key bytes as five
 * little-endian words into hashState and runs SHA-1 compression rounds over counter values to fill
 * three lookup tables, tableT, tableS and tableR. generateBlock turns those tables and a counter
 * into 1024 keystream bytes. Encrypting and decrypting are the same step, XORing input with
 * keystream. The fields counter and offset are shared by every update and doFinal call and record
 * which block is current and how much of it has been used. Update calls carry the keystream across
 * calls, while doFinal rewinds it to counter 0 when it finishes.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class  Seal
extends CipherSpi
{
    /**
     * Counter for the next keystream block. generateBlock returns it plus 4, so it stays a
     * multiple of 4 starting at 0, which keeps tableT[n + 3] inside the 256-entry table.
     */
    private int counter = 0;
    /**
     * Read position in keystream. The value 1024 means the buffer is used up, so the next byte
     * that is needed triggers a new block first.
     */
    private int offset = 1024;
    private byte[] keystream = null;

    private static final int ROUND1_CONSTANT = 0x5a827999;
    private static final int ROUND2_CONSTANT = 0x6ed9eba1;
    private static final int ROUND3_CONSTANT = 0x8f1bbcdc;
    private static final int ROUND4_CONSTANT = 0xca62c1d6;
    /**
     * 2044 is 0x7FC, so (x & MASK) >> 2 keeps bits 2 to 10 and gives an index from 0 to 511 into
     * tableR; for x = 0x12345678 it gives 0x678 >> 2 = 414.
     */
    private static final int MASK = 2044;

    /**
     * Takes the bits of y where x is set and the bits of z where x is clear; fillTable uses it for
     * rounds 0 to 19.
     */
    private final static int ch(int x,
                                int y,
                                int z)
    {
        return ((x & y) | ((~x) & z));
    }

    /**
     * fillTable uses this for rounds 20 to 39 and 60 to 79.
     */
    private final static int parity(int x,
                                     int y,
                                     int z)
    {
        return (x ^ y ^ z);
    }

    /**
     * Each result bit is set when at least two inputs have it set; fillTable uses it for rounds 40
     * to 59.
     */
    private final static int majority(int x,
                                       int y,
                                       int z)
    {
        return ((x & y) | (x & z) | (y & z));
    }

    /**
     * Takes (count, value), the reverse of the argument order of rotateRight.
     */
    private final static int rotateLeft(int n,
                                         int x)
    {
        return ((x << n) |
                (x >>> (32 - n)));
    }

    /**
     * Takes (value, count).
     */
    private final static int rotateRight(int x, int n)
    {
        return ((x >>> n) | (x << (32 - n)));
    }

    /**
     * Construction throws a SecurityException when the provider's verification of this class
     * fails.
     */
    public Seal()
    {
        if (IBMJCE.isVerified(getClass()) == false)
            throw new SecurityException(strings[4]);
    }

    /**
     * Only a null mode is accepted; any mode name is rejected.
     */
    public void engineSetMode(String mode)
    throws NoSuchAlgorithmException
    {
        if (mode != null)
            throw new NoSuchAlgorithmException(strings[9]);
    }

    /**
     * Every padding name is rejected.
     */
    public void engineSetPadding(String padding)
    throws NoSuchPaddingException
    {
        throw new NoSuchPaddingException(strings[8]);
    }

    /**
     * A block size of zero marks a stream cipher, and output length always equals input length.
     */
    protected int engineGetBlockSize()
    {
        return 0;
    }

    protected int engineGetOutputSize(int inputLen)
    {
        return inputLen;
    }

    protected byte[] engineGetIV()
    {
        return null;
    }

    protected AlgorithmParameters engineGetParameters()
    {
        return null;
    }

    /**
     * The operation mode is ignored because XOR with the keystream both encrypts and decrypts.
     * State is reset before the key checks, so even a rejected key leaves a fresh buffer and a
     * position that forces regeneration.
     */
    protected void engineInit(int opmode, Key key,
                               SecureRandom random)
    throws InvalidKeyException
    {
        counter = 0;
        offset = 1024;
        keystream = new byte[1024];

        if (key == null)
            throw new InvalidKeyException(strings[0]);
        if ((key.getAlgorithm().equals(strings[3]) == false))
            throw new InvalidKeyException(strings[1]);
        // Only the first 20 encoded bytes are read; longer keys pass, and their remaining bytes
        // are ignored.
        byte[] raw = key.getEncoded();
        if (raw.length < 20)
            throw new InvalidKeyException(strings[2]);

        hashState = new int[5];
        for (int i = 0; i < 5; i++)
            hashState[i] = loadIntLE(raw, i * 4);
        tableT = new int[256];
        tableS = new int[256];
        tableR = new int[512];
        // The tables must be filled after hashState is set, because fillTable hashes from it. The
        // three tables draw on separate counter ranges: tableR uses 0 to 102, tableS uses 819 to
        // 870 and tableT uses 1638 to 1689.
        fillTable(tableT, 1638);
        fillTable(tableS, 819);
        fillTable(tableR, 0);
    }

    /**
     * Parameters are ignored; both parameter overloads delegate to the key-only init.
     */
    protected void engineInit(int opmode,
                               Key key,
                               AlgorithmParameterSpec spec,
                               SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        engineInit(opmode, key, random);
    }

    protected void engineInit(int opmode,
                               Key key,
                               AlgorithmParameters parameters,
                               SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        engineInit(opmode, key, random);
    }

    protected byte[] engineUpdate(byte[] input,
                                   int inputOffset,
                                   int inputLen)
    {
        // The buffer is exactly inputLen long, so the inner call cannot throw ShortBufferException
        // and the catch is never reached.
        byte[] output = new byte[inputLen];
        try
        {
            engineUpdate(input, inputOffset, inputLen, output, 0);
        }
        catch (ShortBufferException shortbufferexception) { }
        return output;
    }

    protected int engineUpdate(byte[] input,
                                int inputOffset,
                                int inputLen,
                                byte[] output,
                                int outputOffset)
    throws ShortBufferException
    {
        if (inputLen > output.length - outputOffset)
            throw new ShortBufferException(strings[6]);
        // If input and output are the same array and the regions overlap, writing output would
        // overwrite input bytes that have not been read yet, so the whole input is copied first.
        // Example: in offset 0, out offset 2, length 10 meets the middle test, since 0 < 2 < 10.
        if ((input == output) &&
            (inputOffset == outputOffset ||
             ((inputOffset < outputOffset) &&
                       (outputOffset < (inputOffset + inputLen))) ||
             ((inputOffset > outputOffset) && (inputOffset
                       < (outputOffset + engineGetOutputSize(inputLen)))))) {
            byte[] originalInput = input;
            input = new byte[originalInput.length];
            System.arraycopy(originalInput, 0, input, 0, originalInput.length);
        }

        int bytesLeft = inputLen;
        int i = inputOffset;
        int j = outputOffset;
        for (; bytesLeft > 0;)
        {
            // Blocks are made only when a byte is needed and the current block is spent, so a
            // zero-length update leaves the state unchanged.
            if (offset >= 1024)
            {
                offset = 0;
                counter = generateBlock(keystream, counter);
            }
            // Takes as many bytes as the request and the rest of the block allow. With offset 1000
            // and 100 bytes left, 24 come from this block and the loop refills for the other 76.
            int m = Math.min(bytesLeft, 1024 - offset);
            bytesLeft -= m;
            for (int k = m; k-- > 0;)
                output[j++] = (byte)(keystream[offset++] ^ input[i++]);
        }

        // Returns the number of bytes written, which equals inputLen.
        return j - outputOffset;
    }

    protected byte[] engineDoFinal(byte[] input,
                                    int inputOffset,
                                    int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
    {
        byte[] output = null;
        try
        {
            output = new byte[inputLen];
            engineDoFinal(input, inputOffset, inputLen, output, 0);
        }
        catch (ShortBufferException shortbufferexception) { }
        return output;
    }

    protected int engineDoFinal(byte[] input,
                                 int inputOffset,
                                 int inputLen,
                                 byte[] output,
                                 int outputOffset)
    throws IllegalBlockSizeException, ShortBufferException,
           BadPaddingException
    {
        // A null input is treated as empty, so the call only rewinds the keystream.
        if (input == null)
            inputLen = 0;
        if (output.length - outputOffset < inputLen)
            throw new ShortBufferException(strings[5]);
        if ((input == output) &&
            (inputOffset == outputOffset ||
             ((inputOffset < outputOffset) &&
                       (outputOffset < (inputOffset + inputLen))) ||
             ((inputOffset > outputOffset) && (inputOffset
                       < (outputOffset + engineGetOutputSize(inputLen)))))) {
            byte[] originalInput = input;
            input = new byte[originalInput.length];
            System.arraycopy(originalInput, 0, input, 0, originalInput.length);
        }

        int bytesLeft = inputLen;
        int i = inputOffset;
        int j = outputOffset;
        for (; bytesLeft > 0;)
        {
            if (offset >= 1024)
            {
                offset = 0;
                counter = generateBlock(keystream, counter);
            }
            int m = Math.min(bytesLeft, 1024 - offset);
            bytesLeft -= m;
            for (int k = m; k-- > 0;)
                output[j++] = (byte)(keystream[offset++] ^ input[i++]);
        }

        // Rewinds so the next operation starts again from counter 0, the same stream that follows
        // init.
        counter = 0;
        offset = 1024;
        return j - outputOffset;
    }

    /**
     * Writes data as four bytes, least significant first, at offset through offset + 3.
     */
    private static void storeIntLE(int data,
                                     byte[] bytes,
                                     int offset)
    {
        bytes[offset]     = (byte)(data);
        bytes[offset + 1] = (byte)(data >> 8);
        bytes[offset + 2] = (byte)(data >> 16);
        bytes[offset + 3] = (byte)(data >> 24);
    }

    /**
     * Example: bytes 01 02 03 04 give 0x04030201. The top byte needs no mask because shifting it
     * left by 24 pushes its sign-extension bits out.
     */
    private static int loadIntLE(byte[] bytes, int offset)
    {
        return ((bytes[offset] & 0xff)
                + ((bytes[offset + 1] & 0xff) << 8)
                + ((bytes[offset + 2] & 0xff) << 16)
                + (bytes[offset + 3] << 24));
    }

    // Fills the table with SHA-1 compression results of successive indices starting at id0
    private void fillTable(int table[],
                            int id0)
    {
        // Message schedule: word 0 holds the index, words 1 to 15 are zero, and words 16 to 79 are
        // expanded with a one-bit left rotation.
        int w[] = new int[80];
        for (int i = 0; i < table.length; id0++)
        {
            w[0] = id0;
            for (int j = 1; j < 16; j++)
                w[j] = 0;
            for (int j = 16; j < 80; j++)
                w[j] = rotateLeft(1, w[j - 3] ^ w[j - 8] ^ w[j - 14] ^ w[j - 16]);

            // Every index starts from the same key-derived state; results are not chained from one
            // index to the next.
            int a = hashState[0];
            int b = hashState[1];
            int c = hashState[2];
            int d = hashState[3];
            int e = hashState[4];
            int j = 0;
            // The do loop runs rounds 0 to 19. j carries over, so the following loops continue at
            // rounds 20, 40 and 60.
            do
            {
                if (j >= 20)
                    break;
                int t = rotateLeft(5, a) + ch(b, c, d) + e + w[j] + ROUND1_CONSTANT;
                e = d;
                d = c;
                c = rotateLeft(30, b);
                b = a;
                a = t;
                j++;
            } while (true);
            for (; j < 40; j++)
            {
                int t = rotateLeft(5, a) + parity(b, c, d) + e + w[j] + ROUND2_CONSTANT;
                e = d;
                d = c;
                c = rotateLeft(30, b);
                b = a;
                a = t;
            }

            for (; j < 60; j++)
            {
                int t = rotateLeft(5, a) + majority(b, c, d) + e + w[j] + ROUND3_CONSTANT;
                e = d;
                d = c;
                c = rotateLeft(30, b);
                b = a;
                a = t;
            }

            for (; j < 80; j++)
            {
                int t = rotateLeft(5, a) + parity(b, c, d) + e + w[j] + ROUND4_CONSTANT;
                e = d;
                d = c;
                c = rotateLeft(30, b);
                b = a;
                a = t;
            }

            // Stops once the table is full
            try
            {
                // Five words are added per index, and += on a freshly zeroed array acts as
                // assignment. For a 256-entry table the 52nd index writes only table[255] and then
                // throws at index 256. For the 512-entry tableR the 103rd index writes two words
                // before the throw.
                table[i++] += a;
                table[i++] += b;
                table[i++] += c;
                table[i++] += d;
                table[i++] += e;
                continue;
            }
            catch (IndexOutOfBoundsException indexoutofboundsexception) { }
            break;
        }
    }

    // Writes 1024 keystream bytes for the given counter into block
    protected int generateBlock(byte[] block, int i)
    {
        int a = 0;
        int b = 0;
        int c = 0;
        int d = 0;

        // l is the counter's high part and n its place within a run of 256; i = 516 gives l = 2
        // and n = 4, so tableT[4] to tableT[7] are read.
        int l = i / 256;
        int n = i % 256;

        // Each word mixes in l under a different rotation.
        int k1 = tableT[n + 0] ^ l;
        int k2 = tableT[n + 1] ^ rotateRight(l, 8);
        int k3 = tableT[n + 2] ^ rotateRight(l, 16);
        int k4 = tableT[n + 3] ^ rotateRight(l, 24);

        // Passes 0, 1 and 3 mix the four words through tableR. Pass 2 instead saves the state into
        // a, b, c and d, which the output loop later folds back in.
        for (int j = 0; j < 4; j++)
        {
            if (j == 2)
            {
                a = k4;
                b = k2;
                c = k1;
                d = k3;
            } else
            {
                k2 += tableR[(k1 & MASK) >> 2];
                k1 = rotateRight(k1, 9);
                k3 += tableR[(k2 & MASK) >> 2];
                k2 = rotateRight(k2, 9);
                k4 += tableR[(k3 & MASK) >> 2];
                k3 = rotateRight(k3, 9);
                k1 += tableR[(k4 & MASK) >> 2];
                k4 = rotateRight(k4, 9);
            }
        }

        int k = 0;
        int bp = 0;
        // 32 outer steps times 2 inner passes at 16 bytes each give exactly 1024 bytes and use
        // tableS indices 0 to 255.
        for (int j = 0; j < 32; j++)
        {
            for (int m = 0; m < 2; m++)
            {
                // p and q carry masked indices forward, so each tableR lookup depends on the
                // previous index as well as on the current word.
                int p = k1 & MASK;
                k2 += tableR[p >> 2];
                k1 = rotateRight(k1, 9);
                k2 ^= k1;

                int q = k2 & MASK;
                k3 ^= tableR[q >> 2];
                k2 = rotateRight(k2, 9);
                k3 += k2;

                p = (p + k3) & MASK;
                k4 += tableR[p >> 2];
                k3 = rotateRight(k3, 9);
                k4 ^= k3;

                q = (q + k4) & MASK;
                k1 ^= tableR[q >> 2];
                k4 = rotateRight(k4, 9);
                k1 += k4;

                p = (p + k1) & MASK;
                k2 ^= tableR[p >> 2];
                k1 = rotateRight(k1, 9);

                q = (q + k2) & MASK;
                k3 += tableR[q >> 2];
                k2 = rotateRight(k2, 9);

                p = (p + k3) & MASK;
                k4 ^= tableR[p >> 2];
                k3 = rotateRight(k3, 9);

                q = (q + k4) & MASK;
                k1 += tableR[q >> 2];
                k4 = rotateRight(k4, 9);

                // Each output word joins a mixed word with the next tableS entry, alternating
                // between addition and XOR, and is stored little-endian.
                storeIntLE(k2 + tableS[k++], block, bp);
                bp += 4;
                storeIntLE(k3 ^ tableS[k++], block, bp);
                bp += 4;
                storeIntLE(k4 + tableS[k++], block, bp);
                bp += 4;
                storeIntLE(k1 ^ tableS[k++], block, bp);
                bp += 4;

                // The first inner pass folds in a and b, the second folds in c and d.
                if (m == 0)
                {
                    k1 += a;
                    k2 += b;
                    k3 ^= a;
                    k4 ^= b;
                    continue;
                }

                k1 += c;
                k2 += d;
                k3 ^= c;
                k4 ^= d;
            }

        }
        // The next counter is i + 4, matching the four tableT words read, so n steps by 4 and
        // carries into l after 64 blocks.
        return i + 4;
    }

    protected int engineGetKeySize(Key key)
    throws InvalidKeyException
    {
        // The size counts every encoded byte, e.g. 160 bits for 20 bytes, although init reads only
        // the first 20.
        return key.getEncoded().length * 8;
    }

    /**
     * Encrypts the encoded key through doFinal, so the keystream is rewound afterwards; a null or
     * empty encoding is rejected.
     */
    protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] wrappedKey = null;
        try
        {
            byte[] encodedKey = key.getEncoded();
            if (encodedKey == null || encodedKey.length == 0)
                throw new InvalidKeyException(strings[7]);
            wrappedKey = engineDoFinal(encodedKey, 0, encodedKey.length);
        }
        catch (BadPaddingException exception) { }
        return wrappedKey;
    }

    /**
     * Decrypts through doFinal and builds a key of the requested type from the plain bytes; any
     * type other than public, private or secret leaves the result null.
     */
    protected Key engineUnwrap(byte[] wrappedKey,
                                String algorithm,
                                int type)
    throws InvalidKeyException, NoSuchAlgorithmException
    {
        Key result = null;
        byte[] decryptedKey = null;
        try
        {
            decryptedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException exception)
        {
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException exception)
        {
            throw new InvalidKeyException();
        }
        switch (type)
        {
        case Cipher.PUBLIC_KEY:
            result = ConstructKeys.generatePublicKey(decryptedKey, algorithm);
            break;

        case Cipher.PRIVATE_KEY:
            result = ConstructKeys.generatePrivateKey(decryptedKey, algorithm);
            break;

        case Cipher.SECRET_KEY:
            result = ConstructKeys.createSecretKey(decryptedKey, algorithm);
            break;
        }
        return result;
    }

    /**
     * hashState holds the five key words; the three tables are built from it in init and read by
     * generateBlock, and all four stay null until engineInit runs.
     */
    private int[] hashState = null;
    private int[] tableT = null;
    private int[] tableS = null;
    private int[] tableR = null;
    private static final String[] strings;

    // Decodes the message strings
    static
    {
        // Each pass XORs every character of the current literal with a key that depends on its
        // position, interns the result and stores it at as[j1].
        String s = "";
        char ac[] = null;
        int i = -1;
        int j1 = 0;
        String as[] = new String[10];
        do
        {
            int l = i;
            i = 0;
            ac = s.toCharArray();
            for (int j = ac.length; j > i; i++)
            {
                char c = ac[i];
                int k = 0;
                // The key cycles by position mod 5: characters 0, 5 and 10 use the first value,
                // characters 1, 6 and 11 the second, and so on.
                switch (i % 5)
                {
                case 0: // '\0'
                    k = 65;
                    break;

                case 1: // '\001'
                    k = 39;
                    break;

                case 2: // '\002'
                    k = 78;
                    break;

                case 3: // '\003'
                    k = 113;
                    break;

                default:
                    k = 43;
                    break;
                }
                ac[i] = (char)(c ^ k);
            }

            s = (new String(ac)).intern();
            // l is the previous pass's value of i, -1 at first, so the first pass takes default.
            // Each case sets j1 and i so that the next pass fills the following slot, until case 8
            // stores the tenth entry and publishes the array.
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
                j1 = 4;
                s = "";
                i = 3;
                continue;

            case 3: // '\003'
                as[j1] = s;
                j1 = 5;
                s = "";
                i = 4;
                continue;

            case 4: // '\004'
                as[j1] = s;
                j1 = 6;
                s = "";
                i = 5;
                continue;

            case 5: // '\005'
                as[j1] = s;
                j1 = 7;
                s = "";
                i = 6;
                continue;

            case 6: // '\006'
                as[j1] = s;
                j1 = 8;
                s = "";
                i = 7;
                continue;

            case 7: // '\007'
                as[j1] = s;
                j1 = 9;
                s = "";
                i = 8;
                continue;

            case 8: // '\b'
                as[j1] = s;
                break;
            }
            strings = as;
            break;
        } while (true);
    }
}
