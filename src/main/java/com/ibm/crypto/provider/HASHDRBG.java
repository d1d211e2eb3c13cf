/*
 * Implements a hash-based deterministic random bit generator behind the SecureRandomSpi interface.
 * init fixes the digest, the security strength, the seed length and the entropy source.
 * instantiate derives the working value V and the constant C from entropy, nonce and
 * personalization string. generate hashes successive increments of V to produce output and then
 * advances V, and reseed mixes fresh entropy into a new V and C. The SecureRandomSpi entry points
 * run init lazily and choose between instantiate and reseed from reseed_counter, and all digest
 * work goes through the one shared hash object.
 */
package com.ibm.crypto.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandomSpi;

public class HASHDRBG 
  extends SecureRandomSpi 
  implements IHashDrbg {
        
  private static final long serialVersionUID = 2596920209735836086L;

  // security strengths in bits
  public static final int MIN_STRENGTH = 112;
  /**
   * Upper bounds in bits: the overall maximum, then the caps init applies when the digest is 20
   * bytes or 28 bytes long.
   */
  public static final int MAX_STRENGTH = 256;
  public static final int SHA1_MAX_STRENGTH = 128;
  public static final int SHA224_MAX_STRENGTH = 192;

  /**
   * Seed lengths in bits for Hash_df output; MAX_SEED_LENGTH is chosen only when the digest is
   * longer than 32 bytes.
   */
  public static final int MIN_SEED_LENGTH = 440;
  public static final int MAX_SEED_LENGTH = 888;

  /**
   * Assigned in the static block from a masked string; used when no algorithm was given before the
   * first seeding.
   */
  public static final String DEFAULT_DIGEST_ALG;

  public static final int DEFAULT_STRENGTH = MAX_STRENGTH;

  // seed lengths in bytes (MIN_SEED_LENGTH and MAX_SEED_LENGTH bits)
  private static final int MIN_SEED_BYTES = 55;   
  /**
   * 440 / 8 = 55 and 888 / 8 = 111; these must stay in step with the bit lengths above, since init
   * sets each pair together.
   */
  private static final int MAX_SEED_BYTES = 111;    

  // number of generate calls before a reseed is forced
  private static final long MAX_UNTIL_RESEED = 1L << 48;

  // requested hash algorithm and security strength in bits
  protected String hashAlgName;
  /**
   * May be left at the constructor's value: init changes it only for requests above MIN_STRENGTH.
   */
  protected int security_strength = 0;  // bits

  // length in bytes of the entropy input
  protected int ss_bytes = 0;  // bytes

  // seed length in bytes, the modulus length used when adding to the state
  protected int seed_byte_count;

  /**
   * Entropy source read by instantiate and reseed; each read takes ss_bytes and advances the
   * buffer position, so a buffer can be drained.
   */
  protected ByteBuffer entropy;
  protected MessageDigest hash;
  private int seedlen;
  private int outlenbits;
  /**
   * Working state: V is rewritten on every generate and reseed, and C is recomputed only by
   * instantiate and reseed.
   */
  protected byte[] V;
  protected byte[] C;

  /**
   * Zero until instantiate runs; engineSetSeed uses a value below 1 to pick instantiation over
   * reseeding.
   */
  protected long reseed_counter = 0;

  /**
   * Created lazily by generateEntropy on first need.
   */
  protected java.security.SecureRandom sr;
  protected boolean resistant;  // indicates prediction_resistance capability
  protected boolean initDone;

  /**
   * Leaves the algorithm null and the strength 0, so the first engineNextBytes substitutes
   * DEFAULT_DIGEST_ALG and DEFAULT_STRENGTH.
   */
  public HASHDRBG() 
  {

  }

  /**
   * Rejects strengths outside 112 to 256 before looking up the digest; init later replaces this
   * digest object with one obtained for the same name.
   */
  protected HASHDRBG (
    String hash_alg_name, 
    int desiredStrength) 
  {
    security_strength = desiredStrength;

    if (desiredStrength < MIN_STRENGTH)
      throw new IllegalArgumentException(messages[msg_StrengthLtMin]);

    if (desiredStrength > MAX_STRENGTH)
      throw new IllegalArgumentException(messages[msg_StrengthGtMax]);

    this.hashAlgName = hash_alg_name;

    try {

      hash = MessageDigest.getInstance(hash_alg_name, messages[msg_Provider]);

    } catch (Exception e) {

      throw new IllegalArgumentException(e);

    }
  }

  /**
   * The seed is ordinary generator output, produced through engineNextBytes, not raw entropy.
   */
  protected byte[] engineGenerateSeed(int numBytes) 
  {
    byte[] theSeed = new byte[numBytes];
    engineNextBytes(theSeed);
    return theSeed;
  }

  /**
   * The first call fills in any missing algorithm or strength and seeds itself from fresh entropy
   * before any output is produced.
   */
  protected void engineNextBytes(byte[] bytes) 
  {
    if (!initDone) {

      if (hashAlgName == null)

        hashAlgName = DEFAULT_DIGEST_ALG;

      if (security_strength <= 0)

        security_strength = DEFAULT_STRENGTH;

      engineSetSeed(null);

    }

    // Output uses no prediction resistance and no additional input.
    byte[] newseed = generate(bytes.length, false, null);

    if (newseed.length != bytes.length)
      // Not expected to occur
      throw new IllegalStateException(messages[msg_SeedGenFail]);

    System.arraycopy(newseed, 0, bytes, 0, newseed.length);

  }

  /**
   * A null seed draws entropy sized by ss_bytes; before init that is 0, so generateEntropy falls
   * back to DEFAULT_STRENGTH (256) bytes.
   */
  protected void engineSetSeed(byte[] seed) 
  {

    if (seed == null)
      // draw fresh entropy
      seed = generateEntropy(ss_bytes);


    if (!initDone) {
      if (hashAlgName == null) {

        init(DEFAULT_DIGEST_ALG, DEFAULT_STRENGTH, 
          ByteBuffer.wrap(seed), false);

      } else {

        init(hashAlgName, security_strength, 
          ByteBuffer.wrap(seed), false);

      }

      // The length check runs after init because ss_bytes is only known once init has derived it
      // from the strength, for example 256 bits gives 32 bytes.
      if (seed.length < ss_bytes)
        throw new IllegalArgumentException(messages[msg_Seedlt]
          + ss_bytes + messages[msg_BytesReq]);

    } else {

      // After initialization only the first ss_bytes bytes become the entropy source; a seed
      // shorter than ss_bytes makes ByteBuffer.wrap throw.
      entropy = ByteBuffer.wrap(seed, 0, ss_bytes);

    }

    if (reseed_counter < 1) {

      // Example: a 256-byte seed with ss_bytes 32 gives a 224-byte nonce, while instantiate reads
      // the first 32 bytes from the wrapped buffer.
      byte[] nonce = new byte[0];

      // bytes beyond the entropy portion of the seed are used as the nonce
      if (seed.length > ss_bytes) {

        nonce = new byte[seed.length - ss_bytes];
        System.arraycopy(seed, ss_bytes, nonce, 0, seed.length - ss_bytes);

      }

      instantiate(nonce, null);

    } else {

      reseed(null);

    }

  }

  /**
   * Returns the effective security strength. It can be called once per algorithm name: a different
   * name after one is set, ignoring case, raises IllegalStateException.
   */
  public int init(
    String hashAlgName, 
    int requstedSecurityStrength, 
    ByteBuffer entropy, 
    boolean resistant)
    throws IllegalArgumentException 
  {

    // The name must start with the prefix held in messages.
    if ((hashAlgName == null) || !(hashAlgName.startsWith(messages[msg_AlgPrefix]))) {
      throw new IllegalArgumentException(messages[msg_InitNot_SHA]);
    }

    if (this.hashAlgName != null && (!this.hashAlgName.equalsIgnoreCase(hashAlgName))) {

      throw new IllegalStateException(messages[msg_BadState]);

    }

    try {

      hash = MessageDigest.getInstance(hashAlgName, messages[msg_Provider]);

    } catch (Exception e) {

      throw new IllegalArgumentException(e);

    }

    // determine the security strength from init and seedlen
    byte[] digest = hash.digest();

    // Defaults to the 440-bit seed length; only digests longer than 32 bytes switch to 888 bits
    // below.
    seed_byte_count = MIN_SEED_BYTES;  // 55 bytes
    this.seedlen = MIN_SEED_LENGTH;    // 440 bits

    // set outlen and seedlen
    if (digest == null || digest.length < 20) {

      throw new IllegalArgumentException(messages[msg_Init_Star]);

    } else {

      // The digest of empty input is taken only to learn the output length, for example 32 bytes
      // giving 256 bits.
      outlenbits = digest.length << 3;

    }

    // save the initial length
    ss_bytes = requstedSecurityStrength >> 3;

    // wrong strength value
    if ((ss_bytes << 3) != requstedSecurityStrength)

      throw new IllegalArgumentException(messages[msg_NotMod8]);

    // Requests must be a multiple of 8, for example 200 passes as 25 bytes and 201 fails.
    // Strengths are then rounded up to 128, 192 or 256 within the digest's cap, so 200 with a
    // 32-byte digest yields 256.
    if (requstedSecurityStrength <= MIN_STRENGTH) {

      // at or below the minimum, security_strength is left unchanged
      requstedSecurityStrength = MIN_STRENGTH;

    } else if (digest.length == 20) {  // SHA-1

      if (requstedSecurityStrength > SHA1_MAX_STRENGTH)

        throw new IllegalArgumentException(messages[msg_Init_Star]);

      security_strength = SHA1_MAX_STRENGTH;

    } else if (digest.length == 28) {  // SHA-224

      if (requstedSecurityStrength > SHA224_MAX_STRENGTH) {

        throw new IllegalArgumentException(messages[msg_Init_Star]);

      } else if (requstedSecurityStrength > MIN_STRENGTH 
        && requstedSecurityStrength <= SHA1_MAX_STRENGTH) {

        security_strength = SHA1_MAX_STRENGTH;

      } else if (requstedSecurityStrength > SHA1_MAX_STRENGTH
        && requstedSecurityStrength <= SHA224_MAX_STRENGTH) {

        security_strength = SHA224_MAX_STRENGTH;

      }

    } else {  // longer digests

      if (digest.length > 32) {

        seed_byte_count = MAX_SEED_BYTES;      // 111 bytes
        this.seedlen = MAX_SEED_LENGTH;        // 888 bits

      }

      if (requstedSecurityStrength > MAX_STRENGTH)

        throw new IllegalArgumentException(messages[msg_Init_Star]);

      if (requstedSecurityStrength > MIN_STRENGTH 
        && requstedSecurityStrength <= SHA1_MAX_STRENGTH) {

        security_strength = SHA1_MAX_STRENGTH;

      } else if (requstedSecurityStrength > SHA1_MAX_STRENGTH
        && requstedSecurityStrength <= SHA224_MAX_STRENGTH) {

        security_strength = SHA224_MAX_STRENGTH;

      } else if (requstedSecurityStrength > SHA224_MAX_STRENGTH
        && requstedSecurityStrength <= MAX_STRENGTH) {

        security_strength = MAX_STRENGTH;

      }

    }

    // save initial entropy value
    this.entropy = entropy;

    // save initial prediction_resistance value
    this.resistant = resistant;

    // mark as initialized
    initDone = true;

    return security_strength;

  }

  // If a zero-length nonce was specified at instantiation time,
  // all preceeding steps are still performed.
  public void instantiate(byte[] nonce, 
    byte[] personalization_s) 
  {

    // A null nonce or personalization string counts as length zero and is left out of the seed.
    int s_length = 0;
    int n_length = 0;

    if (personalization_s != null)

      s_length = personalization_s.length;

    if (nonce != null)

      n_length = nonce.length;

    byte[] entropy = null;
    // get entropy from external source
    if (this.entropy == null || this.entropy.remaining() == 0) {

      // An absent or drained source is replaced by DEFAULT_STRENGTH bytes from generateEntropy,
      // not by ss_bytes.
      entropy = generateEntropy(0);

    } else {

      entropy = new byte[ss_bytes];
      try {

        // Too few remaining bytes or any other failure surfaces as IllegalStateException.
        this.entropy.get(entropy);

      } catch (Exception e) {

        throw new IllegalStateException(messages[msg_SrcEntrBadState], e);

      }

    }

    // assemble seed = entropy || nonce || perso
    byte[] s = new byte[entropy.length + n_length + s_length];

    System.arraycopy(entropy, 0, s, 0, entropy.length);

    if (n_length > 0)

      System.arraycopy(nonce, 0, s, entropy.length, nonce.length);

    if (s_length != 0)

      System.arraycopy(personalization_s, 0, s, entropy.length + n_length, s_length);

    // V = Hash_df(seed, seedlen)
    V = hashDerivation(hash, outlenbits, s, seedlen);

    // Prefixing 0x00 separates the input for C from that for V.
    entropy = new byte[V.length + 1];
    entropy[0] = (byte) 0x00;
    System.arraycopy(V, 0, entropy, 1, V.length);

    // C = Hash_df(0x00 || V, seedlen)
    C = hashDerivation(hash, outlenbits, entropy, seedlen);

    // Marks the state as instantiated, so a later engineSetSeed reseeds instead.
    reseed_counter = 1;

  }

  public byte[] generate(
    int requestedBytes,
    boolean predRes,
    byte[] inAdditional_input) 
  {

    // Bit count for the hash-invocation count; requestedBytes above 2^28 overflows the int.
    int requestedBits = requestedBytes << 3;

    if (predRes && !resistant)

      throw new IllegalArgumentException(messages[msg_InstntIncapable]);

    // A reseed consumes the additional input, so it is cleared to keep it from being mixed in a
    // second time.
    if (reseed_counter >= MAX_UNTIL_RESEED || predRes) {
      // already tested for predRes and resistance, if reseed_counter true then reseed

      reseed(inAdditional_input);
      inAdditional_input = null;

    }

    byte[] R = null;  // array for holding the random bits

    // When present, w = Hash(0x02 || V || additional input) is folded into V through ByteAdder.add
    // at seed_byte_count bytes before any output.
    if (inAdditional_input != null) {

      byte[] w = null;

      // compute w = Hash( Ox02 || V || additional_input )
      hash.update((byte) 0x02);
      hash.update(V);

      // input to the hash function as temp
      w = hash.digest(inAdditional_input);

      // add the obtained digest to the internal state
      V = ByteAdder.add(seed_byte_count, V, w);

    }

    // total hash invocations
    int m = ceilDiv(requestedBits, outlenbits);

    // Output blocks are hashes of a copy of V, so V itself is untouched until the update after the
    // loop.
    byte[] w = V.clone();

    ByteArrayOutputStream stream = new ByteArrayOutputStream();

    for (int i = 1; i <= m; ++i) {
      // Returns the data": Hashgen( requestedbits, V )

      try {

        // Example: 100 bytes with a 256-bit digest gives m = ceilDiv(800, 256) = 4 blocks, 128
        // bytes, cut to 100 below.
        stream.write(hash.digest(w));

      } catch (IOException io) {

        // not expected to occur
        throw new RuntimeException(io);

      }

      // increment w
      w = ByteAdder.add(seed_byte_count, w, intToBytes(1));

    }

    // keep only the leftmost requestedBytes bytes of the generated data
    R = stream.toByteArray();

    if (R.length > requestedBytes) {

      byte[] temp = new byte[requestedBytes];
      System.arraycopy(R, 0, temp, 0, requestedBytes);
      R = temp;

    }

    // The update hash is Hash(0x03 || V) and uses V from before this call's output, apart from any
    // additional-input step.
    hash.update((byte) 0x03);
    w = hash.digest(V);

    // add the obtained digest to the internal state
    // new V =  (V + H + C + reseed_counter) mod 2^seedlen
    V = ByteAdder.add(seed_byte_count, V, w, C, intToBytes((int) reseed_counter));

    // increment the reseed counter
    ++reseed_counter;

    return R;

  }

  /**
   * Reads ss_bytes bytes from the current entropy buffer without refilling it; a drained or null
   * source becomes IllegalStateException.
   */
  public void reseed(byte[] inAdditional_input) 
  {

    int in_length = 0;

    if (inAdditional_input != null)

      in_length = inAdditional_input.length;

    byte[] entropy = new byte[ss_bytes];

    try {

      this.entropy.get(entropy);

    } catch (Exception e) {

      throw new IllegalStateException(messages[msg_SrcEntrBadState], e);

    }

    // assemble seed = 01||V||entropy||additional input
    byte[] s = new byte[1 + V.length + entropy.length + in_length];

    s[0] = (byte) 0x01;

    System.arraycopy(V, 0, s, 1, V.length);

    System.arraycopy(entropy, 0, s, 1 + V.length, entropy.length);

    if (in_length != 0)

      System.arraycopy(inAdditional_input, 0, s, 1 + V.length + entropy.length, in_length);

    // Restarts the counter after deriving a new V and C, so the forced-reseed limit counts from
    // here.
    V = hashDerivation(hash, outlenbits, s, seedlen);
    entropy = new byte[V.length + 1];
    entropy[0] = (byte) 0x00;

    System.arraycopy(V, 0, entropy, 1, V.length);

    C = hashDerivation(hash, outlenbits, entropy, seedlen);
    reseed_counter = 1;

  }

  /**
   * Hash_df: concatenates Hash(counter || seedLenBits || input) for counter 1, 2, and so on, then
   * keeps the leftmost seedLenBits rounded up to whole bytes. For example 440 bits with a 256-bit
   * digest takes 2 blocks, 64 bytes, truncated to 55.
   */
  private byte[] hashDerivation(
    MessageDigest hash, 
    int outlenBits, 
    byte[] bytes, 
    int seedLenBits) 
  {

    byte[] m = null;

    // m = (number of output bits required) / (hash function output length))
    int blocks = ceilDiv(seedLenBits, outlenBits);
    int seedLenBytes = (seedLenBits + 7) >> 3;
    ByteArrayOutputStream stream = new ByteArrayOutputStream(seedLenBytes);

    // run through iterations
    for (int i = 1; i <= blocks; ++i) {
      // hash( count || no_of_bits_to_return || input_string )

      hash.update((byte) i);
      // The counter goes in as one byte and the bit length as a 4-byte big-endian int.
      hash.update(intToBytes(seedLenBits));

      try {

        stream.write(hash.digest(bytes));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    m = stream.toByteArray();

    if (m.length > seedLenBytes) {

      byte[] temp = m;
      m = new byte[seedLenBytes];



      System.arraycopy(temp, 0, m, 0, m.length);

    }

    return m;

  }

  /**
   * Writes i big-endian: the most significant byte goes to position.
   */
  private static final void encodeInt(int i, byte[] buffer, int position) {
    buffer[position] = (byte) (i >>> 24);
    buffer[position + 1] = (byte) (i >>> 16);
    buffer[position + 2] = (byte) (i >>> 8);
    buffer[position + 3] = (byte) (i);
  }

  private static final byte[] intToBytes(int i) {

    byte[] b = new byte[4];
    encodeInt(i, b, 0);

    return b;

  }

  /**
   * Rounds up after taking the magnitude of a negative x; for example 800 and 256 give 3, and
   * since 768 differs from 800 the result is 4. A divisor of zero or less throws.
   */
  private int ceilDiv(int x, int y) {

    if (y <= 0)
      throw new IllegalArgumentException(messages[msg_BadDominator]);

    if (x < 0)
      x = -x;

    int div = x / y;
    if (div * y != x)
      div += 1;
    return div;

  }

  /**
   * A non-positive count falls back to DEFAULT_STRENGTH bytes; the SecureRandom is built once from
   * algorithm and provider names in messages, and lookup failures become IllegalStateException.
   */
  private byte[] generateEntropy(int byte_strength) 
  {

    if (byte_strength <= 0)

      byte_strength = DEFAULT_STRENGTH; 

    if (sr == null) {

      try {

        sr = java.security.SecureRandom.getInstance(messages[msg_InstantiateSR], 
          messages[msg_Provider]);

      } catch (Exception e) {

        throw new IllegalStateException(e);

      }

    }

    return sr.generateSeed(byte_strength);
  }

  // stored strings are XOR-masked with a five byte key
  private static String decode(String masked) {
    // Each character is XORed with a key that repeats every five positions; the result is
    // interned.
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 57; break;
        case 1: key = 28; break;
        case 2: key = 43; break;
        case 3: key = 65; break;
        default: key = 54; break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Indices into messages; each must match its position in the array built in the static block.
   */
  final private static int msg_SrcEntrBadState = 0;
  final private static int msg_Provider = 1;
  final private static int msg_InstantiateSR = 2;
  final private static int msg_StrengthGtMax = 3;
  final private static int msg_StrengthLtMin = 4;
  final private static int msg_BadDominator = 5;
  final private static int msg_AlgPrefix = 6;
  final private static int msg_NotMod8 = 7;
  final private static int msg_InitNot_SHA = 8;
  final private static int msg_BadState = 9;
  final private static int msg_Init_Star = 10;
  final private static int msg_InstntIncapable = 11;
  final private static int msg_BytesReq = 12;
  final private static int msg_Seedlt = 13;
  final private static int msg_SeedGenFail = 14;

  final private static String[] messages;

  static {
    // Runs at class initialization, so DEFAULT_DIGEST_ALG and messages are ready before any
    // constructor or method uses them.
    DEFAULT_DIGEST_ALG = decode("");
    messages = new String[] {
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
  }

}
