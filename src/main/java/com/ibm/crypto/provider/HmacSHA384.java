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

public final class HmacSHA384 extends MacSpi implements Cloneable
{        
    private MessageDigest digest;
    private byte[] innerPad;
    private byte[] outerPad;
    private boolean innerPadPending = true;

  private static final String[] lookupStrings = {
        "".intern(), //0
	"".intern(), //1
        "".intern(), //2
 	"".intern(), //3
        "".intern(), //4
 	"".intern(), //5
    };

    // Block size for SHA-384
    private static final int blockSize = 128;
        
  /** 
   * Creates the digest and checks that this class is authorized for use.
   */
  public HmacSHA384() throws NoSuchAlgorithmException {

    try {
        digest = MessageDigest.getInstance(lookupStrings[3], lookupStrings[4]);
    }
    catch  (NoSuchAlgorithmException e)
      { throw new RuntimeException (e.getMessage()); }
    catch (NoSuchProviderException e)
     {  throw new RuntimeException (e.getMessage()); }

    // Allocate pad buffers
    innerPad = new byte[blockSize];
    outerPad = new byte[blockSize];

   if ( !IBMJCE.isVerified(this.getClass()) )
      throw new SecurityException( lookupStrings[5] );
 }

  protected int engineGetMacLength() {
    return digest.getDigestLength();
  }

  /*
   * Information from RFC 2104, method H(k) to be used if the key is too long (greater than blockSize)
   * H - One way hash function
   * K - secret key
   *
   * 1. Apply H to input bytes of the key k, producing tk (temp key)
   * 2. Append to tk 0's to create output of blocksize
   * 3. Return tk
   */


  protected void engineInit(Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (params != null)
      throw new InvalidAlgorithmParameterException(lookupStrings[2]);

    if ((key == null) || !(key instanceof SecretKey) )
      throw new InvalidKeyException(lookupStrings[0]);
    
    byte[] inputKey = key.getEncoded();
    if ((inputKey == null) || (inputKey.length == 0) )
      throw new InvalidKeyException(lookupStrings[1]);

    byte[] paddedKey = null;

    // Drop what an earlier key left in the digest
    engineReset();

    // If necessary, reduce key length using hash function
    if (inputKey.length > blockSize)
      inputKey = digest.digest(inputKey);

    // Key sizes smaller than blocklength will be padded out below

    if (inputKey.length == blockSize) {

      // The key already has the exact size, so no padding is needed.
      paddedKey = inputKey;
    }
    else {
     
      // Create new temp array of required blockSize
     	paddedKey = new byte[blockSize];

       // Copy the key material into this new byte array
       System.arraycopy(inputKey,0,paddedKey,0,inputKey.length);
     
       // Zero-pad the rest of the block
      for (int j = inputKey.length; j < blockSize; ++j)
        paddedKey[j] = 0x00;
   
    }

    // XOR with 0x36 and store in innerPad
    for (int j = 0; j < blockSize; j++)
       innerPad[j] = (byte) (paddedKey[j] ^ 0x36);

    // XOR with 0x5C and store in outerPad
    for (int j = 0; j < blockSize; j++)
        outerPad[j] = (byte) (paddedKey[j] ^ 0x5C);

    // Zero out array for safety
    for (int j = 0; j < inputKey.length; j++)
        inputKey[j] = 0;

    if (paddedKey != inputKey) {
        for (int j = 0; j < paddedKey.length; ++j) {
            paddedKey[j] = 0;
        }
    }
    inputKey = null;
    paddedKey = null;

  }

  protected void engineUpdate(byte input) {
      // Pass through padded input to finish step 1
      if (innerPadPending) {
          digest.update(innerPad);
          innerPadPending = false;
      }

      digest.update(input);
  }

  protected void engineUpdate(byte[] input, int offset, int len) {
      // Pass through padded input to finish step 1
      if (innerPadPending) {
          digest.update(innerPad);
          innerPadPending = false;
      }

      digest.update(input, offset, len);

  }

  protected byte[] engineDoFinal() {

  /*
    Step 1: append zeros to end of K to create B byte string
    (ex. if K is of length 20 bytes and B=64, then K will be
    appended with 44 0x00 bytes)

    Step 2: XOR (bitwise Exclusive-OR) the B byte string computed in
    step 1 with istep (0x36 repeated B times)

    Step 3: Append the stream of data 'text' to
    the B byte string resulting from step 2

    Step 4: Apply H to the stream generated in step 3

    Step 5: XOR (bitwise Exclusive-OR) the B byte string computed in
    step 1 with ostep (0x5C repeated B times)

    Step 6: Append the H result from step 4 to the B byte string
    resulting from step 5

    Step 7: Apply H to the stream generated in step 6 and output
    the result
  */




    // pad inner if pending
    if (innerPadPending)
        digest.update(innerPad);
    else
      innerPadPending = true;

    byte[] innerHash = digest.digest();

    // process outerpad
    digest.update(outerPad);

    // Run step 7
    return digest.digest(innerHash);
  }

  protected void engineReset() {
    digest.reset();
    innerPadPending = true;

  }

  public Object clone() {
    HmacSHA384 macSha=null;
    try {
      macSha = (HmacSHA384) super.clone();
      macSha.digest = (MessageDigest) digest.clone();
      macSha.innerPad = innerPad.clone();
      macSha.outerPad = outerPad.clone();
      macSha.innerPadPending = innerPadPending;
    } catch (CloneNotSupportedException ignore) {}
    return macSha;
  }
}
