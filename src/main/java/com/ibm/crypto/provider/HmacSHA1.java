/*
 * Implements HMAC as a JCE MacSpi over the digest named by strings[5] from provider strings[4],
 * with a 64-byte block. engineInit derives the inner and outer pads from the key. The update
 * methods stream data into the inner hash after first feeding the inner pad. engineDoFinal closes
 * the inner hash and runs it through the outer hash under the outer pad. The digest, pads and
 * ipadPending flag are per-instance state shared by these steps, and doFinal or reset returns it
 * to the start of a message under the same key.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

public final class HmacSHA1 extends MacSpi implements Cloneable
{
  /**
   * Holds the inner hash in progress; it is also used to hash long keys and to compute the outer
   * hash.
   */
  private MessageDigest digest;

  private byte[] ipad;

  private byte[] opad;

  /**
   * Set while the current message has not yet received the inner pad.
   */
  private boolean ipadPending = true;

  private static final int digestLength = 20;
  private static final int blockLength = 64;

  private static final String[] strings;
  
  public HmacSHA1() 
    throws NoSuchAlgorithmException
  {

    try
    {
      // A missing algorithm or provider is turned into an unchecked RuntimeException that keeps
      // only the message text.
      digest = MessageDigest.getInstance(strings[5], strings[4]); 
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new RuntimeException(e.getMessage()); 
    }
    catch (NoSuchProviderException e)
    {
      throw new RuntimeException(e.getMessage()); 
    }

    ipad = new byte[blockLength];
    opad = new byte[blockLength];
    // The class must pass IBMJCE.isVerified, or else the constructor throws SecurityException.
    if(!IBMJCE.isVerified(this.getClass()))
    {
      throw new SecurityException(strings[3]); 
    }
  }

  protected int engineGetMacLength()
  {
    return digest.getDigestLength();
  }

  protected void engineInit(Key key,
                            AlgorithmParameterSpec params)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {

    // No parameters are supported; the key must be a SecretKey whose encoding is non-null and
    // non-empty.
    if (params != null)
      throw new InvalidAlgorithmParameterException(strings[0]); 

    if ((key == null) || !(key instanceof SecretKey))
      throw new InvalidKeyException(strings[2]); 

    byte[] k = key.getEncoded();

    if ((k == null) || (k.length == 0))
      throw new InvalidKeyException(strings[1]); 

    // drop what an earlier key left in the digest
    engineReset();
    // A key longer than 64 bytes is hashed first, so a 100-byte key becomes the digest's output,
    // which is shorter than a block and is zero-padded below.
    if (k.length > blockLength)
    {
      k = digest.digest(k);

    }
    byte[] kplus = null;

    // A 64-byte key is used as is. A 20-byte key is copied into bytes 0 to 19, and bytes 20 to 63
    // are set to zero.
    if (k.length == blockLength)
    {
      kplus = k;
    }
    else 
    {
      kplus = new byte[blockLength];
      System.arraycopy(k, 0, kplus, 0, k.length);

      for (int i = k.length; i < blockLength; ++i)
        kplus[i] = 0;
    }

    // The inner pad XORs every padded key byte with 0x36, and the outer pad XORs it with 0x5c.
    for(int j = 0; j < blockLength; ++j)
    {
      ipad[j] = (byte)(kplus[j] ^ (byte)0x36);
      opad[j] = (byte)(kplus[j] ^ (byte)0x5c);
    }

    // wipe the key material
    for(int i = 0; i < k.length; ++i)
      k[i] = 0;

    // This skips a second wipe when kplus and k are the same array.
    if(kplus != k)
    {
      for(int i = 0; i < kplus.length; ++i)
        kplus[i] = 0;     
    }
    k = null;
    kplus = null; 
  }

  protected void engineUpdate(byte input)
  {
    // The first data of a message is preceded by the inner pad, which the hash requires to come
    // first.
    if (ipadPending)
    {
      digest.update(ipad);
      ipadPending = false;

    }
    digest.update(input);
  }

  protected void engineUpdate(byte[] input, int offset, int len)
  {
    if (ipadPending)
    {
      digest.update(ipad);
      ipadPending = false;

    }
    digest.update(input, offset, len);
  }

  protected byte[] engineDoFinal()
  {
    // An empty message gets the inner pad here, while a started one has its flag reset. Either way
    // the next message starts with the pad pending.
    if(ipadPending)
    {
      digest.update(ipad);
    }
    else
    {
      ipadPending = true;
    }
    // digest() yields the inner hash and resets the digest, so the outer pass hashes opad followed
    // by those inner bytes.
    byte[] out = digest.digest();
    digest.update(opad);

    out = digest.digest(out);
    return out;
  }

  protected void engineReset()
  {
    digest.reset();
    ipadPending = true;
  }

  /**
   * Deep-copies the digest and pads, so the clone and the original can finish the same partial
   * message independently.
   */
  public Object clone()
  {
    HmacSHA1 macClone = null;
    try
    {
      macClone = (HmacSHA1)super.clone();
      macClone.digest = (MessageDigest)digest.clone();
      macClone.ipad = ipad.clone();
      macClone.opad = opad.clone();
      macClone.ipadPending = ipadPending;
      return macClone;
    }
    catch (CloneNotSupportedException e)
    {
    }
    return macClone;
  }
  
  static
  {
    // i moves from -1 through 4, storing the XOR-decoded, interned result in s[0] up to s[5] in
    // order, with the key picked by character index mod 5.
    String[] s = new String[6];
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
            c ^= 0x11; 
            break; 
          case 1:
            c ^= 0x2A; 
            break; 
          case 2:
            c ^= 0x4D; 
            break; 
          case 3:
            c ^= 0x2A; 
            break; 
          default:
            c ^= 0x14; 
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
          i0 = 4; 
          s2 = "";  
          i = 3; 
          continue; 
        case 3 : 
          s[i0] = s1; 
          i0 = 5; 
          s2 = "";  
          i = 4; 
          continue; 
        case 4 : 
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
