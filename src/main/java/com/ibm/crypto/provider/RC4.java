/*
 * Implements the RC4 stream cipher as a CipherSpi with no mode, padding, IV or parameters.
 * engineInit runs the key schedule into state and saves a copy in keyedState. crypt then steps the
 * indices i and j through state to produce one keystream byte per input byte and XORs the two, so
 * encryption and decryption are the same operation and opmode is ignored. engineUpdate calls
 * continue the keystream, while every engineDoFinal restores state from keyedState and zeroes i
 * and j. Key wrapping runs doFinal over the key's encoding, and unwrapping reverses that and
 * rebuilds a key of the requested type.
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

public final class RC4 extends CipherSpi {
    /**
     * Current 256-entry permutation, changed by every crypt call.
     */
    private int[] state;
    /**
     * Snapshot of the permutation right after the key schedule, used to restart the keystream.
     */
    private int[] keyedState;
    /**
     * Keystream indices, kept within 0 to 255 by the modulo in crypt.
     */
    private short i;
    private short j;
    private static final String[] strings;

    static {
        String[] temp = new String[9];
        int index = 0;
        String encoded = "";
        int catchnum = -1;
        decode:
        while (true) {
            char[] cs = encoded.toCharArray();
            // each character is XOR-masked with a repeating five-value key
            for (int pos = 0; pos < cs.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 37;
                        break;
                    case 1:
                        mask = 115;
                        break;
                    case 2:
                        mask = 91;
                        break;
                    case 3:
                        mask = 126;
                        break;
                    default:
                        mask = 125;
                        break;
                }
                cs[pos] = (char) (cs[pos] ^ mask);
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

    public RC4() {
        // Construction fails with SecurityException when IBMJCE.isVerified rejects this class.
        if (!IBMJCE.isVerified(getClass())) {
            throw new SecurityException(strings[7]);
        }
    }

    @Override
    public void engineSetMode(String md) throws NoSuchAlgorithmException {
        // Only a null mode is accepted; any named mode is refused.
        if (md != null) {
            throw new NoSuchAlgorithmException(strings[8]);
        }
    }

    @Override
    public void engineSetPadding(String pad) throws NoSuchPaddingException {
        // Every padding request is refused, whatever its value.
        throw new NoSuchPaddingException(strings[1]);
    }

    @Override
    protected int engineGetBlockSize() {
        // Zero signals a stream cipher with no block structure.
        return 0;
    }

    @Override
    protected int engineGetOutputSize(int inLen) {
        // Output is always exactly as long as the input.
        return inLen;
    }

    @Override
    protected byte[] engineGetIV() {
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom sr) throws InvalidKeyException {
        byte[] keyBytes = new byte[256];
        short s = 0;
        if (key == null) {
            throw new InvalidKeyException(strings[2]);
        } else if (!key.getAlgorithm().equals(strings[4])) {
            throw new InvalidKeyException(strings[3]);
        } else {
            byte[] encodedKey = key.getEncoded();
            // An empty encoding makes the modulo below divide by zero and throw
            // ArithmeticException.
            int keyLength = encodedKey.length;
            this.state = new int[256];
            short p = 0;
            // Fills state with the identity permutation and repeats the key cyclically to 256
            // bytes: keyBytes[p] is key byte p mod length, so with a 5-byte key, keyBytes[7] is
            // key byte 2.
            while (p < 256) {
                this.state[p] = p;
                keyBytes[p] = encodedKey[p % keyLength];
                p = (short) (p + 1);
            }
            short q = 0;
            while (q < 256) {
                // keyBytes holds signed bytes, so the sum can be negative, and positiveMod maps it
                // into 0 to 255. For example, s = 0, state[q] = 5 and keyBytes[q] = -10 give -5,
                // which becomes 251.
                s = (short) positiveMod(s + this.state[q] + keyBytes[q], 256);
                swap(this.state, q, s);
                q = (short) (q + 1);
            }
            // Saving the keyed permutation lets engineDoFinal restart the keystream without
            // repeating the schedule.
            this.keyedState = this.state.clone();
            this.i = 0;
            this.j = 0;
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom sr) throws InvalidKeyException, InvalidAlgorithmParameterException {
        engineInit(opmode, key, sr);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom sr) throws InvalidKeyException, InvalidAlgorithmParameterException {
        engineInit(opmode, key, sr);
    }

    @Override
    protected byte[] engineUpdate(byte[] in, int inOffset, int inLen) {
        byte[] stream = new byte[inLen];
        try {
            // The buffer is exactly inLen long, so the ShortBufferException cannot arise and is
            // ignored.
            engineUpdate(in, inOffset, inLen, stream, 0);
        } catch (ShortBufferException e) {
        }
        return stream;
    }

    @Override
    protected int engineUpdate(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) throws ShortBufferException {
        // Only the room after outOffset counts; a successful call advances the keystream by inLen
        // bytes.
        if (inLen > out.length - outOffset) {
            throw new ShortBufferException(strings[6]);
        }
        crypt(in, inOffset, inLen, out, outOffset);
        return inLen;
    }

    @Override
    protected byte[] engineDoFinal(byte[] in, int inOffset, int inLen) throws IllegalBlockSizeException, BadPaddingException {
        byte[] out = null;
        try {
            out = new byte[inLen];
            // The freshly sized buffer always fits, so the ignored exception cannot occur.
            engineDoFinal(in, inOffset, inLen, out, 0);
        } catch (ShortBufferException e) {
        }
        return out;
    }

    @Override
    protected int engineDoFinal(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
        if (in == null) {
            // A null input encrypts nothing but still resets the cipher below.
            inLen = 0;
        }
        if (out.length - outOffset < inLen) {
            throw new ShortBufferException(strings[5]);
        }
        crypt(in, inOffset, inLen, out, outOffset);
        // After this reset, the next bytes reuse the keystream from its start. That is why a
        // message processed by one doFinal is reversed by another doFinal with the same key.
        this.state = this.keyedState.clone();
        this.i = 0;
        this.j = 0;
        return inLen;
    }

    private void crypt(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) {
        // work on a copy when input and output regions overlap in the same array
        if (in == out && (inOffset == outOffset || (inOffset < outOffset && outOffset < inOffset + inLen) || (inOffset > outOffset && inOffset < outOffset + engineGetOutputSize(inLen)))) {
            // The whole array is copied so reads see the original input even after output bytes
            // overwrite it. With inOffset 0, outOffset 2 and inLen 4, byte 2 would otherwise be
            // read after being overwritten.
            byte[] copy = new byte[in.length];
            System.arraycopy(in, 0, copy, 0, in.length);
            in = copy;
        }
        for (int x = 0; x < inLen; x++) {
            // Each step advances i, adds state[i] into j, swaps the two entries, and uses
            // state[(state[i] + state[j]) mod 256] as the keystream byte.
            this.i = (short) ((this.i + 1) % 256);
            this.j = (short) ((this.j + this.state[this.i]) % 256);
            swap(this.state, this.i, this.j);
            out[outOffset + x] = (byte) (in[inOffset + x] ^ ((byte) this.state[(short) ((this.state[this.i] + this.state[this.j]) % 256)]));
        }
    }

    private int positiveMod(int b, int m) {
        if (b < 0) {
            // Java's % keeps the sign of the dividend, so a negative b is shifted up by m: -130
            // gives -130 + 256 = 126.
            return (b % m) + m;
        }
        return b % m;
    }

    private void swap(int[] perm, int first, int second) {
        int temp = perm[first];
        perm[first] = perm[second];
        perm[second] = temp;
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // Reports the key size in bits: a 16-byte encoding gives 128.
        return key.getEncoded().length * 8;
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] out = null;
        try {
            byte[] b = key.getEncoded();
            // A null or empty encoding is refused before any cipher state changes.
            if (b == null || b.length == 0) {
                throw new InvalidKeyException(strings[0]);
            }
            // Uses doFinal, so wrapping starts from the current state and leaves the cipher reset
            // to its keyed state.
            out = engineDoFinal(b, 0, b.length);
            return out;
        } catch (BadPaddingException e) {
            return out;
        }
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlg, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        try {
            // Decryption is the same keystream XOR, so doFinal recovers the encoding. The key is
            // then rebuilt by ConstructKeys according to its type, and an unknown type yields
            // null.
            byte[] out = engineDoFinal(wrappedKey, 0, wrappedKey.length);
            switch (wrappedKeyType) {
                case Cipher.PUBLIC_KEY:
                    return ConstructKeys.generatePublicKey(out, wrappedKeyAlg);
                case Cipher.PRIVATE_KEY:
                    return ConstructKeys.generatePrivateKey(out, wrappedKeyAlg);
                case Cipher.SECRET_KEY:
                    return ConstructKeys.createSecretKey(out, wrappedKeyAlg);
                default:
                    return null;
            }
        } catch (BadPaddingException e) {
            // Both doFinal exceptions are reported as an InvalidKeyException with no message.
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }
    }
}
