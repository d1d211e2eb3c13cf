/*
 * Runs cipher block chaining on top of a wrapped block cipher: each plaintext block is XORed with
 * the previous ciphertext block (the IV for the first block) before encryption, and decryption
 * reverses the steps. setUnderlying must run first to fix the block size and allocate buffers. One
 * of the init methods then sets the key and the IV. chainBlock carries across encrypt and decrypt
 * calls, so consecutive calls continue one stream until reset rewinds it to the IV. When the
 * wrapped cipher is a ChainedBlockCipher, whole runs are handed to its cryptBlocks together with
 * the same chainBlock.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class ChainedCipherMode extends BlockCipher
  implements FeedbackCipher
{
  private static final String feedbackName;
  /**
   * Stays -1 until setUnderlying takes the wrapped cipher's block size.
   */
  protected int blockSize = -1;
  protected BlockCipher cipher;
  /**
   * Holds the last ciphertext block and is updated in place after every block, so state carries
   * across calls.
   */
  protected byte[] chainBlock;
  /**
   * Kept so that reset can restore chainBlock; it is null until an init method runs.
   */
  private byte[] iv = null;

  /**
   * Scratch block holding the XORed plaintext before encryption and the raw decryption output
   * before the XOR.
   */
  private byte[] tempBlock;

  private static final String[] strings;

  @Override
  public String getFeedback()
  {
    return feedbackName;
  }

  /**
   * Must be called before init, encrypt or decrypt, since it sets blockSize and allocates both
   * work buffers; a null cipher or a non-positive block size is rejected.
   */
  void setUnderlying(BlockCipher underlying) throws NoSuchAlgorithmException
  {
    if ((underlying == null) || ((this.blockSize = underlying.getBlockSize()) <= 0))
    {
      throw new NoSuchAlgorithmException(strings[5]);
    }

    this.cipher = underlying;
    this.tempBlock = new byte[this.blockSize];
    this.chainBlock = new byte[this.blockSize];
  }

  @Override
  int getBlockSize()
  {
    return this.blockSize;
  }

  @Override
  public byte[] getIV()
  {
    return this.iv;
  }

  /**
   * Draws a fresh random IV from a named SecureRandom algorithm, or from the default one if that
   * is unavailable. getIV exposes it so the decrypting side can receive it.
   */
  @Override
  void init(Key key) throws InvalidKeyException
  {
    this.cipher.init(key);

    SecureRandom random = null;
    try
    {
      random = SecureRandom.getInstance(strings[4]);
    } catch (NoSuchAlgorithmException e) {
      random = new SecureRandom();
    }

    this.iv = new byte[this.blockSize];
    random.nextBytes(this.iv);

    System.arraycopy(this.iv, 0, this.chainBlock, 0, this.blockSize);
  }

  @Override
  void init(Key key, AlgorithmParameterSpec spec)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // The IV must be 8 or 16 bytes long and match the block size; for example, a 16-byte IV with
    // an 8-byte block cipher is rejected.
    if ((spec != null) && ((spec instanceof IvParameterSpec)))
    {
      this.iv = ((IvParameterSpec)spec).getIV();
      if ((this.iv == null) || ((this.iv.length != 8) && (this.iv.length != 16)) || (this.iv.length != this.blockSize))
      {
        throw new InvalidAlgorithmParameterException(strings[0] + this.blockSize + strings[1]);
      }

      System.arraycopy(this.iv, 0, this.chainBlock, 0, this.blockSize);
      this.cipher.init(key);
    }
    else if ((spec != null) && ((spec instanceof RC5ParameterSpec)))
    {
      // For RC5 and RC2 the IV must be 8 bytes, and the whole spec is passed on so the wrapped
      // cipher can read its own parameters.
      this.iv = ((RC5ParameterSpec)spec).getIV();
      if ((this.iv == null) || (this.iv.length != 8))
      {
        throw new InvalidAlgorithmParameterException(strings[2]);
      }

      System.arraycopy(this.iv, 0, this.chainBlock, 0, this.blockSize);
      this.cipher.init(key, spec);
    }
    else if ((spec != null) && ((spec instanceof RC2ParameterSpec)))
    {
      this.iv = ((RC2ParameterSpec)spec).getIV();
      if ((this.iv == null) || (this.iv.length != 8))
      {
        throw new InvalidAlgorithmParameterException(strings[2]);
      }

      System.arraycopy(this.iv, 0, this.chainBlock, 0, this.blockSize);
      this.cipher.init(key, spec);
    }
    else
    {
      // A null spec or any other spec type is rejected, so init(key, null) always throws.
      throw new InvalidAlgorithmParameterException(strings[3]);
    }
  }

  @Override
  public void reset()
  {
    System.arraycopy(this.iv, 0, this.chainBlock, 0, this.blockSize);
  }

  @Override
  void encrypt(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
    throws IllegalBlockSizeException
  {
    // The loop assumes length is a multiple of blockSize; with blockSize 8 and length 16 it makes
    // two passes.
    int end = inputOffset + length;
    if (!(this.cipher instanceof ChainedBlockCipher))
    {
      while (inputOffset < end)
      {
        for (int j = 0; j < this.blockSize; j++) {
          this.tempBlock[j] = ((byte)(input[(inputOffset + j)] ^ this.chainBlock[j]));
        }

        this.cipher.encrypt(this.tempBlock, 0, this.blockSize, output, outputOffset);

        // The fresh ciphertext becomes the chaining value for the next block, or for the next
        // call.
        System.arraycopy(output, outputOffset, this.chainBlock, 0, this.blockSize);

        inputOffset += this.blockSize;
        outputOffset += this.blockSize;
      }
    }
    else ((ChainedBlockCipher)this.cipher).cryptBlocks(true, input, inputOffset, length, output, outputOffset, this.chainBlock);
  }

  @Override
  void decrypt(byte[] input, int inputOffset, int length, byte[] output, int outputOffset) throws IllegalBlockSizeException
  {
    // Decrypts each block into tempBlock before XORing, so the wrapped cipher reads the input
    // before any output is written.
    byte[] inputCopy = null;
    int end = inputOffset + length;
    // Overlapping in-place buffers: keep the original ciphertext for chaining.
    if ((input == output) && (inputOffset >= outputOffset) && (inputOffset - outputOffset < this.blockSize))
    {
      // Example: with a block size of 8, an input offset of 4 and an output offset of 0, writing
      // output bytes 0 to 7 would overwrite input bytes 4 to 7 before they are saved as the
      // chaining value.
      inputCopy = input.clone();
    }
    if (!(this.cipher instanceof ChainedBlockCipher))
    {
      while (inputOffset < end)
      {
        this.cipher.decrypt(input, inputOffset, this.blockSize, this.tempBlock, 0);

        for (int j = 0; j < this.blockSize; j++) {
          output[(outputOffset + j)] = ((byte)(this.tempBlock[j] ^ this.chainBlock[j]));
        }

        if (inputCopy == null)
          System.arraycopy(input, inputOffset, this.chainBlock, 0, this.blockSize);
        else {
          System.arraycopy(inputCopy, inputOffset, this.chainBlock, 0, this.blockSize);
        }
        inputOffset += this.blockSize;
        outputOffset += this.blockSize;
      }
    }
    else ((ChainedBlockCipher)this.cipher).cryptBlocks(false, input, inputOffset, length, output, outputOffset, this.chainBlock);
  }

  /**
   * The first pass (j = 5) stores the feedback name. The default case then stores slot 0 of
   * decoded, and cases 0 to 4 store slots 1 to 5 in order, with case 4 ending the loop.
   */
  static
  {
    String[] decoded = new String[6];
    String[] target = decoded;
    int i = 0;
    String encoded = "";
    int j = 5;
    String feedback = null;
    boolean done = false;
    while (!done)
    {
      int k = j;
      char[] chars = encoded.toCharArray();
      for (int m = 0; m < chars.length; m++) {
        chars[m] = ((char)(chars[m] ^ (new char[] { '\n', 'j', 'P', 'Q', 'x' })[(m % 5)]));
      }
      String value = new String(chars).intern();
      switch (k)
      {
      case 0:
        target[i] = value;
        target = decoded;
        i = 2;
        encoded = "";
        j = 1;
        break;
      case 1:
        target[i] = value;
        target = decoded;
        i = 3;
        encoded = "";
        j = 2;
        break;
      case 2:
        target[i] = value;
        target = decoded;
        i = 4;
        encoded = "";
        j = 3;
        break;
      case 3:
        target[i] = value;
        target = decoded;
        i = 5;
        encoded = "";
        j = 4;
        break;
      case 4:
        target[i] = value;
        done = true;
        break;
      case 5:
        feedback = value;
        encoded = "";
        j = -1;
        break;
      default:
        target[i] = value;
        target = decoded;
        i = 1;
        encoded = "";
        j = 0;
      }
    }
    feedbackName = feedback;
    strings = decoded;
  }
}
