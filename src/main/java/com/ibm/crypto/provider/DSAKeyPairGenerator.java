/*
 * Generates DSA key pairs for the JCA KeyPairGenerator API. The initialize overloads record a
 * modulus size, an optional parameter set (p, q, g) and an optional random source in instance
 * fields. generateKeyPair then fills in what is missing: built-in parameters for 512, 768, 1024 or
 * 2048 bits, freshly generated parameters for other sizes, and a default SecureRandom. The private
 * value x comes from hashing two random blocks, and the public value is g^x mod p. Parameters and
 * random source persist, so later pairs reuse them until initialize is called again.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.DSAParams;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class implements the DSA-specific key pairs of the Java
 * Cryptography Architecture API. The generator should be initialized through
 * one of the <code>java.security.KeyPairGenerator</code> initialize methods.
 */

public class DSAKeyPairGenerator extends KeyPairGenerator implements
    java.security.interfaces.DSAKeyPairGenerator {

  
  /**
   * Modulus size in bits; it selects the parameter set in loadDefaultParams and the 256-bit or
   * 160-bit path in generatePrivateValue.
   */
  private int keySize = 2048;

  
  /**
   * Null means no parameters are chosen yet, and generateKeyPair will call loadDefaultParams.
   */
  private DSAParameterSpec paramSpec;

  
  /**
   * Null until a caller supplies one or generateKeyPair creates one; once set, it is reused for
   * later pairs.
   */
  private java.security.SecureRandom random;

  static private final BigInteger TWO;
  static private final String[] strings;

  // string table, unmasked once at class load
  static {
    String[] values = new String[8];
    values[0] = subDecode("");
    values[1] = subDecode("");
    values[2] = subDecode("");
    values[3] = subDecode("");
    values[4] = subDecode("");
    values[5] = subDecode("");
    values[6] = subDecode("");
    values[7] = subDecode("");
    strings = values;
    TWO = BigInteger.valueOf(2L);
  }

  
  public DSAKeyPairGenerator() {
    // Table entry 2 is also the algorithm requested from the parameter generator; the constructor
    // then selects 2048 bits with no parameters and no random source.
    super(strings[2]);
    initialize(2048, null);
  }


  
  @Override
  public void initialize(AlgorithmParameterSpec params,
      java.security.SecureRandom random) throws InvalidAlgorithmParameterException
  {
    // A null params also fails instanceof and is rejected.
    if (!(params instanceof DSAParameterSpec))
      throw new InvalidAlgorithmParameterException();
    paramSpec = (DSAParameterSpec) params;
    // The key size follows p; for example, a 2048-bit p selects the 256-bit path in
    // generatePrivateValue.
    keySize = paramSpec.getP().bitLength();
    this.random = random;
  }


  
  @Override
  public void initialize(int keyBits, java.security.SecureRandom random) {
    // Accepted sizes are the 25 multiples of 64 from 512 to 2048; for example, 1088 is accepted
    // and 1000 is not.
    if (keyBits >= 512
        && keyBits <= 2048
        && keyBits % 64 == 0) {
      keySize = keyBits;
      this.random = random;
    }
    else {
      throw new InvalidParameterException(strings[0]);
    }
    // Clearing the parameters makes generateKeyPair choose a set matching the new size.
    paramSpec = null;
  }

  
  @Override
  public void initialize(int modulusBits, boolean genParams,
      java.security.SecureRandom random) {
    if (modulusBits >= 512
        && modulusBits <= 2048
        && modulusBits % 64 == 0) {
      if (genParams) {
        paramSpec = null;
      }
      else {
        // keySize must be set before loadDefaultParams, because that method chooses its set by
        // reading this field.
        keySize = modulusBits;
        loadDefaultParams();
        if (paramSpec == null) {
          throw new InvalidParameterException(strings[4]);
        }
      }
      keySize = modulusBits;
      this.random = random;
    }
    else {
      throw new InvalidParameterException(strings[0]);
    }
  }


  
  @Override
  public void initialize(DSAParams jdsaParams,
      java.security.SecureRandom random)
  {
    if (jdsaParams == null) {
      throw new InvalidParameterException(strings[7]);
    }

    // The values are copied into a new spec, so later reads of paramSpec do not call back into the
    // caller's DSAParams object.
    DSAParameterSpec params = new DSAParameterSpec(jdsaParams.getP(), jdsaParams.getQ(),
        jdsaParams.getG());

    int modulusBits = jdsaParams.getP().bitLength();

    // Unlike the AlgorithmParameterSpec overload, this one checks p's size against the same range
    // as the other overloads.
    if (modulusBits >= 512
        && modulusBits <= 2048
        && modulusBits % 64 == 0) {
      keySize = modulusBits;
      this.paramSpec = params;
      this.random = random;
    }
    else {
      throw new InvalidParameterException(strings[0]);
    }
  }

  /**
   * Requires random and paramSpec to be set, which generateKeyPair does first. For example, at
   * 2048 bits b is 256: two 32-byte blocks are summed, the sum is reduced mod 2^256, and its bytes
   * are hashed with the digest named by entry 6 from the provider named by entry 1.
   */
  private BigInteger generatePrivateValue() {
    int b = (keySize == 2048) ? 256 : 160;
    String hashAlgStr = (keySize == 2048) ? strings[6] : strings[5];

    int HLen = b / 8;

    byte temp1[] = new byte[HLen];
    random.nextBytes(temp1);
    BigInteger Big_temp1 = new BigInteger(1, temp1);

    byte temp2[] = new byte[HLen];
    random.nextBytes(temp2);
    BigInteger Big_temp2 = new BigInteger(1, temp2);

    BigInteger Big_sum = Big_temp1.add(Big_temp2);

    // reduce to the full seed length so all b random bits reach the digest
    BigInteger Big_rand = Big_sum.mod(TWO.pow(b));

    byte[] rand = Big_rand.toByteArray();

    MessageDigest digest;
    byte[] digestedRand = null;
    try {
      digest = MessageDigest.getInstance(hashAlgStr, strings[1]);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e.getMessage());
    } catch (NoSuchProviderException nspe) {
      throw new RuntimeException(nspe.getMessage());
    }

    digest.update(rand, 0, rand.length);
    digestedRand = digest.digest();
    BigInteger x = new BigInteger(1, digestedRand);

    // Reducing the digest mod q puts x in the range 0 to q-1.
    return x.mod(paramSpec.getQ());
  }

  private BigInteger computePublicValue(BigInteger x) {

    // Public value y = g^x mod p, computed with the same parameters as the private key.
    return paramSpec.getG().modPow(x, paramSpec.getP());
  }

  
  @Override
  public KeyPair generateKeyPair() {
    
    // Both defaults are filled in before generatePrivateValue runs, because it reads paramSpec and
    // random.
    if (paramSpec == null) {
      loadDefaultParams();
    }

    if (random == null) {
      try {
        // If the algorithm named by entry 3 is unavailable, the platform's default SecureRandom is
        // used instead.
        random = java.security.SecureRandom.getInstance(strings[3]);
      }
      catch (NoSuchAlgorithmException nsae) {
        random = new java.security.SecureRandom();
      }
    }
    BigInteger x = generatePrivateValue();
    DSAPrivateKey privateKey = null;
    try {
      privateKey = new DSAPrivateKey(x, paramSpec.getP(), paramSpec.getQ(),
          paramSpec.getG());
    } catch (Exception e) {
    }

    BigInteger y = computePublicValue(x);
    DSAPublicKey publicKey = null;
    try {
      publicKey = new DSAPublicKey(y, paramSpec.getP(), paramSpec.getQ(),
          paramSpec.getG());
    } catch (Exception e) {
    }

    
    return(new KeyPair(publicKey, privateKey));
  }


  
  /**
   * The four built-in sizes take fixed sets from DSAParameterGenerator. Any other size requests a
   * parameter generator, seeded with the current random field, from the provider named by entry 1,
   * and reads its result back as a DSAParameterSpec.
   */
  private void loadDefaultParams() {
    switch (keySize) {
      case 512:
        paramSpec = new DSAParameterSpec(DSAParameterGenerator.P_512,
            DSAParameterGenerator.Q_512,
            DSAParameterGenerator.G_512);
        break;
      case 768:
        paramSpec = new DSAParameterSpec(DSAParameterGenerator.P_768,
            DSAParameterGenerator.Q_768,
            DSAParameterGenerator.G_768);
        break;
      case 1024:
        paramSpec = new DSAParameterSpec(DSAParameterGenerator.P_1024,
            DSAParameterGenerator.Q_1024,
            DSAParameterGenerator.G_1024);
        break;
      case 2048:
        paramSpec = new DSAParameterSpec(DSAParameterGenerator.P_2048,
            DSAParameterGenerator.Q_2048,
            DSAParameterGenerator.G_2048);
        break;
      default:
        AlgorithmParameterGenerator dsaAPGen = null;
        try {
          dsaAPGen = AlgorithmParameterGenerator.getInstance(strings[2],
              strings[1]);
        } catch (NoSuchAlgorithmException nsae) {
          throw new RuntimeException(nsae.getMessage());
        } catch (NoSuchProviderException nspe) {
          throw new RuntimeException(nspe.getMessage());
        }
        dsaAPGen.init(keySize, random);
        AlgorithmParameters dsaAPs = dsaAPGen.generateParameters();
        try {
          paramSpec = dsaAPs.getParameterSpec(DSAParameterSpec.class);
        } catch (InvalidParameterSpecException ipse) {
          throw new Error();
        }
    }
  }
  
  /** Removes the XOR mask from an entry of the string table. */
  private static String subDecode(String enc) {
    char[] encc = enc.toCharArray();

    for (int i = 0, max = encc.length; i < max; i++) {
      char chr = encc[i];
      int modu = i % 5;

      switch (modu) {
        case 0:
          chr ^= 35;
          break;
        case 1:
          chr ^= 110;
          break;
        case 2:
          chr ^= 2;
          break;
        case 3:
          chr ^= 51;
          break;
        default:
          chr ^= 87;
      }
      encc[i] = chr;
    }
    String retval = new String(encc).intern();
    return retval;
  }

}
