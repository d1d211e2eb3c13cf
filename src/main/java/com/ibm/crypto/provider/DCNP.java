/*
 * A CipherSpi that holds one DESCipher, created in its constructor from two strings built at class
 * load, and forwards engine calls to it. Mode, padding, init, update, final, parameter, key-size
 * and wrap calls all reach that one instance, so all cipher state lives there and follows its
 * rules on call order. engineGetBlockSize is the one method answered locally.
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
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * <p>Cipher that passes every call on to an underlying DESCipher.
 */
public final class DCNP extends CipherSpi {

    /**
     * Set only in the constructor. Every forwarding method reads this field, so each call acts on
     * the same underlying cipher state.
     */
    private DESCipher cipher;

    /**
     * The two entries are passed to the DESCipher constructor in reverse index order, strings[1]
     * first and then strings[0].
     */
    private static final String[] strings;
    static {
        strings = new String[2];

        StringBuilder sb = new StringBuilder();

        // Each character is XORed with a value from a five-step cycle chosen by i % 5; for
        // example, i = 3 selects 58. The same cycle is used for both entries.
        for (int i = 0; i < sb.length(); i++) {
            sb.setCharAt(i, (char) (((int) sb.charAt(i)) ^ (i % 5 == 0
                        ? 33
                        : i % 5 == 1 ? 89 : i % 5 == 2 ? 5 : i % 5 == 3 ? 58 : 124)));
        }
        strings[0] = sb.toString().intern();

        sb = new StringBuilder();

        for (int i = 0; i < sb.length(); i++) {
            sb.setCharAt(i, (char) (((int) sb.charAt(i)) ^ (i % 5 == 0
                        ? 33
                        : i % 5 == 1 ? 89 : i % 5 == 2 ? 5 : i % 5 == 3 ? 58 : 124)));
        }
        strings[1] = sb.toString().intern();
    }

    /**
     * One DESCipher is created per DCNP instance, so separate DCNP objects never share cipher
     * state.
     */
    public DCNP() {
        try {
            cipher = new DESCipher(strings[1], strings[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        cipher.engineSetMode(mode);
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        cipher.engineSetPadding(padding);
    }

    /**
     * Returns 8, the DES block length in bytes, as a constant rather than asking the wrapped
     * cipher.
     */
    @Override
    protected int engineGetBlockSize() {
        return 8;
    }

    /**
     * The output size is whatever the wrapped cipher computes from its current mode, padding and
     * buffered input.
     */
    @Override
    protected int engineGetOutputSize(int input) {
        return cipher.engineGetOutputSize(input);
    }

    @Override
    protected byte[] engineGetIV() {
        return cipher.engineGetIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return cipher.engineGetParameters();
    }

    /**
     * All three init overloads pass the operation mode, key, parameters and random source through
     * unchanged, so key and parameter checks are those of DESCipher.
     */
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom sr) throws InvalidKeyException {
        cipher.engineInit(opmode, key, sr);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec ps, SecureRandom sr) throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.engineInit(opmode, key, ps, sr);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom sr) throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.engineInit(opmode, key, params, sr);
    }

    /**
     * The update and doFinal overloads forward the offsets and lengths as given, and any
     * ShortBufferException, IllegalBlockSizeException or BadPaddingException comes from the
     * wrapped cipher.
     */
    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
        return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return cipher.engineGetKeySize(key);
    }

    /**
     * Wrapping and unwrapping use the wrapped cipher's own handling, so they depend on it having
     * been initialised in the matching mode through the init methods above.
     */
    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        return cipher.engineWrap(key);
    }

    @Override
    protected Key engineUnwrap(byte[] input, String algorithm, int type) throws InvalidKeyException, NoSuchAlgorithmException {
        return cipher.engineUnwrap(input, algorithm, type);
    }
}
