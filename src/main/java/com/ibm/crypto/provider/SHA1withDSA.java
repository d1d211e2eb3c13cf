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
  private BigInteger privateValue;
  
  private BigInteger publicValue;
  
  private BigInteger subprime;
  
  private BigInteger prime;
  
  private BigInteger generator;
  
  private DSAParams params;
  
  private int signatureLength;
  
  private static final int STATE_UNINITIALIZED = 0;
  
  private static final int STATE_SIGN = 1;
  
  private static final int STATE_VERIFY = 2;
  
  private int state = 0;
  
  protected MessageDigest digest;
  
  protected static String digestName;
  
  private static final String[] strings;
  
  private static final String[] stateNames;
  
  static {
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
    this.digest = MessageDigest.getInstance(digestName, strings[0]);
  }
  
  protected SHA1withDSA(String paramString) throws NoSuchAlgorithmException, NoSuchProviderException {
    this.digest = MessageDigest.getInstance(paramString, strings[0]);
  }
  
  protected Object engineGetParameter(String paramString) throws InvalidParameterException {
    throw new UnsupportedOperationException();
  }
  
  protected void engineInitSign(PrivateKey paramPrivateKey) throws InvalidKeyException {
    if (!(paramPrivateKey instanceof DSAPrivateKey))
      throw new InvalidKeyException(strings[9] + paramPrivateKey); 
    this.state = 1;
    DSAPrivateKey dSAPrivateKey = (DSAPrivateKey)paramPrivateKey;
    this.privateValue = dSAPrivateKey.getX();
    this.params = dSAPrivateKey.getParams();
    if (this.params == null)
      throw new InvalidKeyException(strings[8]); 
    this.prime = this.params.getP();
    this.subprime = this.params.getQ();
    this.generator = this.params.getG();
    this.signatureLength = (new Double(Math.ceil((this.subprime.bitLength() / 8.0F)))).intValue();
    this.digest.reset();
  }
  
  protected void engineInitVerify(PublicKey paramPublicKey) throws InvalidKeyException {
    if (!(paramPublicKey instanceof DSAPublicKey))
      throw new InvalidKeyException(strings[7] + paramPublicKey); 
    this.state = 2;
    DSAPublicKey dSAPublicKey = (DSAPublicKey)paramPublicKey;
    this.publicValue = dSAPublicKey.getY();
    this.params = dSAPublicKey.getParams();
    if (this.params == null)
      throw new InvalidKeyException(strings[8]); 
    this.prime = this.params.getP();
    this.subprime = this.params.getQ();
    this.generator = this.params.getG();
    this.signatureLength = (new Double(Math.ceil((this.subprime.bitLength() / 8.0F)))).intValue();
    this.digest.reset();
  }
  
  protected void engineSetParameter(String paramString, Object paramObject) throws InvalidParameterException {
    throw new UnsupportedOperationException();
  }
  
  private BigInteger inverseMod(BigInteger paramBigInteger1, BigInteger paramBigInteger2) {
    BigInteger bigInteger2 = paramBigInteger1;
    BigInteger bigInteger1 = paramBigInteger2;
    BigInteger bigInteger3 = BigInteger.ZERO;
    BigInteger bigInteger4 = BigInteger.ONE;
    BigInteger bigInteger5;
    do {
      bigInteger5 = bigInteger1.divide(bigInteger2);
      BigInteger bigInteger = bigInteger2;
      bigInteger2 = bigInteger1.subtract(bigInteger5.multiply(bigInteger2));
      bigInteger1 = bigInteger;
      bigInteger = bigInteger4;
      bigInteger4 = bigInteger3.subtract(bigInteger5.multiply(bigInteger4));
      bigInteger3 = bigInteger;
    } while (bigInteger2.compareTo(BigInteger.ZERO) > 0);
    return bigInteger3.mod(paramBigInteger2);
  }
  
  protected byte[] engineSign() throws SignatureException {
    SecureRandom secureRandom = new SecureRandom();
    return signDigest(secureRandom);
  }
  
  protected byte[] signDigest(SecureRandom paramSecureRandom) throws SignatureException {
    byte[] arrayOfByte = this.digest.digest();
    if (this.signatureLength < arrayOfByte.length) {
      byte[] arrayOfByte1 = new byte[this.signatureLength];
      System.arraycopy(arrayOfByte, 0, arrayOfByte1, 0, arrayOfByte1.length);
      arrayOfByte = arrayOfByte1;
    } 
    while (true) {
      int i = this.subprime.bitLength();
      BigInteger bigInteger = new BigInteger(i, paramSecureRandom);
      if (bigInteger.compareTo(this.subprime) < 0 && bigInteger.compareTo(BigInteger.ONE) > 0) {
        BigInteger bigInteger1 = inverseMod(bigInteger, this.subprime);
        BigInteger bigInteger2 = this.generator.modPow(bigInteger, this.prime).mod(this.subprime);
        BigInteger bigInteger3 = (new BigInteger(1, arrayOfByte)).add(this.privateValue.multiply(bigInteger2)).multiply(bigInteger1).mod(this.subprime);
        BigInteger[] arrayOfBigInteger = { bigInteger2, bigInteger3 };
        try {
          DerOutputStream derOutputStream = new DerOutputStream(100);
          derOutputStream.putInteger(arrayOfBigInteger[0]);
          derOutputStream.putInteger(arrayOfBigInteger[1]);
          DerValue derValue = new DerValue((byte)48, derOutputStream.toByteArray());
          return derValue.toByteArray();
        } catch (IOException iOException) {
          throw new SignatureException(strings[1]);
        } 
      } 
    } 
  }
  
  protected void engineUpdate(byte paramByte) throws SignatureException {
    this.digest.update(paramByte);
  }
  
  protected void engineUpdate(byte[] paramArrayOfByte, int paramInt1, int paramInt2) throws SignatureException {
    this.digest.update(paramArrayOfByte, paramInt1, paramInt2);
  }
  
  protected boolean engineVerify(byte[] paramArrayOfByte) throws SignatureException {
    BigInteger bigInteger2, bigInteger1;
    try {
      DerInputStream derInputStream = new DerInputStream(paramArrayOfByte);
      DerValue[] arrayOfDerValue = derInputStream.getSequence(2);
      if (arrayOfDerValue.length < 2)
        throw new IOException(); 
      bigInteger1 = arrayOfDerValue[0].getInteger();
      bigInteger2 = arrayOfDerValue[1].getInteger();
    } catch (IOException iOException) {
      throw new SignatureException(strings[10] + iOException);
    } 
    byte[] arrayOfByte = this.digest.digest();
    if (bigInteger1.compareTo(BigInteger.ZERO) <= 0)
      return false; 
    if (bigInteger2.compareTo(BigInteger.ZERO) <= 0)
      return false; 
    if (bigInteger1.compareTo(this.subprime) >= 0)
      return false; 
    if (bigInteger2.compareTo(this.subprime) >= 0)
      return false; 
    if (this.signatureLength < arrayOfByte.length) {
      byte[] arrayOfByte1 = new byte[this.signatureLength];
      System.arraycopy(arrayOfByte, 0, arrayOfByte1, 0, arrayOfByte1.length);
      arrayOfByte = arrayOfByte1;
    } 
    BigInteger bigInteger3 = new BigInteger(1, arrayOfByte);
    BigInteger bigInteger4 = bigInteger2.modInverse(this.subprime);
    BigInteger bigInteger5 = bigInteger3.multiply(bigInteger4).mod(this.subprime);
    BigInteger bigInteger6 = bigInteger1.multiply(bigInteger4).mod(this.subprime);
    BigInteger bigInteger7 = this.generator.modPow(bigInteger5, this.prime).multiply(this.publicValue.modPow(bigInteger6, this.prime)).mod(this.prime).mod(this.subprime);
    return (bigInteger7.compareTo(bigInteger1) == 0);
  }
  
  public String toString() {
    StringBuffer stringBuffer = new StringBuffer(128);
    stringBuffer.append(strings[6]);
    stringBuffer.append(stateNames[this.state]);
    stringBuffer.append(')');
    if (this.state == 0)
      return stringBuffer.toString(); 
    stringBuffer.append(strings[2]);
    stringBuffer.append(strings[5]);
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
