package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Cipher implementation of the Mars algorithm.
 */

public final class Mars extends javax.crypto.CipherSpi implements BlockCipherSpi {

  // Buffer used to store input data that doesn't fall on 128 bit block boundry
  private byte[] buffer = null;
  // Number of valid bytes stored in buffer
  private int bufferedLength = 0;
  // Number of bytes to pend back so padding is not decrypted
  private int pendingPadding = 0;

  // Padding scheme used (null when no padding is used)
  private Padding padding = null;

  // Modes that may be used:
  private static final int MODE_ECB    = 0;
  private static final int MODE_CBC    = 1;
  private static final int MODE_CFB    = 2;
  private static final int MODE_OFB    = 3;
  private static final int MODE_CTR    = 4;
  private static final int MODE_CFB64	   = 5;
  private static final int MODE_PCBC   = 6;
  // algorithm block size
  private int blockSize = 0;
  // the mode to use
  private int modeId;
  // the block cipher mode
  private BlockCipher mode = null;
  // True when decrypting
  private boolean  decrypting = false;
  private BlockCipher blockCipher;	// the object that does all the work!

  public Mars() {
    if (!IBMJCE.isVerified(getClass())) {
      throw new SecurityException(strings[14]);
    }
    try {
      createBlockCipher();
      blockSize = 16;
      buffer = new byte[2*16];
      modeId = MODE_ECB;
      ECBMode ecb = new ECBMode();
      ecb.setUnderlying(blockCipher);
      mode = ecb;
    } catch (java.security.NoSuchAlgorithmException e) {
    }
  }

  public Mars(String mode, String padding) throws NoSuchAlgorithmException, NoSuchPaddingException {
    if (!IBMJCE.isVerified(getClass())) {
      throw new SecurityException(strings[14]);
    }
    createBlockCipher();
    blockSize = 16;
    buffer = new byte[2*16];
    if(mode.equalsIgnoreCase(strings[13])) {
      modeId = MODE_ECB;
      ECBMode ecb = new ECBMode();
      ecb.setUnderlying(blockCipher);
      this.mode = ecb;
    } else {
      engineSetMode(mode);
    }
    engineSetPadding(padding);
  }

  private void createBlockCipher() throws NoSuchAlgorithmException {
    blockCipher=new MarsCore();
  }
  /**
   * Set the mode for this cipher
   * @param _mode mode to set
   * @exception NoSuchAlgorithmException if the mode is not supported
   */
  public void engineSetMode(String _mode) throws java.security.NoSuchAlgorithmException {
    if (_mode == null) {
      throw new NoSuchAlgorithmException(strings[6]);
    }
    String cipherMode = _mode.toUpperCase(java.util.Locale.ENGLISH);

    if (cipherMode.equals(strings[13])) {
      return;
    } else {
      if (cipherMode.equals(strings[7])) {
	modeId = MODE_CBC;
	ChainedCipherMode cbc = new ChainedCipherMode();
	cbc.setUnderlying(blockCipher);
	this.mode = cbc;
      } else if (cipherMode.startsWith(strings[5])) {
	modeId = MODE_CFB;
	this.blockSize = parseFeedbackSize(_mode, strings[5].length(), 16);
	CipherFeedbackMode2 cfb = new CipherFeedbackMode2(this.blockSize);
	cfb.setUnderlying(blockCipher);
	this.mode = cfb;

      } else if (cipherMode.startsWith(strings[10])) {
	modeId = MODE_OFB;
	this.blockSize = parseFeedbackSize(_mode, strings[10].length(), 16);
	OFBMode ofb = new OFBMode(this.blockSize);
        ofb.setUnderlying(blockCipher);
	this.mode = ofb;

      } else if (cipherMode.equals(strings[9])) {
	modeId = MODE_CTR;
	CTREngine ctr = new CTREngine();
	ctr.setUnderlying(blockCipher);
	this.mode = ctr;

      } else if (cipherMode.equals(strings[12])) {
      	modeId = MODE_CFB64;
      	CFB64Mode cfb64 = new CFB64Mode();
      	cfb64.setUnderlying(blockCipher);
      	mode = cfb64;
      } else {
	    throw new NoSuchAlgorithmException(strings[8]+_mode+strings[11]);
      }
    }
  }

