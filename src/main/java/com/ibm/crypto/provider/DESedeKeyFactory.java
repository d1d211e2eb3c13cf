/*
 * Converts Triple DES key material between DESedeKeySpec, DESedeKey and other SecretKey
 * implementations for a JCA SecretKeyFactory. Every exception text comes from a string table built
 * once at class load. engineTranslateKey relies on the other two engine methods: a DESedeKey is
 * returned as is, while any other key is turned into a spec with engineGetKeySpec and rebuilt with
 * engineGenerateSecret. Each instance checks its own class with the provider in the constructor.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESedeKeySpec;

/**************************************************************************
**
** Description
**
**      The class DESedeKeyFactory is a key factory engine spi class for
**      Triple DES. 
**
**************************************************************************/

public final class DESedeKeyFactory extends SecretKeyFactorySpi
{

    /**
     * Exception texts, filled once at class load and read by fixed index in the methods below.
     */
    private static final String[] messages;
    static {
        String theStrings[] = new String[9];

        // switch(0) matches no case, so control enters at default and falls through every case,
        // filling all nine slots in order.
        switch (0) {
        default:
            theStrings[0] = decode("");
        case 1:
            theStrings[1] = decode("");
        case 2:
            theStrings[2] = decode("");
        case 3:
            theStrings[3] = decode("");
        case 4:
            theStrings[4] = decode("");
        case 5:
            theStrings[5] = decode("");
        case 6:
            theStrings[6] = decode("");
        case 7:
            theStrings[7] = decode("");
        case 8:
            theStrings[8] = decode("");
        }

        messages = theStrings;
    }



    /**************************************************************************
    **
    ** Description
    **
    **      Removes the XOR mask from an entry of the string table.
    **
    **************************************************************************/

    private static String decode (String masked)
    {
        // Each char is XORed with a mask that repeats every five positions; for example, index 7
        // gives 7 % 5 = 2 and so mask 72.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 43;
                break;
            case 1:
                mask = 118;
                break;
            case 2:
                mask = 72;
                break;
            case 3:
                mask = 8;
                break;
            default:
                mask = 102;
                break;
            }
            chars[i] = (char)(chars[i] ^ mask);
        }
        // Interning makes equal decoded texts share one String instance.
        return new String(chars).intern();
    }



    /**************************************************************************
    **
    ** Description
    **
    **      Asks the provider to verify this class; if the check fails,
    **      a security exception is thrown.
    **
    **************************************************************************/

    public DESedeKeyFactory ()
    {
        // Runs on every instantiation, so a failed check prevents the factory from being created
        // at all.
        if (!IBMJCE.isVerified(getClass())) {
            throw new SecurityException(messages[8]);
        }
    }



    /**************************************************************************
    **
    ** Description
    **
    **      Converts a DESedeKeySpec object into a
    **      SecretKey object.
    **
    **************************************************************************/

    @Override
    protected SecretKey engineGenerateSecret (KeySpec key)
        throws InvalidKeySpecException
    {
        SecretKey result = null;

        // Null and any KeySpec that is not a DESedeKeySpec or a subclass fail with the same
        // message.
        if (key == null || !(key instanceof DESedeKeySpec)) {
            throw new InvalidKeySpecException(messages[5]);
        }


        try{
            DESedeKeySpec keySpec = (DESedeKeySpec)key;
            // The raw bytes from the spec are handed straight to the DESedeKey constructor, which
            // may reject them with InvalidKeyException.
            result = new DESedeKey(keySpec.getKey());
        }
        catch(InvalidKeyException e){
            
        }

        return(result);

    }





    /**************************************************************************
    **
    ** Description
    **
    **      Converts a DESede SecretKey object into a key
    **      specification. 
    **
    **************************************************************************/

    @Override
    protected KeySpec engineGetKeySpec (SecretKey key, Class keySpec)
        throws InvalidKeySpecException
    {
        try {
            // The key must report the algorithm and encoding format held in entries 3 and 2,
            // compared case-insensitively, before any of its bytes are read.
            if (key == null || !(key instanceof SecretKey) ||
                    !key.getAlgorithm().equalsIgnoreCase(messages[3]) ||
                    !key.getFormat().equalsIgnoreCase(messages[2])) {
                throw new InvalidKeySpecException(messages[1]);
            }
            // The target spec class is looked up by the name in entry 6. The request succeeds when
            // keySpec is that class or a subtype of it, and a null keySpec falls through to the
            // rejection below.
            Class desedeKeySpecClass = Class.forName(messages[6]);

            if ( keySpec != null && desedeKeySpecClass.isAssignableFrom(keySpec)) {
                
                // DESedeKeySpec throws InvalidKeyException when the encoded key is shorter than 24
                // bytes, and that is mapped to InvalidKeySpecException below.
                return(new DESedeKeySpec(key.getEncoded()));
            }
            
            throw new InvalidKeySpecException(messages[5]);

            
            
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(messages[4]);
        } catch (ClassNotFoundException e) {
            // A failed class lookup is reported with the loader's message appended to entry 7.
            throw new InvalidKeySpecException(messages[7]+e.getMessage());
        }
    }




    /**************************************************************************
    **
    ** Description
    **
    **      Converts a DESede SecretKey object into 
    **      another SecretKey object. 
    **
    **************************************************************************/

    @Override
    protected SecretKey engineTranslateKey (SecretKey key)
        throws InvalidKeyException
    {
        try {
            // Repeats the algorithm and format checks from engineGetKeySpec, so that a mismatch
            // here raises InvalidKeyException directly.
            if (key == null || !key.getAlgorithm().equalsIgnoreCase(messages[3]) ||
                    !key.getFormat().equalsIgnoreCase(messages[2])) {
                throw new InvalidKeyException(messages[1]);
            }
        
            // A key that is already this provider's class is returned unchanged, not copied.
            if (key instanceof DESedeKey) {
                return(key);
            } else {
                // Other keys make a round trip: their encoded bytes become a DESedeKeySpec and
                // then a new DESedeKey. The cast holds because DESedeKeySpec is the only spec type
                // engineGetKeySpec constructs.
                DESedeKeySpec keySpec = (DESedeKeySpec)engineGetKeySpec(key, DESedeKeySpec.class);
                return(engineGenerateSecret(keySpec));
            }
        } catch (InvalidKeySpecException e) {
            // Any spec failure during the round trip surfaces as InvalidKeyException, the only
            // checked type this method declares.
            throw new InvalidKeyException(messages[0]);
        }
    }

}
