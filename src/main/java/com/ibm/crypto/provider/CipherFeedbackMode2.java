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

/**
 * Cipher feedback (CFB) mode layered on top of an underlying block cipher.
 * The IV may be supplied through an IvParameterSpec, an RC5ParameterSpec or
 * an RC2ParameterSpec. The feedback size is given in bytes and is limited to
 * the block size of the underlying cipher.
 */
class CipherFeedbackMode2 extends BlockCipher implements FeedbackCipher {
	private final static String[] strings;
	/**
	 * Feedback mode name.
	 */
	private final static String feedbackName;
	/**
	 * Underlying cipher object.
	 */
	private BlockCipher underlying;
	/**
	 * Shift registers used in CFB mode.
	 */
	private byte[] shiftRegister = null;
	private byte[] keystream;
	/**
	 * Initialization vector used in CFB mode.
	 */
	private byte[] iv = null;
	/**
	 * Size of each block for chained modes.
	 */
	private int blockSize = -1;
	/**
	 * Size of the feedback data for chained modes.
	 */
	private int feedbackSize = 8;
	/**
	 * Create a new mode object.
	 */
	CipherFeedbackMode2() {
		super();
	}
	/**
	 * Create a new mode object.
	 */
	CipherFeedbackMode2(int feedbackSize) {
		super();
		this.feedbackSize = feedbackSize;
	}
	/**
	 * Return the name of the feedback mechanism for this mode.
	 * @return the name of the feedback mode.
	 */
	@Override
	public String getFeedback() {
		return feedbackName;
	}
	/**
	 * Return the initialization vector used in this mode.
	 * @return the initialization vector used in this mode.
	 */
	@Override
	public byte[] getIV() {
		return iv;
	}
	/**
	 * Initialize this object with the specified block cipher.
	 */
	void setUnderlying(BlockCipher cipher) throws NoSuchAlgorithmException {
		if ((cipher == null) || ((blockSize = cipher.getBlockSize())<=0))
			throw new NoSuchAlgorithmException(strings[5]);
		underlying = cipher;
		keystream = new byte[blockSize];
		shiftRegister = new byte[blockSize];
		if (feedbackSize > blockSize)
			feedbackSize = blockSize;
	}
	/**
	 * Return the underlying cipher's block size.
	 */
	@Override
	int getBlockSize() {
		return blockSize;
	}
	/**
	 * Get feedback block size in bits.
	 */
	int getFeedbackBits() {
		return feedbackSize * 8;
	}
	/**
	 * Initialize this object for encryption/decryption using the specified
	 * key and mode.
	 */
	@Override
	void init(Key key) throws InvalidKeyException {
		// Initialize the cipher for this feedback mode (CFB)
		underlying.init(key);
		// Generate a random IV vector
		SecureRandom random = null;
		try {
			random = SecureRandom.getInstance(strings[0] );
		} catch (NoSuchAlgorithmException e) {
			// Fall back to the default generator
			random = new SecureRandom();
		}
		iv = new byte[blockSize];
		random.nextBytes(iv);
		System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
	}
	/**
	 * Initialize this object for encryption/decryption using the specified
	 * key and AlgorithmParameterSpec. This is only valid if there are
	 * supporting parameters (e.g. the IV for CFB mode).
	 */
	@Override
	void init(Key key, AlgorithmParameterSpec spec)
		throws InvalidKeyException, InvalidAlgorithmParameterException {
		// Initialize the cipher for CFB mode
		if (spec != null && spec instanceof IvParameterSpec) {
			// Save and initialize the IV.
			iv = ((IvParameterSpec) spec).getIV();
			if (iv == null
				|| (iv.length!=8
				&& iv.length!=16)
				|| (iv.length!=blockSize))
				throw new InvalidAlgorithmParameterException(strings[1]+blockSize+strings[2]);
			System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
			// Initialize the cipher with the key
			underlying.init(key);
		}else if (spec != null &&spec instanceof RC5ParameterSpec) {
			iv = ((RC5ParameterSpec) spec).getIV();
			if (iv == null
				|| (iv.length!=8))
				throw new InvalidAlgorithmParameterException(strings[3]);
			System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
			underlying.init(key, spec);
		}else if (spec != null &&spec instanceof RC2ParameterSpec) {
			iv = ((RC2ParameterSpec) spec).getIV();
			if (iv == null
				|| (iv.length!=8))
				throw new InvalidAlgorithmParameterException(strings[3]);
			System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
			underlying.init(key, spec);
		} else {
			throw new InvalidAlgorithmParameterException(strings[4]);
		}
	}
	/**
	 * Reset the feedback state.
	 */
	@Override
	public void reset() {
		System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
	}
	/**
	 * Encrypt using CFB mode feedback.
	 */
	@Override
	void encrypt(
		byte[] inBuf,
		int inOffset,
		int inLen,
		byte[] outBuf,
		int outOffset)
		throws IllegalBlockSizeException {
		int slide = blockSize - feedbackSize;
		int i, j;
		int nbrFbs = inLen / feedbackSize;
		int lastFbs = inLen % feedbackSize;
		if (slide == 0) {
			// Simple CFB mode
			for (i = nbrFbs; i > 0; --i) {
				// Encrypt shift register into key stream
				underlying.encrypt(shiftRegister, 0, blockSize, keystream, 0);
				// Encrypt feedback into output buffer and update shift register
				for (j = 0; j < blockSize; j++) {
					shiftRegister[j] = outBuf[j + outOffset] =
						(byte) (keystream[j] ^ inBuf[inOffset + j]);
				}
				inOffset += feedbackSize;
				outOffset += feedbackSize;
			}
			if (lastFbs > 0) {
				// Encrypt shift register into key stream
				underlying.encrypt(shiftRegister, 0, blockSize, keystream, 0);
				// Encrypt feedback into output buffer and update shift register
				for (j = 0; j < lastFbs; j++) {
					shiftRegister[j] = outBuf[j + outOffset] =
						(byte) (keystream[j] ^ inBuf[inOffset + j]);
				}
			}
		} else {
			// Fragmented CFB mode
			for (i = nbrFbs; i > 0; --i) {
				// Encrypt shift register into key stream
				underlying.encrypt(shiftRegister, 0, blockSize, keystream, 0);
				// Encrypt feedback into output buffer and update shift register
				System.arraycopy(shiftRegister, feedbackSize, shiftRegister, 0, slide);
				for (j = 0; j < feedbackSize; j++) {
					shiftRegister[j + slide] = outBuf[j + outOffset] =
						(byte) (keystream[j] ^ inBuf[inOffset + j]);
				}
				inOffset += feedbackSize;
				outOffset += feedbackSize;
			}
			if (lastFbs != 0) {
				// Encrypt shift register into key stream
				underlying.encrypt(shiftRegister, 0, blockSize, keystream, 0);
				// Encrypt feedback into output buffer and update shift register
				System.arraycopy(shiftRegister, feedbackSize, shiftRegister, 0, slide);
				for (j = 0; j < lastFbs; j++) {
					shiftRegister[j + slide] = outBuf[j + outOffset] =
						(byte) (keystream[j] ^ inBuf[inOffset + j]);
				}
			}
		}
	}
	/**
	 * Decrypt using CFB mode feedback.
	 */
	@Override
	void decrypt(
		byte[] inBuf,
		int inOffset,
		int inLen,
		byte[] outBuf,
		int outOffset)
		throws IllegalBlockSizeException {
		int slide = blockSize - feedbackSize;
		int i, j;
		int nbrFbs = inLen / feedbackSize;
		int lastFbs = inLen % feedbackSize;
		if (slide == 0) {
			// Simple CFB mode
			for (i = nbrFbs; i > 0; --i) {
				// Encrypt shift register into key stream
				underlying.encrypt(shiftRegister, 0, blockSize, keystream, 0);
				// Decrypt input into output buffer and update shift register
				for (j = 0; j < blockSize; j++) {
					shiftRegister[j] = inBuf[inOffset + j];
					outBuf[j + outOffset] = (byte) (inBuf[inOffset + j] ^ keystream[j]);
				}
				outOffset += feedbackSize;
				inOffset += feedbackSize;
			}
			if (lastFbs > 0) {
				// Encrypt shift register into key stream
				underlying.encrypt(shiftRegister, 0, blockSize, keystream, 0);
				// Decrypt input into output buffer and update shift register
				for (j = 0; j < lastFbs; j++) {
					shiftRegister[j] = inBuf[inOffset + j];
					outBuf[j + outOffset] = (byte) (inBuf[inOffset + j] ^ keystream[j]);
				}
			}
		} else {
			// Fragmented CFB mode
			for (i = nbrFbs; i > 0; --i) {
				// Encrypt shift register into key stream
				underlying.encrypt(shiftRegister, 0, blockSize, keystream, 0);
				// Decrypt input into output buffer and update shift register
				System.arraycopy(shiftRegister, feedbackSize, shiftRegister, 0, slide);
				for (j = 0; j < feedbackSize; j++) {
					shiftRegister[j + slide] = inBuf[inOffset + j];
					outBuf[j + outOffset] = (byte) (inBuf[inOffset + j] ^ keystream[j]);
				}
				outOffset += feedbackSize;
				inOffset += feedbackSize;
			}
			if (lastFbs != 0) {
				// Encrypt shift register into key stream
				underlying.encrypt(shiftRegister, 0, blockSize, keystream, 0);
				// Decrypt input into output buffer and update shift register
				System.arraycopy(shiftRegister, feedbackSize, shiftRegister, 0, slide);
				for (j = 0; j < lastFbs; j++) {
					shiftRegister[j + slide] = inBuf[inOffset + j];
					outBuf[j + outOffset] = (byte) (inBuf[inOffset + j] ^ keystream[j]);
				}
			}
		}
	}

	// Decodes the class's obfuscated string constants.
	static
	{
		feedbackName = decode("");
		String[] table = new String[6];
		table[0] = decode("");
		table[1] = decode("");
		table[2] = decode("");
		table[3] = decode("");
		table[4] = decode("");
		table[5] = decode("");
		strings = table;
	}

	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int n = 0; n < chars.length; n++)
		{
			int key;
			switch (n % 5)
			{
			case 0:
				key = 38;
				break;
			case 1:
				key = 27;
				break;
			case 2:
				key = 124;
				break;
			case 3:
				key = 39;
				break;
			default:
				key = 20;
				break;
			}
			chars[n] = (char) (chars[n] ^ key);
		}
		return new String(chars).intern();
	}
}
