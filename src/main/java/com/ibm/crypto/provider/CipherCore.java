/*
 * Triple DES on single 8-byte blocks, built on DESCore's static helpers. init checks that the key
 * is 24 bytes and derives three DES key schedules from it. encrypt and decrypt each call
 * DESCore.crypt three times and choose the direction of every pass themselves, which is why
 * setEncryption has nothing to do.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * The triple DES (DESede) block function, one 8-byte block per call, with a 24-byte key K1 K2 K3:
 * encryption is DES-encrypt with K1, DES-decrypt with K2, DES-encrypt with K3; decryption undoes it.
 */
final class CipherCore extends BlockCipher {
    private long[] keys1;
    private long[] keys2;
    private long[] keys3;

    @Override
    int getBlockSize() {
        return 8;
    }

    @Override
    void init(Key key) throws InvalidKeyException {
        // Bytes 0 to 7 give K1, 8 to 15 give K2 and 16 to 23 give K3; keySchedule reads the 8
        // bytes at its offset.
        byte[] k = DESCore.encodedKey(key, 24);
        keys1 = DESCore.keySchedule(k, 0);
        keys2 = DESCore.keySchedule(k, 8);
        keys3 = DESCore.keySchedule(k, 16);
    }

    @Override
    void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException {
        // Triple DES takes no parameters; an IV belongs to the mode.
        init(key);
    }

    /** DESedeCipher names its direction here after init; as in DESCore.setEncrypting, nothing changes. */
    void setEncryption(boolean encrypting) {
    }

    @Override
    void encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset) throws IllegalBlockSizeException {
        DESCore.checkBlock(len);
        long b = DESCore.load(in, inOffset);
        b = DESCore.crypt(DESCore.crypt(DESCore.crypt(b, keys1, true), keys2, false), keys3, true);
        DESCore.store(b, out, outOffset);
    }

    @Override
    void decrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset) throws IllegalBlockSizeException {
        DESCore.checkBlock(len);
        long b = DESCore.load(in, inOffset);
        // Reverse order: DES-decrypt with K3, DES-encrypt with K2, then DES-decrypt with K1.
        b = DESCore.crypt(DESCore.crypt(DESCore.crypt(b, keys3, false), keys2, true), keys1, false);
        DESCore.store(b, out, outOffset);
    }
}
