/*
 * Holds an RSA public key, meaning a modulus and a public exponent, inside the X.509 structure
 * inherited from X509Key. Both constructors end with the same modulus-length and exponent check
 * through RSAKeyFactory.checkKeyLength. The component constructor stores the pair in key as a DER
 * SEQUENCE of two INTEGERs and then calls encode(). The byte-array constructor passes the encoding
 * to the inherited decode, and parseKeyBits rebuilds both fields from key.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

final class RSAPublicKey extends X509Key implements java.security.interfaces.RSAPublicKey, Serializable {
  static final long serialVersionUID = -6195576206650062694L;
  
  private BigInteger modulus; 
  private BigInteger publicExponent; 
  
  /**
   * Index 1 labels the modulus and index 0 the exponent in toString, index 2 prefixes parse
   * failures, and index 3 prefixes encoding failures.
   */
  private static final String[] messages = { decode(""), decode(""), decode(""), decode("") };
  
  // Messages are stored XOR-masked with a repeating five-value key.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int mask;
      switch (index % 5) {
        case 0:
          mask = 100;
          break;
        case 1:
          mask = 57;
          break;
        case 2:
          mask = 17;
          break;
        case 3:
          mask = 3;
          break;
        default:
          mask = 47;
          break;
      }
      chars[index] = (char) (chars[index] ^ mask);
    }
    return new String(chars).intern();
  }
  
  public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) throws InvalidKeyException { 
    this.algid = new AlgIdRSA();
    this.modulus = modulus; 
    this.publicExponent = publicExponent; 
    // Unlike the private key, this check also receives the exponent, so the exponent is vetted as
    // well as the modulus length.
    RSAKeyFactory.checkKeyLength(this.modulus.bitLength(), this.publicExponent);

    try { 
      DerValue[] values = new DerValue[2]; 
      values[0] = new DerValue(DerValue.tag_Integer, modulus.toByteArray()); 
      values[1] = new DerValue(DerValue.tag_Integer, publicExponent.toByteArray()); 
      DerOutputStream stream = new DerOutputStream(); 
      stream.putSequence(values); 
      this.key = stream.toByteArray(); 
      encode(); 
    } catch (IOException e) {
      throw new InvalidKeyException(messages[3] + e.getMessage());
    } 
  } 
  
  public RSAPublicKey(byte[] encoded) throws InvalidKeyException { 
    // This is the inherited byte-array decode. The length check that follows uses modulus and
    // publicExponent, so it runs only after they have been filled in.
    decode(encoded); 
    RSAKeyFactory.checkKeyLength(this.modulus.bitLength(), this.publicExponent);
  } 
  
  public BigInteger getModulus() { 
    return this.modulus; 
  } 
  
  public BigInteger getPublicExponent() { 
    return this.publicExponent; 
  } 
  
  public String toString() { 
    // Each value is printed in decimal on its own line, with the modulus first.
    return messages[1] + this.modulus.toString() + "\n" + messages[0] + this.publicExponent.toString() + "\n"; 
  } 
  
  protected void parseKeyBits() throws InvalidKeyException { 
    try { 
      DerInputStream stream = new DerInputStream(this.key); 
      // This expects a SEQUENCE and reads two elements from it: the modulus first, then the
      // exponent.
      DerValue[] sequence = stream.getSequence(2); 
      this.modulus = sequence[0].getInteger(); 
      // An encoding without a leading zero byte reads as negative, so the same bytes are
      // reinterpreted as unsigned. For example, the single byte 0x80 reads as -128 and becomes
      // 128.
      if (this.modulus.signum() < 0)
        this.modulus = new BigInteger(1, this.modulus.toByteArray()); 
      this.publicExponent = sequence[1].getInteger(); 
    } catch (Exception e) {
      throw new InvalidKeyException(messages[2] + e.getMessage());
    } 
  } 
}