  private static int parseFeedbackSize(String mode, int idx, int maxBlockSize) throws NoSuchAlgorithmException {
    int blockSize = maxBlockSize;
    if (mode.length() > idx) {
      int fbInBits;
      try {
	fbInBits = Integer.valueOf(mode.substring(idx)).intValue();
	blockSize = fbInBits >> 3;
      } catch (NumberFormatException nfe) {
	throw new NoSuchAlgorithmException(strings[0]+mode+strings[2]);
      }
      if (((fbInBits % 8) != 0) || (blockSize > maxBlockSize)) {
	throw new NoSuchAlgorithmException(strings[1]+mode);
      }
    }
    return blockSize;
  }

  /**
   * Set the padding scheme for this cipher
   * @param _padding padding to set
   * @exception NoSuchPaddingException if the padding is not supported
   */
  public void engineSetPadding(String _padding) throws NoSuchPaddingException {
    if (!_padding.equalsIgnoreCase(strings[23])) {
      throw new NoSuchPaddingException(strings[24]);
    }
  }

  /**
   * Returns the block size (should be 16)
   */
  protected int engineGetBlockSize() {
    return (16);
  }

  /**
   * Returns a new estimate for the size of the output byte array
   * if the plain text array is of the specified length.  Will almost
   * always return the exact size for non-padded block ciphers.
   *
   * @param input_len	plain text input length
   */
  protected int engineGetOutputSize(int input_len) {
    return (bufferedLength + input_len);
  }

  /**
   * Returns the initialization vector.
   *
   * @return		IV or null if this cipher has fixed iv, or doesn't use one
   */
  protected byte[] engineGetIV() {
    if (modeId == MODE_ECB) {
      return null;
    }
    return ((FeedbackCipher)mode).getIV();
  }

  /**
   * Returns the parameters that are used with this cipher or null.
   */
  protected java.security.AlgorithmParameters engineGetParameters() {
    java.security.AlgorithmParameters params = null;

    if (modeId == MODE_ECB) {
      return null;
    }
    byte iv[] = engineGetIV();
    if (iv == null) {
      return null;
    }
    IvParameterSpec ivSpec = new IvParameterSpec(iv);
    try {
      params =
        java.security.AlgorithmParameters.getInstance(strings[15], strings[18]);
    } catch (java.security.NoSuchAlgorithmException e) {
      // shouldn't happen
      throw new RuntimeException(strings[16]);
    } catch (java.security.NoSuchProviderException e) {
      // shouldn't happen
      throw new RuntimeException(strings[16]);
    }
    try {
      params.init(ivSpec);
    } catch (java.security.spec.InvalidParameterSpecException e) {
      // shouldn't happen
      throw new RuntimeException(strings[17]);
    }
    return params;
  }

  /**
   * Initialize this cipher with a key and a source of randomness.
   *
   * The cipher needs to be initialized to DECRYPT_MODE, ENCRYPT_MODE, or
   * WRAP_MODE.  The parameter specs for the initialization vector may be passed as null if the
   * application does not re-use keys.
   *
   * @param opmode	the mode this cipher should be initialized for
   * @param key		the key to initialize the cipher with
   * @param random	the source of randomness
   */
  protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
  throws InvalidKeyException{
    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
      if (modeId != MODE_ECB) {
      	throw new InvalidKeyException(strings[20]);
      }
      decrypting = true;
    } else {
      decrypting = false;
    }
    if (key == null) {
      throw new InvalidKeyException(strings[19]);
    }
    bufferedLength = 0;

