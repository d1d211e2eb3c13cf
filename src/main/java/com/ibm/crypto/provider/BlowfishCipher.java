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

/**
 * This class implements the Blowfish algorithm via the internal Blowfish
 * class.  The Blowfish cipher is a 8-byte block cipher with a variable length
 * key.  There are also several different modes using Blowfish that are
 * supported.
 */

public final class BlowfishCipher extends CipherSpi implements DHKeyAgreementSupport {

    // Internal buffers
    private byte[] buffer = null;       // store partial input blocks

    private int blockSize = 0;          // number of bytes in a block
    private int bufferedBytes = 0;      // num. of bytes currently in buffer

    // Some modes require a lookahead at the next set of text.  We
    // facilitate this by holding back a few bytes in a buffer until
    // doFinal is called and all the remaining bytes need to be
    // encrypted.
    private int lookahead = 0;

    /** the residue is of the next remainder block to be encrypted, computed
    * from the number of bytes passed through engineUpdate() calls.
    * Needed for stream padding.
    */

    private int residue = 8;

    /**
    * currently active padding object.
    */
    private Padding padding = null;

    private BlockCipher mode = null;

    private int modeId;

    /**
     * true if decrypting; otherwise encrypting
     * ... flag remains false in CFB64 mode.
     */
    private boolean decrypting = false;

    // Possible requested modes
    private static final int MODE_ECB = 0;
    private static final int MODE_CBC = 1;
    private static final int MODE_CFB = 2;
    private static final int MODE_OFB = 3;
    private static final int MODE_PCBC = 4;
    private static final int MODE_CFB64 = 5;
    private static final int MODE_CTS = 6;

    // The Blowfish core implementation
    private BlockCipher core;

    /**
     * Constructs Blowfish cipher object using default mode and padding algorithm
     * according to BF-ECB
     * @exception SecurityException if developer tries to call
     * internal constructor explicitly.
     */
    public BlowfishCipher()
    {
        // don't allow internal classes to be constructed directly !!!
        if (IBMJCE.isVerified(getClass()) == false)
            throw new SecurityException(strings[7]);

		try {
	        createCore();
	        blockSize = 8;
	    	buffer = new byte[2 * 8];
	
	        // set the default mode to ECB
	        modeId = MODE_ECB;
	        ECBMode ecb = new ECBMode();
	        ecb.setUnderlying(core);
	        mode = ecb;
	        padding = new PKCS5Padder();
		}
		catch (NoSuchAlgorithmException ex) {
		}
    }

    /**
     * Constructor for this class
     * 
     * @param  modeStr  the mode name
     * @param  padStr   the padding name
     * 
     * @exception  NoSuchAlgorithmException upon unrecognized mode
     * @exception  NoSuchPaddingException upon unrecognized pad algorithm
     * @exception SecurityException if developer tries to call
     * internal constructor explicitly.
     */
    public BlowfishCipher(String modeStr, String padStr)
    throws NoSuchAlgorithmException, NoSuchPaddingException
    {
	if (IBMJCE.isVerified(getClass()) == false)
	    throw new SecurityException(strings[7]);

	createCore();
	blockSize = 8;
	buffer = new byte[2 * 8];

  	if (modeStr.equalsIgnoreCase(strings[9])) {
	    modeId = MODE_ECB;
	    ECBMode ecb = new ECBMode();
	    ecb.setUnderlying(core);
	    mode = ecb;
	}
	else
	engineSetMode(modeStr);

        if (padStr.equalsIgnoreCase(strings[8]))
            padding = new PKCS5Padder();
        else
            engineSetPadding(padStr);
    }

    private void createCore() {
        core = new BlowfishCore();
    }

