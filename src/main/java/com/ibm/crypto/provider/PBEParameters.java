/*
 * Holds password-based encryption parameters, a salt and an iteration count, for the JCA
 * AlgorithmParameters framework. It converts them between a PBEParameterSpec, a DER encoding and
 * readable text. Either engineInit form fills the two fields and the getters read them back, so an
 * init call must come first. The encoding is a DER SEQUENCE of an OCTET STRING salt followed by an
 * INTEGER count. Error and label texts come from a static string table filled when the class
 * loads.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

public final class PBEParameters extends AlgorithmParametersSpi {
    private byte[] salt = null;
    private int iterationCount = 0;

    private static final String[] strings = new String[8];

    @Override
    protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
        if (!(spec instanceof PBEParameterSpec))
        {
            throw new InvalidParameterSpecException(strings[1]);
        }
        // The salt is cloned so later changes to the caller's array do not reach these parameters.
        this.salt = ((PBEParameterSpec)spec).getSalt().clone();
        this.iterationCount = ((PBEParameterSpec)spec).getIterationCount();
    }

    @Override
    protected void engineInit(byte[] encoded) throws IOException {
        try {
            DerValue derValue = new DerValue(encoded);
            // Tag 48 is 0x30, the DER tag of a constructed SEQUENCE; anything else is rejected
            // before any field is read.
            if (derValue.getTag() != 48)
            {
                throw new IOException(strings[5]);
            }
            derValue.getData().reset();
            this.salt = derValue.getData().getOctetString();
            // BigInteger.intValue keeps only the low 32 bits, so a count above Integer.MAX_VALUE
            // comes out wrapped rather than rejected.
            this.iterationCount = derValue.getData().getInteger().intValue();
            // Bytes left after the two fields make the encoding invalid, so a SEQUENCE with extra
            // members is refused.
            if (derValue.getData().available() != 0)
            {
                throw new IOException(strings[3]);
            }
        } catch (NumberFormatException e) {
            throw new IOException(strings[4]);
        }
    }

    @Override
    protected void engineInit(byte[] encoded, String format) throws IOException {
        // The format name is ignored, and only the DER form is parsed.
        engineInit(encoded);
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass) throws InvalidParameterSpecException {
        try {
            // The requested class must be the class named by table entry 2 or a subtype of it; a
            // name that cannot be loaded becomes an InvalidParameterSpecException.
            if (!Class.forName(strings[2]).isAssignableFrom(specClass))
            {
                throw new InvalidParameterSpecException(strings[1]);
            }

            return new PBEParameterSpec(this.salt, this.iterationCount);
        } catch (ClassNotFoundException e) {
            throw new InvalidParameterSpecException(strings[0] + e.getMessage());
        }
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException
    {
        DerOutputStream out = new DerOutputStream();
        DerOutputStream body = new DerOutputStream();
        body.putOctetString(this.salt);
        body.putInteger(BigInteger.valueOf(this.iterationCount));
        // Wraps salt and count in a SEQUENCE with tag 48, the same layout engineInit(byte[])
        // parses, so encoding then decoding gives back the same two values.
        out.write((byte)48, body);
        return out.toByteArray();
    }

    @Override
    protected byte[] engineGetEncoded(String format) throws IOException {
        return engineGetEncoded();
    }

    @Override
    protected String engineToString()
    {
        String str = strings[6];
        HexDumpEncoder hexEncoder = new HexDumpEncoder();
        str = str + hexEncoder.encodeBuffer(this.salt);
        str = str + "";
        // The text is entry 6, a hex dump of the salt, entry 7, the count in decimal and a
        // newline; for example, a count of 2048 ends the text with "2048\n".
        str = str + strings[7] + BigInteger.valueOf(this.iterationCount).toString() + "\n";

        return str;
    }

    // Decodes the XOR-masked message table.
    static
    {
        for (int index = 0; index < strings.length; index++) {
            char[] chars = "".toCharArray();
            for (int m = 0; chars.length > m; m++) {
                int mask;
                // The mask depends on the character's position modulo 5, so the key repeats every
                // five characters; for example, position 7 uses the mask for 7 % 5 = 2.
                switch (m % 5) {
                case 0:
                    mask = 20; break;
                case 1:
                    mask = 43; break;
                case 2:
                    mask = 29; break;
                case 3:
                    mask = 62; break;
                default:
                    mask = 82;
                }
                chars[m] = ((char)(chars[m] ^ mask));
            }
            strings[index] = new String(chars).intern();
        }
    }
}
