/*
 * Implements a password-based cipher. A digest is iterated over the password bytes followed by a
 * salt, and the result is split into an 8-byte RC2 key and an 8-byte IV. All block work is
 * delegated to a single RC2 instance that engineInit configures. Every engineInit overload ends in
 * the AlgorithmParameterSpec variant, which stores the salt and iteration count in fields so
 * engineGetParameters can report them back. Wrap and unwrap reuse engineDoFinal, and unwrap
 * rebuilds the key with ConstructKeys.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHA1AndRC2 extends CipherSpi
{
  /**
   * Receives every block, padding, update and doFinal call. It is created in the constructor and
   * only becomes usable once engineInit has passed it a derived key and IV.
   */
  protected RC2 cipher = null;
  /**
   * Stays null until engineInit runs, and engineGetParameters treats null as having no parameters
   * to report.
   */
  protected byte[] salt = null;

  // Default the Iteration Count to 10
  protected int iterationCount = 10;

  /**
   * Message strings are looked up by index, and the same index always yields the same interned
   * string.
   */
  private static final String[] encodedStrings;
 
  static
  {
      // Each entry is XOR-decoded with a repeating five-value key
      String[] arrayOfString = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
      String[] decoded = new String[arrayOfString.length];
      for (int j = 0; j < arrayOfString.length; j++)
      {
        char[] arrayOfChar = arrayOfString[j].toCharArray();
        for (int i = 0; i < arrayOfChar.length; i++)
        {
          int n;
          // Position i picks its key value by i % 5, so positions 0, 5 and 10 share one value, and
          // position 7 uses the same value as position 2.
          switch (i % 5)
          {
          case 0: 
            n = 8;
            break;
          case 1: 
            n = 55;
            break;
          case 2: 
            n = 70;
            break;
          case 3: 
            n = 114;
            break;
          default: 
            n = 104;
            break;
          }
          // XOR with the same value is its own inverse, so applying this loop again to a decoded
          // entry would restore the stored form.
          arrayOfChar[i] = ((char)(arrayOfChar[i] ^ n));
        }
        decoded[j] = new String(arrayOfChar).intern();
      }
      encodedStrings = decoded;
  }

  public PBEWithSHA1AndRC2()
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    // Construction fails unless the provider verifies this class, and no RC2 instance is created
    // in that case.
    if (!IBMJCE.isVerified(getClass())) {
      throw new SecurityException(
        encodedStrings[3]);
    }
    // Mode and padding come from table entries 0 and 2, the same entries engineSetMode and
    // engineSetPadding accept, so the only configuration allowed is the one built here.
    this.cipher = new RC2(encodedStrings[0], encodedStrings[2]);
  }

  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    if (mode != null) {
      // A null mode is accepted and changes nothing, and the comparison ignores case.
      if (!mode.equalsIgnoreCase(encodedStrings[0]))
        throw new NoSuchAlgorithmException(encodedStrings[1] + mode);
    }
  }

  protected void engineSetPadding(String padding) throws NoSuchPaddingException
  {
    if (padding != null) {
      if (!padding.equalsIgnoreCase(encodedStrings[2]))
        throw new NoSuchPaddingException(
          encodedStrings[17] + padding);
    }
  }

  protected int engineGetBlockSize()
  {
    return this.cipher.engineGetBlockSize();
  }

  protected int engineGetOutputSize(int inputLen)
  {
    return this.cipher.engineGetOutputSize(inputLen);
  }

  protected byte[] engineGetIV()
  {
    return this.cipher.engineGetIV();
  }

  protected AlgorithmParameters engineGetParameters()
  {
    AlgorithmParameters params = null;
    // Before any engineInit there is no salt, so there are no parameters to report.
    if (this.salt == null) {
      return null;
    }
    PBEParameterSpec pbeSpec = new PBEParameterSpec(this.salt, this.iterationCount);

    int i = 0;
    try {
      params = AlgorithmParameters.getInstance(encodedStrings[11], encodedStrings[9]);

      params.init(pbeSpec);
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
      // Records the missing algorithm so the RuntimeException is thrown after the try block rather
      // than inside the handler.
      i = 1;
    }
    catch (InvalidParameterSpecException localInvalidParameterSpecException) {
      throw new RuntimeException(pbeSpec.getClass() + encodedStrings[10]);
    }
    catch (NoSuchProviderException localNoSuchProviderException)
    {
      throw new RuntimeException(
        encodedStrings[8]);
    }

    if (i != 0) {
      throw new RuntimeException(
        encodedStrings[7]);
    }

    return params;
  }

  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
  {
    // Decryption cannot rebuild the key without the salt and count used for encryption, so this
    // overload, which has no parameters, refuses it.
    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
      throw new InvalidKeyException(encodedStrings[4]);
    }
    try
    {
      engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
    }
    catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException)
    {
      throw new RuntimeException(localInvalidAlgorithmParameterException.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) && (params == null)) {
      throw new InvalidAlgorithmParameterException(encodedStrings[4]);
    }

    try
    {
      // The key algorithm is upper-cased before the prefix test, so a key algorithm that differs
      // only in letter case is accepted.
      if ((key == null) || (!key.getAlgorithm().toUpperCase().startsWith(encodedStrings[12]))) {
        throw new InvalidKeyException(
          encodedStrings[16]);
      }

      // With no spec, a fresh 8-byte salt is drawn from random and the iteration count keeps its
      // current field value. The default is 10.
      if (params == null) {
        this.salt = new byte[8];
        random.nextBytes(this.salt);
      }
      else if ((params instanceof PBEParameterSpec)) {
        this.salt = ((PBEParameterSpec)params).getSalt();
        if (this.salt.length != 8)
          throw new InvalidAlgorithmParameterException(
            encodedStrings[15]);
        if (((PBEParameterSpec)params).getIterationCount() <= 0)
          throw new InvalidAlgorithmParameterException("Iteration count must be positive");
        this.iterationCount = ((PBEParameterSpec)params).getIterationCount();
      } else {
        throw new InvalidAlgorithmParameterException(
          encodedStrings[14]);
      }

      // Builds password followed by salt, so a 5-byte password gives a 13-byte buffer with the
      // salt at offsets 5 to 12. The password copy is zeroed once it has been copied in.
      byte[] password = key.getEncoded();
      byte[] passwordAndSalt = new byte[password.length + this.salt.length];
      System.arraycopy(password, 0, passwordAndSalt, 0, password.length);
      Arrays.fill(password, (byte)0);

      System.arraycopy(this.salt, 0, passwordAndSalt, password.length, this.salt.length);

      MessageDigest digest = MessageDigest.getInstance(encodedStrings[13], encodedStrings[9]);
      byte[] derived = passwordAndSalt;
      // digest() resets the digest, so each round hashes only the previous output. With a count of
      // 2, D1 is the hash of password plus salt and D2 is the hash of D1, and D2 is used.
      for (int i = 0; i < this.iterationCount; i++) {
        digest.update(derived);

        derived = digest.digest();
      }

      Arrays.fill(passwordAndSalt, (byte)0);

      // Bytes 0 to 7 of the final hash become the key and bytes 8 to 15 become the IV, so the
      // digest output must be at least 16 bytes long.
      RC2SecretKey rc2Key = new RC2SecretKey(Arrays.copyOf(derived, 8));

      IvParameterSpec ivSpec = new IvParameterSpec(derived, 8, 8);

      this.cipher.engineInit(opmode, rc2Key, ivSpec, random);
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
      throw new RuntimeException(localNoSuchAlgorithmException.getMessage());
    } catch (NoSuchProviderException localNoSuchProviderException) {
      throw new RuntimeException(localNoSuchProviderException.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    PBEParameterSpec pbeSpec = null;
    if (params != null) {
      try {
        pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
      }
      catch (InvalidParameterSpecException localInvalidParameterSpecException) {
        throw new InvalidAlgorithmParameterException(
          encodedStrings[5]);
      }
    }
    // A null params object passes a null spec, which leads to a random salt when encrypting and to
    // rejection when decrypting.
    engineInit(opmode, key, pbeSpec, random);
  }

  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
    return this.cipher.engineUpdate(input, inputOffset, inputLen);
  }

  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException
  {
    return this.cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
  }

  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    return this.cipher.engineDoFinal(input, inputOffset, inputLen);
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    return this.cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
  }

  protected int engineGetKeySize(Key key) throws InvalidKeyException
  {
    // Reports the same size whatever key is given.
    return 128;
  }

  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] wrapped = null;
    try
    {
      byte[] encoded = key.getEncoded();
      // A key without an encoding cannot be wrapped, because the encoded bytes are what gets
      // encrypted.
      if ((encoded == null) || (encoded.length == 0)) {
        throw new InvalidKeyException(encodedStrings[6]);
      }
      wrapped = engineDoFinal(encoded, 0, encoded.length);
    }
    catch (BadPaddingException localBadPaddingException)
    {
    }return wrapped;
  }

  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key key = null;
    byte[] encoded = null;
    try
    {
      // Unwrapping decrypts with the state set by engineInit, and padding or block-size failures
      // are reported as InvalidKeyException.
      encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    }
    catch (BadPaddingException localBadPaddingException)
    {
      throw new InvalidKeyException();
    }
    catch (IllegalBlockSizeException localIllegalBlockSizeException) {
      throw new InvalidKeyException();
    }
    // A type other than secret, public or private leaves key null, so null is returned.
    switch (wrappedKeyType)
    {
    case Cipher.SECRET_KEY: 
      key = ConstructKeys.createSecretKey(encoded, wrappedKeyAlgorithm);
      break;
    case Cipher.PUBLIC_KEY: 
      key = ConstructKeys.generatePublicKey(encoded, wrappedKeyAlgorithm);
      break;
    case Cipher.PRIVATE_KEY: 
      key = ConstructKeys.generatePrivateKey(encoded, wrappedKeyAlgorithm);
    }

    return key;
  }
}
