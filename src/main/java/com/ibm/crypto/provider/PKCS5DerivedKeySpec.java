package com.ibm.crypto.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

/**
 * This class specifies a PKCS #5 key.
 *
 */

public
class PKCS5DerivedKeySpec implements KeySpec
{
    private static final String[] strings;

    /*
     * Instance variables
     */

    // password
    private char[] password;

    // salt of the hash
    private byte[] salt;

    // iteration count
    private int iterationCount;
 
    // length of key
    private int keyLength;

    // encryption algorithm
    private String encryptionFunction;

    static {
        String[] table = new String[11];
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
                    rot = 5;
                    break;
                case 1:
                    rot = 72;
                    break;
                case 2:
                    rot = 116;
                    break;
                case 3:
                    rot = 103;
                    break;
                default:
                    rot = 23;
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
                slot = table;
                j = 8;
                inbuf = "";
                state = 7;
                continue;
            case 7:
                slot[j] = outbuf;
                slot = table;
                j = 9;
                inbuf = "";
                state = 8;
                continue;
            case 8:
                slot[j] = outbuf;
                slot = table;
                j = 10;
                inbuf = "";
                state = 9;
                continue;
            case 9:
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
     * Creates an PKCS5 key specification.
     *
     * @param pwd   password for the key.
     * @param salt  salt for the password hashing
     * @param iter  iteration count
     * @param keyLength length of the derived key
     * @param encrFunction the encryption Algorithm
     *
     * @exception IllegalArgumentException if password, encryption function
     *            or salt is missing, or if the parameter arguments
     *            do not conform to the requirements of PKCS5.
     */
    public PKCS5DerivedKeySpec(char[] pwd, byte[] salt, int iter, int keyLength, String encrFunction)
    {
	if (pwd == null || pwd.length==0 ) 
	    throw new IllegalArgumentException(strings[7]);

        password = pwd.clone();
    
       if (encrFunction == null || encrFunction.length()==0) 
	    throw new IllegalArgumentException(strings[6]);

	encryptionFunction = new String(encrFunction);

        if (salt == null)
            throw new IllegalArgumentException(strings[9]);
        // check if encryption function needs salt of length of 8
        if (encryptionFunction.equals(strings[0]) ||
            encryptionFunction.equals(strings[8]) ||
            encryptionFunction.equals(strings[1]) ) {
            if (salt.length != 8)
                throw new IllegalArgumentException(strings[2]);
        }
        else { 
            // pbkdf2 needs a salt of at least 8 bytes
            if (salt.length < 8) 
                throw new IllegalArgumentException(strings[5]);
        }

        this.salt = salt;
    
        if (iter < 1) 
            throw new IllegalArgumentException(strings[3]);
	iterationCount = iter;

	// check size and encryption function and throw exception
        // in case of conflict
	if ((encryptionFunction.equals(strings[0]) || 
             encryptionFunction.equals(strings[8])) && keyLength > 128 )
	    throw new IllegalArgumentException(strings[10] + keyLength 
		+ strings[4] + encryptionFunction +"");
	if (encryptionFunction.equals(strings[1]) && keyLength > 160 )
	    throw new IllegalArgumentException(strings[10] + keyLength 
		+ strings[4] + encryptionFunction +"");
	this.keyLength = keyLength/8;
    }


    /**
     * Returns a copy of the password.
     *
     * @returns the password to this key
     */
    public final synchronized char[] getPassword() {
        return password.clone();
    }

    /**
     * Returns a copy of the salt.
     *
     * @returns the salt for this key
     */
    public final byte[] getSalt() {
        return salt.clone();
    }

    /**
     * Returns the iteration count for this key.
     *
     * @returns the iteration count
     */
    public final int getIterationCount() {
        return iterationCount;
    }

    /**
     * Returns the length of the key of this Spec
     *
     * @returns the length of the key to generate
     */
    public final int getKeyLength() {
	return keyLength;
    }
    

    /**
     * Returns the name of the algorithm associated with this key.
     *
     * @returns the algorithm
     */
    public final String getAlgorithm() {
        // we don't want PBE
        return null;
    }

    /**
     * Returns the name of the encryption function algorithm to use.
     *
     * @returns the algorithm
     */

    public final String getEncryptionFunction() {
        return new String(encryptionFunction);
    }

    /**
     * Wipes the password.
     */
     @Override
     protected void finalize() {
        if (password != null) {
            Arrays.fill(password,' ');
            password = null;
        }
     }
}
