/*
 * Implements triple-DES as a JCE CipherSpi. The constructors or engineSetMode pick a BlockCipher
 * mode object built around one shared CipherCore, and engineSetPadding picks a Padding object or
 * none. engineInit clears the buffered state, gives the mode its key and IV, and sets the core's
 * direction. engineUpdate ciphers only whole units and keeps the leftover bytes in buffer;
 * engineDoFinal ciphers that leftover with the last input, pads or unpads it, then resets the
 * state for the next message. engineWrap and engineUnwrap run engineDoFinal over a key's encoded
 * bytes.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public final class DESedeCipher
  extends CipherSpi
  implements CipherVariant
{
  /**
   * Input not yet ciphered, carried between update calls; the constructors size it to two 8-byte
   * blocks.
   */
  private byte buffer[] = null;
  /**
   * Unit in bytes that update works in: 8 for block modes, or the feedback size set for CFB and
   * OFB (16 bits gives 2).
   */
  private int blockSize = 0;
  private int bufferLength = 0;
  /**
   * Bytes held back on every update. CTS sets it to 9, so at least 9 bytes are always left in
   * buffer for engineDoFinal; it is 0 otherwise.
   */
  private int holdback = 0;
  /**
   * Bytes still needed to finish the current 8-byte unit when blockSize is below 8; output sizing
   * and final padding read it, and init and doFinal reset it to 8.
   */
  private int remaining = 8;

  /**
   * A null value means no padding is applied or removed.
   */
  private Padding padding = null;

  private BlockCipher mode = null;
  protected int modeId;
  private boolean decrypting = false;
  protected static final int MODE_ECB = 0;
  protected static final int MODE_CBC = 1;
  protected static final int MODE_CFB = 2;
  protected static final int MODE_OFB = 3;
  protected static final int MODE_PCBC = 4;
  protected static final int MODE_CFB64 = 5;
  private static final int MODE_CTS = 6;
  /**
   * The single cipher primitive that every mode object is built on; setEncryption picks its
   * direction.
   */
  protected CipherCore core;
  /**
   * Filled once by the static block below.
   */
  private static final String[] strings;

  public DESedeCipher()
  {
    // Construction fails with SecurityException when the class fails the provider's isVerified
    // check.
    if (!IBMJCE.isVerified(getClass()))
      throw new SecurityException(strings[11]);
    try {
      initCore();

      this.blockSize = 8;
      this.buffer = new byte[this.blockSize * 2];
      this.modeId = MODE_ECB;
      ECBMode mode = new ECBMode();
      mode.setUnderlying(this.core);
      this.mode = mode;
      this.padding = new PKCS5Padder();
    }
    catch (NoSuchAlgorithmException e)
    {
    }
  }

  /**
   * The mode is set before the padding, so engineSetPadding can reject a padding that clashes with
   * the chosen mode. A name equal to strings[18] goes straight to ECB, and any other name goes
   * through engineSetMode.
   */
  public DESedeCipher(String mode, String padding)
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    if (!IBMJCE.isVerified(getClass()))
      throw new SecurityException(strings[11]);
    initCore();

    this.blockSize = 8;
    this.buffer = new byte[this.blockSize * 2];

    if (mode.equalsIgnoreCase(strings[18])) {
      this.modeId = MODE_ECB;
      ECBMode m = new ECBMode();
      m.setUnderlying(this.core);
      this.mode = m;
    }
    else {
      engineSetMode(mode);
    }

    if (padding.equalsIgnoreCase(strings[2]))
      this.padding = new PKCS5Padder();
    else
      engineSetPadding(padding);
  }

  /**
   * Overridable factory; it must run before any mode is built, because each mode is handed
   * this.core.
   */
  protected void initCore()
  {
    this.core = new CipherCore();
  }

  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    if (mode == null) {
      throw new NoSuchAlgorithmException(strings[23]);
    }

    // Names are matched upper-cased with the English locale, so the result doesn't depend on the
    // default locale's case rules.
    String upper = mode.toUpperCase(Locale.ENGLISH);

    // This name leaves the current mode object and modeId as they are.
    if (upper.equals(strings[18]))
    {
      return;
    }if (upper.equals(strings[19])) {
      this.modeId = MODE_CBC;
      ChainedCipherMode m = new ChainedCipherMode();
      m.setUnderlying(this.core);
      this.mode = m;
    }
    else if (upper.equals(strings[8])) {
      this.modeId = MODE_CTS;
      this.mode = new CTSMode(this.core);

      // CTS takes no padding; the 9-byte holdback keeps the last bytes out of update for the final
      // call.
      this.holdback = 9;
      this.padding = null;
    }
    else if (upper.startsWith(strings[22])) {
      this.modeId = MODE_CFB;
      // The name is a prefix plus an optional bit count, which becomes blockSize in bytes.
      this.blockSize = parseFeedbackSize(mode, strings[22].length(), 8);
      CipherFeedbackMode2 m = new CipherFeedbackMode2(this.blockSize);
      m.setUnderlying(this.core);
      this.mode = m;
    }
    else if (upper.startsWith(strings[24])) {
      this.modeId = MODE_OFB;
      this.blockSize = parseFeedbackSize(mode, strings[24].length(), 8);
      OFBMode m = new OFBMode(this.blockSize);
      m.setUnderlying(this.core);
      this.mode = m;
    }
    else if (upper.equals(strings[25])) {
      this.modeId = MODE_PCBC;
      PCBCMode m = new PCBCMode();
      m.setUnderlying(this.core);
      this.mode = m;
    }
    else if (upper.equals(strings[4])) {
      this.modeId = MODE_CFB64;
      CFB64Mode m = new CFB64Mode();
      m.setUnderlying(this.core);
      this.mode = m;
    } else {
      throw new NoSuchAlgorithmException(strings[21] + mode + strings[20]);
    }
  }

  /**
   * Reads the digits after offset as a bit count and returns bytes, so a suffix of 16 gives 2 and
   * no suffix gives defaultSize. Text that isn't a number, a count that isn't a multiple of 8, or
   * one above defaultSize bytes raises NoSuchAlgorithmException.
   */
  private static int parseFeedbackSize(String mode, int offset, int defaultSize)
    throws NoSuchAlgorithmException
  {
    int size = defaultSize;
    if (mode.length() > offset) {
      int param;
      try {
        param = Integer.valueOf(mode.substring(offset)).intValue();
        // Shifting right by 3 divides the bit count by 8.
        size = param >> 3;
      }
      catch (NumberFormatException e)
      {
        throw new NoSuchAlgorithmException(strings[10] + mode + strings[1]);
      }

      if ((param % 8 != 0) || (size > defaultSize)) {
        throw new NoSuchAlgorithmException(strings[9] + mode);
      }
    }
    return size;
  }

  /**
   * strings[0] clears padding, strings[5] selects ISO10126 with an 8-byte block, and strings[2]
   * selects PKCS5. PKCS5 is refused for CFB64 and CTS, and padding is cleared before that
   * exception is thrown.
   */
  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
  {
    if (padding == null) {
      throw new NoSuchPaddingException(strings[7]);
    }

    if (padding.equalsIgnoreCase(strings[0])) {
      this.padding = null;
    } else {
      if (padding.equalsIgnoreCase(strings[5])) {
        this.padding = new ISO10126Padder(8);
      }
      else
      {
        if (padding.equalsIgnoreCase(strings[2])) {
          if ((this.mode != null) && ((this.modeId == MODE_CFB64) || (this.modeId == MODE_CTS)))
          {
            this.padding = null;
            throw new NoSuchPaddingException((this.modeId == MODE_CFB64 ? strings[4] : strings[8]) + strings[3]);
          }
          this.padding = new PKCS5Padder();
        }
        else
          throw new NoSuchPaddingException(strings[6] + padding + strings[1]);
      }
    }
  }

  /**
   * Always 8, even when a CFB or OFB feedback size is smaller.
   */
  protected int engineGetBlockSize()
  {
    return 8;
  }

  /**
   * Without padding, or when decrypting, the result is the buffered bytes plus the new input. With
   * a sub-block feedback size it rounds up to finish the 8-byte unit: remaining 8 and total 10
   * give 10+8-(2%8)=16, and total 3 gives 8. Otherwise it adds whatever padLength reports for the
   * total.
   */
  protected int engineGetOutputSize(int inputLen)
  {
    int total = this.bufferLength + inputLen;
    if (this.padding == null) {
      return total;
    }
    if (this.decrypting) {
      return total;
    }
    if (this.blockSize != 8) {
      if (total < this.remaining) {
        return this.remaining;
      }
      return total + 8 - (total - this.remaining) % 8;
    }
    return total + this.padding.padLength(total);
  }

  protected byte[] engineGetIV()
  {
    if (this.modeId == MODE_ECB) {
      return null;
    }
    // Every mode except ECB is cast to FeedbackCipher to get its IV.
    return ((FeedbackCipher)this.mode).getIV();
  }

  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    // Decrypting in a chained mode needs the IV used for encryption, which this overload cannot
    // receive, so only ECB may decrypt here.
    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
      if (this.modeId != MODE_ECB) {
        throw new InvalidKeyException(strings[31]);
      }
      this.decrypting = true;
    } else {
      this.decrypting = false;
    }

    if (key == null) {
      throw new InvalidKeyException(strings[32]);
    }

    // Drops any partial data from an earlier operation.
    this.bufferLength = 0;
    this.remaining = 8;

    if (this.modeId == MODE_ECB) {
      this.mode.init(key);

      this.core.setEncryption(!this.decrypting); return;
    }

    // CFB64 always takes the encrypt path, whatever the opmode.
    if (this.modeId == MODE_CFB64)
    {
      this.decrypting = false; }
    // A fresh 8-byte IV comes from the caller's SecureRandom, or from a new one when none is
    // given.
    byte[] iv = new byte[8];
    SecureRandom rng = random == null ? new SecureRandom() : random;
    rng.nextBytes(iv);
    IvParameterSpec ivSpec = new IvParameterSpec(iv);
    try {
      this.mode.init(key, ivSpec);

      this.core.setEncryption(!this.decrypting);
    }
    catch (InvalidAlgorithmParameterException e)
    {
    }
  }

  /**
   * The IV comes from spec if one is given. Without a spec or random, the mode is initialised with
   * the key alone; otherwise a random 8-byte IV is made. Decrypting in a non-ECB mode without a
   * spec is refused.
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
      if ((this.modeId != MODE_ECB) && (spec == null)) {
        throw new InvalidAlgorithmParameterException(strings[31]);
      }
      this.decrypting = true;
    } else {
      this.decrypting = false;
    }

    if (key == null) {
      throw new InvalidKeyException(strings[32]);
    }

    this.bufferLength = 0;
    this.remaining = 8;

    if (this.modeId == MODE_ECB) {
      this.mode.init(key);
      this.core.setEncryption(!this.decrypting); return;
    }

    if (this.modeId == MODE_CFB64) {
      this.decrypting = false;
    }
    if (spec != null) {
      if (!(spec instanceof IvParameterSpec)) {
        throw new InvalidAlgorithmParameterException(strings[15]);
      }
      this.mode.init(key, (IvParameterSpec)spec);
      // CFB and OFB only ever run the block cipher forward, so the core is set to encrypt in both
      // directions.
      if ((this.modeId == MODE_CFB) || (this.modeId == MODE_OFB))
        this.core.setEncryption(true);
      else
        this.core.setEncryption(!this.decrypting);
    }
    else if (random == null) {
      this.mode.init(key);
      if ((this.modeId == MODE_CFB) || (this.modeId == MODE_OFB))
        this.core.setEncryption(true);
      else
        this.core.setEncryption(!this.decrypting);
    }
    else {
      byte[] iv = new byte[8];
      random.nextBytes(iv);
      IvParameterSpec ivSpec = new IvParameterSpec(iv);
      this.mode.init(key, ivSpec);
      if ((this.modeId == MODE_CFB) || (this.modeId == MODE_OFB))
        this.core.setEncryption(true);
      else
        this.core.setEncryption(!this.decrypting);
    }
  }

  /**
   * Pulls an IvParameterSpec out of params. Null params pass a null spec on, so decrypting in a
   * non-ECB mode then fails in the spec overload.
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    IvParameterSpec algparam = null;

    if (params != null) {
      try {
        algparam = params.getParameterSpec(IvParameterSpec.class);
      }
      catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException(strings[15]);
      }
    }

    engineInit(opmode, key, algparam, random);
  }

  protected byte[] engineUpdate(byte[] in, int off, int len)
  {
    byte[] out = null;
    try {
      // The output is sized by engineGetOutputSize, then trimmed to the bytes actually written.
      byte[] localOut = new byte[engineGetOutputSize(len)];

      int olen = engineUpdate(in, off, len, localOut, 0);
      if (olen == localOut.length) {
        out = localOut;
      } else {
        out = new byte[olen];
        System.arraycopy(localOut, 0, out, 0, out.length);
      }
    }
    catch (ShortBufferException shortBufferException)
    {
    }

    return out;
  }

  protected int engineUpdate(byte[] in, int off, int len, byte[] out, int out_off)
    throws ShortBufferException
  {
    // input and output regions overlap: work on a copy of the input
    if ((in == out) && ((off == out_off) || ((off < out_off) && (out_off < off + len)) || ((off > out_off) && (off < out_off + engineGetOutputSize(len)))))
    {
      byte[] in2 = new byte[in.length];
      System.arraycopy(in, 0, in2, 0, in.length);
      in = in2;
    }

    // Only whole units are ciphered now. With 8-byte units, 3 buffered, 14 new and no holdback, 17
    // rounds down to 16 and 1 byte stays buffered.
    int blockBytes = this.bufferLength + len - this.holdback;
    // When decrypting padded data, one more block is kept back so engineDoFinal can see and strip
    // the padding; 16 bytes available gives 8 ciphered.
    if ((this.padding != null) && (this.decrypting)) {
      blockBytes -= 8;
    }
    if (blockBytes > 0)
      blockBytes -= blockBytes % this.blockSize;
    else {
      blockBytes = 0;
    }
    // Only the bytes ciphered now must fit; the rest goes to buffer.
    if ((out == null) || (out.length - out_off < blockBytes)) {
      throw new ShortBufferException(strings[16] + blockBytes + strings[17]);
    }

    if (blockBytes != 0) {
      byte[] plain = new byte[blockBytes];

      // Buffered bytes come first in plain, then new input fills the rest.
      int fromInput = blockBytes - this.bufferLength;
      int fromBuf = this.bufferLength;
      // When the buffer alone covers blockBytes, no input is used and only the front of the buffer
      // is consumed.
      if (fromInput < 0) {
        fromInput = 0;
        fromBuf = blockBytes;
      }

      if (this.bufferLength != 0) {
        System.arraycopy(this.buffer, 0, plain, 0, fromBuf);
      }
      if (fromInput > 0) {
        System.arraycopy(in, off, plain, fromBuf, fromInput);
      }
      try
      {
        if (this.decrypting)
          this.mode.decrypt(plain, 0, blockBytes, out, out_off);
        else {
          this.mode.encrypt(plain, 0, blockBytes, out, out_off);
        }
      }
      catch (IllegalBlockSizeException e)
      {
      }
      // With 2-byte units and remaining 8, ciphering 6 leaves remaining 2, and ciphering 10 sets
      // it to 8-(2%8)=6.
      if (this.blockSize != 8) {
        if (blockBytes < this.remaining)
          this.remaining -= blockBytes;
        else {
          this.remaining = (8 - (blockBytes - this.remaining) % 8);
        }

      }

      len -= fromInput;
      off += fromInput;
      out_off += blockBytes;

      // Any unconsumed buffered bytes move to the front of buffer.
      this.bufferLength -= fromBuf;
      if (this.bufferLength > 0) {
        System.arraycopy(this.buffer, fromBuf, this.buffer, 0, this.bufferLength);
      }

    }

    // Input that wasn't ciphered is appended to buffer.
    if (len > 0) {
      System.arraycopy(in, off, this.buffer, this.bufferLength, len);
    }
    this.bufferLength += len;

    return blockBytes < 0 ? 0 : blockBytes;
  }

  protected byte[] engineDoFinal(byte[] in, int off, int len)
    throws IllegalBlockSizeException, BadPaddingException
  {
    byte[] out = null;
    try {
      // The output is sized for the padded worst case and trimmed to the length engineDoFinal
      // returns.
      byte[] localOut = new byte[engineGetOutputSize(len)];

      int outLen = engineDoFinal(in, off, len, localOut, 0);

      if (outLen < localOut.length) {
        out = new byte[outLen];
        if (outLen != 0)
          System.arraycopy(localOut, 0, out, 0, outLen);
      }
      else {
        out = localOut;
      }
    }
    catch (ShortBufferException e)
    {
    }
    return out;
  }

  protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int out_off)
    throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
  {
    // input and output regions overlap: work on a copy of the input
    if ((in == out) && ((off == out_off) || ((off < out_off) && (out_off < off + len)) || ((off > out_off) && (off < out_off + engineGetOutputSize(len)))))
    {
      byte[] in2 = new byte[in.length];
      System.arraycopy(in, 0, in2, 0, in.length);
      in = in2;
    }

    int total = this.bufferLength + len;
    int outLen = total;
    int padLen = 0;
    // With a sub-block unit, the pad length is the number of bytes that finish the last 8-byte
    // unit: remaining 8 and total 5 leave remaining 3, so padLen is 3.
    if (this.blockSize != 8)
    {
      if (total < this.remaining)
        this.remaining -= total;
      else {
        this.remaining = (8 - (total - this.remaining) % 8);
      }
      padLen = this.remaining;
    }
    else
    {
      if (this.padding != null) {
        padLen = this.padding.padLength(total);
      }
    }
    // The only case refused is decrypting padded data whose length doesn't end on an 8-byte unit;
    // it raises IllegalBlockSizeException.
    if ((this.remaining <= 0) || (this.remaining == 8) || (this.padding == null) || (!this.decrypting))
    {
      if ((!this.decrypting) && (this.padding != null)) {
        outLen += padLen;
      }
      // When unpadding, the size check is put off until after unpad, because the final length is
      // only known then.
      if ((out == null) || ((out.length - out_off < outLen) && ((!this.decrypting) || (this.padding == null))))
      {
        throw new ShortBufferException(strings[29] + (out.length - out_off) + strings[28] + outLen + strings[27]);
      }

      byte[] rawOut = null;
      int outpos = 0;
      // For padded encryption, buffer and input are joined, padWithLen writes padLen bytes after
      // total, and the whole result is ciphered at once.
      if ((this.padding != null) && (!this.decrypting)) {
        byte[] plain = new byte[outLen];
        if (this.bufferLength != 0)
          System.arraycopy(this.buffer, 0, plain, 0, this.bufferLength);
        if (len != 0) {
          System.arraycopy(in, off, plain, this.bufferLength, len);
        }
        this.padding.padWithLen(plain, total, padLen);
        outpos = cipherBlocks(plain, 0, out, out_off, outLen);
      }
      else {
        byte[] target = out;
        int targetOff = out_off;
        // when unpadding, decrypt into a scratch buffer first
        if (this.padding != null) {
          rawOut = new byte[total];
          target = rawOut;
          targetOff = 0;
        }

        // With nothing buffered, the input is ciphered in place without a copy.
        if (this.bufferLength == 0)
          outpos = cipherBlocks(in, off, target, targetOff, len);
        else {
          byte[] temp = new byte[total];
          System.arraycopy(this.buffer, 0, temp, 0, this.bufferLength);
          if (len != 0)
            System.arraycopy(in, off, temp, this.bufferLength, len);
          outpos = cipherBlocks(temp, 0, target, targetOff, total);
        }

      }

      if ((this.decrypting) && (this.padding != null)) {
        // unpad returns the plaintext length; a negative value means the padding was malformed.
        outpos = this.padding.unpad(rawOut, 0, outpos);

        if (outpos < 0)
          throw new BadPaddingException(strings[26]);
        if (out.length - out_off < outpos) {
          throw new ShortBufferException(strings[29] + (out.length - out_off) + strings[28] + outpos + strings[27]);
        }

        // Only the unpadded bytes reach the caller's array.
        for (int i = 0; i < outpos; i++) {
          out[(out_off + i)] = rawOut[i];
        }
      }

      // The cleared state lets the same instance start a new message without another init; non-ECB
      // modes are also reset through FeedbackCipher.
      this.bufferLength = 0;
      this.remaining = 8;
      if (this.modeId != MODE_ECB)
        ((FeedbackCipher)this.mode).reset();
      return outpos;
    }

    throw new IllegalBlockSizeException(strings[30]);
  }

  /**
   * Ciphers a final run of bytes and returns its length, or 0 when in is null or the length is
   * zero. Modes other than CFB, OFB, CFB64 and CTS need a multiple of blockSize, and the error
   * message differs depending on whether padding is set.
   */
  private int cipherBlocks(byte[] in, int in_off, byte[] out, int out_off, int blockBytes)
    throws IllegalBlockSizeException
  {
    if ((in != null) && (blockBytes != 0)) {
      if ((this.modeId != MODE_CFB) && (this.modeId != MODE_OFB) && (this.modeId != MODE_CFB64) && (this.modeId != MODE_CTS) && (blockBytes % this.blockSize != 0))
      {
        if (this.padding != null)
          throw new IllegalBlockSizeException(strings[13] + this.blockSize + strings[14]);
        throw new IllegalBlockSizeException(strings[12] + this.blockSize + strings[14]);
      }

      if (this.decrypting)
        this.mode.decryptFinal(in, in_off, blockBytes, out, out_off);
      else {
        this.mode.encryptFinal(in, in_off, blockBytes, out, out_off);
      }
      return blockBytes;
    }
    return 0;
  }

  /**
   * Returns the current IV wrapped in AlgorithmParameters from a named provider; ECB, or a missing
   * IV, gives null, and lookup or init failures become RuntimeException.
   */
  protected AlgorithmParameters engineGetParameters()
  {
    AlgorithmParameters parameters = null;

    if (this.modeId == MODE_ECB) {
      return null;
    }
    byte[] iv = engineGetIV();
    if (iv == null)
    {
      return null;
    }
    IvParameterSpec spec = new IvParameterSpec(iv);
    try {
      parameters = AlgorithmParameters.getInstance(strings[35], strings[33]);
    }
    catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(strings[36]);
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[36]);
    }
    try {
      parameters.init(spec);
    } catch (InvalidParameterSpecException e) {
      throw new RuntimeException(strings[34]);
    }

    return parameters;
  }

  /**
   * Only a 24-byte encoding is accepted, reported as 168 bits, that is three 56-bit DES keys.
   */
  protected int engineGetKeySize(Key key)
    throws InvalidKeyException
  {
    if (key.getEncoded().length != 24) {
      throw new InvalidKeyException();
    }
    return 168;
  }

  /**
   * Encrypts the key's encoded bytes through engineDoFinal, so the cipher must already be
   * initialised for wrapping. An empty or null encoding is refused.
   */
  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] encoded = null;
    byte[] result = null;

    try {
      encoded = key.getEncoded();
      if ((encoded == null) || (encoded.length == 0)) {
        throw new InvalidKeyException(strings[37]);
      }
      result = engineDoFinal(encoded, 0, encoded.length);
    }
    catch (BadPaddingException badPaddingException)
    {
    }

    return result;
  }

  /**
   * Decrypts through engineDoFinal and builds a key of the requested type; padding or length
   * errors become InvalidKeyException, and an unrecognised type returns null.
   */
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key result = null;
    byte[] encoded = null;
    try
    {
      encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch (BadPaddingException e) {
      throw new InvalidKeyException();
    }
    catch (IllegalBlockSizeException e) {
      throw new InvalidKeyException();
    }

    switch (wrappedKeyType) {
    case Cipher.PUBLIC_KEY:
      result = ConstructKeys.generatePublicKey(encoded, wrappedKeyAlgorithm);
      break;
    case Cipher.PRIVATE_KEY:
      result = ConstructKeys.generatePrivateKey(encoded, wrappedKeyAlgorithm);
      break;
    case Cipher.SECRET_KEY:
      result = ConstructKeys.createSecretKey(encoded, wrappedKeyAlgorithm);
    }

    return result;
  }

  static
  {
    // message strings are stored XOR-encoded and decoded once at class load
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", ""
    };
    // The decoded strings go into a fresh array that is then published as strings.
    String[] s = new String[38];

    for (int index = 0; index < encoded.length; index++)
    {
      char[] ac1 = encoded[index].toCharArray();
      int i1 = ac1.length;

      // Each character is XORed with one of five fixed characters picked by its position mod 5, so
      // position 7 uses the case 2 character.
      for (int j = 0; i1 > j; j++) {
        char ac2 = ac1[j];
        char c1;
        switch (j % 5)
        {
        case 0:
          c1 = 'C';
          break;
        case 1:
          c1 = '\021';
          break;
        case 2:
          c1 = '\035';
          break;
        case 3:
          c1 = 'w';
          break;
        default:
          c1 = '\026';
        }
        ac1[j] = (char)(ac2 ^ c1);
      }

      // Interning lets equal decoded strings share one instance.
      s[index] = new String(ac1).intern();
    }

    strings = s;
  }
}
