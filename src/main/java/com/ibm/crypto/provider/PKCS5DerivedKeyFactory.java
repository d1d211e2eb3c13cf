package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

/**
 * This is the KeyFactory implementation class for the PKCS5DerivedKey
 * objects.
 *
 */

public
final class PKCS5DerivedKeyFactory extends SecretKeyFactorySpi
{

    private static final String[] strings;

    static {
        String[] table = new String[8];
        String[] slot = table;
        int j = 0;
        String inbuf = "";
        int state = -1;
        while(true) {
            int i = state;
            char[] inchars = inbuf.toCharArray();
            int inlen = inchars.length;
            char[] outchars  = inchars;
            for(int pos = 0; inlen > pos; pos++) {
                outchars = inchars;
                int index = pos;
                char c = outchars[index];
                int index0 = pos % 5;
                int rot;
                switch(index0) {
                case 0:
                    rot = 89;
                    break;
                case 1:
                    rot = 84;
                    break;
                case 2:
                    rot = 28;
                    break;
                case 3:
                    rot = 62;
                    break;
                default:
                    rot = 115;
                    break;
                }
                c ^= rot;
                outchars[index] = (char) c;
            }
            String outbuf = new String(outchars).intern();
            int outlen = inlen;
            switch(i) {
            case 0:
                slot[j] = outbuf;
                slot = table;
                j = 2;
                inbuf = "";
                state = 1;
                continue;
            case 1:
                slot[j] = outbuf;
                slot = table;
                j = 3;
                inbuf = "";
                state = 2;
                continue;
            case 2:
                slot[j] = outbuf;
                slot = table;
                j = 4;
                inbuf = "";
                state = 3;
                continue;
            case 3:
                slot[j] = outbuf;
                slot = table;
                j = 5;
                inbuf = "";
                state = 4;
                continue;
            case 4:
                slot[j] = outbuf;
                slot = table;
                j = 6;
                inbuf = "";
                state = 5;
                continue;
            case 5:
                slot[j] = outbuf;
                slot = table;
                j = 7;
                inbuf = "";
                state = 6;
                continue;
            case 6:
                slot[j] = outbuf;
                strings = table;
                break;
            default:
                slot[j] = outbuf;
                slot = table;
                j = 1;
                inbuf = "";
                state = 0;
                continue;
            }
            break;
        }
    }

    /**
     * Constructor.
     *
     * @exception SecurityException if the class is not signed correctly
     */
    public PKCS5DerivedKeyFactory() {
	if (!IBMJCE.isVerified(getClass()))
            throw new SecurityException(strings[2]);
    }

    /**
     * Generates a PKCS5DerivedKey object from the
     * key specification.
     *
     * @param keySpec the key specification
     *
     * @return the PKCS5DerivedKey
     *
     * @exception InvalidKeySpecException if the key spec cannot be
     *                          properly converted to a PKCS5DerivedKey
     */
    @Override
    protected SecretKey engineGenerateSecret (KeySpec keySpec)
    throws InvalidKeySpecException
    {
        if ((keySpec != null) &&
            (keySpec instanceof PKCS5DerivedKeySpec)) 
            return new PKCS5DerivedKey((PKCS5DerivedKeySpec)
                                      keySpec);
        else 
             throw new InvalidKeySpecException(strings[3]);
    }

    /**
     * Returns the value of the requested KeySpec type for a
     * PKCS5DerivedKey object.
     *
     * @param key the PKCS5DerivedKey
     * @param keySpec the requested type of keyspec
     *
     * @return the keyspec
     *
     * @exception InvalidKeySpecException if no keyspec can be found
     */
    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
    throws InvalidKeySpecException
    {
	try {
	    // check for valid key
	    if (key == null || !(key instanceof SecretKey) ||
		!key.getFormat().equalsIgnoreCase(strings[6])) {
                throw new InvalidKeySpecException(strings[0]);
            }
	    
	    // see KeySpec types
	    Class pkcs5KeySpec = Class.forName(strings[4]);

	    if (keySpec == null || !pkcs5KeySpec.isAssignableFrom(keySpec)) {
                throw new InvalidKeySpecException(strings[3]);
            }
	    
	    byte[]      octets  = key.getEncoded();
	    DerInputStream  input   = null;
	    
	    try {
		input = new DerInputStream(octets);
		input.getOctetString(); // skip over "key" field
	    }
	    catch (IOException evt) {
		throw new InvalidKeySpecException(strings[5]);
	    }
	    
	    // get our octets
	    byte[] pwd = null;
	    try {
		// get password
		pwd = input.getOctetString();
	    }
	    catch (IOException evt) {
		throw new InvalidKeySpecException(strings[5]);
	    }

        char password[] = new char[pwd.length];
        for (int i=0; i<password.length; i++)
            password[i] = (char)(pwd[i] & 0x7f);

	    byte[] salt = null;
	    try {
		// get salt
		salt = input.getOctetString();
	    }
	    catch (IOException evt) {
		throw new InvalidKeySpecException(strings[5]);
	    }
	    
	    // get iteration count
	    int iCount  = -1;
	    try {
		iCount = input.getInteger().intValue();
	    }
	    catch (IOException evt) {
		throw new InvalidKeySpecException(strings[5]);
	    }
	    
	    // get key length
	    int keyLen = -1;
	    try {
		keyLen = input.getInteger().intValue();
	    }
	    catch (IOException evt) {
		throw new InvalidKeySpecException(strings[5]);
	    }
	    
	    // get encryption function
	    String encrFunction = null;
	    try {
		encrFunction = input.getDerValue().getPrintableString();
	    }
	    catch (IOException evt) {
		throw new InvalidKeySpecException(strings[5]);
	    }
	    
	    // build spec
	    PKCS5DerivedKeySpec spec = new PKCS5DerivedKeySpec(
		    password, salt, iCount, keyLen, encrFunction);

        // cleanup memory

            Arrays.fill(password, ' ');

            Arrays.fill(pwd, (byte) 0x0);
	    return spec;
	} catch (ClassNotFoundException cnfe) {
            throw new InvalidKeySpecException(strings[7] + cnfe.getMessage());
        }
    }

    /**
     * Translates a key of some possibly opaque type into a
     * PKCS5DerivedKey object.
     * <p>
     * A PKCS5DerivedKey is returned as is; any other key is converted
     * through its key spec.
     *
     * @param key the key to be translated
     *
     * @return the translated key
     *
     * @exception InvalidKeyException if the key cannot be properly translated
     */
    @Override
    protected SecretKey engineTranslateKey (SecretKey key)
    throws InvalidKeyException
    {
        try {
            if (key == null) {
                throw new InvalidKeyException(strings[0]);
            }
            
            if (key instanceof PKCS5DerivedKey) {
                return key;
            }
            else {
                // generate a key spec form the key
                KeySpec spec = engineGetKeySpec (key, PKCS5DerivedKeySpec.class);
                
                // generate the translation
                return engineGenerateSecret(spec);
            }
        }
        catch (InvalidKeySpecException evt) {
            throw new InvalidKeyException(strings[1] + evt.getMessage());
        }
    }
}
