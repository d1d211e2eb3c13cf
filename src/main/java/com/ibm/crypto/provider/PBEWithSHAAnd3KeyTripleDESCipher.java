package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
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

public final class PBEWithSHAAnd3KeyTripleDESCipher extends CipherSpi {

    private static final String[] strings;

	protected byte[] salt;
    protected int iterationCount = 10;
    protected DESedeCipher cipher; // the underlying symmetric cipher

    /**
     * Create the cipher, backed by a DESede cipher with a fixed mode and
     * padding.
     *
     */
    public PBEWithSHAAnd3KeyTripleDESCipher() throws NoSuchAlgorithmException,
            NoSuchPaddingException {
        if (!IBMJCE.isVerified(this.getClass()))
            throw new SecurityException(strings[2]);
        cipher = new DESedeCipher();
        cipher.engineSetMode(strings[1]);
        cipher.engineSetPadding(strings[0]);
    }

    /*
     * * Only the single supported mode is accepted
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (mode == null)
            return;
        if (mode.equalsIgnoreCase(strings[1]) == false)
            throw new NoSuchAlgorithmException(strings[5]+ mode);
    }

    /*
     * * Only the single supported padding is accepted
     */
    protected void engineSetPadding(String paddingName)
            throws NoSuchPaddingException {
        if (paddingName == null)
            return;
        if (paddingName.equalsIgnoreCase(strings[0]) == false)
            throw new NoSuchPaddingException(strings[10]+ paddingName);
    }

    /*
     * * The effective block size of this cipher
     */
    protected int engineGetBlockSize() {
        return cipher.engineGetBlockSize();
    }

    /*
     * * The length in bytes of an output buffer required for holding the
     * results of * a cipher operation which passes through an update of n
     * bytes
     */
    protected int engineGetOutputSize(int input) {
        return cipher.engineGetOutputSize(input);
    }

    /*
     * * The IV of the underlying cipher
     */
    protected byte[] engineGetIV() {
        return cipher.engineGetIV();
    }

