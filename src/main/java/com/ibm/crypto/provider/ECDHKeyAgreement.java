/*
 * Implements elliptic-curve Diffie-Hellman key agreement as a KeyAgreementSpi. engineInit takes an
 * EC private key and may check it against an ECParameterSpec or a curve named through
 * ECNamedCurve. It then stores the key's curve, generator, order, cofactor and private scalar.
 * engineDoPhase checks the peer's public key against those stored parameters, verifies that its
 * point lies on the curve and marks the phase done. Each engineGenerateSecret variant multiplies
 * the peer point by the private scalar, encodes the x-coordinate as a fixed-length byte string and
 * clears the phase flag, so every secret needs its own doPhase first.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class ECDHKeyAgreement extends KeyAgreementSpi implements DHKeyAgreementSupport {

    private static final String[] MESSAGES;

// Decodes the table of message texts, one entry per state.
static {
    // Each loop pass XORs the characters of current with a mask picked by position modulo 5 (65,
    // 91, 10, 92, 101), interns the result and stores it at index. The switch on state then sets
    // the next index, so entries 0 through 19 of MESSAGES are filled in order, and state 18 ends
    // the loop.
    String[] values = new String[20];
    int index = 0;
    String current = "";
    int state = -1;
    while (true) {
        char[] charArray = current.toCharArray();
        int length = charArray.length;
        for (int i = 0; length > i; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 65;
                    break;
                case 1:
                    mask = 91;
                    break;
                case 2:
                    mask = 10;
                    break;
                case 3:
                    mask = 92;
                    break;
                default:
                    mask = 101;
            }
            charArray[i] = (char) (charArray[i] ^ mask);
        }
        String strVal = String.valueOf(charArray);
        strVal = strVal.intern();
        switch (state) {
            case 0:
                values[index] = strVal;
                index = 2;
                current = "";
                state++;
                continue;
            case 1:
                values[index] = strVal;
                index = 3;
                current = "";
                state++;
                continue;
            case 2:
                values[index] = strVal;
                index = 4;
                current = "";
                state++;
                continue;
            case 3:
                values[index] = strVal;
                index = 5;
                current = "";
                state++;
                continue;
            case 4:
                values[index] = strVal;
                index = 6;
                current = "";
                state++;
                continue;
            case 5:
                values[index] = strVal;
                index = 7;
                current = "";
                state++;
                continue;
            case 6:
                values[index] = strVal;
                index = 8;
                current = "";
                state++;
                continue;
            case 7:
                values[index] = strVal;
                index = 9;
                current = "";
                state++;
                continue;
            case 8:
                values[index] = strVal;
                index = 10;
                current = "";
                state++;
                continue;
            case 9:
                values[index] = strVal;
                index = 11;
                current = "";
                state++;
                continue;
            case 10:
                values[index] = strVal;
                index = 12;
                current = "";
                state++;
                continue;
            case 11:
                values[index] = strVal;
                index = 13;
                current = "";
                state++;
                continue;
            case 12:
                values[index] = strVal;
                index = 14;
                current = "";
                state++;
                continue;
            case 13:
                values[index] = strVal;
                index = 15;
                current = "";
                state++;
                continue;
            case 14:
                values[index] = strVal;
                index = 16;
                current = "";
                state++;
                continue;
            case 15:
                values[index] = strVal;
                index = 17;
                current = "";
                state++;
                continue;
            case 16:
                values[index] = strVal;
                index = 18;
                current = "";
                state++;
                continue;
            case 17:
                values[index] = strVal;
                index = 19;
                current = "";
                state++;
                continue;
            case 18:
                values[index] = strVal;
                break;
            default:
                values[index] = strVal;
                index = 1;
                current = "";
                state++;
                continue;
        }
        break;
    }
    MESSAGES = values;
}

    /**
     * Set by a successful engineDoPhase and cleared by engineInit and by each secret generation;
     * the generate methods refuse to run while it is false.
     */
    private boolean phaseDone;

    private ECParameterSpec params;

    /**
     * Curve, generator, order and cofactor of the initialised private key are all null (cofactor
     * 1) until engineInit succeeds, and engineDoPhase requires them to be set.
     */
    private EllipticCurve curve;

    private ECPoint generator;

    private BigInteger order;

    private int cofactor;

    /**
     * Private scalar S from the initialising key, used as the multiplier when the secret is
     * generated.
     */
    private BigInteger privateValue;

    /**
     * Peer public point accepted by the last successful engineDoPhase.
     */
    private ECPoint peerPoint;

    /**
     * Starts uninitialised and refuses construction with a SecurityException unless
     * IBMJCE.isVerified reports this class as verified.
     */
    public ECDHKeyAgreement() {
        curve = null;
        generator = null;
        order = null;
        phaseDone = false;
        cofactor = 1;

        if (IBMJCE.isVerified(getClass()) == true) {
            return;
        } else {
            throw new SecurityException(MESSAGES[10]);
        }

    }

    /**
     * Accepts the peer's EC public key once engineInit has set the parameters. The peer key's
     * curve, generator and order are compared only when they are non-null, but the cofactor must
     * always match, and the peer point must pass isOnCurve. With lastPhase false, the secret is
     * generated at once, which clears phaseDone, and a public key is returned whose point is the
     * generator multiplied by that secret; otherwise the method returns null.
     */
    protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException,
            IllegalStateException {
        if ((key instanceof java.security.interfaces.ECPublicKey) == false) {
            throw new InvalidKeyException(MESSAGES[7]);
        }
        java.security.interfaces.ECPublicKey publicKey = (java.security.interfaces.ECPublicKey) key;

        // A non-EC key is refused first, so an EC key given to an uninitialised agreement fails
        // here with IllegalStateException.
        if (curve == null || generator == null || (order == null)) {
            throw new IllegalStateException(MESSAGES[5]);
        }

        EllipticCurve keyCurve = publicKey.getParams().getCurve();
        ECPoint keyGenerator = publicKey.getParams().getGenerator();
        BigInteger keyOrder = publicKey.getParams().getOrder();
        int keyCofactor = publicKey.getParams().getCofactor();
        if (keyCurve != null && curve.equals(keyCurve) == false) {
            throw new InvalidKeyException(MESSAGES[4]);
        }
        if (keyGenerator != null && generator.equals(keyGenerator) == false) {
            throw new InvalidKeyException(MESSAGES[4]);
        }
        if (keyOrder != null && order.equals(keyOrder) == false) {
            throw new InvalidKeyException(MESSAGES[4]);
        }
        if (cofactor != keyCofactor) {
            throw new InvalidKeyException(MESSAGES[4]);
        }
        ECPoint point = publicKey.getW();
        if (isOnCurve(point, curve) == false) {
            throw new InvalidKeyException(MESSAGES[4]);
        }
        // Stored only after every check passes, so a rejected key leaves the previous peer point
        // and phase state unchanged.
        peerPoint = point;
        phaseDone = true;
        if (lastPhase == false) {
            byte secret[] = engineGenerateSecret();

            try {
                // The secret bytes are read with signum 1 as a positive integer, so a set high bit
                // in the first byte does not make the scalar negative.
                return new ECPublicKey(ECUtils.scalarMultiply(new BigInteger(1, secret), generator, curve),
                        new ECParameterSpec(curve, generator, order, cofactor));

            } catch (InvalidParameterSpecException ex) {
                throw new InvalidKeyException(MESSAGES[6]);
            }
        } else {
            return null;
        }
    }

    /**
     * Rejects null, the point at infinity, missing or negative coordinates and coordinates outside
     * the field, then tests the curve equation. Prime fields use y^2 = x^3 + ax + b mod p, and
     * binary fields use y^2 + xy = x^3 + ax^2 + b in GF(2^m) arithmetic. A field of any other type
     * is accepted without a test.
     */
    private static boolean isOnCurve(ECPoint point, EllipticCurve ellipticCurve) {
        if (point == null || ECPoint.POINT_INFINITY.equals(point)) {
            return false;
        }
        BigInteger x = point.getAffineX();
        BigInteger y = point.getAffineY();
        if (x == null || y == null || x.signum() < 0 || y.signum() < 0) {
            return false;
        }
        BigInteger a = ellipticCurve.getA();
        BigInteger b = ellipticCurve.getB();
        ECField field = ellipticCurve.getField();
        if (field instanceof ECFieldFp) {
            BigInteger prime = ((ECFieldFp) field).getP();
            if (x.compareTo(prime) >= 0 || y.compareTo(prime) >= 0) {
                return false;
            }
            // Example with p = 7, a = 2, b = 3 and point (2, 1): lhs is 1 and rhs is ((4 + 2)·2 +
            // 3) mod 7 = 15 mod 7 = 1, so the point is accepted.
            BigInteger lhs = y.multiply(y).mod(prime);
            BigInteger rhs = x.multiply(x).add(a).multiply(x).add(b).mod(prime);
            return lhs.equals(rhs);
        } else if (field instanceof ECFieldF2m) {
            int m = field.getFieldSize();
            BigInteger poly = ((ECFieldF2m) field).getReductionPolynomial();
            // A field element has bit length at most m, so a longer coordinate cannot lie on the
            // curve.
            if (x.bitLength() > m || y.bitLength() > m) {
                return false;
            }
            BigInteger lhs = f2mMultiply(y, y, poly, m).xor(f2mMultiply(x, y, poly, m));
            BigInteger xSquared = f2mMultiply(x, x, poly, m);
            BigInteger rhs = f2mMultiply(xSquared, x, poly, m)
                    .xor(f2mMultiply(a, xSquared, poly, m)).xor(b);
            return lhs.equals(rhs);
        }
        return true;
    }

    /**
     * Multiplies two GF(2^m) elements in bit form by shift and XOR, reading v's bits from most to
     * least significant. Each step doubles the partial result, reduces it with poly when bit m
     * appears, then adds u if the current bit of v is set. u should already be reduced so each
     * step stays below bit m. Example with m = 3, poly = 1011, u = 010, v = 110: the steps give
     * 010, 110, then 1100 reduced to 0111. A zero v gives zero.
     */
    static BigInteger f2mMultiply(BigInteger u, BigInteger v, BigInteger poly, int m) {
        BigInteger result = BigInteger.ZERO;
        for (int i = v.bitLength() - 1; i >= 0; i--) {
            result = result.shiftLeft(1);
            if (result.testBit(m)) {
                result = result.xor(poly);
            }
            if (v.testBit(i)) {
                result = result.xor(u);
            }
        }
        return result;
    }

    /**
     * Computes the shared secret as the x-coordinate of privateValue times peerPoint, encoded
     * big-endian unsigned and left-padded with zeros to the field's byte length. phaseDone is
     * cleared before the multiply, so a second call without a new engineDoPhase throws
     * IllegalStateException.
     */
    protected byte[] engineGenerateSecret() throws IllegalStateException {
        if (phaseDone == false) {
            throw new IllegalStateException(MESSAGES[9]);
        }
        phaseDone = false;
        BigInteger sharedX = ECUtils.scalarMultiply(privateValue, peerPoint, curve).getAffineX();
        byte encoded[] = sharedX.toByteArray();
        byte secret[];
        // Drop the leading sign byte when the value fills whole bytes.
        if (((sharedX.bitLength() % 8) == 0)) {
            // Example: x = 0xFF has bit length 8, and toByteArray gives {0x00, 0xFF}, so the copy
            // keeps {0xFF}. A zero x gives an empty array here, which the padding below fills.
            secret = new byte[encoded.length - 1];
            System.arraycopy(encoded, 1, secret, 0, secret.length);
        } else {
            secret = encoded;
        }

        // Left-pad with zeros to the byte length of the field.
        int fieldLength = (curve.getField().getFieldSize() + 7) / 8;
        // Example: a 256-bit field needs (256 + 7) / 8 = 32 bytes and a 521-bit field needs 66, so
        // a 31-byte x in a 256-bit field gets one leading zero byte.
        if (secret.length < fieldLength) {
            byte padded[] = new byte[fieldLength];
            for (int k = 0; k < (fieldLength - secret.length); k++)
                padded[k] = 0;

            System.arraycopy(secret, 0, padded, fieldLength - secret.length, secret.length);
            if (new BigInteger(secret).compareTo(new BigInteger(padded)) == 0)
                return padded;
            else
                return padded;
        } else {
            return secret;
        }
    }

    /**
     * Derives a SecretKey of the requested algorithm from the raw secret. The name is matched
     * against MESSAGES entries ignoring case, except MESSAGES[18], which must match exactly and
     * keeps the whole secret. A null name fails before the secret is computed, while an unknown
     * name fails after it, so phaseDone is already cleared by then.
     */
    protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException,
            NoSuchAlgorithmException, InvalidKeyException {
        if (algorithm == null) {
            throw new NoSuchAlgorithmException(MESSAGES[14]);
        }
        byte secret[] = engineGenerateSecret();
        if (algorithm.equalsIgnoreCase(MESSAGES[16])) {
            return new DESKey(secret);
        } else if (algorithm.equalsIgnoreCase(MESSAGES[12]) || algorithm.equalsIgnoreCase(MESSAGES[19])) {
            return new DESedeKey(secret);
        } else if (algorithm.equalsIgnoreCase(MESSAGES[17])) {
            int keyLength = secret.length;
            // The key uses at most the first 56 bytes of the secret.
            if (keyLength >= 56)
                keyLength = 56;
            return new SecretKeySpec(secret, 0, keyLength, MESSAGES[17]);
        } else if (algorithm.equalsIgnoreCase(MESSAGES[15])) {
            int keyLength = secret.length;
            SecretKeySpec aesKeySpec = null;
            // Pick the largest AES key size the secret can fill.
            for (int k = AESConstants.AES_KEYSIZES.length - 1; aesKeySpec == null && k >= 0;
                 k--) {
                // Scanning from the last entry of AES_KEYSIZES toward the first, the first size
                // not larger than the secret is cut from the secret's leading bytes, and that ends
                // the loop. For example, with sizes 16, 24 and 32, a 28-byte secret gives a
                // 24-byte key.
                if (keyLength >= AESConstants.AES_KEYSIZES[k]) {
                    keyLength = AESConstants.AES_KEYSIZES[k];
                    aesKeySpec = new SecretKeySpec(secret, 0, keyLength, MESSAGES[15]);
                }
            }

            // Reached when the secret is shorter than every listed size.
            if (aesKeySpec == null) {
                throw new InvalidKeyException(MESSAGES[13]);
            } else {
                return aesKeySpec;
            }
        } else if (algorithm.equals(MESSAGES[18])) {
            return new SecretKeySpec(secret, MESSAGES[18]);
        } else {
            throw new NoSuchAlgorithmException((new StringBuffer()).append(MESSAGES[11]).append(algorithm)
                    .toString());
        }
    }

    /**
     * Writes the secret into the caller's buffer at offset and returns its length. The buffer must
     * have room for the full field byte length. That is checked before the secret is computed, so
     * a buffer that is too short leaves phaseDone set and the agreement still usable.
     */
    protected int engineGenerateSecret(byte sharedSecret[], int offset) throws IllegalStateException,
            ShortBufferException {
        if (phaseDone == false) {
            throw new IllegalStateException(MESSAGES[9]);
        }
        if (sharedSecret == null || sharedSecret.length - offset < (curve.getField().getFieldSize() + 7) / 8) {
            throw new ShortBufferException(MESSAGES[8]);
        } else {
            byte secret[] = engineGenerateSecret();
            // Only secret.length bytes are written; the rest of the buffer keeps its contents.
            System.arraycopy(secret, 0, sharedSecret, offset, secret.length);
            return secret.length;
        }
    }

    /**
     * Delegates with no parameter spec, so the curve comes from the key alone.
     */
    protected void engineInit(Key key, java.security.SecureRandom secureRandom)
            throws InvalidKeyException {
        try {
            engineInit(key, null, secureRandom);
        } catch (InvalidAlgorithmParameterException ex) {
        }
    }

    /**
     * Resets all state, then resolves the optional spec. An ECGenParameterSpec is replaced by the
     * named curve's parameters from ECNamedCurve, and any other non-EC spec is refused. Spec and
     * key values are compared only where both are non-null, and the cofactor is compared whenever
     * a spec was given.
     */
    protected void engineInit(Key key, AlgorithmParameterSpec paramSpec,
                              java.security.SecureRandom secureRandom) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        phaseDone = false;
        curve = null;
        generator = null;
        order = null;
        cofactor = 1;
        if (paramSpec != null
                && (paramSpec instanceof ECParameterSpec) == false
                && (paramSpec instanceof ECGenParameterSpec) == false) {

            throw new InvalidAlgorithmParameterException(MESSAGES[3]);
        }
        if (paramSpec instanceof ECGenParameterSpec) {
            ECParameterSpec namedSpec = ECNamedCurve
                    .getECParameterSpec(((ECGenParameterSpec) paramSpec).getName());
            if (namedSpec == null) {
                throw new InvalidAlgorithmParameterException(MESSAGES[1]);
            }
            paramSpec = namedSpec;
        }
        if ((key instanceof java.security.interfaces.ECPrivateKey) == false) {
            throw new InvalidKeyException(MESSAGES[2]);
        }
        java.security.interfaces.ECPrivateKey privateKey = (java.security.interfaces.ECPrivateKey)
                key;
        if (paramSpec != null) {
            curve = ((ECParameterSpec) paramSpec).getCurve();
            generator = ((ECParameterSpec) paramSpec).getGenerator();
            order = ((ECParameterSpec) paramSpec).getOrder();
            cofactor = ((ECParameterSpec) paramSpec).getCofactor();
        }
        EllipticCurve keyCurve = privateKey.getParams().getCurve();
        ECPoint keyGenerator = privateKey.getParams().getGenerator();
        BigInteger keyOrder = privateKey.getParams().getOrder();
        int keyCofactor = privateKey.getParams().getCofactor();
        if (curve != null && keyCurve != null && curve.equals(keyCurve) == false) {
            throw new InvalidKeyException(MESSAGES[4]);
        }
        if (generator != null && keyGenerator != null && generator.equals(keyGenerator) == false) {
            throw new InvalidKeyException(MESSAGES[4]);
        }
        if (order != null && keyOrder != null && order.equals(keyOrder) == false) {
            throw new InvalidKeyException(MESSAGES[4]);
        }
        if (paramSpec != null && cofactor != keyCofactor) {
            throw new InvalidKeyException(MESSAGES[4]);
        }
        // Fails when curve, generator or order is null in both the spec and the key; otherwise the
        // key's own values become the stored parameters, together with its private scalar.
        if ((curve != null || keyCurve != null) == false || (generator != null || keyGenerator != null)
                == false || (order != null || keyOrder != null) == false) {
            throw new InvalidKeyException(MESSAGES[0]);
        } else {
            curve = keyCurve;
            generator = keyGenerator;
            order = keyOrder;
            cofactor = keyCofactor;
            privateValue = privateKey.getS();
            return;
        }
    }
}
