/*
 * Adapts AES to the JCA Cipher framework: a mode engine wraps one shared AESCrypt key context and
 * does the actual block work. The constructors, engineSetMode and engineSetPadding choose the
 * engine, the unit size (blockSize) and the padder. engineInit then sets the direction, the key
 * and the IV. engineUpdate processes whole units and holds any remainder in a small buffer.
 * engineDoFinal joins the buffer with the last input, pads or unpads it, runs cryptBlocks and
 * resets the per-message state. Wrap and unwrap reuse engineDoFinal, and every message text comes
 * from the STRINGS table built in the static initializer.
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

public final class AESCipher
	extends CipherSpi
	implements HardwareCipher
{
	/**
	 * Holds bytes received by engineUpdate but not yet processed; 32 bytes is enough because a
	 * call always leaves fewer than 33 bytes buffered (at most 17 plus one partial 16-byte block).
	 */
	private byte[]
		buffer;
	/**
	 * gap is the number of extra bytes engineUpdate must hold back (17 for CTS, 0 otherwise);
	 * dataLength is how many bytes of buffer are in use; padderLength counts the bytes still
	 * needed to reach the next 16-byte boundary in stream modes, starting at 16.
	 */
	private int
		gap,
		dataLength,
		padderLength = 16;
	/**
	 * One of the MODE_ constants; it decides which engine is built, whether an IV exists and which
	 * size checks cryptBlocks applies.
	 */
	private int
		modeId;
	/**
	 * Set by engineInit from the opmode; it selects decrypt versus encrypt calls and whether
	 * padding is added or removed.
	 */
	private boolean
		decrypting;
	/**
	 * The active mode object; every mode's engine is given keyContext, so all modes share one key
	 * schedule.
	 */
	private BlockCipher
		engine;
	/**
	 * Null means no padding; CTS always clears it.
	 */
	private Padding
		padder;
	private static final int
		MODE_ECB = 0,
		MODE_CBC = 1,
		MODE_CFB = 2,
		MODE_OFB = 3,
		MODE_CTR = 4,
		MODE_PCBC= 5,
		MODE_CTS = 6;
	 
    /**
     * Key context handed to each engine; engineInit calls its expandKey after the engine is
     * initialised.
     */
    private AESCrypt keyContext;

	/**
	 * Default setup is ECB with PKCS5 padding on 16-byte blocks; the class refuses to build if the
	 * provider's isVerified check fails.
	 */
	public AESCipher()
	{
        if (!IBMJCE.isVerified(this.getClass()))
            throw new SecurityException(STRINGS[20]);

		// The checked exception is caught only so the constructor can be declared without it.
		try{
			initKeyContext();

			blockSize = 16;
			buffer = new byte[32];

			modeId = MODE_ECB;
			ECBMode ecb = new ECBMode();
			ecb.setUnderlying(keyContext);
			engine = ecb;

			padder = new PKCS5Padder(16);

		}catch(NoSuchAlgorithmException e){} // cannot happen
	}

	/**
	 * A mode name matching STRINGS[9] keeps ECB directly, and a padding name matching STRINGS[19]
	 * selects PKCS5Padder; any other name goes through engineSetMode or engineSetPadding, which
	 * may throw.
	 */
	public AESCipher(String modeName, String paddingName)
		throws NoSuchAlgorithmException, NoSuchPaddingException
	{
        if (!IBMJCE.isVerified(this.getClass()))
            throw new SecurityException(STRINGS[20]);

		initKeyContext();
	
		blockSize = 16;
		buffer = new byte[32];
	
		if (modeName.equalsIgnoreCase(STRINGS[9])) {
			modeId = MODE_ECB;
			ECBMode ecb = new ECBMode();
			ecb.setUnderlying(keyContext);
			engine = ecb;
		}else{
			// Mode is set before padding because engineSetPadding rejects PKCS5 padding once a
			// PCBC or CTS engine is in place.
			engineSetMode(modeName);
		}

		if (paddingName.equalsIgnoreCase(STRINGS[19])){
			padder = new PKCS5Padder(16);
		}
		else{
			engineSetPadding(paddingName);
		}
	}

	/**
	 * A fresh AESCrypt per cipher instance, so no two ciphers share a key schedule.
	 */
	private void initKeyContext()
	{
		keyContext = new AESCrypt();
	}

	protected void engineSetMode(String name)
		throws NoSuchAlgorithmException
	{
		if (name == null) {
			throw new NoSuchAlgorithmException(STRINGS[12]);
		}

		// The name is upper-cased with Locale.ENGLISH so matching does not depend on the default
		// locale.
		String upperName = name.toUpperCase(Locale.ENGLISH);

		// Empty branch: the ECB engine built by the constructor stays in place.
		if (upperName.equals(STRINGS[9])) {

        } else if (upperName.equals(STRINGS[15])) {
        	modeId = MODE_CBC;
            ChainedCipherMode cbc = new ChainedCipherMode();
            cbc.setUnderlying(keyContext);
            engine = cbc;

        } else if (upperName.equals(STRINGS[8])) {
        	modeId = MODE_CTS;
            engine = new CTSMode(keyContext);
            // gap = 17 makes engineUpdate keep at least 17 bytes back, so the final call always
            // has the last block plus more to process.
            gap = 17;
			padder = null;

        } else if (upperName.startsWith(STRINGS[11])) {
        	modeId = MODE_CFB;
			// For the bit-suffixed modes blockSize becomes the feedback unit in bytes, not the AES
			// block size; with no suffix it stays 16.
			blockSize = parseModeBits(name, STRINGS[11].length(), 16);
			CipherFeedbackMode2 cfb = new CipherFeedbackMode2(blockSize);
			cfb.setUnderlying(keyContext);
			engine = cfb;

        } else if (upperName.startsWith(STRINGS[13])) {
        	modeId = MODE_OFB;
			blockSize = parseModeBits(name, STRINGS[13].length(), 16);
			OFBMode ofb = new OFBMode(blockSize);
			ofb.setUnderlying(keyContext);
			engine = ofb;

        } else if (upperName.equals(STRINGS[16])){
			modeId = MODE_CTR;
			CTREngine ctr = new CTREngine();
			ctr.setUnderlying(keyContext);
			engine = ctr;

		} else if (upperName.equals(STRINGS[10])){
			modeId = MODE_PCBC;
			// The MODE_PCBC id is backed by a CFB64Mode engine.
			CFB64Mode cfb64 = new CFB64Mode();
			cfb64.setUnderlying(keyContext);
			engine = cfb64;

		} else {
            throw new NoSuchAlgorithmException(STRINGS[17] + name + STRINGS[14]);
        }
	}

	/**
	 * Turns the digits after the prefix into a byte count. For example, suffix 64 gives 64 >> 3 =
	 * 8 bytes; suffix 12 fails because 12 % 8 != 0; suffix 256 fails because 32 > maxBytes (16);
	 * no suffix returns maxBytes.
	 */
	private static int parseModeBits(String fullname, int prefixlen, int maxBytes)
		throws NoSuchAlgorithmException
	{
		int modeBytes = maxBytes;

        if (fullname.length() > prefixlen){
			int modeBits;

	
			// get the modeBits value...
			try{
				modeBits = Integer.valueOf(fullname.substring(prefixlen)).intValue();
				modeBytes = modeBits >> 3;
			}catch (NumberFormatException e){ 
				// Non-numeric suffixes are reported as an unknown algorithm rather than a
				// NumberFormatException.
				throw new NoSuchAlgorithmException(STRINGS[29] + fullname
								+ STRINGS[31]);
			}

			// check whether mode is valid...
			if (modeBits % 8 != 0 || modeBytes > maxBytes){
				throw new NoSuchAlgorithmException(STRINGS[30] + fullname);
			}
		}

		return modeBytes;
	}

	/**
	 * Names are matched case-insensitively. STRINGS[34] means no padding and STRINGS[36] means ISO
	 * 10126. STRINGS[19] leaves the current padder as it is unless the mode is PCBC or CTS, where
	 * it is cleared and rejected.
	 */
	protected void engineSetPadding(String name)
		throws NoSuchPaddingException
	{
		if (name == null){
			throw new NoSuchPaddingException(STRINGS[33]);
		}

		if (name.equalsIgnoreCase(STRINGS[34])){
			padder = null;
		}else{
			if (name.equalsIgnoreCase(STRINGS[36])){
				padder = new ISO10126Padder(16);
			}else{
				if (name.equalsIgnoreCase(STRINGS[19])){
					if (engine != null
					   && (modeId == MODE_PCBC || modeId == MODE_CTS)){
						padder = null;
						throw new NoSuchPaddingException((modeId == MODE_PCBC
											? STRINGS[10]
											: STRINGS[8])
									+ STRINGS[32]);
					}
				}else{
					throw new NoSuchPaddingException(STRINGS[35] + name
								+ STRINGS[31]);
				}
			}
		}
	}

	/**
	 * Always reports the AES block size of 16, even when blockSize holds a smaller CFB or OFB
	 * unit.
	 */
	protected int engineGetBlockSize()
	{
		return 16;
	}

	/**
	 * Gives an upper bound for the next update or doFinal, counting buffered data. Stream unit,
	 * padderLength 16, nothing buffered: input 5 gives size 5, raised to 16; input 20 gives 20 +
	 * 16 - 4 % 16 = 32. With 16-byte units the padder supplies the pad length.
	 */
	protected int engineGetOutputSize(int inputLength)
	{
		int size = dataLength + inputLength;
		if (padder == null){
			// no padding: output is the buffered data plus the new input
		}else{ if (decrypting){
			// padding is removed, never added, when decrypting
		}else{
			if (blockSize != 16){
				if (size < padderLength){
					size = padderLength;	// one possible ret. value
				}else{
					// engineGetOutputSize() must not return a value less than
					// the maximum size that might be returned during an actual
					// call to engineUpdate() or engineDoFinal()

					size += 16	// no block align, have padding
					      - (size - padderLength) % 16;
				}
			}else{
				size += padder.padLength(size);
			}
		}}

		return size;
	}

	/**
	 * Every mode except ECB is driven through the FeedbackCipher interface for its IV.
	 */
	protected byte[] engineGetIV()
	{
		if (modeId == MODE_ECB) return null;	// ECB does not have an IV

		return ((FeedbackCipher)engine).getIV();
	}

	/**
	 * Returns null when there is no IV; otherwise it wraps the IV in parameters obtained by the
	 * algorithm and provider names in STRINGS[5] and STRINGS[7].
	 */
	protected AlgorithmParameters engineGetParameters()
	{
		if (modeId == MODE_ECB) return null;	// ECB does not have an IV
		byte[] iv = engineGetIV();
		if (iv == null)
			return null;

		IvParameterSpec spec = new IvParameterSpec(iv);
		AlgorithmParameters param;
		try{
			param = AlgorithmParameters.getInstance(STRINGS[5],
								STRINGS[7]);
		}catch (NoSuchAlgorithmException e){	// SHOULD NOT HAPPEN
			throw new RuntimeException(STRINGS[6]);
		}catch (NoSuchProviderException e){	// SHOULD NOT HAPPEN
			throw new RuntimeException(STRINGS[6]);
		}

		try{
			param.init(spec);
		}catch (InvalidParameterSpecException e){	// SHOULD NOT HAPPEN
			throw new RuntimeException(STRINGS[4]);
		}

		return param;
	}

	/**
	 * Without parameters, decryption is allowed only in ECB because there is no IV to decrypt
	 * with. Encryption in the other modes gets a random 16-byte IV, from a new SecureRandom when
	 * none is supplied.
	 */
	protected void engineInit(int opmode, Key key, SecureRandom random)
		throws InvalidKeyException
	{
		if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE){
			if (modeId != MODE_ECB){
				throw new InvalidKeyException(STRINGS[28]);
			}
			decrypting = true;
		}else{
			decrypting = false;
		}

		if (key == null){
			throw new InvalidKeyException(STRINGS[27]);
		}

		// Each init discards any buffered data and restarts the stream-mode padding count.
		dataLength = 0;
		padderLength = 16;
		if (modeId == MODE_ECB){
			engine.init(key);
			keyContext.expandKey();
		}else{
			// In MODE_PCBC decrypting is forced to false, so the engine's encrypt path runs in
			// both directions.
			if (modeId == MODE_PCBC){
				decrypting = false;
			}

			byte[] iv = new byte[16];
            if(random==null )
                random= new SecureRandom();
                
			random.nextBytes(iv);
			IvParameterSpec spec = new IvParameterSpec(iv);
			try{
				engine.init(key, spec);
				keyContext.expandKey();
			}catch (InvalidAlgorithmParameterException e){} // ignore
		}
	}

	/**
	 * Decryption outside ECB needs explicit parameters, and they must be an IvParameterSpec. When
	 * encrypting without parameters, a supplied random yields a fresh 16-byte IV; with no random
	 * the engine is initialised from the key alone.
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE){
			if (modeId != MODE_ECB && params == null){
				throw new InvalidAlgorithmParameterException(STRINGS[28]);
			}
			decrypting = true;
		}else{
			decrypting = false;
		}

		if (key == null){
			throw new InvalidKeyException(STRINGS[27]);
		}

		dataLength = 0;
		padderLength = 16;
		if (modeId == MODE_ECB){
			engine.init(key);
			keyContext.expandKey();
		}else{
			if (modeId == MODE_PCBC){
				decrypting = false;
			}

			if (params != null){
				if (!(params instanceof IvParameterSpec)){
					throw new InvalidAlgorithmParameterException(STRINGS[21]);
				}
          
				engine.init(key, params);
				keyContext.expandKey();
			}else{
				if (random == null){
					engine.init(key);
					keyContext.expandKey();
				}else{
					// generate IV if none provided
					byte[] iv = new byte[16];
					random.nextBytes(iv);
					IvParameterSpec spec = new IvParameterSpec(iv);
					engine.init(key, spec);
					keyContext.expandKey();
				}
			}
		}
	}

	/**
	 * Extracts an IvParameterSpec from the AlgorithmParameters (null stays null) and defers to the
	 * spec-based engineInit, so both init paths keep the same rules.
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		IvParameterSpec spec = null;

		if (params != null)
		try{
			spec = params.getParameterSpec(IvParameterSpec.class);
		}catch (InvalidParameterSpecException e){
			throw new InvalidAlgorithmParameterException(STRINGS[21]);
		}

		engineInit(opmode, key, spec, random);
	}

	/**
	 * Sizes a scratch array with engineGetOutputSize, then trims it to the bytes actually
	 * produced; a ShortBufferException leaves the result null.
	 */
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLength)
	{
		byte[] temp = null;
		byte[] output = null;
		try{
			temp = new byte[engineGetOutputSize(inputLength)];
			int length = engineUpdate(input, inputOffset, inputLength, temp, 0);
			if (length == temp.length){
				output = temp;
			}else{
				output = new byte[length];
				System.arraycopy(temp, 0, output, 0, length);
			}
		}catch (ShortBufferException e){} // ignore (should never happen)

		return output;
	}

	/**
	 * The whole array is copied when the two arrays are the same object and the regions may
	 * overlap: equal offsets, output starting inside the input, or input starting inside the
	 * largest possible output.
	 */
	protected int engineUpdate(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
		throws ShortBufferException
	{
		// The following check detects and corrects potential false overlapping of
		// output on top of input that could occur when encrypting with a padding
		// scheme in use.
		if (input == output
		   && (inputOffset == outputOffset || inputOffset  < outputOffset
					&& outputOffset < (inputOffset + inputLength)
					|| inputOffset  > outputOffset
					&& inputOffset  < (outputOffset + engineGetOutputSize(inputLength)))){
			byte[] temp = new byte[input.length];
			System.arraycopy(input, 0, temp, 0, input.length);
			input = temp;
		}

		// limit is how many bytes may be processed now. Example: ECB encrypting, 5 buffered plus
		// 30 new gives limit 35 and 32 processed. When decrypting with padding, 16 more are held
		// back so doFinal can unpad the last block.
		int limit = dataLength + inputLength - gap;
		if (padder != null && decrypting){
			limit -= 16; // keep the last block back for unpadding
		}

		// Rounds down to whole units; a limit of zero or less means everything is buffered and
		// nothing is emitted.
		int numFilter = (limit <= 0) ? 0 : limit - limit % blockSize;
		if (output == null
		   || output.length - outputOffset < numFilter){

			throw new ShortBufferException(STRINGS[3] + numFilter + STRINGS[2]);
		}

		if (numFilter != 0){

			byte[] firstPart = new byte[numFilter];
			// Buffered bytes go first. Continuing the example: fromBuffer = 5 and fromInput = 27.
			// If the buffer alone exceeds numFilter, only numFilter bytes are taken from it.
			int fromInput = numFilter - dataLength;
			int fromBuffer = dataLength;

			if (fromInput < 0){
				fromInput = 0;
				fromBuffer = numFilter;
			}

			if (dataLength != 0){
				System.arraycopy(buffer, 0, firstPart, 0, fromBuffer);
			}

			if (fromInput > 0){
				System.arraycopy(input, inputOffset, firstPart, fromBuffer, fromInput);
			}

			try{
				if (decrypting){
					engine.decrypt(firstPart, 0, numFilter, output, outputOffset);
				}else{
					engine.encrypt(firstPart, 0, numFilter, output, outputOffset);
				}
			}catch (IllegalBlockSizeException e){} // cannot happen

			// Tracks the distance to the next 16-byte boundary for stream units. padderLength 16
			// with 5 processed leaves 11; with 20 processed it becomes 16 - 4 % 16 = 12.
			if (blockSize != 16){
				if (numFilter < padderLength){
					padderLength -= numFilter;
				}else{
					padderLength = 16	// no block align, have padding
						- (numFilter - padderLength) % 16;
				}
			}

			// Advances past what was consumed and shifts any leftover buffer bytes to the front;
			// the unused input is then appended to the buffer.
			inputLength -= fromInput;
			inputOffset += fromInput;
			outputOffset += numFilter;
			dataLength -= fromBuffer;
			if (dataLength > 0){
				System.arraycopy(buffer, fromBuffer, buffer, 0, dataLength);
			}
		}

		if (inputLength > 0){
			System.arraycopy(input, inputOffset, buffer, dataLength, inputLength);
		}
		dataLength += inputLength;

		return (numFilter<0) ? 0 : numFilter;
	}

	/**
	 * Like the update wrapper, but returns a shorter copy whenever fewer bytes than the estimate
	 * are produced, including an empty array.
	 */
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLength)
		throws IllegalBlockSizeException, BadPaddingException
	{
		byte[] temp = null;
		byte[] output = null;
		try{
			temp = new byte[engineGetOutputSize(inputLength)];
			int length = engineDoFinal(input, inputOffset, inputLength, temp, 0);
			if (length < temp.length){
				output = new byte[length];
				if (length != 0){
					System.arraycopy(temp, 0, output, 0, length);
				}
			}else{
				output = temp;
			}
		}catch (ShortBufferException e){} // ignore (should never happen)

		return output;
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
		throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		// The following check detects and corrects potential false overlapping of
		// output on top of input that could occur when encrypting with a padding
		// scheme in use.
		if (input == output
		   && (inputOffset == outputOffset || inputOffset  < outputOffset
					&& outputOffset < (inputOffset + inputLength)
					|| inputOffset  > outputOffset
					&& inputOffset  < (outputOffset + engineGetOutputSize(inputLength)))){
			byte[] temp = new byte[input.length];
			System.arraycopy(input, 0, temp, 0, input.length);
			input = temp;
		}

		// numFilter starts as the total bytes still to process (buffered plus new). numData
		// becomes the output size needed once encryption padding is added.
		int numFilter = dataLength + inputLength;
		int numData = numFilter;
		int numPad = 0;

		// A stream unit pads up to the next 16-byte boundary of the whole message. A remaining
		// count of 16 means one full block of padding.
		if (blockSize != 16){
			// Cipher stream mode
			if (numFilter < padderLength){
				padderLength -= numFilter;
			}else{
				padderLength = 16	// no block align, have padding
					- (numFilter - padderLength) % 16;
			}

			numPad = padderLength;
		}else{// Block cipher mode
			if (padder != null)	numPad = padder.padLength(numFilter);
		}

		// When decrypting with padding in a stream mode, a total that does not end on a 16-byte
		// boundary is rejected before any decryption.
		if (padderLength>0 && padderLength != 16 && padder != null && decrypting){ // Blocks in buffer without final padding octets
			throw new IllegalBlockSizeException(STRINGS[24]);
	   	}

		if (!decrypting && padder != null){
			// need extra space for the padding bytes
			numData += numPad;
		}
		
		// When decrypting with padding, the size check is left for after unpadding, because the
		// output may then be shorter.
		if (output == null
		   || (output.length - outputOffset < numData)
			   && (!decrypting || padder == null)){
			throw new ShortBufferException(STRINGS[22] + (output.length - outputOffset)
					+ STRINGS[23] + numData + STRINGS[25]);
		}

	 	byte[] temp = null;
		// For padded encryption, buffered and new bytes are joined in temp and padded in place,
		// and the padded length is processed in one cryptBlocks call.
		if (padder != null && !decrypting){
	 		temp = new byte[numData];
	 		if (dataLength != 0){
	 			System.arraycopy(buffer, 0, temp, 0, dataLength);
	 		}
	 		if (inputLength != 0){
	 			System.arraycopy(input, inputOffset, temp, dataLength, inputLength);
	 		}
	 		padder.padWithLen(temp, numFilter, numPad);
	 		numFilter = cryptBlocks(temp, 0, output, outputOffset, numData);
	 	}else{
	 		byte[] inBuf = input;
	 		int inOffset = inputOffset;
	 		byte[] outBuf = output;
	 		int outOffset = outputOffset;
	 		// For padded decryption, the result goes to temp first so the padding can be checked
	 		// before anything is written to the caller's array.
	 		if (padder != null){
	 			temp = new byte[numFilter];
	 			outBuf = temp;
	 			outOffset = 0;
				if (dataLength == 0){
					numFilter = cryptBlocks(input, inputOffset, outBuf, outOffset, inputLength);
				}else{
					inBuf = new byte[numFilter];
					System.arraycopy(buffer, 0, inBuf, 0, dataLength);
					if (inputLength != 0)
						System.arraycopy(input, inputOffset, inBuf, dataLength, inputLength);
					numFilter = cryptBlocks(inBuf, 0, outBuf, outOffset, numFilter);
				}
	 		}else{
		 		if (dataLength == 0){
					numFilter = cryptBlocks(inBuf, inOffset, outBuf, outOffset, inputLength);
				}else{
					inBuf = new byte[numFilter];
					System.arraycopy(buffer, 0, inBuf, 0, dataLength);
					if (inputLength != 0)
						System.arraycopy(input, inputOffset, inBuf, dataLength, inputLength);
					numFilter = cryptBlocks(inBuf, 0, outBuf, outOffset, numFilter);
				}
		 	}

			if (decrypting && padder != null){
				// A negative result from unpad means the padding is malformed.
				int unpaddedLength = padder.unpad(temp, 0, numFilter);

				if (unpaddedLength < 0) throw new BadPaddingException(STRINGS[26]);
				numFilter = unpaddedLength;
				if (output.length - outputOffset < numFilter){
					throw new ShortBufferException(STRINGS[22] + (output.length - outputOffset)
							+ STRINGS[23] + numFilter + STRINGS[25]);
				}

				for (int i=0; i<numFilter; i++){
					output[outputOffset+i] = temp[i];
				}

			}
		}

		// Resets per-message state; non-ECB engines are also reset through FeedbackCipher.reset so
		// the next message starts again from the IV.
		dataLength = 0;
		padderLength = 16;
		if (modeId != MODE_ECB){
			((FeedbackCipher)engine).reset();
		}

		return numFilter;
	}

	/**
	 * Runs the final engine call after a length check. CFB, OFB, PCBC and CTS accept any length.
	 * ECB, CBC and CTR need a multiple of blockSize, and a different message is used depending on
	 * whether padding is on. Null input or zero length returns 0 without calling the engine.
	 */
	private int cryptBlocks(byte[] input, int inputOffset, byte[] output, int outputOffset, int numFilter)
		throws IllegalBlockSizeException
	{
		if (input == null || numFilter == 0){
			return 0;
		}

		if (modeId == MODE_CFB || modeId == MODE_OFB){
			// feedback modes (no size restrictions)
		}else{ if (modeId == MODE_PCBC || modeId == MODE_CTS){
			// no size restrictions
		}else{ if (numFilter % blockSize != 0){
			// no padding and other modes
			if (padder != null){
				throw new IllegalBlockSizeException(STRINGS[37] + blockSize + STRINGS[0]);
			}else{
				throw new IllegalBlockSizeException(STRINGS[38] + blockSize + STRINGS[0]);
			}
		}}}

		if (decrypting){
			engine.decryptFinal(input, inputOffset, numFilter, output, outputOffset);
		}else{
			engine.encryptFinal(input, inputOffset, numFilter, output, outputOffset);
		}
		return numFilter;
	}

	/**
	 * Wrapping encrypts the key's encoded bytes with engineDoFinal; a null or empty encoding is
	 * rejected.
	 */
	protected byte[] engineWrap(Key key)
	   throws IllegalBlockSizeException, InvalidKeyException
	{
		byte[] encodedKey = null;
		byte[] output = null;
		try{
			encodedKey = key.getEncoded();
			if (encodedKey == null || encodedKey.length == 0){
				throw new InvalidKeyException(STRINGS[18]);
			}

	   		output = engineDoFinal(encodedKey, 0, encodedKey.length);
		}catch (BadPaddingException e){} // cannot happen

	   return output;
	}

	/**
	 * Padding and block-size failures both surface as InvalidKeyException. An unrecognised key
	 * type leaves the result null.
	 */
	protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int type)
	   throws InvalidKeyException, NoSuchAlgorithmException
	{
		byte[] encodedKey = null;
		Key key = null;
		try{
			encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		}catch (BadPaddingException e){
			throw new InvalidKeyException();
		}catch (IllegalBlockSizeException e){
			throw new InvalidKeyException();
		}

		switch (type)
		{
			case Cipher.SECRET_KEY:
				key = ConstructKeys.createSecretKey(encodedKey, algorithm);
				break;
			case Cipher.PRIVATE_KEY:
				key = ConstructKeys.generatePrivateKey(encodedKey, algorithm);
				break;
			case Cipher.PUBLIC_KEY:
				key = ConstructKeys.generatePublicKey(encodedKey, algorithm);
				break;
		}

	   return key;
	}

	/**
	 * Returns the key length in bits, e.g. a 32-byte encoding gives 256, after
	 * AESCrypt.isValidKeySize accepts the byte count.
	 */
	protected int engineGetKeySize(Key key)
		throws InvalidKeyException
	{
		byte[] encodedKey = key.getEncoded();

		if (!AESCrypt.isValidKeySize(encodedKey.length)){
			throw new InvalidKeyException(STRINGS[1] + encodedKey.length
				              + STRINGS[0]);
		}

		return encodedKey.length * 8;
	}

	/**
	 * The processing unit in bytes: 16 for block modes, or the parsed CFB or OFB unit size.
	 */
	private int blockSize;
	/**
	 * All exception messages and algorithm names are read from this table by index.
	 */
	private static final String[] STRINGS;
	static
	{
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", ""
		};
		String[] s = new String[encoded.length];
		// Each entry is passed through decode once at class load.
		for (int n = 0; n < encoded.length; n++){
			s[n] = decode(encoded[n]);
		}
		STRINGS = s;
	}

	// reverses the positional XOR applied to the message strings
	private static String decode(String text)
	{
		// Each character is XORed with one of five masks chosen by its position modulo 5, and the
		// result is interned.
		char[] chars = text.toCharArray();
		for (int n = 0; n < chars.length; n++){
			int mask;
			switch (n % 5){
				case 0: mask = 121; break;
				case 1: mask = 84; break;
				case 2: mask = 99; break;
				case 3: mask = 70; break;
				default: mask = 3; break;
			}
			chars[n] = (char)(chars[n] ^ mask);
		}
		return new String(chars).intern();
	}

}
