/*
 * Creates random secret keys labelled with the algorithm name in strings[0], 64 bytes each by
 * default. The SecureRandom handed to either usable init method is stored. If none was given,
 * engineGenerateKey creates one on its first call and reuses it afterwards. A parameter spec
 * always throws, and construction fails with SecurityException unless IBMJCE.isVerified accepts
 * the class.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class HmacMD5KeyGenerator extends KeyGeneratorSpi
{

  private java.security.SecureRandom random = null;
  /**
   * Key size in bytes, replaced whenever a bit size is given to init.
   */
  private int keyByteLength = 64;
  private static final String[] strings;
  
  public HmacMD5KeyGenerator() {
    if (!IBMJCE.isVerified(getClass())) {
      throw new SecurityException(strings[3]); 
    }
  }

  protected void engineInit(java.security.SecureRandom random) {
    this.random = random;
  }

  protected void engineInit(AlgorithmParameterSpec params,
      java.security.SecureRandom random)
      throws InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException(strings[2]);
  }

  protected void engineInit(int keysize, java.security.SecureRandom random) {
    // Rounds bits up to bytes: 512 bits give 64 and 65 bits give 9. No lower or upper bound is
    // applied, so a size of 0 yields an empty key that SecretKeySpec rejects.
    keyByteLength = (keysize + 7) / 8;
    engineInit(random);
  }

  protected SecretKey engineGenerateKey() {

    // Lazily creates the random source from the algorithm in strings[1], or uses the default
    // SecureRandom if that lookup fails; later calls reuse it.
    if (random == null) {
      try {
        random = java.security.SecureRandom.getInstance(strings[1]); 
      } catch (NoSuchAlgorithmException e) {
        random = new java.security.SecureRandom();
      }
    }
    // Every call allocates a new key array before filling it with random bytes.
    byte[] keyBytes = new byte[keyByteLength];
    random.nextBytes(keyBytes);
    return new SecretKeySpec(keyBytes, strings[0]);
  }
  
  static
  {
    // One loop pass per slot writes s[0], s[1], s[2] and s[3] in turn, each char XORed by a key
    // picked by index mod 5, before strings is set.
    String[] s = new String[4];
    int i0 = 0; 
    String s2 = ""; 
    int i = -1; 

    while(true)
    { 
      char[] chars = s2.toCharArray(); 
      int len = chars.length; 
      char[] out = chars; 
      for(int j = 0; len > j; ++ j)
      { 
        char c = out[j]; 
        switch(j % 5)
        { 
          case 0:
            c ^= 0x50; 
            break; 
          case 1:
            c ^= 0x49; 
            break; 
          case 2:
            c ^= 0x44; 
            break; 
          case 3:
            c ^= 0x13; 
            break; 
          default:
            c ^= 0x4B; 
        } 
        out[j] = c; 
      } 
      String s1 = new String(out).intern(); 
      switch(i)
      { 
        case 0 : 
          s[i0] = s1; 
          i0 = 2; 
          s2 = "";  
          i = 1; 
          continue; 
        case 1 : 
          s[i0] = s1; 
          i0 = 3; 
          s2 = "";  
          i = 2; 
          continue; 
        case 2 : 
          s[i0] = s1; 
          strings = s; 
          break; 
        default:
          s[i0] = s1; 
          i0 = 1;  
          s2 = ""; 
          i = 0; 
          continue; 
      } 
      break; 
    } 
  }
}