    /**
     * Sets the mode for this cipher.
     *
     * @param mode the mode
     *
     * @exception NoSuchAlgorithmException if the requested mode is not valid
     *                                  for this cipher algorithm
     */
    @Override
    protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
    {
	if (mode == null)
	    throw new NoSuchAlgorithmException(strings[23]);

	String upperMode = mode.toUpperCase(Locale.ENGLISH);
	if (upperMode.equals(strings[9])) {
	    // ECB is default; nothing to do
	    return;
	}

	if (upperMode.equals(strings[16])) {
	    modeId = MODE_CBC;
	    ChainedCipherMode cbc = new ChainedCipherMode();
	    cbc.setUnderlying(core);
	    this.mode = cbc;
    } else if (upperMode.equals(strings[20])) {
        modeId = MODE_CTS;
        this.mode = new CTSMode(core);
        // look ahead 9 bytes for support of stream requests
        this.lookahead = 9;
        this.padding = null;
	} else if (upperMode.startsWith(strings[15])) {
	    modeId = MODE_CFB;
	    blockSize = parseFeedbackSize(mode, strings[15].length(), 8);
	    CipherFeedbackMode2 cfb = new CipherFeedbackMode2(blockSize);
	    cfb.setUnderlying(core);
	    this.mode = cfb;
	} else if (upperMode.startsWith(strings[22])) {
	    modeId = MODE_OFB;
	    blockSize = parseFeedbackSize(mode, strings[22].length(), 8);
	    OFBMode ofb = new OFBMode(blockSize);
	    ofb.setUnderlying(core);
	    this.mode = ofb;
	} else if (upperMode.equals(strings[18])) {
	    modeId = MODE_PCBC;
	    PCBCMode pcbc = new PCBCMode();
	    pcbc.setUnderlying(core);
	    this.mode = pcbc;
	} else if(upperMode.equals(strings[19])) {
	    modeId = MODE_CFB64;
	    CFB64Mode cfb64 = new CFB64Mode();
	    cfb64.setUnderlying(core);
	    this.mode = cfb64;
	} else {
	    throw new NoSuchAlgorithmException(strings[17] + mode + strings[21]);
	}
    }

    private static int parseFeedbackSize(String modeName, int pos, int defaultBytes)
    throws NoSuchAlgorithmException
    {
	int bytes = defaultBytes;
	int bits;

	if (modeName.length() > pos) {
	    try {
	        // Number of feedback bits is specified in the mode string
	        bits = Integer.valueOf(modeName.substring(pos)).intValue();
	        bytes = (bits >> 3);
	    } catch (NumberFormatException e) {
		throw new NoSuchAlgorithmException(strings[1]
			+ modeName + strings[0]);
	    }

	    // Check that a reasonable block size is given
	    if ((bits % 8 != 0) || (bytes > defaultBytes)) {
		throw new NoSuchAlgorithmException(strings[2]
			+ modeName);
	    }
	}

	return bytes;
    }

    /**
     * Sets the padding mechanism of this cipher.
     *
     * @param paddingName the padding mechanism
     *
     * @exception NoSuchPaddingException if the padding is unknown or does
     *                                  not fit the current mode
     */
    @Override
    protected void engineSetPadding(String paddingName)
    throws NoSuchPaddingException {
	if (paddingName == null)
	    throw new NoSuchPaddingException(strings[33]);

        if (paddingName.equalsIgnoreCase(strings[32])) {
            padding = null;
        }
        else if (paddingName.equalsIgnoreCase(strings[31])) {
            padding = new ISO10126Padder(8);
        }
        else if (paddingName.equalsIgnoreCase(strings[8])) {
        	if (mode != null && (modeId == MODE_CFB64 || modeId == MODE_CTS)) {
        		padding = null;
	        	throw new NoSuchPaddingException((modeId == MODE_CFB64 ? strings[19] : strings[20]) + strings[29]);
        	}
        	padding = new PKCS5Padder();
        } else {
            throw new NoSuchPaddingException(strings[30]
                + paddingName + strings[0]);
        }
    }

