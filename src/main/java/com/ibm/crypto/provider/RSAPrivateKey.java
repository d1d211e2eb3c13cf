/*
 * Holds an RSA private key as only a modulus and a private exponent, inside the PKCS#8 structure
 * inherited from PrivateKeyInfo. The component constructor checks the modulus length, stores the
 * two values in the inherited key field as a DER SEQUENCE of two INTEGERs, and then calls
 * encode(). The byte-array constructor passes the encoding to the inherited decode. parseKeyBits
 * reads the same two-INTEGER layout back out of key.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

final class RSAPrivateKey extends PrivateKeyInfo implements java.security.interfaces.RSAPrivateKey, Serializable {
  static final long serialVersionUID = -5387735831354112582L;
  private BigInteger modulus; 
  private BigInteger privateExponent; 
  
  /**
   * Index 0 prefixes encoding failures in the component constructor, and index 1 is the error
   * raised for trailing bytes in parseKeyBits.
   */
  private static final String[] messages = { decode(""), decode("") };
  
  // Messages are stored XOR-masked with a repeating five-value key.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int mask;
      // The mask repeats every five characters, so index 7 gives 7 % 5 = 2 and mask 124.
      switch (index % 5) {
        case 0:
          mask = 60;
          break;
        case 1:
          mask = 84;
          break;
        case 2:
          mask = 124;
          break;
        case 3:
          mask = 88;
          break;
        default:
          mask = 83;
          break;
      }
      chars[index] = (char) (chars[index] ^ mask);
    }
    return new String(chars).intern();
  }
  
  public RSAPrivateKey(BigInteger modulus, BigInteger privateExponent) throws InvalidKeyException { 
    this.algid = new AlgIdRSA();
    this.modulus = modulus; 
    this.privateExponent = privateExponent; 
    // Only the modulus bit length is vetted, and null is passed because a private key has no
    // public exponent.
    RSAKeyFactory.checkKeyLength(this.modulus.bitLength(), null);
    try { 
      DerValue[] values = new DerValue[2]; 
      // toByteArray returns the minimal two's-complement form and adds a leading zero byte when
      // the top bit is set, so the encoded INTEGER stays positive.
      values[0] = new DerValue(DerValue.tag_Integer, modulus.toByteArray()); 
      values[1] = new DerValue(DerValue.tag_Integer, privateExponent.toByteArray()); 
      DerOutputStream stream = new DerOutputStream(); 
      stream.putSequence(values); 
      this.key = stream.toByteArray(); 
      encode(); 
    } catch (IOException e) {
      throw new InvalidKeyException(messages[0] + e.getMessage());
    } 
  } 
  
  public RSAPrivateKey(byte[] encoded) throws InvalidKeyException { 
    try { 
      // This resolves to the inherited byte-array decode, not the static String decoder above.
      decode(encoded); 
    } catch (IOException e) {
      throw new InvalidKeyException(e.getMessage());
    }  
  } 
  
  public BigInteger getModulus() { 
    return this.modulus; 
  } 
  
  public BigInteger getPrivateExponent() { 
    return this.privateExponent; 
  } 
  protected void parseKeyBits() throws IOException { 
    try { 
      DerValue value = new DerValue(this.key); 
      this.modulus = value.getData().getInteger(); 
      this.privateExponent = value.getData().getInteger(); 
      // Bytes left over after the two INTEGERs cause the key to be rejected.
      if (value.getData().available() != 0) 
        throw new IOException(messages[1]);
    } catch (Exception e) {
      throw new IOException(e.getMessage());
    } 
  } 
}
