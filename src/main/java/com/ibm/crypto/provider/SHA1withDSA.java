/*
 * Implements a DSA signature engine: a message digest accumulates the data, then signing or
 * verifying works on that digest with the key's p, q and g. engineInitSign or engineInitVerify
 * must run first; each copies the key's values and domain parameters into fields and resets the
 * digest, and the later engine calls read those fields. engineUpdate feeds the digest, and
 * engineSign or engineVerify finishes it. Signatures are DER SEQUENCEs of the two INTEGERs r and
 * s. Label and error texts come from a static table built once when the class loads.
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
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

public class SHA1withDSA extends SignatureSpi {
  /**
   * The private value x from engineInitSign; it is read only by signDigest.
   */
  private BigInteger privateValue;
  
  /**
   * The public value y from engineInitVerify; it is read only by engineVerify.
   */
  private BigInteger publicValue;
  
  private BigInteger subprime;
  
  private BigInteger prime;
  
  private BigInteger generator;
  
  private DSAParams params;
  
  /**
   * Byte length of q, rounded up. Digests longer than this keep only their leading bytes before
   * they are used as an integer.
   */
  private int signatureLength;
  
  private static final int STATE_UNINITIALIZED = 0;
  
  private static final int STATE_SIGN = 1;
  
  private static final int STATE_VERIFY = 2;
  
  /**
   * Holds one of the three STATE constants. toString reads it as an index into stateNames and
   * prints p, q and g only once it is not uninitialized.
   */
  private int state = STATE_UNINITIALIZED;
  
  protected MessageDigest digest;
  
  /**
   * Static and shared by every instance. The static block sets it, and the public constructor
   * reads it.
   */
  protected static String digestName;
  
  private static final String[] strings;
  
  /**
   * Holds three entries, one for each STATE value, so toString can index it directly with state.
   */
  private static final String[] stateNames;
  
  static {
    // Builds the two string tables one entry at a time. j starts at -1, so the default branch
    // fills index 0. Cases 0 to 8 then fill indices 1 to 9, and case 9 fills index 10, sets
    // digestName and starts a new array of three. Cases 10 to 12 fill stateNames indices 0 to 2.
    // Every entry is passed through toChars and then decode.
    String[] arrayOfString = new String[11];
    String[] arrayOfString1 = arrayOfString;
    String[] decodedStrings = null;
    String[] decodedStateNames = null;
    int i = 0;
    String str = "";
    int j = -1;
    while (true) {
      String str1 = decode(toChars(str));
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
          arrayOfString1 = arrayOfString;
          i = 7;
          str = "";
          j = 6;
          continue;
        case 6:
          arrayOfString1[i] = str1;
          arrayOfString1 = arrayOfString;
          i = 8;
          str = "";
          j = 7;
          continue;
        case 7:
          arrayOfString1[i] = str1;
          arrayOfString1 = arrayOfString;
          i = 9;
          str = "";
          j = 8;
          continue;
        case 8:
          arrayOfString1[i] = str1;
          arrayOfString1 = arrayOfString;
          i = 10;
          str = "";
          j = 9;
          continue;
        case 9:
          arrayOfString1[i] = str1;
          decodedStrings = arrayOfString;
          digestName = decode(toChars(""));
          arrayOfString = new String[3];
          arrayOfString1 = arrayOfString;
          i = 0;
          str = "";
          j = 10;
          continue;
        case 10:
          arrayOfString1[i] = str1;
          arrayOfString1 = arrayOfString;
          i = 1;
          str = "";
          j = 11;
          continue;
        case 11:
          arrayOfString1[i] = str1;
          arrayOfString1 = arrayOfString;
          i = 2;
          str = "";
          j = 12;
          continue;
        case 12:
          arrayOfString1[i] = str1;
          decodedStateNames = arrayOfString;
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
    stateNames = decodedStateNames;
  }
  
  public SHA1withDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
    // Gets the digest named by digestName from the provider named by strings[0], and
    // MessageDigest.getInstance throws if either is unavailable.
    this.digest = MessageDigest.getInstance(digestName, strings[0]);
  }
  
  /**
   * Lets a subclass pick a different digest algorithm while still using the provider in
   * strings[0].
   */
  protected SHA1withDSA(String digestAlgorithm) throws NoSuchAlgorithmException, NoSuchProviderException {
    this.digest = MessageDigest.getInstance(digestAlgorithm, strings[0]);
  }
  
  protected Object engineGetParameter(String param) throws InvalidParameterException {
    throw new UnsupportedOperationException();
  }
  
  protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
    if (!(key instanceof DSAPrivateKey))
      throw new InvalidKeyException(strings[9] + key); 
    this.state = STATE_SIGN;
    DSAPrivateKey dsaKey = (DSAPrivateKey)key;
    this.privateValue = dsaKey.getX();
    this.params = dsaKey.getParams();
    if (this.params == null)
      throw new InvalidKeyException(strings[8]); 
    this.prime = this.params.getP();
    this.subprime = this.params.getQ();
    this.generator = this.params.getG();
    // The q bit length is divided by 8 and rounded up. For a 160-bit q, 160 / 8.0 = 20.0 gives 20;
    // a 161-bit q gives ceil(20.125) = 21.
    this.signatureLength = (new Double(Math.ceil((this.subprime.bitLength() / 8.0F)))).intValue();
    // Clears any data left in the digest from earlier use, so the signature covers only the
    // updates made after this call.
    this.digest.reset();
  }
  
  protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
    if (!(key instanceof DSAPublicKey))
      throw new InvalidKeyException(strings[7] + key); 
    this.state = STATE_VERIFY;
    DSAPublicKey dsaKey = (DSAPublicKey)key;
    this.publicValue = dsaKey.getY();
    this.params = dsaKey.getParams();
    if (this.params == null)
      throw new InvalidKeyException(strings[8]); 
    this.prime = this.params.getP();
    this.subprime = this.params.getQ();
    this.generator = this.params.getG();
    this.signatureLength = (new Double(Math.ceil((this.subprime.bitLength() / 8.0F)))).intValue();
    this.digest.reset();
  }
  
  protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Extended Euclidean algorithm. The coefficient sequence tracks the multiplier of value in each
   * remainder, and the loop stops once the remainder reaches 0. For value 3 and modulus 7, the
   * coefficients run 1, -2, 7 and the loop stops with previousCoefficient = -2, which mod 7 gives
   * 5 (3*5 = 15 ≡ 1). value must be nonzero, or the first divide throws ArithmeticException.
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
  
  protected byte[] engineSign() throws SignatureException {
    return signDigest(new SecureRandom());
  }
  
  /**
   * Takes the digest, which also resets it, and cuts it to signatureLength bytes. It then draws k
   * until 1 < k < q and computes r = (g^k mod p) mod q and s = k^-1 (H + x·r) mod q. The pair is
   * returned DER-encoded. The random source is a parameter so callers can supply their own, and
   * engineSign passes a new SecureRandom.
   */
  protected byte[] signDigest(SecureRandom random) throws SignatureException {
    byte[] hash = this.digest.digest();
    if (this.signatureLength < hash.length) {
      byte[] truncated = new byte[this.signatureLength];
      System.arraycopy(hash, 0, truncated, 0, truncated.length);
      hash = truncated;
    } 
    while (true) {
      int bitLength = this.subprime.bitLength();
      // A random integer of q's bit length can still be q or larger, or 0 or 1. Such values fail
      // the test below and the loop draws again.
      BigInteger k = new BigInteger(bitLength, random);
      if (k.compareTo(this.subprime) < 0 && k.compareTo(BigInteger.ONE) > 0) {
        BigInteger kInverse = inverseMod(k, this.subprime);
        BigInteger r = this.generator.modPow(k, this.prime).mod(this.subprime);
        BigInteger s = (new BigInteger(1, hash)).add(this.privateValue.multiply(r)).multiply(kInverse).mod(this.subprime);
        BigInteger[] components = { r, s };
        try {
          // Two INTEGERs are written and then wrapped in a SEQUENCE tag. An encoding IOException
          // is turned into a SignatureException.
          DerOutputStream derOutputStream = new DerOutputStream(100);
          derOutputStream.putInteger(components[0]);
          derOutputStream.putInteger(components[1]);
          return new DerValue(DerValue.tag_Sequence, derOutputStream.toByteArray()).toByteArray();
        } catch (IOException e) {
          throw new SignatureException(strings[1]);
        } 
      } 
    } 
  }
  
  protected void engineUpdate(byte b) throws SignatureException {
    this.digest.update(b);
  }
  
  protected void engineUpdate(byte[] data, int offset, int length) throws SignatureException {
    this.digest.update(data, offset, length);
  }
  
  /**
   * Decodes r and s from the DER SEQUENCE, and a malformed or short sequence becomes a
   * SignatureException. The value is rejected unless 0 < r < q and 0 < s < q. Otherwise it
   * computes w = s^-1 mod q, u1 = H·w and u2 = r·w mod q, and v = (g^u1 · y^u2 mod p) mod q, and
   * the signature holds only when v equals r.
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
      throw new SignatureException(strings[10] + e);
    } 
    // The digest is taken before the range checks, so even a rejected signature leaves the digest
    // reset for the next message.
    byte[] hash = this.digest.digest();
    if (r.compareTo(BigInteger.ZERO) <= 0)
      return false; 
    if (s.compareTo(BigInteger.ZERO) <= 0)
      return false; 
    if (r.compareTo(this.subprime) >= 0)
      return false; 
    if (s.compareTo(this.subprime) >= 0)
      return false; 
    if (this.signatureLength < hash.length) {
      byte[] truncated = new byte[this.signatureLength];
      System.arraycopy(hash, 0, truncated, 0, truncated.length);
      hash = truncated;
    } 
    BigInteger hashValue = new BigInteger(1, hash);
    // Calling modInverse is safe here because the checks above keep s in the range 1 to q-1.
    BigInteger w = s.modInverse(this.subprime);
    BigInteger u1 = hashValue.multiply(w).mod(this.subprime);
    BigInteger u2 = r.multiply(w).mod(this.subprime);
    BigInteger v = this.generator.modPow(u1, this.prime).multiply(this.publicValue.modPow(u2, this.prime)).mod(this.prime).mod(this.subprime);
    return (v.compareTo(r) == 0);
  }
  
  public String toString() {
    StringBuffer stringBuffer = new StringBuffer(128);
    stringBuffer.append(strings[6]);
    stringBuffer.append(stateNames[this.state]);
    stringBuffer.append(')');
    // When uninitialized, p, q and g have not been set, so the method returns before they are
    // formatted.
    if (this.state == STATE_UNINITIALIZED)
      return stringBuffer.toString(); 
    stringBuffer.append(strings[2]);
    stringBuffer.append(strings[5]);
    // p, q and g are printed in hexadecimal, each after its own label from strings.
    stringBuffer.append(this.prime.toString(16));
    stringBuffer.append(strings[2]);
    stringBuffer.append(strings[3]);
    stringBuffer.append(this.subprime.toString(16));
    stringBuffer.append(strings[2]);
    stringBuffer.append(strings[4]);
    stringBuffer.append(this.generator.toString(16));
    stringBuffer.append("\n");
    return stringBuffer.toString();
  }
  
  // First step of string decoding: a one-character string gets its char xored with 9.
  private static char[] toChars(String paramString) {
    char[] arrayOfChar = paramString.toCharArray();
    if (arrayOfChar.length < 2)
      arrayOfChar[0] ^= 9; 
    return arrayOfChar;
  }
  
  // Second step of string decoding: xor each char with a five-byte repeating key.
  private static String decode(char[] paramArrayOfChar) {
    for (int m = 0; m < paramArrayOfChar.length; m++) {
      char c = paramArrayOfChar[m];
      int key;
      switch (m % 5) {
        case 0:
          key = 11;
          break;
        case 1:
          key = 83;
          break;
        case 2:
          key = 109;
          break;
        case 3:
          key = 4;
          break;
        default:
          key = 9;
          break;
      } 
      paramArrayOfChar[m] = (char)(c ^ key);
    } 
    return (new String(paramArrayOfChar)).intern();
  }
}
