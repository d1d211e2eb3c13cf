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
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHA1AndRC2 extends CipherSpi
{
  protected RC2 cipher = null;
  protected byte[] salt = null;

  // Default the Iteration Count to 10
  protected int iterationCount = 10;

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
          arrayOfChar[i] = ((char)(arrayOfChar[i] ^ n));
        }
        decoded[j] = new String(arrayOfChar).intern();
      }
      encodedStrings = decoded;
  }

  public PBEWithSHA1AndRC2()
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    if (!IBMJCE.isVerified(getClass())) {
      throw new SecurityException(
        encodedStrings[3]);
    }
    this.cipher = new RC2(encodedStrings[0], encodedStrings[2]);
  }

  protected void engineSetMode(String paramString)
    throws NoSuchAlgorithmException
  {
    if (paramString != null) {
      if (!paramString.equalsIgnoreCase(encodedStrings[0]))
        throw new NoSuchAlgorithmException(encodedStrings[1] + paramString);
    }
  }

  protected void engineSetPadding(String paramString) throws NoSuchPaddingException
  {
    if (paramString != null) {
      if (!paramString.equalsIgnoreCase(encodedStrings[2]))
        throw new NoSuchPaddingException(
          encodedStrings[17] + paramString);
    }
  }

  protected int engineGetBlockSize()
  {
    return this.cipher.engineGetBlockSize();
  }

  protected int engineGetOutputSize(int paramInt)
  {
    return this.cipher.engineGetOutputSize(paramInt);
  }

  protected byte[] engineGetIV()
  {
    return this.cipher.engineGetIV();
  }

  protected AlgorithmParameters engineGetParameters()
  {
    AlgorithmParameters localAlgorithmParameters = null;
    if (this.salt == null) {
      return null;
    }
    PBEParameterSpec localPBEParameterSpec = new PBEParameterSpec(this.salt, this.iterationCount);

    int i = 0;
    try {
      localAlgorithmParameters = AlgorithmParameters.getInstance(encodedStrings[11], encodedStrings[9]);

      localAlgorithmParameters.init(localPBEParameterSpec);
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
      i = 1;
    }
    catch (InvalidParameterSpecException localInvalidParameterSpecException) {
      throw new RuntimeException(localPBEParameterSpec.getClass() + encodedStrings[10]);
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

    return localAlgorithmParameters;
  }

  protected void engineInit(int paramInt, Key paramKey, SecureRandom paramSecureRandom) throws InvalidKeyException
  {
    if ((paramInt == 2) || (paramInt == 4)) {
      throw new InvalidKeyException(encodedStrings[4]);
    }
    try
    {
      engineInit(paramInt, paramKey, (AlgorithmParameterSpec)null, paramSecureRandom);
    }
    catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException)
    {
      throw new RuntimeException(localInvalidAlgorithmParameterException.getMessage());
    }
  }

  protected void engineInit(int paramInt, Key paramKey, AlgorithmParameterSpec paramAlgorithmParameterSpec, SecureRandom paramSecureRandom) throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (((paramInt == 2) || (paramInt == 4)) && (paramAlgorithmParameterSpec == null)) {
      throw new InvalidAlgorithmParameterException(encodedStrings[4]);
    }

    try
    {
      if ((paramKey == null) || (!paramKey.getAlgorithm().toUpperCase().startsWith(encodedStrings[12]))) {
        throw new InvalidKeyException(
          encodedStrings[16]);
      }

      if (paramAlgorithmParameterSpec == null) {
        this.salt = new byte[8];
        paramSecureRandom.nextBytes(this.salt);
      }
      else if ((paramAlgorithmParameterSpec instanceof PBEParameterSpec)) {
        this.salt = ((PBEParameterSpec)paramAlgorithmParameterSpec).getSalt();
        if (this.salt.length != 8)
          throw new InvalidAlgorithmParameterException(
            encodedStrings[15]);
        if (((PBEParameterSpec)paramAlgorithmParameterSpec).getIterationCount() <= 0)
          throw new InvalidAlgorithmParameterException("Iteration count must be positive");
        this.iterationCount = ((PBEParameterSpec)paramAlgorithmParameterSpec).getIterationCount();
      } else {
        throw new InvalidAlgorithmParameterException(
          encodedStrings[14]);
      }

      byte[] arrayOfByte1 = paramKey.getEncoded();
      byte[] arrayOfByte2 = new byte[arrayOfByte1.length + this.salt.length];
      System.arraycopy(arrayOfByte1, 0, arrayOfByte2, 0, arrayOfByte1.length);
      Arrays.fill(arrayOfByte1, (byte)0);

      System.arraycopy(this.salt, 0, arrayOfByte2, arrayOfByte1.length, this.salt.length);

      MessageDigest localMessageDigest = MessageDigest.getInstance(encodedStrings[13], encodedStrings[9]);
      byte[] arrayOfByte3 = arrayOfByte2;
      for (int i = 0; i < this.iterationCount; i++) {
        localMessageDigest.update(arrayOfByte3);

        arrayOfByte3 = localMessageDigest.digest();
      }

      Arrays.fill(arrayOfByte2, (byte)0);

      RC2SecretKey localSecretKey = new RC2SecretKey(Arrays.copyOf(arrayOfByte3, 8));

      IvParameterSpec localIvParameterSpec = new IvParameterSpec(arrayOfByte3, 8, 8);

      this.cipher.engineInit(paramInt, localSecretKey, localIvParameterSpec, paramSecureRandom);
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
      throw new RuntimeException(localNoSuchAlgorithmException.getMessage());
    } catch (NoSuchProviderException localNoSuchProviderException) {
      throw new RuntimeException(localNoSuchProviderException.getMessage());
    }
  }

  protected void engineInit(int paramInt, Key paramKey, AlgorithmParameters paramAlgorithmParameters, SecureRandom paramSecureRandom)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    PBEParameterSpec localPBEParameterSpec = null;
    if (paramAlgorithmParameters != null) {
      try {
        localPBEParameterSpec = paramAlgorithmParameters.getParameterSpec(PBEParameterSpec.class);
      }
      catch (InvalidParameterSpecException localInvalidParameterSpecException) {
        throw new InvalidAlgorithmParameterException(
          encodedStrings[5]);
      }
    }
    engineInit(paramInt, paramKey, localPBEParameterSpec, paramSecureRandom);
  }

  protected byte[] engineUpdate(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    return this.cipher.engineUpdate(paramArrayOfByte, paramInt1, paramInt2);
  }

  protected int engineUpdate(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws ShortBufferException
  {
    return this.cipher.engineUpdate(paramArrayOfByte1, paramInt1, paramInt2, paramArrayOfByte2, paramInt3);
  }

  protected byte[] engineDoFinal(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws IllegalBlockSizeException, BadPaddingException
  {
    return this.cipher.engineDoFinal(paramArrayOfByte, paramInt1, paramInt2);
  }

  protected int engineDoFinal(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    return this.cipher.engineDoFinal(paramArrayOfByte1, paramInt1, paramInt2, paramArrayOfByte2, paramInt3);
  }

  protected int engineGetKeySize(Key paramKey) throws InvalidKeyException
  {
    return 128;
  }

  protected byte[] engineWrap(Key paramKey) throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] arrayOfByte2 = null;
    try
    {
      byte[] arrayOfByte1 = paramKey.getEncoded();
      if ((arrayOfByte1 == null) || (arrayOfByte1.length == 0)) {
        throw new InvalidKeyException(encodedStrings[6]);
      }
      arrayOfByte2 = engineDoFinal(arrayOfByte1, 0, arrayOfByte1.length);
    }
    catch (BadPaddingException localBadPaddingException)
    {
    }return arrayOfByte2;
  }

  protected Key engineUnwrap(byte[] paramArrayOfByte, String paramString, int paramInt) throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key localKey = null;
    byte[] arrayOfByte = null;
    try
    {
      arrayOfByte = engineDoFinal(paramArrayOfByte, 0, paramArrayOfByte.length);
    }
    catch (BadPaddingException localBadPaddingException)
    {
      throw new InvalidKeyException();
    }
    catch (IllegalBlockSizeException localIllegalBlockSizeException) {
      throw new InvalidKeyException();
    }
    switch (paramInt)
    {
    case 3: 
      localKey = ConstructKeys.createSecretKey(arrayOfByte, paramString);
      break;
    case 1: 
      localKey = ConstructKeys.generatePublicKey(arrayOfByte, paramString);
      break;
    case 2: 
      localKey = ConstructKeys.generatePrivateKey(arrayOfByte, paramString);
    }

    return localKey;
  }
}