    if ( modeId == MODE_ECB ) {
      mode.init(key);
    } else {
      if ( modeId==MODE_CFB64 ) {
   	    // CFB64 mode always goes through the encrypt path
   	    decrypting = false;
      }
      byte[] iv = new byte[16];
      if(random == null) {
	random = new java.security.SecureRandom();
      }
      random.nextBytes(iv);
      IvParameterSpec spec = new IvParameterSpec(iv);
      try {
	this.mode.init(key, spec);
      } catch (InvalidAlgorithmParameterException ie) {
      }
    }
  }

  /**
   * Initialize this cipher with a key and a source of randomness.
   *
   * The cipher needs to be initialized to DECRYPT_MODE, ENCRYPT_MODE, or
   * WRAP_MODE.  The parameter specs for the initialization vector may be passed null if the
   * application does not re-use keys.
   *
   * @param opmode	the mode this cipher should be initialized for
   * @param key		the key to initialize the cipher with
   * @param params	the algorithm parameters
   * @param random	the source of randomness
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
                 java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
      if ((modeId != MODE_ECB) && (params==null)) {
      	throw new InvalidAlgorithmParameterException(strings[20]);
      }
      decrypting = true;
    } else {
      decrypting = false;
    }
    if (key == null) {
      throw new InvalidKeyException(strings[19]);
    }
    bufferedLength = 0;

    if (modeId == MODE_ECB) {
      mode.init(key);
    } else {
      if ( modeId==MODE_CFB64 ) {
   		// CFB64 mode always goes through the encrypt path
  	    decrypting = false;
      }
      if (params != null) {
      	if (!(params instanceof IvParameterSpec)) {
	    	throw new InvalidAlgorithmParameterException(strings[21]);
      	}
        this.mode.init(key, (IvParameterSpec) params);
      } else {
	if (random == null) {
	  mode.init(key);
	} else {
	    byte[] iv = new byte[16];
		random.nextBytes(iv);
		IvParameterSpec spec = new IvParameterSpec(iv);
		mode.init(key, spec);
	  }
      }
    }
  }

  /**
   * Initialize this cipher with a key and a source of randomness.
   *
   * The cipher needs to be initialized to DECRYPT_MODE, ENCRYPT_MODE, or
   * WRAP_MODE.  The parameter specs for the initialization vector may be passed null if the
   * application does not re-use keys.
   *
   * @param opmode	the mode this cipher should be initialized for
   * @param key		the key to initialize the cipher with
   * @param params	the algorithm parameters
   * @param random	the source of randomness
   */
  protected void engineInit(int opmode, Key key, java.security.AlgorithmParameters params,
                 java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    IvParameterSpec algParSpec = null;

    if (params != null) {
      try {
        algParSpec =
          params.getParameterSpec(IvParameterSpec.class);
      } catch (InvalidParameterSpecException e) {
      	throw new InvalidAlgorithmParameterException(strings[21]);
      }
    }
    engineInit(opmode, key, algParSpec, random);
  }

  /**
   * Continue a multi-bufferred encryption operation with the specified buffer.
   * Returns a new byte array with the result of the encryption operation (raw
   * block cipher results).
   *
   * Note that input can be encrypted in any way as long as all input bytes
   * are eventually consumed and output results accordingly.  This means that
   * for CBC, you have to buffer if the input is not an even multiple of 128
   * bits.
   *
   * @param _input the next input bytes for the encryption operation.
   * @param input_offset the offset of the _input buffer to start at.
   * @param input_len	the number of bytes to encrypt in the _input buffer.
   */
  protected byte[] engineUpdate(byte[] _input, int input_offset, int input_len) {
    byte[] output = null;
    try {
      byte[] otmpbuf = new byte[engineGetOutputSize(input_len)];
      int len = engineUpdate(_input, input_offset, input_len, otmpbuf, 0);
      if (len == otmpbuf.length) {
        output = otmpbuf;
      } else {
        output = new byte[len];
        System.arraycopy(otmpbuf, 0, output, 0, len);
      }
    } catch (javax.crypto.ShortBufferException e) {
      // inconcievable
    }
    return (output);
  }

  /**
   * Continue a multi-bufferred encryption operation with the specified buffer.
   * Returns a new byte array with the result of the encryption operation (raw
   * block cipher results).
   *
   * Note that input can be encrypted in any way as long as all input bytes
   * are eventually consumed and output results accordingly.  This means that
   * for CBC, you have to buffer if the input is not an even multiple of 128
   * bits.
   *
   * @param _input the next input bytes for the encryption operation.
   * @param input_offset the offset of the input buffer to start at.
   * @param input_len	the number of bytes to encrypt in the _input buffer.
   * @param _output	the buffer to place the output bytes in.
   * @param output_offset the offset of the _output buffer to start at.
   * @return the number of output bytes that were put in _output
   */
  protected int engineUpdate(byte[] _input, int input_offset, int input_len, byte[] _output,
      int output_offset) throws javax.crypto.ShortBufferException {

    //
    // Fix input_offset and _input if input and _output are same buffer
    // in order to copy input.
    //
    if ((_input == _output) &&
        ((input_offset == output_offset) ||
         (input_offset < output_offset && (output_offset < input_offset + input_len)) ||
         (input_offset > output_offset && (input_offset < output_offset + engineGetOutputSize(input_len))))) {
      byte[] input_tmp = new byte[_input.length];
      System.arraycopy(_input, 0, input_tmp, 0, _input.length);
      _input = input_tmp;
    }

    int len;
    int inputToBeProcessedNow;
    int stored = 0;
    int remaining = input_len;

    //
    // Determine number of bytes to encrypt.  If the final operation, we'll
    // always have more bytes than the blocks left over so a check against
    // the bytes left over is sufficient.
    //
    len = bufferedLength + remaining - pendingPadding;
    if (padding != null && decrypting) {
      len -= 16;
    }
    if (len > 0) {
      len -= len%(blockSize);
    } else {
      len = 0;
    }
    if (_output == null || _output.length - output_offset < len) {
      throw new javax.crypto.ShortBufferException(strings[3]+len+strings[4]);
    }

    if ( len != 0 ) {
      byte[] mytmpbuf = new byte[len];
      // Number of bytes to encrypt from input
      inputToBeProcessedNow = len - bufferedLength;
      // Number of bytes to take from the buffer
      stored = bufferedLength;
      if (inputToBeProcessedNow < 0) {
        inputToBeProcessedNow = 0;
        stored = len;
      }
      if (bufferedLength != 0) {
        System.arraycopy(buffer, 0, mytmpbuf, 0, stored);
      }
      // Append available bytes not buffered
      if (inputToBeProcessedNow > 0) {
        System.arraycopy(_input, input_offset, mytmpbuf, stored, inputToBeProcessedNow);
      }

      // Process full blocks
      try {
		if (decrypting) {
	 		mode.decrypt(mytmpbuf, 0, len, _output, output_offset);
		} else {
	  		this.mode.encrypt(mytmpbuf, 0, len, _output, output_offset);
		}
	} catch (IllegalBlockSizeException ibe) {
	}
      remaining -= inputToBeProcessedNow;
      input_offset += inputToBeProcessedNow;
      output_offset += len;
      bufferedLength -= stored;
      // Move unprocessed bytes in buffer to front
      if (bufferedLength > 0) {
        System.arraycopy(buffer, stored, buffer, 0, bufferedLength);
      }
    }
    // Buffer any remaining input
    if (remaining > 0) {
      System.arraycopy(_input, input_offset, buffer, bufferedLength, remaining);
    }
    bufferedLength += remaining;
    if (len < 0) {
      len = 0;
    }
    return (len);
  }

  /**
   * Finish a multi-bufferred encryption operation with the specified buffer.
   * Returns a new byte array with the result of the encryption operation.
   *
   * The final result should always be a multiple of the block size
   *
   * @param _input the previous input bytes to be encrypted.
   * @param input_offset	the offset of the _input buffer to start at.
   * @param input_len	the number of previous bytes to encrypt in the _input buffer.
   * @return the previous and final bytes from the encryption operation
   */
  protected byte[] engineDoFinal(byte[] _input, int input_offset, int input_len)
                throws IllegalBlockSizeException, BadPaddingException {

    byte[] output = null;
    try {
      byte[] otmpbuf = new byte[engineGetOutputSize(input_len)];
      int len = engineDoFinal(_input, input_offset, input_len, otmpbuf, 0);
      if (len<otmpbuf.length) {
        output = new byte[len];
        if ( len != 0 )
          System.arraycopy(otmpbuf, 0, output, 0, len);
      } else {
        output = otmpbuf;
      }

    } catch (ShortBufferException e) {
    // should never happen
    }
    return (output);
  }

  /**
   * Finish a multi-bufferred encryption operation with the specified buffer.
   * Returns a new byte array with the result of the encryption operation
   *
   * The final result should always be a multiple of the block size
   *
   * @param _input the _input bytes to be encrypted.
   * @param input_offset the offset of the _input buffer to start at.
   * @param input_len the number of bytes to encrypt in the input buffer.
   * @param _output the buffer to place the output bytes in.
   * @param output_offset the offset of the _output buffer to start at.
   * @return the bytes from the encryption operation
   */
  protected int engineDoFinal(byte[] _input, int input_offset, int input_len, byte[] _output,
                              int output_offset)
                throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {

    int len;

    //
    // Fix input_offset and _input if input and _output are same buffer
    // in order to copy input.
    //
    if ((_input == _output) &&
        ((input_offset == output_offset) ||
         (input_offset < output_offset && (output_offset < input_offset + input_len)) ||
         (input_offset > output_offset && (input_offset < output_offset + engineGetOutputSize(input_len))))) {
      byte[] input_tmp = new byte[_input.length];
      System.arraycopy(_input, 0, input_tmp, 0, _input.length);
      _input = input_tmp;
    }

    byte[] input;
    len = bufferedLength + input_len;

    if (_output == null || _output.length - output_offset < len) {
      throw new javax.crypto.ShortBufferException(strings[27]);
    }

    if (this.bufferedLength == 0) {
      input = _input;
    } else {
      input = new byte[len];
      System.arraycopy(buffer, 0, input, 0, bufferedLength);
      if (input_len != 0)
        System.arraycopy(_input, input_offset, input, bufferedLength, input_len);
      input_offset = 0;
      input_len = len;
    }

    len = processBlocks(input, input_offset, _output, output_offset, input_len);

    bufferedLength = 0;

    if (modeId != MODE_ECB) {
      // Reset the mode
      ((FeedbackCipher)mode).reset();
    }
    return (len);
  }

  private int processBlocks(byte[] _input, int input_offset, byte[] _output, int output_offset, int input_len) throws IllegalBlockSizeException {
    int len;

    if ((_input == null) || (input_len == 0)) {
      return (0);
    }
    len = input_len;

    if ((modeId != MODE_CFB) && (modeId != MODE_OFB) && (modeId != MODE_CFB64)) {
      if ((len % blockSize) != 0 && modeId != MODE_PCBC) {
        throw new IllegalBlockSizeException(strings[26] + blockSize +
				      strings[25]);
      }
    }

    if (decrypting) {
      mode.decryptFinal(_input, input_offset, len, _output, output_offset);
    } else {
      this.mode.encryptFinal(_input, input_offset, len, _output, output_offset);
    }
    return (len);
  }

 /**
  * Returns the key size of the given key object in bits.
  * @param key the key object.
  * @return the key size of the given key object.
  * @exception InvalidKeyException if <code>key</code> is invalid.
  */
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    return key.getEncoded().length*8;
  }

 /**
 * Wrap a key.
 * @param key the key to be wrapped.
 * @return the wrapped key.
 * @exception IllegalBlockSizeException if this cipher is a block
 * cipher, no padding has been requested, and the length of the
 * encoding of the key to be wrapped is not a
 * multiple of the block size.
 * @exception InvalidKeyException if it is impossible or unsafe to
 * wrap the key with this cipher (e.g., a hardware protected key is
 * being passed to a software only cipher).
 */
  protected byte[] engineWrap(Key key)
  throws IllegalBlockSizeException, InvalidKeyException{
    byte[] result = null;
    try {
      byte[] encodedKey = key.getEncoded();
      if (encodedKey == null || encodedKey.length == 0) {
	throw new InvalidKeyException(strings[22]);
      }
      result = engineDoFinal(encodedKey, 0, encodedKey.length);
    } catch (javax.crypto.BadPaddingException e) {
      // can not be thrown
    }
    return result;
  }

  /**
 * Unwrap a previously wrapped key.
 */
  protected Key engineUnwrap(byte[] wrappedKey,
			     String wrappedKeyAlgorithm,
			     int wrappedKeyType)
  throws InvalidKeyException, NoSuchAlgorithmException {
    Key result = null;
    byte[] encoded = null;

    try {
      encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch (javax.crypto.BadPaddingException e) {
      throw new InvalidKeyException();
    }catch (javax.crypto.IllegalBlockSizeException se) {
      throw new InvalidKeyException();
    }

    switch(wrappedKeyType) {
    case Cipher.SECRET_KEY:
      result = ConstructKeys.createSecretKey(encoded, wrappedKeyAlgorithm);
      break;
    case Cipher.PRIVATE_KEY:
      result =
	ConstructKeys.generatePrivateKey(encoded, wrappedKeyAlgorithm);
      break;
    case Cipher.PUBLIC_KEY:
      result = ConstructKeys.generatePublicKey(encoded, wrappedKeyAlgorithm);
      break;
    }
      return result;
  }
  private static boolean loaded;
  private static final String[] strings;
  static {
      String ss[] = new String [28];
      String encoded[] = {
          "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", ""
      };
      for (int n = 0; n < ss.length; n++) {
          char ac[] = encoded[n].toCharArray();
          for (int k = 0; k < ac.length; k++) {
              char c1;
              switch(k % 5) {
              default:
                  c1 = '-';
                  break;

              case 0: // '\0'
                  c1 = 'N';
                  break;

              case 1: // '\001'
                  c1 = '\037';
                  break;

              case 2: // '\002'
                  c1 = 'r';
                  break;

              case 3: // '\003'
                  c1 = '@';
                  break;
              }
              ac[k] = (char)(ac[k] ^ c1);
          }
          ss[n] = new String(ac).intern();
      }
      strings = ss;
      loaded = false;
  }
}
