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
  private MessageDigest digest = MessageDigest.getInstance(strings[5], strings[6]);
  
  private static final int STATE_UNINITIALIZED = 0;
  
  private static final int STATE_SIGN = 1;
  
  private static final int STATE_VERIFY = 2;
  
  private int state = 0;
  
  private ECPoint publicPoint;
  
  private BigInteger privateValue;
  
  private ECParameterSpec params;
  
  private EllipticCurve curve;
  
  private ECPoint generator;
  
  private BigInteger order;
  
  private int cofactor;
  
  private int fieldSize;
  
  private BigInteger nonce;
  
  private static final String[] strings;
  
  public SHA1withECDSA() throws NoSuchAlgorithmException, NoSuchProviderException {}
  
  protected Object engineGetParameter(String paramString) throws InvalidParameterException {
    throw new UnsupportedOperationException();
  }
  
  protected void engineInitSign(PrivateKey paramPrivateKey) throws InvalidKeyException {
    if (!(paramPrivateKey instanceof ECPrivateKey))
      throw new InvalidKeyException(strings[3] + paramPrivateKey); 
    this.state = 1;
    ECPrivateKey eCPrivateKey = (ECPrivateKey)paramPrivateKey;
    this.privateValue = eCPrivateKey.getS();
    this.params = eCPrivateKey.getParams();
    if (this.params == null)
      throw new InvalidKeyException(strings[1]); 
    this.curve = this.params.getCurve();
    this.generator = this.params.getGenerator();
    this.order = this.params.getOrder();
    this.cofactor = this.params.getCofactor();
    this.fieldSize = this.curve.getField().getFieldSize();
    this.digest.reset();
  }
  
  protected void engineInitVerify(PublicKey paramPublicKey) throws InvalidKeyException {
    if (!(paramPublicKey instanceof ECPublicKey))
      throw new InvalidKeyException(strings[2] + paramPublicKey); 
    this.state = 2;
    ECPublicKey eCPublicKey = (ECPublicKey)paramPublicKey;
    this.publicPoint = eCPublicKey.getW();
    this.params = eCPublicKey.getParams();
    if (this.params == null)
      throw new InvalidKeyException(strings[1]); 
    this.curve = this.params.getCurve();
    this.generator = this.params.getGenerator();
    this.order = this.params.getOrder();
    this.cofactor = this.params.getCofactor();
    this.fieldSize = this.curve.getField().getFieldSize();
    this.digest.reset();
  }
  
  protected void engineSetParameter(String paramString, Object paramObject) throws InvalidParameterException {
    if ("".equals(paramString)) {
      if (paramObject == null) {
        this.nonce = null;
        return;
      } 
      if (paramObject instanceof String)
        try {
          this.nonce = new BigInteger((String)paramObject);
          return;
        } catch (Exception exception) {
          throw new UnsupportedOperationException(exception);
        }  
    } 
    throw new UnsupportedOperationException();
  }
  
  protected byte[] engineSign() throws SignatureException {
    SecureRandom secureRandom = new SecureRandom();
    return signDigest(secureRandom);
  }
  
  protected byte[] signDigest(SecureRandom paramSecureRandom) throws SignatureException {
    byte[] arrayOfByte = this.digest.digest();
    BigInteger bigInteger;
    if (this.nonce == null) {
      do {
        bigInteger = new BigInteger(this.fieldSize, paramSecureRandom);
      } while (bigInteger.compareTo(this.order) >= 0 || bigInteger.compareTo(BigInteger.ONE) <= 0);
    } else {
      bigInteger = this.nonce;
      this.nonce = null;
    } 
    ECPoint eCPoint = ECUtils.scalarMultiply(bigInteger, this.generator, this.curve);
    BigInteger bigInteger1 = eCPoint.getAffineX().mod(this.order);
    if (arrayOfByte.length << 3 > this.fieldSize && this.fieldSize != 128 && this.fieldSize != 112) {
      byte[] arrayOfByte1 = new byte[this.fieldSize >> 3];
      System.arraycopy(arrayOfByte, 0, arrayOfByte1, 0, arrayOfByte1.length);
      arrayOfByte = arrayOfByte1;
    } 
    BigInteger bigInteger2 = new BigInteger(1, arrayOfByte);
    BigInteger bigInteger3 = inverseMod(bigInteger, this.order).multiply(bigInteger2.add(bigInteger1.multiply(this.privateValue))).mod(this.order);
    BigInteger[] arrayOfBigInteger = { bigInteger1, bigInteger3 };
    try {
      DerOutputStream derOutputStream = new DerOutputStream(100);
      derOutputStream.putInteger(arrayOfBigInteger[0]);
      derOutputStream.putInteger(arrayOfBigInteger[1]);
      DerValue derValue = new DerValue((byte)48, derOutputStream.toByteArray());
      return derValue.toByteArray();
    } catch (IOException iOException) {
      throw new SignatureException(strings[0]);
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
      throw new SignatureException(strings[4] + iOException);
    } 
    byte[] arrayOfByte = this.digest.digest();
    if (bigInteger1.compareTo(BigInteger.ZERO) <= 0)
      return false; 
    if (bigInteger2.compareTo(BigInteger.ZERO) <= 0)
      return false; 
    if (bigInteger1.compareTo(this.order) >= 0)
      return false; 
    if (bigInteger2.compareTo(this.order) >= 0)
      return false; 
    BigInteger bigInteger3 = new BigInteger(1, arrayOfByte);
    if (arrayOfByte.length << 3 > this.fieldSize && this.fieldSize != 128 && this.fieldSize != 112) {
      int i = (arrayOfByte.length << 3) - this.fieldSize;
      bigInteger3 = bigInteger3.shiftRight(i);
    } 
    BigInteger bigInteger4 = bigInteger3.multiply(inverseMod(bigInteger2, this.order)).mod(this.order);
    BigInteger bigInteger5 = bigInteger1.multiply(inverseMod(bigInteger2, this.order)).mod(this.order);
    ECPoint eCPoint1 = ECUtils.scalarMultiply(bigInteger4, this.generator, this.curve);
    ECPoint eCPoint2 = ECUtils.scalarMultiply(bigInteger5, this.publicPoint, this.curve);
    ECPoint eCPoint3 = ECUtils.addPoints(eCPoint1, eCPoint2, this.curve);
    BigInteger bigInteger6 = eCPoint3.getAffineX().mod(this.order);
    return (bigInteger6.compareTo(bigInteger1) == 0);
  }
  
  private BigInteger inverseMod(BigInteger paramBigInteger1, BigInteger paramBigInteger2) {
    BigInteger bigInteger1 = paramBigInteger1;
    BigInteger bigInteger2 = paramBigInteger2;
    BigInteger bigInteger3 = BigInteger.ZERO;
    BigInteger bigInteger4 = BigInteger.ONE;
    BigInteger bigInteger5;
    do {
      bigInteger5 = bigInteger2.divide(bigInteger1);
      BigInteger bigInteger = bigInteger1;
      bigInteger1 = bigInteger2.subtract(bigInteger5.multiply(bigInteger1));
      bigInteger2 = bigInteger;
      bigInteger = bigInteger4;
      bigInteger4 = bigInteger3.subtract(bigInteger5.multiply(bigInteger4));
      bigInteger3 = bigInteger;
    } while (bigInteger1.compareTo(BigInteger.ZERO) > 0);
    return bigInteger3.mod(paramBigInteger2);
  }
  
  static {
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
