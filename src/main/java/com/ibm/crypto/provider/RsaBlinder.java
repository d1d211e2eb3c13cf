/*
 * Computes m times the modular inverse of firstPart raised to privateExponent, reduced modulo the
 * modulus, and returns the result as bytes. The constructor stores the exponent and modulus, and
 * setA must supply firstPart before decrypt is called. decrypt hands the power to modInverse,
 * which leaves its answer in the inverse field that decrypt then reads. isEven supports the binary
 * inverse loop. Tracing runs only when debug is non-null and debugEnabled is set.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;

class RsaBlinder{

    private static final BigInteger TWO;
    /**
     * inverse is written by modInverse and read by decrypt, so the two methods share state through
     * this field.
     */
    private BigInteger modulus, privateExponent, result, firstPart, inverse;
    static byte[] emptyBytes;
    BigInteger auxInteger;
    byte[] auxBytes;
    int auxLength;
    private static Debug debug;
    private static String debugClassName;
    private boolean debugEnabled = false;
    private static final String[] strings;

    static {
	// Each entry passes through unmaskChars and then unmaskString; the results serve as method
	// names and messages in trace output.
	String[] decoded = new String[8];
	decoded[0] = unmaskString(unmaskChars(""));
	decoded[1] = unmaskString(unmaskChars(""));
	decoded[2] = unmaskString(unmaskChars(""));
	decoded[3] = unmaskString(unmaskChars(""));
	decoded[4] = unmaskString(unmaskChars(""));
	decoded[5] = unmaskString(unmaskChars(""));
	decoded[6] = unmaskString(unmaskChars(""));
	decoded[7] = unmaskString(unmaskChars(""));
	strings = decoded;
	TWO = new BigInteger("");
	emptyBytes = new byte[0];
	debug = Debug.getInstance(unmaskString(unmaskChars("")));
	debugClassName = unmaskString(unmaskChars(""));
    }

    public RsaBlinder(BigInteger x, BigInteger mod) {

	if (debug != null && debugEnabled)
	    debug.entry(16384L, debugClassName, strings[6],
			new Object[] {x, mod});

	if (debug != null && debugEnabled)
	    debug.text(16384L, debugClassName, strings[6], strings[1]); 

	if (debug != null && debugEnabled)
	    debug.text(16384L, debugClassName, strings[6], strings[0]); 

	privateExponent = x;
	modulus = mod;	

	if (debug != null && debugEnabled)
	    debug.exit(16384L, debugClassName, strings[6]);
    }

    // ElGamal decryption of m: multiplies it by the inverse of
    // firstPart^privateExponent modulo the modulus.
    public byte[] decrypt (byte  [] m){

	if (debug != null && debugEnabled)
	    debug.entry(16384L, debugClassName, strings[3], new Object[] {m});

	if (debug != null && debugEnabled)
	    debug.text(16384L, debugClassName, strings[3], strings[1]); 

	if (debug != null && debugEnabled)
	    debug.text(16384L, debugClassName, strings[3], strings[0]); 

	byte[] zeroByte = new byte[1];

	zeroByte[0] = (byte)0x00;

	// Compute the inverse of firstPart^privateExponent mod modulus
	modInverse(firstPart.modPow(privateExponent,modulus), modulus);

	// modInverse has just stored its result in inverse; m is converted with
	// BigIntUtil.toBigInteger and multiplied by it.
	result =(BigIntUtil.toBigInteger(m).multiply(inverse));

	// mod with the modulus
	result = result.mod(modulus);
	// toByteArray gives a minimal two's-complement encoding, so leading zero bytes of the value
	// are dropped.
	byte[] op = result.toByteArray();

	// Restore the leading zero byte dropped by toByteArray
	if (op[0] == 0x02) {
	    if (debug != null && debugEnabled)
		debug.text(16384L, debugClassName,
		       strings[3], strings[2]);	

	    // Prepending one zero byte makes the output start 0x00 0x02, restoring the zero that
	    // toByteArray removed.
	    op = BigIntUtil.concat(zeroByte, op);
	}

	if (debug != null && debugEnabled)
	    debug.exit(16384L, debugClassName, strings[3], op);

	return op;

    }

    public void setA(byte[] a){
	if (debug != null && debugEnabled)
	    debug.entry(16384L, debugClassName,
			strings[7], new Object[] {a});

	// firstPart is set only here, and decrypt dereferences it, so this call must come first.
	firstPart = BigIntUtil.toBigInteger(a);

	if (debug != null && debugEnabled)
	    debug.exit(16384L, debugClassName, strings[7]);
    }

    private boolean isEven (BigInteger number){

	if (debug != null && debugEnabled)
	    debug.entry(16384L, debugClassName, strings[4], new Object[] {number});

	// getLowestSetBit gives the index of the lowest one bit: 12 gives 2, so the result is true,
	// and 7 gives 0, so it is false. Zero gives -1 and also counts as even.
	int i = number.getLowestSetBit();

	if (debug != null && debugEnabled)
	    debug.exit(16384L, debugClassName, strings[4]);

	return 0 != i;
    }

    // Binary extended Euclidean algorithm; stores the result in inverse.
    private void modInverse(BigInteger mod, BigInteger prim){

	if (debug != null && debugEnabled)
	    debug.entry(16384L, debugClassName, strings[5], new Object[] {mod, prim});

	// Orders the arguments so mod is the larger; modInverse(3, 11) proceeds with mod 11 and prim
	// 3. From decrypt, the power is already reduced below the modulus, so the modulus ends up in
	// a.
	if (mod.compareTo(prim) == -1){
	    BigInteger tempMin = mod;
	    mod = prim;
	    prim = tempMin;

	}

	BigInteger a = mod, b = prim;
	BigInteger divideBy = BigInteger.ONE; 

	/* Divide out common factors of 2 */ 
	while (isEven(a) && isEven(b)){
	    a = a.divide(TWO);
	    b = b.divide(TWO);
	    divideBy = divideBy.add(BigInteger.ONE);
	}

	BigInteger u, r;
	BigInteger kai, ko, khi, kho;

	// kai/ko and khi/kho are coefficient pairs tracked alongside u and r, and they are swapped
	// together with them.
	kai = BigInteger.ONE;
	ko = BigInteger.ZERO;
	u = a;
	khi = b;
	kho = a.subtract(BigInteger.ONE);
	r = b;

	while (true){

	    if (isEven(u)){ 

		// When either coefficient is odd, b and a are added first so that the halving below keeps
		// them consistent with the halved u.
		if(isEven(kai) && isEven(ko)){

		}
		else{
		    kai = kai.add(b);
		    ko = ko.add(a);
		}

		kai = kai.divide(TWO);
		ko = ko.divide(TWO);
		u = u.divide(TWO);
	    }

	    // Swaps u with r, together with their coefficient pairs, when r is even or u is the
	    // smaller of the two.
	    if(isEven(r) || u.compareTo(r) == -1){

		BigInteger temp; 

		temp = kai;
		kai = khi;
		khi = temp;


		temp = ko;
		ko = kho;
		kho = temp;


		temp = u;
		u = r;
		r = temp;
	    }

	    if(!isEven(u)){

		// Adds b and a until neither kai nor ko is below khi or kho, so the subtractions that
		// follow stay non-negative.
		while(kai.compareTo(khi) == -1 || ko.compareTo(kho) == -1){
		    kai = kai.add(b);
		    ko = ko.add(a);
		}

		kai = kai.subtract(khi);
		ko = ko.subtract(kho);
		//u = u - r
		u = u.subtract(r);

		// The loop ends only when r is zero or negative after u has been reduced.
		if(r.compareTo(BigInteger.ZERO) != 1){

		    break;
		}
	    }
	}

	// Lowers kai and ko by b and a while both are at least as large as b and a.
	while((b.compareTo(kai) != 1) && (a.compareTo(ko) != 1)){
	    kai = kai.subtract(b);
	    ko = ko.subtract(a);  	
	}

	//Restore the factored power of two

	BigInteger holdm = ko.multiply(divideBy);



	// The result is a minus ko scaled by divideBy; decrypt reads it from this field rather than
	// from a return value.
	inverse = a.subtract(holdm);

	if (debug != null && debugEnabled)
	    debug.exit(16384L, debugClassName, strings[5]);
    }

    /////////////////////////////////////////////////////////////////////////
    //
    //  String decoding
    //
    private static char[] unmaskChars(
	String s) {

	char chars [] = s.toCharArray ();

	// A string shorter than two characters has its first char XORed with 0x65 before the
	// positional masks are applied.
	if (chars.length < 2)
		chars[0] ^= 0x65;
	return chars;
    }

    private static String unmaskString(
	char chars []) {

	for (int i = 0; i < chars.length; i++) {
		byte mask = (byte)0;
		// The masks repeat with period five by character position.
		switch ((byte)(i%5)) {
		case 0: mask = 0x6f; break;
		case 1: mask = 0x22; break;
		case 2: mask = 0x10; break;
		case 3: mask = 0x6f; break;
		default: mask = 0x65; break;
		}
	    chars[i] = (char) (chars[i] ^ mask);
	}

	return (new String (chars)).intern();
    }
}
