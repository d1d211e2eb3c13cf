package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.math.BigInteger;

/**
 * Utility methods for converting between BigIntegers and byte arrays.
 */
class BigIntUtil {
	
	/** Debug facility */
	private static Debug debug = null;
	private static String debugSource = null;
	private static boolean traceEnabled = false; 
	
	/**
	 * Method converts the magnitude of a BigInteger into a byte array.
	 * The result has the most significant bits first.
	 * The sign of the BigInteger is ignored in the result.
	 *
	 */
	protected static byte[] toUnsignedBytes( BigInteger bigInt ){
		// The call below returns an array of bytes used to represent 
		// the BigInteger. The byte[0] can be a 0, depending on the 
		// original value of the BigInteger.
		byte bytes[] = bigInt.toByteArray();
		
		// Eliminate leading 0's 
		int i=0;   
		while (i < bytes.length - 1 && bytes[i]==0) i++;   
		bytes = copyBytes( bytes, i, bytes.length-i);
			
		return bytes;
	}
	
	/**
	 * Method concatenates two byte arrays and returns the results in a new array
	 */	
	protected final static byte[] concat(byte[] a, byte[] b){
		byte cArray[];
		
		if (a == null || a.length == 0)
			return b;
		if (b == null || b.length == 0)
			return a;
			
		cArray = new byte[ a.length + b.length ];
		System.arraycopy(a, 0, cArray, 0, a.length);
		System.arraycopy(b, 0, cArray, a.length, b.length);
			
		return cArray;
	}
	
	/**
	 * Copies len bytes of buffer, starting at begin, into a new array.
	 */	
	protected final static byte[] copyBytes( byte[] buffer, int begin, int len ){
		byte[] b;
		b = new byte[len];

		System.arraycopy( buffer, begin, b, 0, len );

		return b;
	}
	
	
	/**
	 * Utility used for debug tracing.
	 */
	protected static String dumpHex(String label, byte bytes[]) {
		String s = strings[0] + label
			+ strings[2];
		HexDumpEncoder hdEnc = new HexDumpEncoder();
		s += hdEnc.encodeBuffer(bytes);
		s += strings[1];
		return s;
	}
	
	/**
	 * @return whether the bit at index is set, counting from the most
	 * significant bit of byteArray[0]
	 * @param byteArray the bytes to inspect
	 * @param index the bit position
	 */
	protected static boolean getBit(byte[] byteArray, int index) {
		int arrayIndex = index>>>3;
		int posFromRight = 7-(index & 0x07);
		int bit = (byteArray[arrayIndex]>>>posFromRight) & 1;
		if (bit == 1)
			return true;
		else
			return false;
	}
	
	/**
	 * Method converts a byte array into a BigInteger. The method is used to ensure the BigInteger's sign bit is set properly.
	 */	
	protected static BigInteger toBigInteger(byte byteArray[]) {
	    if ( (debug != null) && traceEnabled ) {
	       Object parms[] = {byteArray}; 
		   debug.entry( 16384, debugSource, strings[5], parms);
        }
		BigInteger result;
		
		if (getBit(byteArray, 0)) {
			// add a leading 0 byte so that new 
			// BigInteger is definitely treated
			// as a 'positive'
			byte bytes[] = new byte[1];
			result = new BigInteger(concat(bytes, byteArray));
				if ( (debug != null) && traceEnabled ) {
				    debug.exit( 16384, debugSource, strings[3], result);
				}		
				return result;
		} else {
			result = new BigInteger(byteArray);
			if ( (debug != null) && traceEnabled ) {
				debug.exit( 16384, debugSource, strings[4], result);
			}					
			return result;			
		}	
	}
	
	private final static String[] strings;

	// Decodes the class's obfuscated string constants and the debug names.
	static {
		String[] table = new String[6];
		table[0] = decode(toMaskedChars(""));
		table[1] = decode(toMaskedChars(""));
		table[2] = decode(toMaskedChars(""));
		table[3] = decode(toMaskedChars(""));
		table[4] = decode(toMaskedChars(""));
		table[5] = decode(toMaskedChars(""));
		strings = table;
		debug = Debug.getInstance(decode(toMaskedChars("")));
		debugSource = decode(toMaskedChars(""));
		traceEnabled = false;
	}

	private static char[] toMaskedChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x15;
		}
		return chars;
	}

	private static String decode(char[] chars) {
		for (int n = 0; n < chars.length; n++) {
			int key;
			switch (n % 5) {
			case 0:
				key = 90;
				break;
			case 1:
				key = 49;
				break;
			case 2:
				key = 104;
				break;
			case 3:
				key = 65;
				break;
			default:
				key = 21;
				break;
			}
			chars[n] = (char) (chars[n] ^ key);
		}
		return new String(chars).intern();
	}
}
