/*
 * Adds and multiplies elliptic curve points over prime and binary fields, with
 * ECPoint.POINT_INFINITY as the identity. scalarMultiply calls addPoints repeatedly. addPoints
 * picks the prime or the binary formulas from the curve's field and, for binary fields, relies on
 * the local multiply and inverse helpers. Points are taken to lie on the given curve.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Point arithmetic in affine coordinates on the curves y^2 = x^3 + ax + b over a prime field and
 * y^2 + xy = x^3 + ax^2 + b over a binary field (elements as polynomial bit strings).
 */
final class ECUtils {
    private static final BigInteger TWO = BigInteger.valueOf(2);
    private static final BigInteger THREE = BigInteger.valueOf(3);

    private ECUtils() {
    }

    /** k times p, by double and add from the top bit of k. */
    static ECPoint scalarMultiply(BigInteger k, ECPoint p, EllipticCurve curve) {
        // For k = 5 (binary 101) the steps give P, then 2P, then 4P + P = 5P. For k = 0 the loop
        // never runs and the result is infinity.
        ECPoint result = ECPoint.POINT_INFINITY;
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            result = addPoints(result, result, curve);
            if (k.testBit(i)) {
                result = addPoints(result, p, curve);
            }
        }
        return result;
    }

    static ECPoint addPoints(ECPoint p, ECPoint q, EllipticCurve curve) {
        if (ECPoint.POINT_INFINITY.equals(p)) {
            return q;
        }
        if (ECPoint.POINT_INFINITY.equals(q)) {
            return p;
        }
        ECField field = curve.getField();
        BigInteger x1 = p.getAffineX();
        BigInteger y1 = p.getAffineY();
        BigInteger x2 = q.getAffineX();
        BigInteger y2 = q.getAffineY();
        if (field instanceof ECFieldFp) {
            BigInteger prime = ((ECFieldFp) field).getP();
            BigInteger lambda;
            if (x1.equals(x2)) {
                // Equal x with different y means q = -p, and doubling a point with y = 0 gives its
                // own negative, so both sums are infinity.
                if (!y1.equals(y2) || y1.signum() == 0) {
                    return ECPoint.POINT_INFINITY;
                }
                // The tangent slope (3x^2 + a) / 2y is used for doubling. mod keeps every result
                // in 0..p-1 even after a subtraction goes negative.
                lambda = x1.pow(2).multiply(THREE).add(curve.getA())
                        .multiply(y1.multiply(TWO).modInverse(prime)).mod(prime);
            } else {
                lambda = y2.subtract(y1).multiply(x2.subtract(x1).modInverse(prime)).mod(prime);
            }
            BigInteger x3 = lambda.pow(2).subtract(x1).subtract(x2).mod(prime);
            return new ECPoint(x3, lambda.multiply(x1.subtract(x3)).subtract(y1).mod(prime));
        }
        BigInteger poly = ((ECFieldF2m) field).getReductionPolynomial();
        BigInteger lambda;
        BigInteger x3;
        if (x1.equals(x2)) {
            // In a binary field -(x, y) is (x, x + y), so unequal y at equal x means q = -p, and
            // doubling a point with x = 0 gives infinity.
            if (!y1.equals(y2) || x1.signum() == 0) {
                return ECPoint.POINT_INFINITY;
            }
            lambda = x1.xor(multiply(y1, inverse(x1, poly), poly));
            x3 = multiply(lambda, lambda, poly).xor(lambda).xor(curve.getA());
        } else {
            lambda = multiply(y1.xor(y2), inverse(x1.xor(x2), poly), poly);
            x3 = multiply(lambda, lambda, poly).xor(lambda).xor(x1).xor(x2).xor(curve.getA());
        }
        return new ECPoint(x3, multiply(lambda, x1.xor(x3), poly).xor(x3).xor(y1));
    }

    /** The product of two binary-field elements, reduced by the field polynomial. */
    private static BigInteger multiply(BigInteger u, BigInteger v, BigInteger poly) {
        // The reduction polynomial includes its top term, so its bit length minus one is the field
        // degree m.
        return ECDHKeyAgreement.f2mMultiply(u, v, poly, poly.bitLength() - 1);
    }

    /** The inverse of a nonzero binary-field element, by the extended Euclidean algorithm on polynomials. */
    private static BigInteger inverse(BigInteger a, BigInteger poly) {
        BigInteger u = a;
        BigInteger v = poly;
        BigInteger g1 = BigInteger.ONE;
        BigInteger g2 = BigInteger.ZERO;
        // The loop keeps g1 * a = u and g2 * a = v modulo poly, and each pass clears u's top bit
        // with a shifted v until u is 1, which leaves g1 as the inverse. Example in degree 3 with
        // poly 1011 and a = 10: the passes end with g1 = 101, and 10 * 101 = 1010, which xor 1011
        // reduces to 1.
        while (!u.equals(BigInteger.ONE)) {
            int j = u.bitLength() - v.bitLength();
            if (j < 0) {
                BigInteger t = u;
                u = v;
                v = t;
                t = g1;
                g1 = g2;
                g2 = t;
                j = -j;
            }
            u = u.xor(v.shiftLeft(j));
            g1 = g1.xor(g2.shiftLeft(j));
        }
        return g1;
    }
}
