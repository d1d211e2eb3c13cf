package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

// This class implements the AESWrap algorithm (RFC 3394) for key wrapping.

public final class AESWrapCipher extends CipherSpi implements HardwareCipher
{
	private static final byte[] defaultIv = {
	    (byte)0xa6, (byte)0xa6, (byte)0xa6, (byte)0xa6,
	    (byte)0xa6, (byte)0xa6, (byte)0xa6, (byte)0xa6};
	private static final byte[] altIv = { (byte)0xa6, (byte)0x59, (byte)0x59, (byte)0xa6 };

	private static final int AES_BLOCK_SIZE = 16;
	private int blockLength = 0;
    private BlockCipher cipher = null;
	private AESCrypt core;
	private boolean decrypting = false; // true when unwrapping

	// repeating key used to unmask the stored message texts
	private static final int[] MASK = {16, 27, 18, 6, 77};
	private static final String[] MESSAGES = new String[16];

	static {
		for (int i = 0; i < MESSAGES.length; i++) {
			MESSAGES[i] = unmask("");
		}
	}

	private static String unmask(String masked)
	{
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ MASK[i % 5]);
		}
		return new String(chars).intern();
	}
	
	public AESWrapCipher()
	{
	   if (IBMJCE.isVerified(getClass()) == false)
         throw new java.lang.SecurityException(MESSAGES[7]);
	   
		try
		{
			initCore();
			blockLength = AES_BLOCK_SIZE;
			ECBMode ecb = new ECBMode();
			ecb.setUnderlying(core);
			cipher = ecb;
		}
		catch (NoSuchAlgorithmException ex)
		{
		}
	}
	
	private void initCore() {
		core = new AESCrypt();
	}

    /**
     * Sets the cipher mode.
     *
     * @param mode cipher mode
     *
     * @exception NoSuchAlgorithmException if the requested cipher mode is not
     * the supported one
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException
    {
    	if (mode.equalsIgnoreCase(MESSAGES[9]) == false) 
    		throw new NoSuchAlgorithmException(mode + MESSAGES[6]);
    }
      
    /**
     * Sets the padding mechanism of this cipher. 
     *
     * @param padding padding scheme
     *
     * @exception NoSuchPaddingException if the requested padding mechanism
     * is not the supported one
     */
    protected void engineSetPadding(String padding) throws NoSuchPaddingException
    {
    	if (padding.equalsIgnoreCase(MESSAGES[5]) == false) 
    		throw new NoSuchPaddingException(padding + MESSAGES[6]);
    }

    /**
     * Returns the block size (in bytes).
     *
     * @return block size.  Always returns the AES block size of 16
     */
    protected int engineGetBlockSize()
    {
		return AES_BLOCK_SIZE;
    }

    /**
     * Returns the length in bytes that an output buffer would need to be in
     * order to hold the result of the next wrap or unwrap
     * operation, given the input length inputLen (in bytes).
     */
    protected int engineGetOutputSize(int inputLength)
    {
    	int len = 0;
    	if (decrypting) {
    		len = inputLength - 8;
    	} else {
    		len = (inputLength + 7) / 8 * 8 + 8;
		}
		return (len < 0) ? 0 : len;
    }

    /**
     * Returns the initialization vector (IV).
     * No IV is used, so null is returned.
     */
    protected byte[] engineGetIV()
    {
		return null;
    }
     
     /**
     * Initializes this cipher. The operation mode of this cipher is set to
     * either <code>WRAP_MODE</code> or 
     * <code>UNWRAP_MODE</code>, depending on the value of <code>opmode</code>.
     * The internal cipher state is initialized.
     *
     * @param opmode the operation mode of this cipher
     * @param key the encryption or decryption key
     * @param random the source of randomness to use in initialization
     *
     * @exception InvalidKeyException if <code>key</code> is not of a size suitable
     * for use with this AESWrap algorithm
     */
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
    {
    	if (opmode == Cipher.WRAP_MODE) {
    		decrypting = false;
    	} else if (opmode == Cipher.UNWRAP_MODE) { 
    		decrypting = true;
    	} else {
    		throw new UnsupportedOperationException(MESSAGES[15]);
    	}
    	
    	cipher.init(key);
   		core.expandKey();
    }
     
    /**
     * Initializes this cipher. The operation mode of this cipher is set to
     * either <code>WRAP_MODE</code> or <code>UNWRAP_MODE</code>, depending on
     * the value of <code>opmode</code>.
     * The internal cipher state is initialized.
     *
     * @param opmode the operation mode of this cipher
     * @param key the encryption or decryption key
     * @param params the algorithm parameters.  Must be null.  
     * @param random the source of randomness to use in initialization
     *
     * @exception InvalidKeyException if <code>key</code> is not of a size suitable
     * for use with this AESWrap algorithm
     * @exception InvalidAlgorithmParameterException if <code>params</code> is
     * non-null.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
    	SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException 
	{
		if (params != null) { 
			throw new InvalidAlgorithmParameterException(MESSAGES[4]);
		}
 	    engineInit(opmode, key, random);
    }
    
    /**
     * Initializes this cipher. The operation mode of this cipher is set to
     * either <code>WRAP_MODE</code> or <code>UNWRAP_MODE</code>, depending on
     * the value of <code>opmode</code>.
     * The internal cipher state is initialized.
     *
     * @param opmode the operation mode of this cipher
     * @param key the encryption or decryption key
     * @param params the algorithm parameters.  Must be null.  
     * @param random the source of randomness to use in initialization
     *
     * @exception InvalidKeyException if <code>key</code> is not of a size suitable
     * for use with this AESWrap algorithm
     * @exception InvalidAlgorithmParameterException if <code>params</code> is
     * non-null.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
    	SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
    {
    	if (params != null) { 
        	throw new InvalidAlgorithmParameterException(MESSAGES[4]);
    	} else {
    		engineInit(opmode, key, random);
    	}
    }
     
    /**
     * This operation will not be supported and therefore will cause
     * an IllegalStateException to be thrown.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int 
inputLen) {
    	throw new IllegalStateException(MESSAGES[0]);
    }
     
    /**
     * This operation will not be supported and therefore will cause
     * an IllegalStateException to be thrown.
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
    	byte[] output, int outputOffset) throws ShortBufferException 
	{
    	throw new IllegalStateException(MESSAGES[0]);
    }

    /**
     * This operation will not be supported and therefore will cause
     * an IllegalStateException to be thrown.
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int
inputLen) throws IllegalBlockSizeException, BadPaddingException {
    	throw new IllegalStateException(MESSAGES[0]);
    }
     
    /**
     * This operation will not be supported and therefore will cause
     * an IllegalStateException to be thrown.
     */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
	  byte[] output, int outputOffset)
		throws IllegalBlockSizeException, ShortBufferException,
		 BadPaddingException {
    	throw new IllegalStateException(MESSAGES[0]);
    }

    /**
     * Returns the parameters used with this cipher.
     * A null value is returned as there are no parameters used for this algorithm.
     * @return null
     */
    protected AlgorithmParameters engineGetParameters()
    {
		return null;
    }

    /**
     * Returns the key size of the given key object in number of bits.
     *
     * @param key the key object.
     *
     * @return the key size of the given key object.
     *
     * @exception InvalidKeyException if <code>key</code> is invalid.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException
    {
		byte[] keybytes = key.getEncoded();

		if (!AESCrypt.isValidKeySize(keybytes.length)) 
			throw new InvalidKeyException(MESSAGES[14] + keybytes.length +
						MESSAGES[13]);

		return keybytes.length * 8;
    }
    
    /**
     * Key wrapping.
     * Wraps a key object using AESWrap algorithm built on AES.
     * 
     * @param key the key to wrap
     * @return the wrapped key
     * @exception IllegalBlockSizeException if encryption of the key data fails.
     * @exception InvalidKeyException if the key to be wrapped does not have an encoded value (ie a non-extractable key)
     */
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException 
    {
		// check for a missing encoded key value
   		byte[] keybytes = key.getEncoded();
		if ((keybytes == null) || (keybytes.length == 0)) {
			throw new InvalidKeyException(MESSAGES[8]);
		}

		// new byte array for wrapped key
		byte[] wrapped = new byte[keybytes.length + 8];

		if (keybytes.length == 8) {
			System.arraycopy(defaultIv, 0, wrapped, 0, defaultIv.length);
			System.arraycopy(keybytes, 0, wrapped, defaultIv.length, 8);
			cipher.encrypt(wrapped, 0, wrapped.length, wrapped, 0);
		} else if (keybytes.length % 8 != 0) { /* unaligned key value to be wrapped */
		    wrapped = wrapUnalignedKey(key);
		} else {
		    wrapRounds(defaultIv, keybytes, wrapped);
		}

		return wrapped;
    }

    /**
     * Key wrapping for unaligned keys
     * 
     * @param key the key to wrap
     * @return the wrapped key
     * @exception IllegalBlockSizeException if encryption of the key data fails.
     * @exception InvalidKeyException if the key to be wrapped does not have an encoded value (ie a non-extractable key)
     */
    private byte[] wrapUnalignedKey(Key key) 
    	throws InvalidKeyException, IllegalBlockSizeException {

		// check for a missing encoded key value
		byte[] keybytes = key.getEncoded();
		if ((keybytes == null) || (keybytes.length == 0)) {
			throw new InvalidKeyException(MESSAGES[8]);
		}

		/*
		 * Put the key length (in octets) as a integer
		 * at the end of the altIv. This then forms the iv that will 
		 * be used for the key wrapping of unaligned keys
		 */
		int keyLen = keybytes.length;
		byte[] keyLenBuf = new byte[8];
    	System.arraycopy(altIv, 0, keyLenBuf, 0, altIv.length);
    	byte[] byteKey = intToBytes(keyLen); 
    	System.arraycopy(byteKey, 0, keyLenBuf, altIv.length, byteKey.length);

		/* Now pad out the key with zero bytes to a multiple of 8 bytes */
		int numBlocks = keybytes.length / 8;
		if (keybytes.length % 8 != 0)
		    numBlocks += 1;
        
		// new byte array for wrapped key
		byte[] wrapped = new byte[(numBlocks + 1) * 8]; // new byte array with extra block for IV
		byte[] paddedBuf = new byte[8 * numBlocks];
		Arrays.fill(paddedBuf, (byte)0);
    	System.arraycopy(keybytes, 0, paddedBuf, 0, keybytes.length);
        
        /* Special case a 1 block key to be encrypted */
        if (numBlocks == 1) {
            byte[] encRoundInput = new byte[16];
		    System.arraycopy(keyLenBuf, 0, encRoundInput, 0, keyLenBuf.length);
            System.arraycopy(paddedBuf, 0, encRoundInput, keyLenBuf.length, 8);
            cipher.encrypt(encRoundInput, 0, encRoundInput.length, wrapped, 0);
        } else {
            wrapRounds(keyLenBuf, paddedBuf, wrapped);
        }
		return wrapped;
    }

	private void wrapRounds(byte[] prependBuf, byte[] inBuf, byte[] outBuf) throws IllegalBlockSizeException, InvalidKeyException {

        System.arraycopy(prependBuf, 0, outBuf, 0, prependBuf.length);
        System.arraycopy(inBuf, 0, outBuf, prependBuf.length, inBuf.length);
        
        int n = inBuf.length/8;
        int t = 0;
		byte[] encRoundInput = new byte[16];
		/* Outer for loop (6 iterations) */
		for (int j = 0; j < 6; j++)
		{
		    /* Inner for loop (1 to n) */
		    for (int i = 1; i <= n; i++)
		    {
			    t = i + j*n;
			    System.arraycopy(outBuf, 0, encRoundInput, 0, prependBuf.length);
			    System.arraycopy(outBuf, i*8, encRoundInput, prependBuf.length, 8);
			    cipher.encrypt(encRoundInput, 0, 16, encRoundInput, 0);
			    int index = 1;
			    while (t != 0)
			    {
				    encRoundInput[prependBuf.length - index] ^= (byte)t;
				    t >>>= 8;
				    index++;
				}
				System.arraycopy(encRoundInput, 0, outBuf, 0, prependBuf.length);
				System.arraycopy(encRoundInput, 8, outBuf, i * 8, 8);
		    }
		}
	}
    
    /**
     * Key unwrapping.
     *
     * @param wrappedKey the key to be unwrapped
     * @param wrappedKeyAlgorithm the algorithm the wrapped key is for
     * @param wrappedKeyType the type of the wrapped key.  This is one of
     *   <code>Cipher.SECRET_KEY</code>, <code>Cipher.PRIVATE_KEY</code> or
     *    <code>Cipher.PUBLIC_KEY</code>.
     *
     * @return the unwrapped key.
     *
     * @exception NoSuchAlgorithmException if no installed provides can create keys of type
     *   <code>wrappedKeyType</code> for the <code>wrappedKeyAlgorithm</code> given.
     * @exception InvalidKeyException if <code>wrappedKey</code> does not represent a
     *   wrapped key of type <code>wrappedKeyType</code> for the  <code>wrappedKeyAlgorithm</code>.
     */
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
		throws InvalidKeyException, NoSuchAlgorithmException 
	{
		int unwrappedLength;
		int wrappedLength = wrappedKey.length;
		byte[] unwrappedKey;
		byte[] A;	// hold wrapped key value

		if (wrappedLength == 0) {
			throw new InvalidKeyException(MESSAGES[3]);
		}

		/*
		 *  Wrapped length must be a multiple of 8 bytes
		 */
		if (wrappedLength % 8 != 0) {
			throw new InvalidKeyException(MESSAGES[2]);
		}

		unwrappedLength = wrappedLength - 8;
		unwrappedKey = new byte[unwrappedLength];
		A = new byte[AES_BLOCK_SIZE];	// byte array for the decrypted wrapped key value

		if (wrappedLength == AES_BLOCK_SIZE) // special case where wrappedKey is a single block
		{
		/*
		 * Decrypt wrappedKey to A
		 * Put 8 byte ICV into hbuf, the right (low) half into unwrappedKey
		 */

			try
			{
		    	cipher.decrypt(wrappedKey, 0, wrappedKey.length, A, 0);
			}
			catch(IllegalBlockSizeException e)
			{
				throw new InvalidKeyException(MESSAGES[1]);
			}

			byte[] hbuf = new byte[defaultIv.length];
			System.arraycopy(A, 0, hbuf, 0, defaultIv.length);
			System.arraycopy(A, defaultIv.length, unwrappedKey, 0, unwrappedKey.length);
	
			if (!Arrays.equals(defaultIv, hbuf)) {
				unwrappedKey = checkUnwrapPadding(hbuf, unwrappedKey);
			}
		} 
		else
		{
	    	/*
			 * Move ICV from wrappedKey into A
			 * Put the remaining ciphertext blocks into unwrappedKey
			 */
			System.arraycopy(wrappedKey, 0, A, 0, defaultIv.length);
			System.arraycopy(wrappedKey, defaultIv.length, unwrappedKey, 0, unwrappedKey.length);

			/* Initialisation of R[i] (as R) occurs here (via byte stream offsets) */

			int n = unwrappedKey.length/8;
			int t = 0;

			/* Outer for loop (6 iterations) */
			for (int j = 5; j >= 0; j--)
			{
			    /* Inner for loop (n to 1) */
			    for (int i = n; i > 0; i--)
			    {
					t = i + j*n;
					System.arraycopy(unwrappedKey, 8*(i-1), A, defaultIv.length, 8);
					int index = 1;
					while (t != 0)
					{
					    A[defaultIv.length - index] ^= (byte)t;
					    t >>>= 8;
					    index++;
					}
					try
					{
					    cipher.decrypt(A, 0, A.length, A, 0);
					}
					catch(IllegalBlockSizeException e)
					{
						throw new InvalidKeyException(MESSAGES[1]);
					}
					System.arraycopy(A, defaultIv.length, unwrappedKey, 8*(i-1), 8);
			    }
			}

			byte[] hatbuf = new byte[defaultIv.length];
			System.arraycopy(A, 0, hatbuf, 0, defaultIv.length);

			if (!Arrays.equals(defaultIv, hatbuf)) {
				unwrappedKey = checkUnwrapPadding(hatbuf, unwrappedKey);
			}
    	}

		return ConstructKeys.constructKey(unwrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
    }

    /*
     * Before returning unwrappedKey contents, check padding 
     * of padded bytes.
     */
   private byte[] checkUnwrapPadding(byte[] hbuf, byte[] unwrappedKey)
    throws InvalidKeyException, NoSuchAlgorithmException {
		// check the leading bytes of hbuf against altIv
   		for (int i = 0; i < altIv.length; i++) {
			if (altIv[i] != hbuf[i]) {
				throw new InvalidKeyException(MESSAGES[10]);
			}
		}

		// Strip off the trailing padding (if required)

   		byte[] byteKey4 = new byte[4]; 
		System.arraycopy(hbuf, altIv.length, byteKey4, 0, byteKey4.length);
        
	    int keyLen4 = bytesToInt(byteKey4);
 		// ensure the stated key length lies within the last block
		if ((keyLen4 > unwrappedKey.length) || 
    		(keyLen4 <= (unwrappedKey.length - 8))) {
				throw new InvalidKeyException(MESSAGES[12]);
		}
		
		for (int i=keyLen4; i<unwrappedKey.length; i++) {
			if (unwrappedKey[i] != (byte)0x0)
			  // Padded bytes are not all x'00'
			  throw new InvalidKeyException(MESSAGES[11]);
		  }

		byte[] strippedKey = new byte[keyLen4];
    	System.arraycopy(unwrappedKey, 0, strippedKey, 0, keyLen4);
		
		return strippedKey;

	}

	/*
	 * Convert an integer to a byte array in
	 * big endian order.
	 */
	static byte[] intToBytes(int val)
	{
	    final int intLen = 4;
		byte[] buffer = new byte[intLen];

		for (int i = 0; i < intLen; i++) {
		    buffer[i] =
			(byte) (val >>> (8 * (intLen - 1 - i)) & 0xFF);
		}
		return buffer;
	}	
	
	/*
	 * Convert an array of bytes
	 * to an integer in big endian order. The array of bytes
	 * must be 4 bytes in length to be converted. No sanity
	 * checking on this.
	 */
	static final int bytesToInt(byte buf[]) {
		return ((buf[0] << 24) +
					((buf[1] & 0xff) << 16) +
					((buf[2] & 0xff) << 8) +
					(buf[3] & 0xff));
    }
}
