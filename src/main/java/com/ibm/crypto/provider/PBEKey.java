/*
 * Converts a key spec to the bytes of a raw secret key. A SecretKeySpec's encoding is taken as it
 * is, while a password is checked character by character and narrowed to one byte each.
 */
package com.ibm.crypto.provider;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A password as the key of a password-based cipher: one byte for each character, which must be printable
 * ASCII (as in PKCS5Key), or the raw bytes of a SecretKeySpec.
 */
final class PBEKey implements SecretKey {
    private static final long serialVersionUID = 1L;
    private final byte[] key;
    private final String algorithm;

    PBEKey(KeySpec spec, String algorithm) throws InvalidKeySpecException {
        // Specs other than SecretKeySpec are cast to PBEKeySpec or PKCS5KeySpec, so any other type
        // fails with ClassCastException.
        if (spec instanceof SecretKeySpec) {
            key = ((SecretKeySpec) spec).getEncoded();
        } else {
            char[] password = spec instanceof PBEKeySpec ? ((PBEKeySpec) spec).getPassword()
                    : ((PKCS5KeySpec) spec).getPassword();
            // One byte per character, so "pass1" gives five bytes.
            key = new byte[password.length];
            for (int i = 0; i < password.length; i++) {
                // Only codes 32 (space) to 126 (~) pass, so the byte cast never loses bits; 'é'
                // (233) or a tab (9) is refused.
                if (password[i] < 32 || password[i] > 126) {
                    throw new InvalidKeySpecException("the password must be printable ASCII");
                }
                key[i] = (byte) password[i];
            }
            // Overwrites the array returned by getPassword once its bytes are taken.
            Arrays.fill(password, ' ');
        }
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        // A copy, so callers cannot alter the stored key.
        return key.clone();
    }
}