    @Override
    protected int engineGetBlockSize() {
        return 8;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
	int tLen = bufferedBytes + inputLen;

	if (padding == null) {
	    return tLen;	// NoPadding
	} else if (decrypting) {
	    return tLen;	// the exact amount cannot be known here
	}

	// Number of unpadded bytes in the context includes buffered bytes...
	if (blockSize != 8) {
	    // Stream padding
	    if (tLen < residue) {
		return residue;
	    } else {
		tLen = tLen + 8
				- ((tLen - residue) % 8) ;
		return tLen;
	    }
	} else {
	    // Block padding:
	    return tLen + padding.padLength(tLen);
	}
    }

    @Override
    protected byte[] engineGetIV() {
    	// Only feedback modes need to be concerned with the IV
    	if (modeId == MODE_ECB)
    	    return null;

    	return ((FeedbackCipher)mode).getIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters()
    {
        // Return null if the input has not been initialized with the
        // appropriate parameters
        if (modeId == MODE_ECB) {
            return null;
        }

        byte iv[] = engineGetIV();

        if (iv == null)
            return null;

        IvParameterSpec ips = new IvParameterSpec(iv);
        AlgorithmParameters p = null;
        try {
            p = AlgorithmParameters.getInstance(strings[3], strings[5]);
        } catch (NoSuchAlgorithmException e) {
            // shouldn't happen, we know we support IvParameterSpec
            // for this algorithm.
            throw new RuntimeException(strings[4]);
        } catch (NoSuchProviderException e) {
            // even more of a shock if we get this
            throw new RuntimeException(strings[4]);
        }
        try {
            p.init(ips);
        } catch (InvalidParameterSpecException e) {
            // this shouldn't happen
            throw new RuntimeException(strings[6]);
        }

        return p;
    }

    @Override
    protected void engineInit(int opmode, Key key,
    SecureRandom random)
    throws InvalidKeyException
    {
		if ((opmode != Cipher.DECRYPT_MODE) &&
	      (opmode != Cipher.UNWRAP_MODE))
	    decrypting = false;
		else {
	    if(modeId != MODE_ECB) 
		throw new InvalidKeyException(strings[24]);
	    decrypting = true;
		}

		if (key == null)
	    throw new InvalidKeyException(strings[25]);

    	// reset the flags & residue accounting
        bufferedBytes = 0;
		residue = 8;

    	if (modeId == MODE_ECB) {
	    mode.init(key);
		return;
    	}
	
        if(modeId == MODE_CFB64) {
                decrypting = false;
        }

	    // use a random iv
	    byte iv[] = new byte[8];
	    if(random == null) {
	        random = new SecureRandom();
	    }
	    random.nextBytes(iv);
	    IvParameterSpec ivParam = new IvParameterSpec(iv);
	    try {
		    mode.init(key, ivParam);
	    }
		catch (InvalidAlgorithmParameterException e) {
	    /* cannot happen */
	    }
    }


    @Override
    protected void engineInit(int opmode, Key key,
    AlgorithmParameterSpec params,
    SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	if ((opmode != Cipher.DECRYPT_MODE) &&
	         (opmode != Cipher.UNWRAP_MODE))
	    decrypting = false;
	else
	    {
			if((modeId !=  MODE_ECB) && (params == null))
				 throw new InvalidAlgorithmParameterException(strings[24]);
		    decrypting = true;
	    }

	if (key == null)
	    throw new InvalidKeyException(strings[25]);

    	// reset the flags & residue accounting
        bufferedBytes = 0;
		residue = 8;

    	if (modeId == MODE_ECB) {
	    mode.init(key);
	    return;
    	}

        if(modeId == MODE_CFB64) {
                decrypting = false;
        }

	    // use given algorithm params if given; otherwise
	    // use random for iv
	    if(params != null) { // ensure instance type is
		// IvParameterSpec
		if( !(params instanceof IvParameterSpec)) {
			throw new InvalidAlgorithmParameterException(strings[34]);
		}
		mode.init(key, (IvParameterSpec)params);
	    } else if(random == null) {
		mode.init(key);
	    } else {
	        // use a random iv
		byte iv[] = new byte[8];
		random.nextBytes(iv);
		IvParameterSpec ivParam = new IvParameterSpec(iv);
		mode.init(key, ivParam);
	    }
    }

	@Override
	protected void engineInit(int opmode, Key key,
	    AlgorithmParameters params,
	    SecureRandom random)
	    throws InvalidKeyException, InvalidAlgorithmParameterException
	{
            IvParameterSpec ivParam = null;
            if (params != null) {
                // ensure instance type is IvParameterSpec
                try {
                  ivParam = params.getParameterSpec(
                                                  IvParameterSpec.class);
                } catch (InvalidParameterSpecException e) {
                  throw new InvalidAlgorithmParameterException(strings[34]);
                }
            }

           engineInit(opmode, key, ivParam, random);
        }

    @Override
    protected byte[] engineUpdate(byte[] in, int offset, int inLen) {
        try {
            byte[] out = new byte[engineGetOutputSize(inLen)];
            int size = engineUpdate(in, offset, inLen, out, 0);

            if(size == out.length)
            return out;
            else {
                // resize the array
                byte[] expand = new byte[size];
                System.arraycopy(out, 0, expand, 0, size);
                return expand;
            }
		}
	    catch (ShortBufferException e) {
		// SBExceptions cannot happen, since we did the right
		// thing before calling engineUpdate
	    }
	    return null;
    }

    @Override
    protected int engineUpdate(byte[] in, int inOffset, int inLen,
    byte[] out, int outOffset)
    throws ShortBufferException
    {
        // we must copy data if the input & output arrays are same
        // and the regions overlap.
        if (in == out&&(  (inOffset == outOffset)
                      ||  ((inOffset < outOffset)
                          &&(outOffset < inOffset + inLen))
                      ||  ((inOffset > outOffset)
                          &&(inOffset < outOffset + engineGetOutputSize(inLen)))))
        {
            byte[] tInput = new byte[in.length];
            System.arraycopy(in, 0, tInput, 0, in.length);
            in = tInput;
        }

	// Figure out which bytes can be tranformed.
	int tLen = bufferedBytes + inLen - lookahead;
	if ((padding != null) && decrypting) {
	    // we need to hold back up to 8 more bytes in case they
	    // are the final padded ones
	    tLen -= 8;
	}
	tLen = (tLen > 0 ? tLen - tLen % blockSize : 0);

        if (out == null || (out.length - outOffset < tLen))
            throw new ShortBufferException( strings[26] + tLen
			    + strings[27]);

	if (tLen != 0) { // can transform some bytes
	    byte[] tmpIn = new byte[tLen];

	    int from = tLen - bufferedBytes;
	    int offs = bufferedBytes;
		if (from < 0)	{ from = 0; offs = tLen; }

	    // Copy from hold buffer first
	    if (bufferedBytes != 0)
	        System.arraycopy(buffer, 0, tmpIn, 0, offs);
	    // Copy remaining bytes needed from in
		if (from > 0) {
	        System.arraycopy(in, inOffset, tmpIn, offs, from);
		}

	    try {
	    	if (decrypting) {
		    	mode.decrypt(tmpIn,0,tLen,out,outOffset);
	    	} else {
		    	mode.encrypt(tmpIn,0,tLen,out,outOffset);
	        }
		} catch (IllegalBlockSizeException e) {
            // can't happen here.
	    }

	    // Track the residue for stream padding
	    if (blockSize != 8) {
	        if (tLen < residue) {
		    residue -= tLen;
	        } else {
		    residue = 8 - (tLen - residue)
		        	% 8 ;
	        }
	    }

	    // Adjust counters
	    inLen -= from;
	    inOffset += from;
	    outOffset += tLen;
	    bufferedBytes -= offs;
	    // If there are still bytes buffered, move them to the
	    // beginning of the buffer.
	    if (bufferedBytes > 0)     // from must be 0
		System.arraycopy(buffer, offs, buffer, 0, bufferedBytes);
        }

        // Copy any remaining bytes into the hold buffer
        if (inLen > 0)
	    System.arraycopy(in, inOffset, buffer, bufferedBytes, inLen);
        bufferedBytes += inLen;

        // return how many bytes were processed.
		return (tLen < 0 ? 0 : tLen);
    }

    @Override
    protected byte[] engineDoFinal(byte[] in, int offset, int inLen)
    throws IllegalBlockSizeException, BadPaddingException
    {
        try {
            byte[] out = new byte[engineGetOutputSize(inLen)];
            int outLen = engineDoFinal(in, offset, inLen, out, 0);
            if (outLen < out.length)
            {
                byte[] tmpOut = new byte[outLen];
                if (outLen != 0)
                    System.arraycopy(out, 0, tmpOut, 0, outLen);
                return tmpOut;
            }
            return out;
	    } catch (ShortBufferException e) {
            // SBExceptions cannot happen, since we did the right
            // thing before calling engineDoFinal
        }
		return null;
    }

    @Override
    protected int engineDoFinal(byte[] in, int inOffset, int inLen,
				byte[] out, int outOffset)
    throws IllegalBlockSizeException, ShortBufferException,
    BadPaddingException
    {
        // we must copy data if the input & ouput arrays are same,
        // and the data to be consumed
        // will not be consumed before the data transformation is complete.
        if (in == out&&(  (inOffset == outOffset)
                      ||  ((inOffset < outOffset)
                          &&(outOffset < inOffset + inLen))
                      ||  ((inOffset > outOffset)
                          &&(inOffset < outOffset + engineGetOutputSize(inLen)))))
        {
            byte[] tInput = new byte[in.length];
            System.arraycopy(in, 0, tInput, 0, in.length);
            in = tInput;
        }

        int tLen = bufferedBytes + inLen;  // total length of input, in most cases

        // number of padding bytes
        int padLen = 0;

        // calculate residue and padding #bytes.
		if (blockSize != 8) {
            // stream padding
			if (tLen < residue) {
		        residue -= tLen;
		    }
			else {
		        residue = 8
			        - (tLen - residue) % 8 ;
		    }
		    padLen = residue;
		}
		else {
		    if (padding != null)
		        padLen = padding.padLength(tLen);
		}

		if(residue > 0 && residue != 8 &&
		   padding != null && decrypting)
		    throw new IllegalBlockSizeException(strings[10]);

	    if (!decrypting && padding != null) {
	        tLen += padLen;
	    }

	    // Number of bytes which might be output...
	    if ((out == null) ||
		    (((out.length - outOffset) < tLen) &&
		    ((!decrypting) || (padding == null))))
	        throw new ShortBufferException(strings[14]
			    + (out.length - outOffset) + strings[12]
			    + tLen + strings[13]);

        byte[] tmpIn = null;
        byte[] tmpOut = null;

	    if ((padding != null) && !decrypting) {
	        // We can easily pass the buffered & remaining bytes in as
	        // one array since (the padded) size won't change.
	        tmpIn = new byte[tLen];

            if (bufferedBytes != 0)
                System.arraycopy(buffer, 0, tmpIn, 0, bufferedBytes);

	        if (inLen != 0)
	  	        System.arraycopy(in, inOffset, tmpIn, bufferedBytes, inLen);

	        // Pad after copying, since the buffer may be insufficient
	        padding.padWithLen(tmpIn, tLen - padLen, padLen);

	        tmpOut = out;
            tLen = cryptBlocks(tmpIn, 0, tmpOut, outOffset, tLen);
		} else {
	        tmpOut = out;
            int tmpOutOffset = outOffset;
	        if (padding != null) {
	            // Decrypt into intermediate storage so the padding
	            // can be removed
                tmpIn = new byte[tLen];
                tmpOut = tmpIn;
                tmpOutOffset = 0;
            }

            // We either pass in the buffered and the remaining bytes
            // as one array, or pass in the remaining bytes if no
            // data's buffered.
            if (bufferedBytes == 0) {
                tLen = cryptBlocks(in, inOffset, tmpOut, tmpOutOffset,
                                           inLen);
            } else {
                byte[] copy = new byte[tLen];
                System.arraycopy(buffer, 0, copy, 0, bufferedBytes);
                if (inLen != 0)
                    System.arraycopy(in, inOffset, copy, bufferedBytes,
                                     inLen);
                tLen = cryptBlocks(copy, 0, tmpOut, tmpOutOffset, tLen);
            }
	    }

	    if (decrypting && (padding != null)) {
	        int bufLen;
	        if ((bufLen = padding.unpad(tmpOut, 0, tLen)) < 0) {
	            throw new BadPaddingException(strings[11]);
	        }

	        tLen = bufLen;
	        // Check that the unpadded data fits in the output
	        if ((out.length - outOffset) < tLen) {
	            throw new ShortBufferException(strings[14]
                	    + (out.length - outOffset) + strings[12]
			        + tLen + strings[13]);
	        }

	        // Copy the unpadded data to the output
	        for (int i = 0; i < tLen; i++)
	            out[outOffset + i] = tmpOut[i];
	    }

        bufferedBytes = 0;
		residue = 8;
        if (modeId != MODE_ECB)
             ((FeedbackCipher)mode).reset();

	    return tLen;
    }


    private int cryptBlocks(byte[] in, int inOffset, byte[] out, int outOffset, int tLen)
    throws IllegalBlockSizeException
    {
    	if (in == null || tLen == 0) {
    		return 0;
    	} else {
    	    // validate blocksize for modes requiring that (namely: ECB, PCBC, CBC)
    		if (modeId != MODE_CFB && modeId != MODE_OFB &&
    		    modeId != MODE_CFB64 && modeId != MODE_CTS &&
    		    tLen % blockSize != 0) {
				if (padding != null) {
	    			throw new IllegalBlockSizeException(strings[36]+
						blockSize + strings[37]);
				} else {
	    			throw new IllegalBlockSizeException(strings[35]+blockSize+
							 strings[37]);
				}
	  		}
	  	}

	  	if(decrypting) mode.decryptFinal(in,inOffset,tLen,out,outOffset);
	  	else mode.encryptFinal(in,inOffset,tLen,out,outOffset);
	  	return tLen;
	}

    @Override
    protected int engineGetKeySize(Key key)
    throws InvalidKeyException
    {
        return (key.getEncoded().length * 8); // decoded key bits.
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
                        InvalidKeyException {
        byte[] unwrappedKey = null;
        byte[] wrappedKey = null;

        try {
            unwrappedKey = key.getEncoded();
            if ((unwrappedKey == null) || (unwrappedKey.length == 0)) {
                throw new InvalidKeyException(strings[28]);
            }

            wrappedKey = engineDoFinal(unwrappedKey, 0, unwrappedKey.length);
        } catch (BadPaddingException e) {
            // meaningless in wrap mode
        }
        return wrappedKey;
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey,
                       String wrappedKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException {

        Key ret = null;
        byte[] encoded = null;

        try {
            encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }

        switch (wrappedKeyType) {
            case Cipher.PUBLIC_KEY:
                ret = ConstructKeys.generatePublicKey(encoded,
                                wrappedKeyAlgorithm);
                break;
            case Cipher.PRIVATE_KEY:
                ret = ConstructKeys.generatePrivateKey(encoded,
                                wrappedKeyAlgorithm);
                break;
            case Cipher.SECRET_KEY:
                ret = ConstructKeys.createSecretKey(encoded,
                                wrappedKeyAlgorithm);
                break;
        }
        return ret;
    }


    private static final String[] strings;

    static {
    	strings = new String[]{
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt(""),
			decrypt("")};
    }

    private static String decrypt(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0, n; i < (n = chars.length); i++) {
    	    switch (i % 5) {
    	    case 0: chars[i] ^= 0x65; break;
    	    case 1: chars[i] ^= 0x75; break;
    	    case 2: chars[i] ^= 0x0f; break;
    	    case 3: chars[i] ^= 0x26; break;
    	    default: chars[i] ^= 0x42; break;
    	    }
    	}
    	return new String(chars).intern();
    }
}
