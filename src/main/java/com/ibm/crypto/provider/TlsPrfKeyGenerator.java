/*
 * Derives TLS key material through the KeyGeneratorSpi contract. engineInit must first store a
 * TlsPrfParameterSpec; V10 or V12 then calls deriveKey, which reads the secret, label, seed and
 * output length from that spec. V12 runs prfWithDigest over one named digest, with pads chosen by
 * block size. V10 runs tls10PrfWithDigests, which feeds two overlapping halves of the secret to
 * two digests with output lengths 16 and 20. Both paths end in pHash, which XORs its blocks into a
 * freshly zeroed output array, so two pHash calls on the same array combine. The static pad arrays
 * are shared templates, and each caller clones them because pHash changes them in place.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.spec.TlsPrfParameterSpec;

import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

abstract class TlsPrfKeyGenerator extends KeyGeneratorSpi {

    private static final byte[] EMPTY = new byte[0];

    static final byte[] emptyLabel = new byte[0];
    static final byte[] emptySeed = new byte[0];
    static final byte[] emptyOutput = new byte[0];
    static final byte[] emptyInput = new byte[0];
    static final byte[] emptyFill = new byte[0];

    private final static byte[] innerPad64 = repeatedBytes((byte) 0x36, 64);
    private final static byte[] innerPad128 = repeatedBytes((byte) 0x36, 128);
    private final static byte[] innerPad384 = repeatedBytes((byte) 0x36, 128);

    private final static byte[] outerPad64 = repeatedBytes((byte) 0x5c, 64);
    private final static byte[] outerPad128 = repeatedBytes((byte) 0x5c, 128);
    private final static byte[] outerPad384 = repeatedBytes((byte) 0x5c, 128);

    /**
     * Returns a new array of size bytes, each set to value; the pad constants below are built with
     * it once at class load.
     */
    static byte[] repeatedBytes(byte value, int size) {
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, value);
        return bytes;
    }

    /**
     * Returns a new array holding all of a followed by all of b, so the result length is a.length
     * + b.length; a null argument throws NullPointerException at the length read.
     */
    static byte[] concat(byte[] a, byte[] b) {
        int aLen = a.length;
        int bLen = b.length;
        byte[] c = new byte[aLen + bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }

    /**
     * Holds 10 arrays in which entry ii has length ii + 1 and every byte is 65 + ii; for example,
     * entry 2 is {67, 67, 67}.
     */
    static final byte[][] patterns = buildPatterns();

    private static byte[][] buildPatterns() {
        byte count = 10;
        byte[][] retValue = new byte[count][];
        for (byte ii = 0; ii < count; ii++) {
            final int size = ii + 1;
            retValue[ii] = new byte[size];
            for (int index = 0; index < size; index++) {
                retValue[ii][index] = (byte) (65 + ii);
            }
        }
        return retValue;
    }

    private static final String initErrorMessage;
    private TlsPrfParameterSpec paramSpec;

    /**
     * Construction fails with SecurityException whenever IBMJCE.isVerified returns false for the
     * concrete subclass, so no instance exists without passing that check.
     */
    public TlsPrfKeyGenerator() {
        if (IBMJCE.isVerified(this.getClass()) == false) {
            throw new SecurityException(strings[10]);
        }
    }

    /**
     * Key size and random-only initialisation always throw; a TlsPrfParameterSpec is the only way
     * to set paramSpec.
     */
    protected void engineInit(SecureRandom random) {
        throw new InvalidParameterException(initErrorMessage);
    }

    protected void engineInit(AlgorithmParameterSpec params,
                              SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (params instanceof TlsPrfParameterSpec == false) {
            throw new InvalidAlgorithmParameterException(initErrorMessage);
        }
        // The spec is stored before the secret is checked, so a rejected secret still leaves this
        // spec in place for deriveKey.
        paramSpec = (TlsPrfParameterSpec) params;
        SecretKey secret = paramSpec.getSecret();
        // A null secret is accepted here and later treated as an empty key; a non-null secret must
        // report the one accepted encoding format.
        if (secret != null && strings[2].equals(secret.getFormat()) == false) {
            throw new InvalidAlgorithmParameterException(strings[3]);
        }
    }

    protected void engineInit(int keysize, SecureRandom random) {
        throw new InvalidParameterException(initErrorMessage);
    }

    /**
     * Requires engineInit with a spec first; tls12 selects the single-digest PRF, otherwise the
     * two-digest PRF. The label string is turned into bytes with a fixed charset before hashing.
     */
    SecretKey deriveKey(boolean tls12) {

        if (paramSpec == null) {
            throw new IllegalStateException(strings[7]);
        }
        SecretKey sk = paramSpec.getSecret();
        // A null secret is passed on as null; both PRF paths turn it into a zero-length key.
        byte[] secret = (sk == null) ? null : sk.getEncoded();

        try {
            byte[] label = paramSpec.getLabel().getBytes(strings[6]);
            int outputLength = paramSpec.getOutputLength();

            byte[] out = null;

            if (tls12) {
                out = prf(secret, label,
                        paramSpec.getSeed(), outputLength,
                        paramSpec.getPRFHashAlg(),
                        paramSpec.getPRFHashLength(),
                        paramSpec.getPRFBlockSize());

            } else {
                out = tls10Prf(secret, label, paramSpec.getSeed(), outputLength);
            }

            return new SecretKeySpec(out, strings[8]);

        } catch (GeneralSecurityException e) {
            // Digest and encoding failures both surface as an unchecked ProviderException that
            // keeps the cause.
            throw new ProviderException(strings[9], e);
        } catch (UnsupportedEncodingException e) {
            throw new ProviderException(strings[9], e);
        }
    }

    // PRF using the single digest named by prfMacAlg
    static byte[] prf(byte[] secret, byte[] label, byte[] seed,
                      int outputLength, String prfMacAlg,
                      int prfHashLength, int prfBlockSize)
            throws NoSuchAlgorithmException, DigestException {

        // A null name is rejected here so that it fails as NoSuchAlgorithmException rather than
        // inside MessageDigest.getInstance.
        if (prfMacAlg == null) {
            throw new NoSuchAlgorithmException(strings[1]);
        }
        // A new digest object is made on each call, so concurrent derivations do not share digest
        // state.
        MessageDigest prfDigest = MessageDigest.getInstance(prfMacAlg);
        return prfWithDigest(secret, label, seed, outputLength,
                prfDigest, prfHashLength, prfBlockSize);
    }


    static byte[] prfWithDigest(byte[] secret, byte[] label, byte[] seed,
                                int outputLength,
                                MessageDigest prfDigest,
                                int prfHashLength, int prfBlockSize)
            throws DigestException {

        if (secret == null) {
            secret = EMPTY;
        }

        byte[] output = new byte[outputLength];
        byte[] ipad, opad;

        // Only block sizes 64, 128 and 384 are accepted, and every other value throws
        // DigestException. prfHashLength becomes the MAC length in pHash and must be at least the
        // digest's output size, since digest(buf, off, len) throws DigestException when len is too
        // short.
        switch (prfBlockSize) {
            case 64:
                // The clone matters because pHash XORs the key into ipad and opad in place;
                // without it the shared templates would carry one key into the next derivation.
                ipad = innerPad64.clone();
                opad = outerPad64.clone();
                break;

            case 128:
                ipad = innerPad128.clone();
                opad = outerPad128.clone();
                break;

            case 384:
                ipad = innerPad384.clone();
                opad = outerPad384.clone();
                break;

            default:
                throw new DigestException(strings[0]);
        }

        pHash(prfDigest, prfHashLength, secret, 0, secret.length, label, seed, output, ipad, opad);

        return output;
    }


    // PRF combining two digests, each keyed with one half of the secret
    static byte[] tls10Prf(byte[] secret, byte[] label, byte[] seed,
                           int outputLength)
            throws NoSuchAlgorithmException, DigestException {

        MessageDigest md5Digest = MessageDigest.getInstance(strings[5]);
        MessageDigest sha1Digest = MessageDigest.getInstance(strings[4]);

        return tls10PrfWithDigests(secret, label, seed, outputLength, md5Digest, sha1Digest);
    }

    static byte[] tls10PrfWithDigests(byte[] secret, byte[] label, byte[] seed,
                                      int outputLength, MessageDigest md5Digest, MessageDigest sha1Digest)
            throws DigestException {

        if (secret == null) {
            secret = EMPTY;
        }

        // the two halves share the middle byte when the secret length is odd
        int offset = secret.length >> 1;
        // Worked example: a 48-byte secret gives offset 24 and length 24, so the halves are bytes
        // 0-23 and 24-47; a 5-byte secret gives offset 2 and length 3, so the halves are bytes 0-2
        // and 2-4.
        int length = offset + (secret.length & 1);

        byte[] output = new byte[outputLength];

        // Both calls XOR into the same output array, so the result is the XOR of the two
        // expansions; each call gets fresh pad copies because pHash changes them.
        pHash(md5Digest, 16, secret, 0, length, label, seed, output,
                innerPad64.clone(), outerPad64.clone());

        pHash(sha1Digest, 20, secret, offset, length, label, seed, output,
                innerPad64.clone(), outerPad64.clone());

        return output;
    }


    // HMAC-based expansion of label and seed; the result is XORed into output
    private static void pHash(MessageDigest mDigest, int macLength, byte[] secret, int secretOffset, int secretlen, byte[] label, byte[] seed, byte[] output, byte[] ipad, byte[] opad)
            throws DigestException {

        // a key longer than the pads is replaced by its digest, as HMAC does
        if (secretlen > ipad.length) {
            mDigest.update(secret, secretOffset, secretlen);
            secret = mDigest.digest();
            secretOffset = 0;
            secretlen = secret.length;
        }
        // A key shorter than the pads changes only its own leading bytes and leaves the rest at
        // 0x36 or 0x5c, the same as XORing with a zero-padded key.
        for (int index = 0; index < secretlen; index++) {
            ipad[index] ^= secret[index + secretOffset];
            opad[index] ^= secret[index + secretOffset];
        }
        byte[] buffer = new byte[macLength];
        byte[] A_digest = null;
        int index = 0;
        // Each pass adds macLength bytes, and the last pass only what is left. For example, 48
        // bytes with a 20-byte MAC takes three passes of 20, 20 and 8 bytes.
        for (int remaining = output.length; remaining > 0; ) {

            mDigest.update(ipad);
            // The first chain value is the MAC of label and seed; later passes MAC the previous
            // chain value, which A_digest then holds.
            if (A_digest == null) {
                mDigest.update(label);
                mDigest.update(seed);
            } else {
                mDigest.update(A_digest);
            }
            mDigest.digest(buffer, 0, macLength);

            mDigest.update(opad);
            mDigest.update(buffer);
            if (A_digest == null) {
                A_digest = new byte[macLength];
            }
            // A_digest is overwritten in place with the new chain value, so each pass depends on
            // the one before it.
            mDigest.digest(A_digest, 0, macLength);

            // The output block for this pass is the MAC of the current chain value followed by
            // label and seed; buffer is reused for both the inner and the outer digest.
            mDigest.update(ipad);
            mDigest.update(A_digest);
            mDigest.update(label);
            mDigest.update(seed);
            mDigest.digest(buffer, 0, macLength);

            mDigest.update(opad);
            mDigest.update(buffer);
            mDigest.digest(buffer, 0, macLength);

            int len = Math.min(macLength, remaining);
            for (int index1 = 0; index1 < len; index1++) {
                // index runs across passes and is never reset, so each block lands right after the
                // previous one in output.
                output[index++] ^= buffer[index1];
            }
            remaining -= len;
        }


    }

    private static final String[] strings;

    static {
        // The loop first runs state 10, which sets the message. The default case then writes index
        // 0, and states 0 through 8 each write their index and move to the next state. State 9
        // writes index 10 and leaves the loop.
        int state = 10;
        String tmp = "";
        strings = new String[11];
        String[] arr = strings;
        int pos = 0;
        String message = null;

        for (; ; ) {
            char[] chars = tmp.toCharArray();
            for (int i = 0, len = chars.length; i < len; i++) {
                final int bits = (i % 5);
                int xorValue = (bits == 0) ? 0x5a
                        : (bits == 1) ? 0x49
                        : (bits == 2) ? 0x6d
                        : (bits == 3) ? 0x39
                        : 0x71;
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
                    break;
                case 10:
                    message = deObfStr;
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
        initErrorMessage = message;
    }

    /** The PRF of TLS 1.0 and 1.1, which combines two digests. */
    public static final class V10 extends TlsPrfKeyGenerator {
        protected SecretKey engineGenerateKey() {
            return deriveKey(false);
        }
    }

    /** The PRF of TLS 1.2, over the hash that its parameters name. */
    public static final class V12 extends TlsPrfKeyGenerator {
        protected SecretKey engineGenerateKey() {
            return deriveKey(true);
        }
    }
}
