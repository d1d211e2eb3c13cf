/*
 * Implements an ECDSA signature engine over java.security.spec curve types. The data goes into a
 * message digest, and the key's curve, generator and order drive the point arithmetic done through
 * ECUtils. Either engineInit method must run first. It stores the key material and curve
 * parameters in fields and resets the digest, and engineSign or engineVerify then uses them.
 * engineSetParameter can preset the nonce for exactly one following signature. Signatures are DER
 * SEQUENCEs of r and s, and the messages come from a string table built when the class loads.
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

public class SHA1withECDSA extends SignatureSpi {
  /**
   * Runs at construction, after the static block has filled strings. The provider lookup can fail,
   * so the constructor declares the checked exceptions.
   */
  private MessageDigest digest = MessageDigest.getInstance(strings[5], strings[6]);
  
  private static final int STATE_UNINITIALIZED = 0;
  
  private static final int STATE_SIGN = 1;
  
  private static final int STATE_VERIFY = 2;
  
  private int state = STATE_UNINITIALIZED;
  
  private ECPoint publicPoint;
  
  private BigInteger privateValue;
  
  private ECParameterSpec params;
  
  private EllipticCurve curve;
  
  private ECPoint generator;
  
  private BigInteger order;
  
  private int cofactor;
  
  /**
   * Bit size of the curve's field. It sets the width of random nonces and the point beyond which a
   * digest is cut down.
   */
  private int fieldSize;
  
  /**
   * A nonce set through engineSetParameter. signDigest uses it once and then sets it back to null,
   * so later signatures draw random nonces.
   */
  private BigInteger nonce;
  
  private static final String[] strings;
  
  public SHA1withECDSA() throws NoSuchAlgorithmException, NoSuchProviderException {}
  
  protected Object engineGetParameter(String param) throws InvalidParameterException {
    throw new UnsupportedOperationException();
  }
  
  protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
    if (!(key instanceof ECPrivateKey))
      throw new InvalidKeyException(strings[3] + key); 
    this.state = STATE_SIGN;
    ECPrivateKey ecKey = (ECPrivateKey)key;
    this.privateValue = ecKey.getS();
    this.params = ecKey.getParams();
    if (this.params == null)
      throw new InvalidKeyException(strings[1]); 
    this.curve = this.params.getCurve();
    this.generator = this.params.getGenerator();
    this.order = this.params.getOrder();
    this.cofactor = this.params.getCofactor();
    this.fieldSize = this.curve.getField().getFieldSize();
    // Clears any leftover digest input, so the signature covers only data given after
    // initialization.
    this.digest.reset();
  }
  
  protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
    if (!(key instanceof ECPublicKey))
      throw new InvalidKeyException(strings[2] + key); 
    this.state = STATE_VERIFY;
    ECPublicKey ecKey = (ECPublicKey)key;
    this.publicPoint = ecKey.getW();
    this.params = ecKey.getParams();
    if (this.params == null)
      throw new InvalidKeyException(strings[1]); 
    this.curve = this.params.getCurve();
    this.generator = this.params.getGenerator();
    this.order = this.params.getOrder();
    this.cofactor = this.params.getCofactor();
    this.fieldSize = this.curve.getField().getFieldSize();
    this.digest.reset();
  }
  
  /**
   * Only the one recognized parameter name is accepted. A null value clears the preset nonce, and
   * a String is parsed as a decimal integer into nonce. A parse failure is wrapped in
   * UnsupportedOperationException, and any other name or value type also throws it.
   */
  protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
    if ("".equals(param)) {
      if (value == null) {
        this.nonce = null;
        return;
      } 
      if (value instanceof String)
        try {
          this.nonce = new BigInteger((String)value);
          return;
        } catch (Exception exception) {
          throw new UnsupportedOperationException(exception);
        }  
    } 
    throw new UnsupportedOperationException();
  }
  
  protected byte[] engineSign() throws SignatureException {
    return signDigest(new SecureRandom());
  }
  
  /**
   * Finishes the digest, which also resets it, and picks k: either the preset nonce, which is used
   * once and cleared, or a random value of fieldSize bits drawn until 1 < k < order. r is the x
   * coordinate of the point ECUtils.scalarMultiply returns for k and the generator, reduced mod
   * order. Then s = k^-1 (H + r·d) mod order, and both values are returned DER-encoded.
   */
  protected byte[] signDigest(SecureRandom random) throws SignatureException {
    byte[] hash = this.digest.digest();
    BigInteger k;
    if (this.nonce == null) {
      do {
        k = new BigInteger(this.fieldSize, random);
      } while (k.compareTo(this.order) >= 0 || k.compareTo(BigInteger.ONE) <= 0);
    } else {
      k = this.nonce;
      this.nonce = null;
    } 
    ECPoint point = ECUtils.scalarMultiply(k, this.generator, this.curve);
    BigInteger r = point.getAffineX().mod(this.order);
    // Digests wider than the field are cut to their leading fieldSize/8 bytes, except when the
    // field size is 128 or 112. For example, a 32-byte digest with fieldSize 192 keeps its first
    // 24 bytes.
    if (hash.length << 3 > this.fieldSize && this.fieldSize != 128 && this.fieldSize != 112) {
      byte[] truncated = new byte[this.fieldSize >> 3];
      System.arraycopy(hash, 0, truncated, 0, truncated.length);
      hash = truncated;
    } 
    BigInteger hashValue = new BigInteger(1, hash);
    BigInteger s = inverseMod(k, this.order).multiply(hashValue.add(r.multiply(this.privateValue))).mod(this.order);
    BigInteger[] components = { r, s };
    try {
      DerOutputStream derOutputStream = new DerOutputStream(100);
      derOutputStream.putInteger(components[0]);
      derOutputStream.putInteger(components[1]);
      return new DerValue(DerValue.tag_Sequence, derOutputStream.toByteArray()).toByteArray();
    } catch (IOException e) {
      throw new SignatureException(strings[0]);
    } 
  }
  
  protected void engineUpdate(byte b) throws SignatureException {
    this.digest.update(b);
  }
  
  protected void engineUpdate(byte[] data, int offset, int length) throws SignatureException {
    this.digest.update(data, offset, length);
  }
  
  /**
   * Decodes r and s, turning malformed DER into a SignatureException. The value is rejected unless
   * both r and s lie in the range 1 to order-1. Otherwise it computes u1 = H·s^-1 and u2 = r·s^-1
   * mod order, adds the points u1·G and u2·Q through ECUtils, and accepts only when that point's x
   * coordinate, reduced mod order, equals r.
   */
  protected boolean engineVerify(byte[] signature) throws SignatureException {
    BigInteger s, r;
    try {
      DerInputStream derInputStream = new DerInputStream(signature);
      DerValue[] values = derInputStream.getSequence(2);
      if (values.length < 2)
        throw new IOException(); 
      r = values[0].getInteger();
      s = values[1].getInteger();
    } catch (IOException e) {
      throw new SignatureException(strings[4] + e);
    } 
    // The digest is finished before any early return, so it is always reset for the next message.
    byte[] hash = this.digest.digest();
    if (r.compareTo(BigInteger.ZERO) <= 0)
      return false; 
    if (s.compareTo(BigInteger.ZERO) <= 0)
      return false; 
    if (r.compareTo(this.order) >= 0)
      return false; 
    if (s.compareTo(this.order) >= 0)
      return false; 
    BigInteger hashValue = new BigInteger(1, hash);
    // The extra low bits are shifted off the digest integer. For a 32-byte digest and fieldSize
    // 192, excessBits = 256 - 192 = 64, which leaves the leading 192 bits.
    if (hash.length << 3 > this.fieldSize && this.fieldSize != 128 && this.fieldSize != 112) {
      int excessBits = (hash.length << 3) - this.fieldSize;
      hashValue = hashValue.shiftRight(excessBits);
    } 
    BigInteger u1 = hashValue.multiply(inverseMod(s, this.order)).mod(this.order);
    BigInteger u2 = r.multiply(inverseMod(s, this.order)).mod(this.order);
    ECPoint u1G = ECUtils.scalarMultiply(u1, this.generator, this.curve);
    ECPoint u2Q = ECUtils.scalarMultiply(u2, this.publicPoint, this.curve);
    ECPoint point = ECUtils.addPoints(u1G, u2Q, this.curve);
    BigInteger v = point.getAffineX().mod(this.order);
    return (v.compareTo(r) == 0);
  }
  
  /**
   * Extended Euclidean inverse, identical to the DSA class's version. For value 3 and modulus 7,
   * it returns 5. value must be nonzero, which the nonce loop and the s range check ensure.
   */
  private BigInteger inverseMod(BigInteger value, BigInteger modulus) {
    BigInteger remainder = value;
    BigInteger previousRemainder = modulus;
    BigInteger previousCoefficient = BigInteger.ZERO;
    BigInteger coefficient = BigInteger.ONE;
    BigInteger quotient;
    do {
      quotient = previousRemainder.divide(remainder);
      BigInteger last = remainder;
      remainder = previousRemainder.subtract(quotient.multiply(remainder));
      previousRemainder = last;
      last = coefficient;
      coefficient = previousCoefficient.subtract(quotient.multiply(coefficient));
      previousCoefficient = last;
    } while (remainder.compareTo(BigInteger.ZERO) > 0);
    return previousCoefficient.mod(modulus);
  }
  
  static {
    // Fills the seven-entry strings table. The first pass, with j = -1, takes the default branch
    // and stores index 0. Cases 0 to 4 store indices 1 to 5, and case 5 stores index 6 and ends
    // the loop.
    String[] arrayOfString = new String[7];
    String[] arrayOfString1 = arrayOfString;
    String[] decodedStrings = null;
    int i = 0;
    String str = "";
    int j = -1;
    while (true) {
      // Each string is xored with a five-byte repeating key.
      char[] arrayOfChar = str.toCharArray();
      for (int m = 0; m < arrayOfChar.length; m++) {
        char c = arrayOfChar[m];
        int key;
        switch (m % 5) {
          case 0:
            key = 43;
            break;
          case 1:
            key = 98;
            break;
          case 2:
            key = 90;
            break;
          case 3:
            key = 14;
            break;
          default:
            key = 92;
            break;
        } 
        arrayOfChar[m] = (char)(c ^ key);
      } 
      String str1 = (new String(arrayOfChar)).intern();
      switch (j) {
        case 0:
          arrayOfString1[i] = str1;
          arrayOfString1 = arrayOfString;
          i = 2;
          str = "";
          j = 1;
          continue;
        case 1:
          arrayOfString1[i] = str1;
          arrayOfString1 = arrayOfString;
          i = 3;
          str = "";
          j = 2;
          continue;
        case 2:
          arrayOfString1[i] = str1;
          arrayOfString1 = arrayOfString;
          i = 4;
          str = "";
          j = 3;
          continue;
        case 3:
          arrayOfString1[i] = str1;
          arrayOfString1 = arrayOfString;
          i = 5;
          str = "";
          j = 4;
          continue;
        case 4:
          arrayOfString1[i] = str1;
          arrayOfString1 = arrayOfString;
          i = 6;
          str = "";
          j = 5;
          continue;
        case 5:
          arrayOfString1[i] = str1;
          decodedStrings = arrayOfString;
          break;
        default:
          arrayOfString1[i] = str1;
          arrayOfString1 = arrayOfString;
          i = 1;
          str = "";
          j = 0;
          continue;
      } 
      break;
    } 
    strings = decodedStrings;
  }
}