    /*
     * * Create the parameter block containing the salt and iteration count
     */
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null; // the result
        if (salt == null)
            return null;
        PBEParameterSpec pspec = new PBEParameterSpec(salt, iterationCount);
        try {
            params = AlgorithmParameters.getInstance(strings[16], strings[12]);
            params.init(pspec);
        } catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException(strings[15]);
        } catch (InvalidParameterSpecException ipse) {
            throw new RuntimeException(pspec.getClass() + strings[14]);
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(strings[13]);
        }
        return params;
    }

    /*
     * * Initialize the cipher without parameters. Decryption and unwrapping
     * * need parameters, so they are rejected; otherwise a new salt is created.
     */
    protected void engineInit(int mode, java.security.Key key,
            java.security.SecureRandom random) throws InvalidKeyException {
        if (mode == Cipher.UNWRAP_MODE || mode == Cipher.DECRYPT_MODE)
            throw new InvalidKeyException(strings[3]);
        else
            try {
                engineInit(mode, key, (AlgorithmParameterSpec) null, random);
            } catch (InvalidAlgorithmParameterException iape) {
                throw new RuntimeException(iape.getMessage());
            }
    }

    /*
     * * Initialize the cipher. This routine checks the key, derives the DESede
     * * key and IV from the password and salt, and delegates to the DESede
     * * cipher.
     */
    protected void engineInit(int mode, java.security.Key key,
            AlgorithmParameterSpec aps, java.security.SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if ((mode == Cipher.DECRYPT_MODE || mode == Cipher.UNWRAP_MODE) && aps == null)
            throw new InvalidAlgorithmParameterException(strings[3]);
        try
        {
            int numberOfBytesNeed = 24;

            if (key == null
                    || !key.getAlgorithm().toUpperCase()
                            .startsWith(strings[9]))
                throw new InvalidKeyException(strings[6]);
            byte[] encoded = key.getEncoded();
            if (aps == null) {
                salt = new byte[20]; // always create a 20 byte salt
                random.nextBytes(salt);
            } else if (aps instanceof PBEParameterSpec) {
                salt = ((PBEParameterSpec) aps).getSalt();
                iterationCount = ((PBEParameterSpec) aps).getIterationCount();
            } else
                throw new InvalidAlgorithmParameterException(strings[8]);

            int type = 1;
            String hash = strings[7];
            char [] passwdc = new char[encoded.length];
            for (int i = 0; i < passwdc.length ; i++)
            	passwdc[i] = (char)(encoded[i] & 0x7f);
            Arrays.fill(encoded, (byte)0);
			byte[] actualKey = Pkcs12KeyDerivation.pkcs12Derive((byte) type, hash,
					passwdc, 
					salt, iterationCount, numberOfBytesNeed);

            DESedeKey deskey = new DESedeKey(actualKey);
            
            byte [] iv = Pkcs12KeyDerivation.pkcs12Derive(Pkcs12KeyDerivation.ivIdType, hash, passwdc, salt, iterationCount, 8);
            Arrays.fill(passwdc, ' ');
            IvParameterSpec ivSpec = new IvParameterSpec(iv,0,8);

            cipher.engineInit(mode, deskey, ivSpec, random);
        } catch (java.security.NoSuchAlgorithmException nsae) {
            throw new InvalidKeyException(nsae.toString());
        }
    }

    /*
     * * Initialize the cipher. The parameter block may be null, or * * *
     * contain a PBEParameterSpec. Otherwise its an error. * *
     */
    protected void engineInit(int mode, java.security.Key key,
            AlgorithmParameters params, java.security.SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        PBEParameterSpec pspec = null;
        if (params != null)
            try {
                pspec = params
                        .getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException ipse) {
                throw new InvalidAlgorithmParameterException(strings[11]);
            }
        engineInit(mode, key, pspec, random);
    }

    /*
     * * Update the cipher
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    /*
     * * Update the cipher
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws javax.crypto.ShortBufferException {
        return cipher.engineUpdate(input, inputOffset, inputLen, output,
                outputOffset);
    }

    /*
     * * Finish it all up
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    /*
     * * Finish it all up.
     */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws javax.crypto.ShortBufferException,
            javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen, output,
                outputOffset);
    }

    /*
     * * Return the key size for this cipher, in bits
     */
    protected int engineGetKeySize(java.security.Key key)
            throws InvalidKeyException {
        return 168;
    }

    protected byte[] engineWrap(java.security.Key key)
            throws IllegalBlockSizeException, InvalidKeyException {
       byte[] bEncoded, bOut = null;

       try
       {
          // Obtain the encoded value of the key.
          bEncoded = key.getEncoded();

          if (bEncoded == null || bEncoded.length == 0)
             throw new InvalidKeyException( strings[4] );

          // Pad as needed, encrypt, and return.
          bOut = engineDoFinal(bEncoded, 0, bEncoded.length);
       }
       catch (BadPaddingException bpe)
       { /* will never happen when wrapping */ }

       return bOut;
    }

    /**
     * Decrypts the wrapped key and constructs a key of the requested type,
     * asymmetric key types included.
     */
    protected java.security.Key engineUnwrap(byte[] wrappedKey,
            String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {
        Key key = null;
        byte[] encodedKey = null;

        // Decrypt, remove padding, and construct to the desired type.
        try {
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (javax.crypto.BadPaddingException bpe) {
            throw new InvalidKeyException();
        } catch (javax.crypto.IllegalBlockSizeException ibse) {
            throw new InvalidKeyException();
        }

        // Construct the appropriate key.
        switch (wrappedKeyType) {
        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.generatePrivateKey(encodedKey,
                    wrappedKeyAlgorithm);
            break;

        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.generatePublicKey(encodedKey,
                    wrappedKeyAlgorithm);
            break;

        case Cipher.SECRET_KEY:
            key = ConstructKeys.createSecretKey(encodedKey, wrappedKeyAlgorithm);
        }

        return key;
    }
    static {
    	String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    	String[] s = new String[encoded.length];
    	for (int k = 0; k < encoded.length; k++)
    	{
    		// each string is stored XOR-ed with a repeating five value pattern
    		char[] chars = encoded[k].toCharArray();
    		for (int i = 0; i < chars.length; i++)
    		{
    			int mask;
    			switch (i % 5)
    			{
    			case 0:
    				mask = 37;
    				break;
    			case 1:
    				mask = 90;
    				break;
    			case 2:
    				mask = 37;
    				break;
    			case 3:
    				mask = 104;
    				break;
    			default:
    				mask = 83;
    				break;
    			}
    			chars[i] = (char) (chars[i] ^ mask);
    		}
    		s[k] = new String(chars).intern();
    	}
    	strings = s;
    }

}
