/*
 * Represents an RSA private key in CRT form, held both as nine BigInteger fields and as a DER
 * sequence of version, modulus, public exponent, private exponent, both primes, both prime
 * exponents and the CRT coefficient, stored in the inherited key bytes. One constructor takes the
 * components directly, has completeCrtParameters fill in any that are zero, checks the key length
 * and DER-encodes the result. The other constructor decodes an existing encoding, with
 * parseKeyBits reading the nine integers back into the fields. Error messages are prefixed with
 * entries from a string table built once in the static initializer.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

final class RSAPrivateCrtKey extends PrivateKeyInfo implements java.security.interfaces.RSAPrivateCrtKey, Serializable
{
    /**
     * Version integer written first in the DER sequence; both constructors set it to zero, and
     * parseKeyBits replaces it with the decoded value.
     */
    private BigInteger version;
    private BigInteger modulus;
    private BigInteger publicExponent;
    private BigInteger privateExponent;
    private BigInteger primeP;
    private BigInteger primeQ;
    private BigInteger primeExponentP;
    private BigInteger primeExponentQ;
    private BigInteger crtCoefficient;
    static final long serialVersionUID = 4979297236007557055L;

    public RSAPrivateCrtKey(BigInteger n, BigInteger d, BigInteger e, BigInteger p, BigInteger q, BigInteger dp, BigInteger dq, BigInteger qInv) throws InvalidKeyException
    {
        version = BigInteger.ZERO;
        algid = new AlgIdRSA();
        // A zero argument becomes null, which completeCrtParameters treats as missing and derives;
        // non-zero values keep their two's-complement bytes.
        byte[] nBytes = n.compareTo(BigInteger.ZERO) != 0 ? n.toByteArray() : null;
        byte[] dBytes = d.compareTo(BigInteger.ZERO) != 0 ? d.toByteArray() : null;
        byte[] eBytes = e.compareTo(BigInteger.ZERO) != 0 ? e.toByteArray() : null;
        byte[] pBytes = p.compareTo(BigInteger.ZERO) != 0 ? p.toByteArray() : null;
        byte[] qBytes = q.compareTo(BigInteger.ZERO) != 0 ? q.toByteArray() : null;
        byte[] dpBytes = dp.compareTo(BigInteger.ZERO) != 0 ? dp.toByteArray() : null;
        byte[] dqBytes = dq.compareTo(BigInteger.ZERO) != 0 ? dq.toByteArray() : null;
        byte[] qInvBytes = qInv.compareTo(BigInteger.ZERO) != 0 ? qInv.toByteArray() : null;
        // Array order is n, d, e, p, q, dp, dq, qInv, which completeCrtParameters indexes by
        // position; it differs from the DER order below, where e comes before d.
        byte[][] components = {
            nBytes, dBytes, eBytes, pBytes, qBytes, dpBytes, dqBytes, qInvBytes
        };
        try
        {
            completeCrtParameters(components);
        }
        catch(Exception exception)
        {
            // Any failure while deriving, such as a modular inverse that does not exist, is
            // rethrown as InvalidKeyException with the cause's message appended.
            throw new InvalidKeyException(decodedStrings[3] + exception.getMessage());
        }
        // Fields are read from the completed array, so p and q (and dp and dq) may be swapped
        // relative to the arguments.
        modulus = new BigInteger(components[0]);
        privateExponent = new BigInteger(components[1]);
        publicExponent = new BigInteger(components[2]);
        primeP = new BigInteger(components[3]);
        primeQ = new BigInteger(components[4]);
        primeExponentP = new BigInteger(components[5]);
        primeExponentQ = new BigInteger(components[6]);
        crtCoefficient = new BigInteger(components[7]);
        // The length check uses the modulus bit length and public exponent and runs before any DER
        // bytes are built.
        RSAKeyFactory.checkKeyLength(modulus.bitLength(), publicExponent);
        try
        {
            // Sequence order is version, n, e, d, p, q, dp, dq, qInv, the same order parseKeyBits
            // reads back; changing one side alone breaks round-tripping.
            DerValue values[] = new DerValue[9];
            values[0] = new DerValue(DerValue.tag_Integer, version.toByteArray());
            values[1] = new DerValue(DerValue.tag_Integer, modulus.toByteArray());
            values[2] = new DerValue(DerValue.tag_Integer, publicExponent.toByteArray());
            values[3] = new DerValue(DerValue.tag_Integer, privateExponent.toByteArray());
            values[4] = new DerValue(DerValue.tag_Integer, primeP.toByteArray());
            values[5] = new DerValue(DerValue.tag_Integer, primeQ.toByteArray());
            values[6] = new DerValue(DerValue.tag_Integer, primeExponentP.toByteArray());
            values[7] = new DerValue(DerValue.tag_Integer, primeExponentQ.toByteArray());
            values[8] = new DerValue(DerValue.tag_Integer, crtCoefficient.toByteArray());
            DerOutputStream derOutputStream = new DerOutputStream();
            derOutputStream.putSequence(values);
            key = derOutputStream.toByteArray();
            // encode() runs only after key holds the inner sequence bytes.
            encode();
        }
        catch(IOException ioexception)
        {
            throw new InvalidKeyException(decodedStrings[2] + ioexception.getMessage());
        }
    }

    public RSAPrivateCrtKey(byte encoded[]) throws InvalidKeyException
    {
        // Version starts at zero, and the length check that follows reads modulus and
        // publicExponent, which must have been filled while decoding.
        version = BigInteger.ZERO;
        try
        {
            decode(encoded);
            RSAKeyFactory.checkKeyLength(modulus.bitLength(), publicExponent);
            return;
        }
        catch(IOException ioexception)
        {
            // Only the message of the IOException is kept.
            throw new InvalidKeyException(ioexception.getMessage());
        }
    }

    @Override
    public BigInteger getModulus()
    {
        return modulus;
    }

    @Override
    public BigInteger getPrivateExponent()
    {
        return privateExponent;
    }

    @Override
    public BigInteger getPublicExponent()
    {
        return publicExponent;
    }

    @Override
    public BigInteger getPrimeP()
    {
        return primeP;
    }

    @Override
    public BigInteger getPrimeQ()
    {
        return primeQ;
    }

    @Override
    public BigInteger getPrimeExponentP()
    {
        return primeExponentP;
    }

    @Override
    public BigInteger getPrimeExponentQ()
    {
        return primeExponentQ;
    }

    @Override
    public BigInteger getCrtCoefficient()
    {
        return crtCoefficient;
    }

    /**
     * Parses the key bytes as one DER sequence, reading nine integers in the order the first
     * constructor writes them, and rejects leftover data inside the sequence; every failure,
     * including that one, is rethrown as IOException with a table prefix and the original message.
     */
    protected void parseKeyBits() throws IOException
    {
        try
        {
            DerValue derValue = new DerValue(key);
            version = derValue.getData().getInteger();
            modulus = derValue.getData().getInteger();
            publicExponent = derValue.getData().getInteger();
            privateExponent = derValue.getData().getInteger();
            primeP = derValue.getData().getInteger();
            primeQ = derValue.getData().getInteger();
            primeExponentP = derValue.getData().getInteger();
            primeExponentQ = derValue.getData().getInteger();
            crtCoefficient = derValue.getData().getInteger();
            int i = derValue.getData().available();
            if(i != 0)
                throw new IOException(decodedStrings[1]);
        }
        catch(Exception exception)
        {
            throw new IOException(decodedStrings[0] + exception.getMessage());
        }
    }

    // Orders the primes so that p > q and derives any missing CRT components.
    private static void completeCrtParameters(byte components[][])
    {
        // Bytes are read as unsigned magnitudes; null entries stay null and mark the components to
        // derive.
        BigInteger values[] = new BigInteger[8];
        for(int i = 0; i < 8; i++)
            if(components[i] != null)
                values[i] = new BigInteger(1, components[i]);

        // A supplied qInv is cleared on swap because the coefficient is q inverse mod p and would
        // belong to the old order.
        if(values[3].compareTo(values[4]) < 0)
        {
            BigInteger swap = values[3];
            values[3] = values[4];
            values[4] = swap;
            swap = values[5];
            values[5] = values[6];
            values[6] = swap;
            values[7] = null;
        }
        // Example with p=5, q=11, e=3 and the rest zero: the swap gives p=11, q=5; qInv = 5^-1 mod
        // 11 = 9; n = 55; d = 3^-1 mod 40 = 27; dp = 27 mod 10 = 7; dq = 27 mod 4 = 3.
        if(values[7] == null)
            values[7] = values[4].modInverse(values[3]);
        if(values[0] == null)
            values[0] = values[3].multiply(values[4]);
        // d is derived as e inverse modulo (p-1)(q-1), so this step needs e to be present.
        if(values[1] == null)
            values[1] = values[2].modInverse(values[3].subtract(BigInteger.ONE).multiply(values[4].subtract(BigInteger.ONE)));
        if(values[5] == null)
            values[5] = values[1].mod(values[3].subtract(BigInteger.ONE));
        if(values[6] == null)
            values[6] = values[1].mod(values[4].subtract(BigInteger.ONE));
        // Writes back signed big-endian bytes, which the constructor's new BigInteger(byte[])
        // reads as positive values.
        for(int j = 0; j < 8; j++)
            components[j] = values[j].toByteArray();

    }


    /**
     * Message prefixes, used at indexes 0 to 3 by parseKeyBits and the first constructor.
     */
    private static final String decodedStrings[];

    static 
    {
        String strings[] = { "", "", "", "" };
        for(int i = 0; i < strings.length; i++)
        {
            char chars[] = strings[i].toCharArray();
            for(int j = 0; j < chars.length; j++)
            {
                int mask;
                // Each character is XORed with a mask chosen by its position modulo 5, so the five
                // masks repeat along the string; applying the same cycle again reverses it.
                switch(j % 5)
                {
                case 0:
                    mask = 0x71;
                    break;

                case 1:
                    mask = 0x31;
                    break;

                case 2:
                    mask = 0x4e;
                    break;

                case 3:
                    mask = 0x6f;
                    break;

                default:
                    mask = 0x66;
                    break;
                }
                chars[j] = (char)(chars[j] ^ mask);
            }
            // Interned so equal results share one String instance.
            strings[i] = new String(chars).intern();
        }
        decodedStrings = strings;
    }
}
