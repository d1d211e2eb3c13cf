/*
 * Implements ECDSA signing and verification behind the JCA SignatureSpi interface. engineInitSign
 * or engineInitVerify must run first: each takes the curve, generator, order and field size from
 * the key's parameters and resets the shared MessageDigest, which engineUpdate then feeds.
 * engineSign finishes the digest and builds r and s in generateSignature, encoding them as a DER
 * SEQUENCE of two INTEGERs. engineVerify parses that form and checks it against the public point.
 * Both paths use modInverse for inversion modulo the order and ECUtils for point arithmetic.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class SHA3withECDSA extends SignatureSpi {
    private static final int MODE_NONE = 0;
    private static final int MODE_SIGN = 1;
    private static final int MODE_VERIFY = 2;
    private int mode;
    /**
     * Shared by signing and verifying; MessageDigest.digest() at the end of either operation
     * resets it, so the next message starts empty.
     */
    private MessageDigest digest;
    private ECParameterSpec params;
    private EllipticCurve curve;
    private ECPoint generator;
    private BigInteger order;
    private int cofactor;
    private int fieldSize;
    /**
     * Set only by engineInitSign, while publicPoint is set only by engineInitVerify.
     */
    private BigInteger privateScalar;
    private ECPoint publicPoint;
    /**
     * One-shot ephemeral scalar set through engineSetParameter; generateSignature uses it once and
     * clears it, and otherwise draws a random one.
     */
    private BigInteger nonce;
    /**
     * Seven entries filled by the static block, used as the digest algorithm and provider names
     * and as exception message prefixes.
     */
    private static final String[] strings;
    
    // Decodes the obfuscated string table.
    static {
        // Each pass XORs the chars of s with a key chosen by i % 5 and stores the interned result
        // at index; step starts at -1, so the default branch fills index 0, steps 0 to 4 fill
        // indexes 1 to 5, and step 5 fills index 6 and leaves the loop.
        final String[] decoded = new String[7];
        String[] target = decoded;
        int index = 0;
        String s = "";
        int step = -1;
        while (true) {
            final int currentStep = step;
            final char[] chars = s.toCharArray();
            for (int length = chars.length, i = 0; i < length; ++i) {
                final char ch = chars[i];
                char key = 0;
                switch (i % 5) {
                    case 0: {
                        key = '\u0062';
                        break;
                    }
                    case 1: {
                        key = '\u007e';
                        break;
                    }
                    case 2: {
                        key = '\u007a';
                        break;
                    }
                    case 3: {
                        key = '\t';
                        break;
                    }
                    default: {
                        key = ';';
                        break;
                    }
                }
                chars[i] = (char)(ch ^ key);
            }
            final String intern = new String(chars).intern();
            switch (currentStep) {
                case 0: {
                    target[index] = intern;
                    target = decoded;
                    index = 2;
                    s = "";
                    step = 1;
                    continue;
                }
                case 1: {
                    target[index] = intern;
                    target = decoded;
                    index = 3;
                    s = "";
                    step = 2;
                    continue;
                }
                case 2: {
                    target[index] = intern;
                    target = decoded;
                    index = 4;
                    s = "";
                    step = 3;
                    continue;
                }
                case 3: {
                    target[index] = intern;
                    target = decoded;
                    index = 5;
                    s = "";
                    step = 4;
                    continue;
                }
                case 4: {
                    target[index] = intern;
                    target = decoded;
                    index = 6;
                    s = "";
                    step = 5;
                    continue;
                }
                case 5: {
                    target[index] = intern;
                    break;
                }
                default: {
                    target[index] = intern;
                    target = decoded;
                    index = 1;
                    s = "";
                    step = 0;
                    continue;
                }
            }
            break;
        }
        strings = decoded;
    }
    
    public SHA3withECDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
        this.mode = SHA3withECDSA.MODE_NONE;
        // The digest algorithm and provider come from the string table; a lookup failure escapes
        // the constructor as a checked exception.
        this.digest = MessageDigest.getInstance(SHA3withECDSA.strings[1], SHA3withECDSA.strings[2]);
    }
    
    @Override
    protected Object engineGetParameter(final String s) throws InvalidParameterException {
        // No parameter can be read; every call throws.
        throw new UnsupportedOperationException();
    }
    
    @Override
    protected void engineInitSign(final PrivateKey privateKey) throws InvalidKeyException {
        // Rejects any key that is not an ECPrivateKey, appending the key to the message.
        if (!(privateKey instanceof ECPrivateKey)) {
            throw new InvalidKeyException(SHA3withECDSA.strings[5] + privateKey);
        }
        // The mode and scalar are assigned before the parameter check, so a key without parameters
        // still changes them before the exception.
        this.mode = SHA3withECDSA.MODE_SIGN;
        final ECPrivateKey ecPrivateKey = (ECPrivateKey)privateKey;
        this.privateScalar = ecPrivateKey.getS();
        this.params = ecPrivateKey.getParams();
        if (this.params == null) {
            throw new InvalidKeyException(SHA3withECDSA.strings[4]);
        }
        this.curve = this.params.getCurve();
        this.generator = this.params.getGenerator();
        this.order = this.params.getOrder();
        this.cofactor = this.params.getCofactor();
        this.fieldSize = this.curve.getField().getFieldSize();
        // Discards any bytes fed before this init, so the signature covers only data supplied
        // afterward.
        this.digest.reset();
    }
    
    @Override
    protected void engineInitVerify(final PublicKey publicKey) throws InvalidKeyException {
        // Mirrors engineInitSign but keeps the public point W for the final comparison in
        // engineVerify.
        if (!(publicKey instanceof ECPublicKey)) {
            throw new InvalidKeyException(SHA3withECDSA.strings[6] + publicKey);
        }
        this.mode = SHA3withECDSA.MODE_VERIFY;
        final ECPublicKey ecPublicKey = (ECPublicKey)publicKey;
        this.publicPoint = ecPublicKey.getW();
        this.params = ecPublicKey.getParams();
        if (this.params == null) {
            throw new InvalidKeyException(SHA3withECDSA.strings[4]);
        }
        this.curve = this.params.getCurve();
        this.generator = this.params.getGenerator();
        this.order = this.params.getOrder();
        this.cofactor = this.params.getCofactor();
        this.fieldSize = this.curve.getField().getFieldSize();
        this.digest.reset();
    }
    
    @Override
    protected void engineSetParameter(final String param, final Object value) throws InvalidParameterException {
        // Only the name tested here is accepted: a null value clears the nonce, a String is parsed
        // as a decimal BigInteger, a parse failure is wrapped in UnsupportedOperationException,
        // and any other name or value type throws.
        if ("".equals(param)) {
            if (value == null) {
                this.nonce = null;
                return;
            }
            if (value instanceof String) {
                try {
                    this.nonce = new BigInteger((String)value);
                    return;
                }
                catch (Exception cause) {
                    throw new UnsupportedOperationException(cause);
                }
            }
        }
        throw new UnsupportedOperationException();
    }
    
    @Override
    protected byte[] engineSign() throws SignatureException {
        // A new SecureRandom is made for each signature and passed on.
        return this.generateSignature(new SecureRandom());
    }
    
    protected byte[] generateSignature(final SecureRandom random) throws SignatureException {
        // Finishing the digest first also resets it for the next message.
        final byte[] digest = this.digest.digest();
        BigInteger ephemeral;
        if (this.nonce == null) {
            // Draws fieldSize random bits until 1 < k < order; with order 7, draws of 0, 1, 7 or
            // larger are retried.
            do {
                ephemeral = new BigInteger(this.fieldSize, random);
            } while (ephemeral.compareTo(this.order) >= 0 || ephemeral.compareTo(BigInteger.ONE) <= 0);
        }
        else {
            ephemeral = this.nonce;
            this.nonce = null;
        }
        // r is the x-coordinate of k·G reduced modulo the order.
        final ECPoint point = ECUtils.scalarMultiply(ephemeral, this.generator, this.curve);
        final BigInteger r = point.getAffineX().mod(this.order);
        byte[] hash = digest;
        // A digest longer than the field keeps only its leftmost fieldSize / 8 bytes: a 64-byte
        // digest on a 256-bit field keeps 32 bytes, and on a 521-bit field 65 bytes.
        if (hash.length << 3 > this.fieldSize) {
            final int truncatedLength = this.fieldSize >> 3;
            final byte[] truncated = new byte[truncatedLength];
            System.arraycopy(hash, 0, truncated, 0, truncatedLength);
            hash = truncated;
        }
        final BigInteger hashValue = new BigInteger(1, hash);
        // s = k⁻¹ · (e + r · d) mod order, where e is the unsigned hash value and d the private
        // scalar.
        final BigInteger s = this.modInverse(ephemeral, this.order).multiply(hashValue.add(r.multiply(this.privateScalar))).mod(this.order);
        final BigInteger[] components = { r, s };
        try {
            // Writes r then s as INTEGERs and wraps them in a SEQUENCE tag, the layout
            // engineVerify parses.
            final DerOutputStream derOutputStream = new DerOutputStream(100);
            derOutputStream.putInteger(components[0]);
            derOutputStream.putInteger(components[1]);
            return new DerValue(DerValue.tag_Sequence, derOutputStream.toByteArray()).toByteArray();
        }
        catch (IOException ex) {
            throw new SignatureException(SHA3withECDSA.strings[0]);
        }
    }
    
    @Override
    protected void engineUpdate(final byte b) throws SignatureException {
        this.digest.update(b);
    }
    
    @Override
    protected void engineUpdate(final byte[] data, final int offset, final int length) throws SignatureException {
        this.digest.update(data, offset, length);
    }
    
    @Override
    protected boolean engineVerify(final byte[] input) throws SignatureException {
        BigInteger r;
        BigInteger s;
        try {
            // A sequence with fewer than two elements is turned into an IOException, so it is
            // reported the same way as malformed DER.
            final DerValue[] sequence = new DerInputStream(input).getSequence(2);
            if (sequence.length < 2) {
                throw new IOException();
            }
            r = sequence[0].getInteger();
            s = sequence[1].getInteger();
        }
        catch (IOException ex) {
            throw new SignatureException(SHA3withECDSA.strings[3] + ex);
        }
        // The digest is finished before any early return, so a rejected signature still leaves the
        // digest reset.
        final byte[] digest = this.digest.digest();
        // r and s must each lie strictly between 0 and the order; this also keeps modInverse from
        // receiving zero.
        if (r.compareTo(BigInteger.ZERO) <= 0) {
            return false;
        }
        if (s.compareTo(BigInteger.ZERO) <= 0) {
            return false;
        }
        if (r.compareTo(this.order) >= 0) {
            return false;
        }
        if (s.compareTo(this.order) >= 0) {
            return false;
        }
        byte[] hash = digest;
        // Truncation matches generateSignature, so both sides hash to the same integer.
        if (hash.length << 3 > this.fieldSize) {
            final int truncatedLength = this.fieldSize >> 3;
            final byte[] truncated = new byte[truncatedLength];
            System.arraycopy(hash, 0, truncated, 0, truncatedLength);
            hash = truncated;
        }
        // u1 = e · s⁻¹ and u2 = r · s⁻¹, both reduced modulo the order.
        final BigInteger u1 = new BigInteger(1, hash).multiply(this.modInverse(s, this.order)).mod(this.order);
        final BigInteger u2 = r.multiply(this.modInverse(s, this.order)).mod(this.order);
        // Valid when the x-coordinate of u1·G + u2·W, reduced modulo the order, equals r.
        return ECUtils.addPoints(ECUtils.scalarMultiply(u1, this.generator, this.curve), ECUtils.scalarMultiply(u2, this.publicPoint, this.curve), this.curve).getAffineX().mod(this.order).compareTo(r) == 0;
    }
    
    /**
     * Extended Euclid that tracks only the coefficient of value. For value 3 and modulus 7, the
     * remainders run 7, 3, 1, 0 and the coefficients 0, 1, -2, 7; the loop stops at -2, which mod
     * 7 gives 5, and 3·5 = 15 ≡ 1. A zero value would make the first divide throw
     * ArithmeticException.
     */
    private BigInteger modInverse(final BigInteger value, final BigInteger modulus) {
        BigInteger previousRemainder = modulus;
        BigInteger remainder = value;
        BigInteger previousCoefficient = BigInteger.ZERO;
        BigInteger coefficient = BigInteger.ONE;
        do {
            final BigInteger quotient = previousRemainder.divide(remainder);
            final BigInteger lastRemainder = remainder;
            remainder = previousRemainder.subtract(quotient.multiply(lastRemainder));
            previousRemainder = lastRemainder;
            final BigInteger lastCoefficient = coefficient;
            coefficient = previousCoefficient.subtract(quotient.multiply(lastCoefficient));
            previousCoefficient = lastCoefficient;
        } while (remainder.compareTo(BigInteger.ZERO) > 0);
        // The last nonzero remainder's coefficient can be negative, so mod brings it into 0 to
        // modulus-1.
        return previousCoefficient.mod(modulus);
    }
}
