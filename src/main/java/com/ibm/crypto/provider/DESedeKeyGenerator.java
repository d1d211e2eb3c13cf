/*
 * Produces random Triple DES keys for a JCA KeyGenerator, either 168 bits as three independent
 * 8-byte DES keys or 112 bits with the first key reused as the third. The engineInit overloads
 * only record the key size and the SecureRandom. All randomness is drawn in engineGenerateKey,
 * which picks a default source on first use if none was supplied. Parameter specs are always
 * refused. Exception texts come from a string table built once at class load, and each instance
 * checks its class with the provider in its constructor.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**************************************************************************
**
** Description
**
**      The class DESedeKeyGenerator is a key generator spi
**      class for Triple DES.
**
**************************************************************************/

public final class DESedeKeyGenerator extends KeyGeneratorSpi
{

    /**
     * Exception texts, filled once at class load and read by fixed index below.
     */
    private static final String[] messages;
    static {
        String theStrings[] = new String[4];

        // switch(0) matches no case, so control enters at default and falls through, filling all
        // four slots in order.
        switch (0) {
        default:
            theStrings[0] = decode("");
        case 1:
            theStrings[1] = decode("");
        case 2:
            theStrings[2] = decode("");
        case 3:
            theStrings[3] = decode("");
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
        // The mask cycles through 76, 38, 74, 10 and 106; for example, index 5 gives 5 % 5 = 0 and
        // so mask 76.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 76;
                break;
            case 1:
                mask = 38;
                break;
            case 2:
                mask = 74;
                break;
            case 3:
                mask = 10;
                break;
            default:
                mask = 106;
                break;
            }
            chars[i] = (char)(chars[i] ^ mask);
        }
        return new String(chars).intern();
    }



    /**
     * generator's secure random
     */
    private SecureRandom random;

    /**
     * size to generate keys of
     */
    private int keySize = 168;



    /**************************************************************************
    **
    **  Description
    **
    **      Asks the provider to verify this class; if the check fails,
    **      a security exception is thrown.
    **
    **************************************************************************/

    public DESedeKeyGenerator ()
    {
        // A failed check stops the generator from being created.
        if (!IBMJCE.isVerified(getClass())) {
            throw new SecurityException(messages[1]);
        }
    }



    
    /**************************************************************************
    **
    ** Description
    **
    **    Always rejected; DESede keys aren't supposed to have parameters.
    ** 
    **************************************************************************/

    @Override
    protected void engineInit (AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
        // Thrown for every argument, including null, so this overload never initializes the
        // generator.
        throw new InvalidAlgorithmParameterException(messages[0]);
    }




    /**************************************************************************
    **
    ** Description
    **
    **    Initializes the generator...just store the parameters away.
    ** 
    **************************************************************************/

    @Override
    protected void engineInit (int keySize, SecureRandom random)
    {
        // Only the two Triple DES sizes in bits are accepted. InvalidParameterException is
        // unchecked, which fits this overload's signature with no checked exceptions.
        if (keySize != 112 && keySize != 168) {
            throw new InvalidParameterException(messages[2]);
        }
        this.keySize = keySize;
        // random may be null here, and the choice of a default source is then left to
        // engineGenerateKey.
        engineInit(random);
    }




    /**************************************************************************
    **
    ** Description
    **
    **    Initializes the generator...just store the parameter away.
    ** 
    **************************************************************************/

    @Override
    protected void engineInit (SecureRandom random)
    {
        // Replaces any earlier source but leaves keySize unchanged, so an earlier size choice
        // survives re-initialization.
        this.random = random;
    }




    /**************************************************************************
    **
    ** Description
    **
    **    Generate a random key.
    **
    **************************************************************************/

    @Override
    protected SecretKey engineGenerateKey ()
    {


        // On first use with no source, the algorithm named by entry 3 is tried, with the platform
        // default SecureRandom as fallback. The chosen source is kept and reused for later keys.
        if (this.random == null) {
            try {
                this.random = SecureRandom.getInstance(messages[3]);
            }
            catch(NoSuchAlgorithmException e){
                this.random = new SecureRandom();
            }
        }


        // Both sizes use this 24-byte layout of three 8-byte DES keys, K1|K2|K3.
        byte[] keyBytes = new byte[24];
        if(keySize == 168){
            // For the 168-bit case all 24 bytes are random, and parity is applied once per 8-byte
            // subkey at offsets 0, 8 and 16.
            random.nextBytes(keyBytes);
            DESKeyGenerator.setOddParity(keyBytes, 0);
            DESKeyGenerator.setOddParity(keyBytes, 8);
            DESKeyGenerator.setOddParity(keyBytes, 16);
        }
        else{
            // For the 112-bit case only 16 random bytes are drawn, holding K1 and K2.
            byte[] twoKeys = new byte[16];
            random.nextBytes(twoKeys);
            DESKeyGenerator.setOddParity(twoKeys, 0);
            DESKeyGenerator.setOddParity(twoKeys, 8);
            // K1|K2 fill bytes 0 to 15, then K1 is copied again into bytes 16 to 23, which gives
            // K1|K2|K1.
            System.arraycopy(twoKeys, 0, keyBytes, 0, twoKeys.length);
            System.arraycopy(twoKeys, 0, keyBytes, 16, 8);
            // Zeroes the temporary buffer once both copies have been made.
            Arrays.fill(twoKeys, (byte)0);
        }
        SecretKey result = null;
        try{
            result = new DESedeKey(keyBytes);
        }
        catch (InvalidKeyException e) {
            // engineGenerateKey declares no checked exception, so a rejection from DESedeKey is
            // rethrown as a RuntimeException carrying its message.
            throw new RuntimeException(e.getMessage());
        }

        // clear the key bytes
        Arrays.fill(keyBytes, (byte)0);

        return(result);


    }
}
