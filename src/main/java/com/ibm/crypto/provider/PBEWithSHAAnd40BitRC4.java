/*
 * Implements a JCE cipher for password-based encryption with 40-bit RC4, forwarding all data
 * processing to an RC4 instance made in the constructor. The engineInit overloads end in the
 * AlgorithmParameterSpec form. That form takes or generates a salt, turns the encoded key into a
 * password, derives 5 key bytes with Pkcs12KeyDerivation and initializes RC4 with them, with no IV
 * derived. Salt and iteration count persist in fields for engineGetParameters, and wrap and unwrap
 * push encoded key bytes through engineDoFinal.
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
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHAAnd40BitRC4 extends CipherSpi {

    /**
     * All data, block size, output size and IV calls go to this engine, so it must be initialized
     * through engineInit first.
     */
    protected RC4 cipher;
    /**
     * Used when init gets no parameters. A spec's count replaces it and nothing resets it, so a
     * later init without parameters keeps the last supplied count.
     */
    protected int iterationCount = 10;
    /**
     * Null until the first init; engineGetParameters returns null until then.
     */
    protected byte salt[];

    // Decodes the XOR-masked message strings into the lookup table.
    static {
        String table[] = new String[15];
        String s = "";
        int i = 0;
        // The default branch stores index 0, cases 0 to 12 store indices 1 to 13, and case 13
        // stores index 14 and exits, filling all 15 slots.
        int state = -1;
    L0:
        do {
            char chars[] = s.toCharArray();
            for(int k = 0; chars.length > k; k++) {
                char ch = chars[k];
                int mask;
                // The mask repeats every five positions; the character at index 9 gives 9 % 5 = 4
                // and uses the default mask 99.
                switch(k % 5) {
                case 0:
                    mask = 44;
                    break;

                case 1:
                    mask = 15;
                    break;

                case 2:
                    mask = 26;
                    break;

                case 3:
                    mask = 39;
                    break;

                default:
                    mask = 99;
                    break;
                }
                chars[k] = (char)(ch ^ mask);
            }

            String decoded = (new String(chars)).intern();
            switch(state) {
            default:
                table[i++] = decoded;
                s = "";
                state = 0;
                continue;

            case 0:
                table[i++] = decoded;
                s = "";
                state = 1;
                continue;

            case 1:
                table[i++] = decoded;
                s = "";
                state = 2;
                continue;

            case 2:
                table[i++] = decoded;
                s = "";
                state = 3;
                continue;

            case 3:
                table[i++] = decoded;
                s = "";
                state = 4;
                continue;

            case 4:
                table[i++] = decoded;
                s = "";
                state = 5;
                continue;

            case 5:
                table[i++] = decoded;
                s = "";
                state = 6;
                continue;

            case 6:
                table[i++] = decoded;
                s = "";
                state = 7;
                continue;

            case 7:
                table[i++] = decoded;
                s = "";
                state = 8;
                continue;

            case 8:
                table[i++] = decoded;
                s = "";
                state = 9;
                continue;

            case 9:
                table[i++] = decoded;
                s = "";
                state = 10;
                continue;

            case 10:
                table[i++] = decoded;
                s = "";
                state = 11;
                continue;

            case 11:
                table[i++] = decoded;
                s = "";
                state = 12;
                continue;

            case 12:
                table[i++] = decoded;
                s = "";
                state = 13;
                continue;

            case 13:
                table[i++] = decoded;
                break;
            }
            break L0;
        } while(true);

        // Assigned after every slot is filled, so the table is complete before any instance code
        // reads it.
        strings = table;
    }

    private static final String strings[];

    public PBEWithSHAAnd40BitRC4()
        throws NoSuchAlgorithmException, NoSuchPaddingException {
        // Construction throws SecurityException unless IBMJCE.isVerified accepts this class.
        if(!IBMJCE.isVerified(getClass()))
            throw new SecurityException(strings[6]);
        cipher = new RC4();
    }

    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException {
        // Every call throws, null included, so no mode can be set or even confirmed.
        throw new NoSuchAlgorithmException(strings[5]);
    }

    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException {
        // Every call throws, null included, so no padding can be set or confirmed.
        throw new NoSuchPaddingException(strings[13]);
    }

    protected int engineGetBlockSize() {
        return cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen) {
        return cipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV() {
        return cipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null;
        // With no salt yet, null is returned rather than a spec holding a null salt.
        if(salt == null)
            return null;
        PBEParameterSpec pbeParameterSpec = new PBEParameterSpec(salt, iterationCount);
        try {
            // Checked failures become RuntimeExceptions because this method declares no checked
            // exceptions.
            params = AlgorithmParameters.getInstance(strings[8], strings[12]);
            params.init(pbeParameterSpec);
        }
        catch(NoSuchAlgorithmException nsae) {
            throw new RuntimeException(strings[11]);
        }
        catch(InvalidParameterSpecException pse) {
            throw new RuntimeException(pbeParameterSpec.getClass() + strings[9]);
        }
        catch(NoSuchProviderException npe) {
            throw new RuntimeException(strings[10]);
        }
        return params;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException {
        // Decryption needs the encryption salt and count, and without parameters a new random salt
        // would be made, so decrypt and unwrap are refused.
        if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
            throw new InvalidKeyException(strings[4]);
        try {
            // A null spec makes the full overload generate a salt; its checked exception is
            // rewrapped because this signature cannot declare it.
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        }
        catch(InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && params == null)
            throw new InvalidAlgorithmParameterException(strings[4]);
        try {
            // The upper-cased algorithm name must start with a fixed table prefix; a null key
            // fails the same test first.
            if(key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[0]))
                throw new InvalidKeyException(strings[3]);
            if(params == null) {
                // The random salt here is 8 bytes, and the current iterationCount is kept.
                salt = new byte[8];
                random.nextBytes(salt);
            } else
            if(!(params instanceof PBEParameterSpec))
                throw new InvalidAlgorithmParameterException(strings[2]);
            else {
                // The supplied salt and count replace the fields and are what engineGetParameters
                // later reports.
                salt = ((PBEParameterSpec)params).getSalt();
                iterationCount = ((PBEParameterSpec)params).getIterationCount();
            }
            byte encoded[] = key.getEncoded();
            String algorithm = strings[1];
            char password[] = new char[encoded.length];
            // Only the low seven bits of each key byte survive; byte 0x80 (-128) gives -128 & 0x7f
            // = 0.
            for(int i = 0; i < password.length; i++)
                password[i] = (char)(encoded[i] & 0x7f);
            Arrays.fill(encoded, (byte)0);
            int type = 1;
            // ID 1 requests key material; 5 bytes form the 40-bit key. RC4 takes no IV, so this is
            // the only derivation and the password can be blanked right after it.
            byte keyBytes[] = Pkcs12KeyDerivation.pkcs12Derive((byte)type, algorithm, password, salt, iterationCount, 5);
            Arrays.fill(password, ' ');
            ARCFOURSecretKey rc4SecretKey = new ARCFOURSecretKey(keyBytes);
            // RC4 is initialized with the key and random only, with no parameter spec.
            cipher.engineInit(opmode, rc4SecretKey, random);
        }
        catch(NoSuchAlgorithmException nsae) {
            // A NoSuchAlgorithmException from derivation or RC4 init is reported as
            // InvalidKeyException with its text.
            throw new InvalidKeyException(nsae.toString());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        PBEParameterSpec pbeParam = null;
        // Null parameters become a null spec, so the full overload's decrypt check and salt
        // generation still apply.
        if(params != null)
            try {
                pbeParam = params.getParameterSpec(PBEParameterSpec.class);
            }
            catch(InvalidParameterSpecException pse) {
                // Parameters that cannot produce a PBEParameterSpec are rejected before any key
                // work.
                throw new InvalidAlgorithmParameterException(strings[14]);
            }
        engineInit(opmode, key, pbeParam, random);
    }

    protected byte[] engineUpdate(byte in[], int inputOffset, int inputLen) {
        return cipher.engineUpdate(in, inputOffset, inputLen);
    }

    protected int engineUpdate(byte in[], int inputOffset, int inputLen, byte out[], int outputOffset)
        throws ShortBufferException {
        return cipher.engineUpdate(in, inputOffset, inputLen, out, outputOffset);
    }

    protected byte[] engineDoFinal(byte in[], int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(in, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte in[], int inputOffset, int inputLen, byte out[], int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(in, inputOffset, inputLen, out, outputOffset);
    }

    protected int engineGetKeySize(Key key)
        throws InvalidKeyException {
        // Always 40, whatever the key, matching the 5 derived key bytes.
        return 40;
    }

    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException {
        byte result[] = null;
        try {
            byte rawKey[] = key.getEncoded();
            // A key with no encoding, or an empty one, cannot be wrapped.
            if(rawKey == null || rawKey.length == 0)
                throw new InvalidKeyException(strings[7]);
            result = engineDoFinal(rawKey, 0, rawKey.length);
        }
        catch(BadPaddingException _ex) { }
        return result;
    }

    protected Key engineUnwrap(byte wrappedKey[], String wrappedKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException {
        Key result = null;
        byte rawKey[] = null;
        try {
            // The whole wrapped array is decrypted at once; padding or length failures become an
            // InvalidKeyException with no message.
            rawKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch(BadPaddingException _ex) {
            throw new InvalidKeyException();
        }
        catch(IllegalBlockSizeException _ex) {
            throw new InvalidKeyException();
        }
        // ConstructKeys rebuilds the key according to the requested type; other type values leave
        // result null.
        switch(wrappedKeyType) {
        default:
            break;

        case Cipher.SECRET_KEY:
            result = ConstructKeys.createSecretKey(rawKey, wrappedKeyAlgorithm);
            break;

        case Cipher.PUBLIC_KEY:
            result = ConstructKeys.generatePublicKey(rawKey, wrappedKeyAlgorithm);
            break;

        case Cipher.PRIVATE_KEY:
            result = ConstructKeys.generatePrivateKey(rawKey, wrappedKeyAlgorithm);
            break;
        }
        return result;
    }

}
