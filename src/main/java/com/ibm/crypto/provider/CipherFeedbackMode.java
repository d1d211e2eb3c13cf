/*
 * Chains an underlying block cipher: each plaintext block is XORed with a feedback register and
 * then encrypted, and the ciphertext becomes the register for the next block. Decryption reverses
 * this, using each ciphertext block as the next register. setUnderlying must run first, because it
 * sets blockSize and allocates the buffers that init, reset, encrypt and decrypt use. Either init
 * loads the IV into the register, and reset restores it so a new message starts from the same IV.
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

class CipherFeedbackMode extends BlockCipher implements FeedbackCipher {
  protected BlockCipher cipher;
  
  protected byte[] feedbackRegister;
  
  protected byte[] block;
  
  protected int blockSize = -1;
  
  private static final String feedbackName;
  
  private byte[] iv = null;
  
  @Override
  public String getFeedback() {
    return feedbackName;
  }
  
  void setUnderlying(BlockCipher blockCipher)
    throws NoSuchAlgorithmException
  {
    // The assignment inside the condition stores blockSize before the check. A cipher reporting a
    // size of zero or less still overwrites the field, the exception is thrown, and cipher keeps
    // its earlier value.
    if (blockCipher != null && (this.blockSize = blockCipher.getBlockSize()) > 0) {
      this.cipher = blockCipher;
      this.block = new byte[this.blockSize];
      this.feedbackRegister = new byte[this.blockSize];
      return;
    } 
    throw new NoSuchAlgorithmException(stringTable[3]);
  }
  
  @Override
  int getBlockSize() {
    return this.blockSize;
  }
  
  @Override
  public byte[] getIV() {
    return this.iv;
  }
  
  @Override
  void init(Key key) throws InvalidKeyException {
    this.cipher.init(key);
    // The named SecureRandom algorithm is tried first, with the platform default used if that
    // lookup fails. Either way a fresh blockSize-byte IV is drawn, and getIV later returns this
    // same array.
    SecureRandom secureRandom = null;
    try {
      secureRandom = SecureRandom.getInstance(stringTable[2]);
    } catch (NoSuchAlgorithmException e) {
      secureRandom = new SecureRandom();
    } 
    this.iv = new byte[this.blockSize];
    secureRandom.nextBytes(this.iv);
    System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);
  }
  
  @Override
  void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
    this.cipher.init(key);
    if (params == null || !(params instanceof IvParameterSpec)) {
      throw new InvalidAlgorithmParameterException(stringTable[1]);
    } 
    this.iv = ((IvParameterSpec)params).getIV();
    // Only an IV of exactly 8 bytes is accepted, and the copy below then moves blockSize bytes of
    // it into the register.
    if (this.iv == null || this.iv.length != 8)
      throw new InvalidAlgorithmParameterException(stringTable[0]); 
    System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);
  }
  
  @Override
  public void reset() {
    System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);
  }
  
  @Override
  void encrypt(byte[] input, int inputOffset, int length, byte[] output, int outputOffset) throws IllegalBlockSizeException {
    // The loop expects length to be a multiple of blockSize. With blockSize 8 and length 16 it
    // runs twice, at offsets +0 and +8, and each ciphertext block is read back from output into
    // the register so it chains into the next block. A ChainedBlockCipher instead gets the whole
    // range and the register in one cryptBlocks call.
    int end = inputOffset + length;
    if (!(this.cipher instanceof ChainedBlockCipher)) {
      while (inputOffset < end) {
        for (int b = 0; b < this.blockSize; b++)
          this.block[b] = (byte)(input[b + inputOffset] ^ this.feedbackRegister[b]); 
        this.cipher.encrypt(this.block, 0, this.blockSize, output, outputOffset);
        System.arraycopy(output, outputOffset, this.feedbackRegister, 0, this.blockSize);
        inputOffset += this.blockSize;
        outputOffset += this.blockSize;
      } 
    } else {
      ((ChainedBlockCipher)this.cipher).cryptBlocks(true, input, inputOffset, length, output, outputOffset, this.feedbackRegister);
    } 
  }
  
  @Override
  void decrypt(byte[] input, int inputOffset, int length, byte[] output, int outputOffset) throws IllegalBlockSizeException {
    // inputCopy stays null unless the ranges overlap as tested below. For example, input == output
    // with inputOffset 4, outputOffset 0 and blockSize 8 gives a gap of 4 < 8, so a clone is taken
    // and the register is refilled from it instead.
    byte[] inputCopy = null;
    int end = inputOffset + length;
    // In-place decryption overwrites ciphertext that is still needed as feedback
    if (input == output && inputOffset >= outputOffset && inputOffset - outputOffset < this.blockSize)
      inputCopy = input.clone(); 
    if (!(this.cipher instanceof ChainedBlockCipher)) {
      while (inputOffset < end) {
        this.cipher.decrypt(input, inputOffset, this.blockSize, this.block, 0);
        for (int b = 0; b < this.blockSize; b++)
          output[b + outputOffset] = (byte)(this.block[b] ^ this.feedbackRegister[b]); 
        if (inputCopy == null) {
          System.arraycopy(input, inputOffset, this.feedbackRegister, 0, this.blockSize);
        } else {
          System.arraycopy(inputCopy, inputOffset, this.feedbackRegister, 0, this.blockSize);
        } 
        inputOffset += this.blockSize;
        outputOffset += this.blockSize;
      } 
    } else {
      ((ChainedBlockCipher)this.cipher).cryptBlocks(false, input, inputOffset, length, output, outputOffset, this.feedbackRegister);
    } 
  }
  
  private static final String[] stringTable;
  
  // String constants are kept encoded and decoded once when the class loads
  static {
    feedbackName = decode("");
    stringTable = new String[4];
    stringTable[0] = decode("");
    stringTable[1] = decode("");
    stringTable[2] = decode("");
    stringTable[3] = decode("");
  }
  
  /**
   * Each character is XORed with one of five fixed keys chosen by its index mod 5, so indices 0, 5
   * and 10 share the first key. The result is interned so equal constants share one String.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 89;
          break;
        case 1:
          key = 110;
          break;
        case 2:
          key = 18;
          break;
        case 3:
          key = 94;
          break;
        default:
          key = 106;
          break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
