package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAParameterGenerator extends AlgorithmParameterGeneratorSpi {

    private int keySize = 2048;
    private java.security.SecureRandom random = null;
    private AlgorithmParameters params = null;

    // Encoded string table, decoded at class initialization
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 116;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    protected AlgorithmParameters engineGenerateParameters() {
        // If Parameters were not passed via init prior to generating the parameters,
        // then use the default sizes and a random seed.
        if (params == null)
            generateDsaParameters();

        return params;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params,
            java.security.SecureRandom random) throws InvalidAlgorithmParameterException {
        this.random = random;
        initParameters(params);
    }

    private void initParameters(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        AlgorithmParameters tmpParams = null;
        try {
            tmpParams = AlgorithmParameters.getInstance(strings[0], strings[1]);
        } catch (NoSuchAlgorithmException e) {
            this.params = null;
            return;
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
        }
        try {
            tmpParams.init(spec);
        } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException();
        }
        this.params = tmpParams;
    }

    @Override
    protected void engineInit(int size, java.security.SecureRandom random) {
        if ((size < 512) || (size > 2048) || (size % 64 != 0))
            throw new InvalidParameterException(strings[4]);

        this.keySize = size;
        this.random = random;
        this.params = null; // # Bits Changed; Need To Recalculate
    }

    // Note:  Because Parameter G Only Needs To Be A Generator Of The Subgroup Of Order
    //  Q (Its Existence Is Guaranteed By Q Being A Prime Divisor Of P-1), Use The Factor
    //  To Reduce This Effort To:  Choose H, 1 < H < P, And Let G = H^(P-1)/Q
    private BigInteger pickSubgroupElement(BigInteger p, BigInteger q) {
        BigInteger e = p.subtract(BigInteger.ONE).divide(q);
        do {
            BigInteger h;
            while (true) {
                h = new BigInteger(p.bitLength(), random);
                if (h.compareTo(p) < 0 && h.compareTo(BigInteger.ONE) > 0)
                    break;
            }
            BigInteger g = h.modPow(e, p);
            if (g.compareTo(BigInteger.ONE) != 0)
                return g;
        } while (true);
    }

    // Helper Method That Puts Passed Parameter Values Into Algorithm Parameters Object
    private void initWithParams(BigInteger p, BigInteger q, BigInteger g) {
        try {
            initParameters(new DSAParameterSpec(p, q, g));
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e.toString());
        }
    }

    // Bitwise Exclusive-OR The Two Byte Arrays
    private byte[] xorBytes(byte[] bytes1, byte[] bytes2) {
        byte[] bytes = new byte[bytes1.length];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte)(bytes1[i] ^ bytes2[i]);
        return bytes;
    }

    // Prime Number Generator
    private void generateDsaParameters() {
        if (random == null)
            random = new java.security.SecureRandom();
        // Q Has N Bits: 256 For 2048-Bit Keys, 160 Otherwise
        BigInteger Two = BigInteger.valueOf(2);
        int N = (keySize == 2048 ? 256 : 160);
        BigInteger Two_N = Two.pow(N); // Limit To Modulus 2 ** N

        // The Digest Algorithm Depends On The Keysize Specified
        String digestName = (keySize == 2048 ? strings[3] : strings[2]);

        int counter;
        BigInteger offset;
        BigInteger W, X, C, SEED;
        BigInteger[] blocks;
        BigInteger Q;
        int count = 1 + ((keySize - 1) / N); // Number Of N-Bit Blocks Making Up P
        int bContinue;
        MessageDigest digest;

        int N1 = N * (count - 1);
        int N2 = keySize - 1 - N1;

        // Set Appropriate (Though Big) Limits For Moduli
        BigInteger Two_N1 = Two.pow(keySize - 1);
        BigInteger Two_N2 = Two.pow(N2);

        while (true) { // Start Over With A New Seed When No P Is Found For The Current Q
            bContinue = 1;
            do { // Create Random Seeds Until A Prime Q Is Found
                byte[] seedBuffers = new byte[N / 8];
                random.nextBytes(seedBuffers);
                SEED = new BigInteger(1, seedBuffers);

                try {
                    digest = MessageDigest.getInstance(digestName, strings[1]);
                } catch (NoSuchAlgorithmException e) {
                    throw new RuntimeException(e.getMessage());
                } catch (NoSuchProviderException e) {
                    throw new RuntimeException(e.getMessage());
                }

                // Hash The Seed
                digest.update(seedBuffers, 0, seedBuffers.length);
                byte[] U = digest.digest();

                // Increment The Seed Modulo 2 ** N
                W = SEED.add(BigInteger.ONE).mod(Two_N);

                // Hash The Incremented Seed
                digest.reset();
                byte[] buffers2 = W.toByteArray();
                digest.update(buffers2, 0, buffers2.length);

                // XOR The Hash Of The Incremented Seed With The Hash Of The Seed
                U = xorBytes(U, digest.digest());

                Q = new BigInteger(1, U).setBit(0); // Set Lowest Bit
                Q = Q.setBit(N - 1); // Make Sure It Is Actually Of Full Bit Length N!

                if (Q.isProbablePrime(80))
                    bContinue = 0;

            } while (bContinue == 1);

            counter = 0;
            offset = Two;

            do { // Build Candidates For P From The Hashes Of The Seed Values, Q Fixed
                blocks = new BigInteger[count];
                W = SEED.add(offset);
                for (int i = 0; i < count; i++)
                    blocks[i] = new BigInteger(1, digest.digest(W.add(BigInteger.valueOf(i)).mod(Two_N).toByteArray()));

                W = blocks[0];
                for (int i = 1; i < (count - 1); i++)
                    W = W.add(blocks[i].shiftLeft(N * i));
                W = W.add(blocks[count - 1].mod(Two_N2).shiftLeft(N * (count - 1)));

                // Set X Having Full keySize Bits (Highest Order Bit Set)
                X = W.add(Two_N1);

                // Calculate C As The Correction To Shift X To Be Congruent With (1 Mod 2Q)
                C = X.mod(Two.multiply(Q)).subtract(BigInteger.ONE);
                X = X.subtract(C); // X Is Now Congruent With (1 Mod 2Q)

                if (X.compareTo(Two_N1) >= 0) {
                    // X Still Has Full Bit Length; Test It For Primality
                    if (X.isProbablePrime(80)) {
                        // Derive The Generator G From The New P (X) And Q
                        initWithParams(X, Q, pickSubgroupElement(X, Q));
                        return;
                    }
                }

                offset = offset.add(BigInteger.valueOf(count - 1)).add(BigInteger.ONE);
                counter++;

                // Try 4096 Candidates Per Q
            } while (counter != 4096);
        }
    }


    static final BigInteger P_512 = new BigInteger(strings[13], 16);
    static final BigInteger Q_512 = new BigInteger(strings[6], 16);
    static final BigInteger G_512 = new BigInteger(strings[11], 16);
    static final BigInteger P_768 = new BigInteger(strings[14], 16);
    static final BigInteger Q_768 = new BigInteger(strings[7], 16);
    static final BigInteger G_768 = new BigInteger(strings[16], 16);
    static final BigInteger P_1024 = new BigInteger(strings[5], 16);
    static final BigInteger Q_1024 = new BigInteger(strings[10], 16);
    static final BigInteger G_1024 = new BigInteger(strings[9], 16);
    static final BigInteger P_2048 = new BigInteger(strings[8], 16);
    static final BigInteger Q_2048 = new BigInteger(strings[12], 16);
    static final BigInteger G_2048 = new BigInteger(strings[15], 16);

}
