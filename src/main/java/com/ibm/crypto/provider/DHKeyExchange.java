/*
 * Runs a Diffie-Hellman style exchange over a caller-supplied modulus and generator, working on
 * byte arrays through BigIntUtil. calculateA draws a random private exponent, keeps it in the
 * instance, and returns generator^secret mod modulus. encrypt reuses that same exponent to turn
 * the peer's public value into a mask, then multiplies the message by it modulo the modulus.
 * calculateA must therefore run before encrypt, because secret stays null until generateSecret
 * sets it.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;

class DHKeyExchange {

  /** Debug facility */
  private static Debug debug = null;
  private static String debugSource = null;

  /**
   * Private exponent chosen by generateSecret; it is below modulus - 1 and coprime to it.
   */
  private BigInteger secret;
  private BigInteger modulus;
  private BigInteger generator;
  /**
   * Peer's public value from the constructor; encrypt raises it to secret.
   */
  private BigInteger publicValue;
  private BigInteger cipherValue;
  private BigInteger message;
  private BigInteger localPublicValue;
  /**
   * Number of random bytes drawn per candidate secret.
   */
  private int keySize = 0;
  /**
   * May be null when constructed; generateSecret then obtains a generator by name.
   */
  private java.security.SecureRandom random = null;
  private boolean traceEnabled = false; 

  public DHKeyExchange( BigInteger pub, BigInteger mod, BigInteger gen, 
        int size, java.security.SecureRandom r) {
    if ( (debug != null) && traceEnabled ) {
       Object parms[] = { pub, mod, gen, size, r }; 
       debug.entry( 16384, debugSource, strings[5], parms);
    }    
    publicValue = pub;
    modulus = mod;
    generator = gen;
    keySize = size;
    random = r;
    
    if ( (debug != null) && traceEnabled ){
       debug.exit( 16384, debugSource, strings[5]);
    }
  }

  /**
   * Returns (publicValue^secret mod modulus) * message mod modulus as unsigned big-endian bytes,
   * and sets the message and cipherValue fields along the way.
   */
  public byte[] encrypt(byte[] plaintext) {
    if ( (debug != null) && traceEnabled ) {
       Object parms[] = { plaintext };
       debug.entry( 16384, debugSource, strings[9], parms);
    }    
    
    if ( (debug != null) && traceEnabled ) {
       debug.text( 16384, debugSource, strings[9] 
                                         , strings[11]);
       debug.text( 16384, debugSource, strings[9] 
                                         , strings[10]);
    }
    
    // toBigInteger adds a zero sign byte when the top bit is set, so the message is always read as
    // non-negative.
    message = BigIntUtil.toBigInteger(plaintext);
    cipherValue = publicValue.modPow(secret, modulus);
    cipherValue = cipherValue.multiply(message);
    cipherValue = cipherValue.mod(modulus);
    // Leading zero bytes are stripped here, so the result can be shorter than the plaintext.
    byte result[] = BigIntUtil.toUnsignedBytes(cipherValue);
    // Pad with a single zero byte 
	byte padByte[]  = { 0 };
	// Restores at most one lost byte: a 4-byte plaintext whose product encodes in 3 bytes returns
	// 4 bytes, while a 2-byte result is returned unpadded.
	if (plaintext.length == result.length + 1){
      
      if ( (debug != null) && traceEnabled ) {
         debug.text( 16384, debugSource, strings[9] 
                                  , strings[6]);
         debug.exit( 16384, debugSource, strings[7]);
	  }                                
                                  
	  return BigIntUtil.concat(padByte, result);
	}
	else {
      if ( (debug != null) && traceEnabled ){
         debug.exit( 16384, debugSource, strings[8]);
      }
	  return result;
    }
  }
    
  /***************************************************************************/    
  private void generateSecret(){
    if ( (debug != null) && traceEnabled ) {
       debug.entry( 16384, debugSource, strings[0]);
       debug.text( 16384, debugSource, strings[0] 
                                           , strings[3]);
    }
    
    try {
      if (random == null)
        random = java.security.SecureRandom.getInstance(strings[2], strings[1]);
    }
    catch (Exception noProv) {
      if ( (debug != null) && traceEnabled ) {
         debug.exit( 16384, debugSource, strings[0]);
         debug.exception( 16384, debugSource, strings[0], 
            noProv);
      }
    }
    
    // Each candidate is a non-negative integer of keySize random bytes.
    byte[] randomBytes = new byte[keySize];
    random.nextBytes(randomBytes);
    secret = BigIntUtil.toBigInteger(randomBytes);
    secret = secret.abs();
    
    // The loop below redraws until the candidate is below modulus - 1 and has gcd 1 with it. For
    // modulus 23, modMin1 is 22: a draw of 7 is accepted, a draw of 11 is rejected (gcd 11), and
    // 25 is rejected (not below 22).
    BigInteger modMin1 = modulus.subtract( BigInteger.ONE );
    
    // we must make sure that the private exponent is relatively 
    //prime to modulus -1
    while (secret.compareTo( modMin1 ) != -1 || 
           secret.gcd( modMin1 ).compareTo( BigInteger.ONE ) != 0){
      if ( (debug != null) && traceEnabled ) {
         debug.text( 16384, debugSource, strings[0] 
                                                    , strings[4]);
      }
      
      random.nextBytes(randomBytes);
      secret = BigIntUtil.toBigInteger(randomBytes);
      secret = secret.abs();
    }
    
    if ( (debug != null) && traceEnabled ) {
       debug.exit( 16384, debugSource, strings[0]);
    }
        
  }
  
  /**
   * Generates a random private exponent (the secret) and returns
   * generator^secret mod modulus as unsigned bytes.
   **/    
  public byte[] calculateA(){

    if ( (debug != null) && traceEnabled ) {
       debug.entry( 16384, debugSource, strings[12]);
    }
    
    // generate the random private exponent
    generateSecret();
    
    if ( (debug != null) && traceEnabled ) {
       debug.text( 16384, debugSource, strings[12],
         strings[13]);
    }
    
    // This is the local public value that the peer raises to its own secret.
    localPublicValue = generator.modPow(secret, modulus);
    
    byte[] result = BigIntUtil.toUnsignedBytes(localPublicValue);
    
    if ( (debug != null) && traceEnabled ){
       debug.exit( 16384, debugSource, strings[12], 
        result);
    }

  	return result;
   }

  private static final String[] strings;
  
  // Decodes the class's obfuscated string constants and the debug names.
  static {
    // The 14 entries are indexed by the trace calls above as method names and messages.
    String[] table = new String[14];
    table[0] = decode(toMaskedChars(""));
    table[1] = decode(toMaskedChars(""));
    table[2] = decode(toMaskedChars(""));
    table[3] = decode(toMaskedChars(""));
    table[4] = decode(toMaskedChars(""));
    table[5] = decode(toMaskedChars(""));
    table[6] = decode(toMaskedChars(""));
    table[7] = decode(toMaskedChars(""));
    table[8] = decode(toMaskedChars(""));
    table[9] = decode(toMaskedChars(""));
    table[10] = decode(toMaskedChars(""));
    table[11] = decode(toMaskedChars(""));
    table[12] = decode(toMaskedChars(""));
    table[13] = decode(toMaskedChars(""));
    strings = table;
    debug = Debug.getInstance(decode(toMaskedChars("")));
    debugSource = decode(toMaskedChars(""));
  }

  private static char[] toMaskedChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x30;
    }
    return chars;
  }

  /**
   * XORs each char with a key chosen by its position modulo 5, cycling through five fixed values,
   * and interns the result.
   */
  private static String decode(char[] chars) {
    for (int n = 0; n < chars.length; n++) {
      int key;
      switch (n % 5) {
        case 0:
          key = 123;
          break;
        case 1:
          key = 115;
          break;
        case 2:
          key = 61;
          break;
        case 3:
          key = 40;
          break;
        default:
          key = 48;
          break;
      }
      chars[n] = (char) (chars[n] ^ key);
    }
    return new String(chars).intern();
  }
}
