/*
 * Encrypts and decrypts single 16-byte blocks with the AES (Rijndael) cipher, using lookup tables
 * built once by the static block and shared by every instance. init checks a Key and keeps a copy
 * of its bytes. expandKey must run next to build roundKeys, because crypt reads roundKeys and has
 * nothing to use until then. encrypt and decrypt check the block length and pass the block to
 * crypt. crypt uses the first half of roundKeys to encrypt and the second half to decrypt.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

//This class implements the Rijndael Algorithm.
class AESCrypt extends BlockCipher 
	implements AESConstants {
	
    /**
     * expandKey fills this with 4*(rounds+1) forward schedule words, followed by the same number
     * of words for decryption; it stays null until expandKey runs.
     */
    private int[] roundKeys = null; 
    byte[] key = null;
    
    private static final int sBox[];
    private static final int invSBox[];
    /**
     * Rows 0-3 hold the S-box output combined with each rotation of the column mix for encryption;
     * rows 4-7 do the same starting from invSBox for decryption.
     */
    private static final int tables[][];
    private static final byte rcon[];
    private static final String[] strings;
    
    @Override
    int getBlockSize() {
    	return 16;
    }
    
    // The key is passed in as a byte array.
    @Override
    void init(Key key)
    	throws InvalidKeyException {
    	
	if (key == null)
	    throw new InvalidKeyException( strings[5] );
	    
	if (!key.getAlgorithm().equalsIgnoreCase( strings[4] ))
	    throw new InvalidKeyException( strings[3] );
	
	if (!key.getFormat().equalsIgnoreCase( strings[2] ))
	    throw new InvalidKeyException( strings[7] );
	
	byte[] k;
	if ((k = key.getEncoded()) == null)
	    throw new InvalidKeyException( strings[8] );
		
	if (!isValidKeySize(k.length))
	    throw new InvalidKeyException( strings[6] + k.length + strings[1] );
	
	// The bytes are copied into a new array, so later changes to the caller's array do not reach
	// this cipher; roundKeys is not rebuilt here.
	this.key = new byte[k.length];
	System.arraycopy(k, 0, this.key, 0, k.length);
    }
    
    @Override
    void init(Key key, AlgorithmParameterSpec params)
    	throws InvalidKeyException {
    	
    	// The parameters are not used here.
	init(key);
    }
    
    @Override
    void encrypt(byte in[], int inOffset, int len, byte out[], int outOffset)
    	throws IllegalBlockSizeException {

    	// crypt always processes exactly 16 bytes from the given offsets, so no other length is
    	// accepted.
    	if (len != 16)
    		throw new IllegalBlockSizeException( strings[0] + len );

	crypt(true, in, inOffset, out, outOffset);
    }
    
    @Override
    void decrypt(byte in[], int inOffset, int len, byte out[], int outOffset)
    	throws IllegalBlockSizeException {
    	
    	if (len != 16)
    		throw new IllegalBlockSizeException( strings[0] + len );

	crypt(false, in, inOffset, out, outOffset);
    }
    
    protected void expandKey() {
	int ROUNDS = 10;
	int BLOCKWORDS = 16 / 4;
	int KEYWORDS = key.length / 4;
	    
	// A 4-word key gives 10 rounds, 6 words gives 12, and any other size gives 14. For example, a
	// 16-byte key gives length = 4*11 = 44 words, so roundKeys holds 88 ints.
	switch( KEYWORDS ) {
	case 4: ROUNDS = 10; break;
	case 6: ROUNDS = 12; break;
	default: ROUNDS = 14; break;
	}
	
	int w, k, o;
	int length = BLOCKWORDS * (ROUNDS + 1);
	roundKeys = new int[length * 2];
	for (k = 0; k < KEYWORDS; ++k) {
	    // place user key at start of key schedule
	    roundKeys[k] = loadWord(key, k * 4);
	}
	
	w = roundKeys[k - 1];
	// finish generating the key schedule 
	for (k = KEYWORDS; k < length; ++k) {
	    // At the first word of each key-length group, the previous word is rotated left by one
	    // byte, passed through the S-box, and the round constant is XORed into its top byte. rcon
	    // is a signed byte, but the <<24 shift drops the sign-extension bits.
	    if (k % KEYWORDS == 0) {
		o = rcon[(k - KEYWORDS) / KEYWORDS];
		w = sBox[w >>> 16 & 255] << 24 ^
		    sBox[w >>> 8 & 255] << 16 ^
		    sBox[w & 255] << 8 ^
		    sBox[w >>> 24] ^ o << 24;
	    } else if (KEYWORDS > 6 && k % KEYWORDS == 4) {
		// Keys longer than 6 words also pass the word at position 4 of each group through the
		// S-box, without rotating it.
		w = sBox[w >>> 24] << 24 ^
		    sBox[w >>> 16 & 255] << 16 ^
		    sBox[w >>> 8 & 255] << 8 ^
		    sBox[w & 255];
	    }
	    
	    w ^= roundKeys[k - KEYWORDS];
	    roundKeys[k] = w;
	}

	// calculate inverse round keys for equiv inv cipher 
	for (k = 0, ROUNDS = length; --ROUNDS >= 0 ; ++k) {
	    // ROUNDS is reused as a countdown from length-1 to 0, so the second half stores the
	    // forward schedule in fully reversed word order.
	    w = roundKeys[ROUNDS];
	    // The first four and last four stored words are kept as they are. Every other word goes
	    // through sBox and then tables 4-7; because those rows start from invSBox, the
	    // substitution cancels and only the inverse column mix remains.
	    if (k >= BLOCKWORDS && ROUNDS >= BLOCKWORDS) {
		w = tables[4][sBox[w >>> 24]] ^
		    tables[5][sBox[w >>> 16 & 255]] ^
		    tables[6][sBox[w >>> 8 & 255]] ^
		    tables[7][sBox[w & 255]];
	    }
	    
	    roundKeys[length + k] = w;
	}
    }

    private void crypt(boolean encrypting, byte in[], int inOffset, byte out[], int outOffset) {

	int BLOCK_WORDS = 16 / 4;

	int step1;
	int step2;
	int step3;
	int roundStart, roundEnd;
	int[] table0;
	int[] table1;
	int[] table2;
	int[] table3;
	int[] s0Box;

	if( !encrypting ) {
	    table0 = tables[4];
	    table1 = tables[5];
	    table2 = tables[6];
	    table3 = tables[7];
	    s0Box = invSBox;

	    // With a 44-word schedule, decryption reads words 44 to 87, so roundStart is 44 and
	    // roundEnd is 84.
	    roundStart = roundKeys.length / 2;
	    roundEnd = roundKeys.length - BLOCK_WORDS;

	    // decryption walks the block's words from the last one backwards
	    int lastWord = 16 - 4;
	    // The words are loaded last to first, matching the reversed key words, so the same z0..z3
	    // rotation used below produces the inverse row shift.
	    inOffset += lastWord;
	    outOffset += lastWord;

	    step1 = -4;
	    step2 = -8;
	    step3 = -12;
	} else {
	    table0 = tables[0];
	    table1 = tables[1];
	    table2 = tables[2];
	    table3 = tables[3];
	    s0Box = sBox;

	    roundStart = 0;
	    // With 44 words, roundEnd is 40. Table rounds follow the XORs of words 0-3 through 32-35,
	    // nine in all, and the final round runs once k reaches 40, adding words 40-43.
	    roundEnd = roundKeys.length / 2 - BLOCK_WORDS;

	    step1 = 4;
	    step2 = 8;
	    step3 = 12;
	}

	int limit = 16 + inOffset;
	int pos = inOffset;

	// limit is 16 bytes past the start, so this loop runs once per call.
	while (pos < limit) {
	    int z0, z1, z2, z3;
	    int r0 = loadWord(in, pos);
	    int r1 = loadWord(in, pos + step1);
	    int r2 = loadWord(in, pos + step2);
	    int r3 = loadWord(in, pos + step3);
	    pos += 16;
	    
	    int k = roundStart;
	    while (true) {
		z0 = r0 ^ roundKeys[k++];
		z1 = r1 ^ roundKeys[k++];
		z2 = r2 ^ roundKeys[k++];
		z3 = r3 ^ roundKeys[k++];
		
		// The last round uses S-box lookups only, with no column mix, and XORs in the final four
		// key words; this is the only exit from the loop.
		if( k == roundEnd ) {
		    r0 = s0Box[z0 >>> 24] << 24 ^
		         s0Box[z1 >>> 16 & 255] << 16 ^
		         s0Box[z2 >>> 8 & 255] << 8 ^
		         s0Box[z3 & 255] ^
		         roundKeys[ k++];
		    
		    r1 = s0Box[z1 >>> 24] << 24 ^
		         s0Box[z2 >>> 16 & 255] << 16 ^
		         s0Box[z3 >>> 8 & 255] << 8 ^
		         s0Box[z0 & 255] ^
		         roundKeys[ k++];
		    
		    r2 = s0Box[z2 >>> 24] << 24 ^
		         s0Box[z3 >>> 16 & 255] << 16 ^
		         s0Box[z0 >>> 8 & 255] << 8 ^
		         s0Box[z1 & 255] ^
		         roundKeys[ k++];
		    
		    r3 = s0Box[z3 >>> 24] << 24 ^
		         s0Box[z0 >>> 16 & 255] << 16 ^
		         s0Box[z1 >>> 8 & 255] << 8 ^
		         s0Box[z2 & 255] ^
		         roundKeys[ k];
		    
		    // When out is null, the result is computed but not written anywhere.
		    if (out != null) {
			storeWord(r0, out, outOffset);
			storeWord(r1, out, outOffset + step1);
			storeWord(r2, out, outOffset + step2);
			storeWord(r3, out, outOffset + step3);
			outOffset += 16;
		    }
		    break;
		}
		
		// Each new word takes the top byte of its own column and the next three bytes from the
		// following columns in turn, so four lookups perform the row shift, the substitution and
		// the column mix together.
		r0 = table0[z0 >>> 24] ^
			table1[z1 >>> 16 & 255] ^
			table2[z2 >>> 8 & 255] ^
			table3[z3 & 255];
		
		r1 = table0[z1 >>> 24] ^
			table1[z2 >>> 16 & 255] ^
			table2[z3 >>> 8 & 255] ^
			table3[z0 & 255];
		
		r2 = table0[z2 >>> 24] ^
			table1[z3 >>> 16 & 255] ^
			table2[z0 >>> 8 & 255] ^
			table3[z1 & 255];
		
		r3 = table0[z3 >>> 24] ^
			table1[z0 >>> 16 & 255] ^
			table2[z1 >>> 8 & 255] ^
			table3[z2 & 255];
		
	    }
	}
    }
    
    private int loadWord(byte b[], int offset) {
	// Bytes are read big-endian. The sign bits produced by b[offset]<<24 fall outside the int, so
	// that byte needs no mask.
	return b[offset] << 24 |
		(b[offset + 1] & 255) << 16 |
		(b[offset + 2] & 255) << 8 |
		b[offset + 3] & 255;
    }
    
    static void storeWord(int p, byte b[], int offset) {
	b[offset] = (byte) (p >>> 24);
	b[offset + 1] = (byte) (p >>> 16);
	b[offset + 2] = (byte) (p >>> 8);
	b[offset + 3] = (byte) p;
    }
    
    static final boolean isValidKeySize(int len) {
	//len is given in bytes.
	for (int k=0; k<AES_KEYSIZES.length; k++)
	    if (len == AES_KEYSIZES[k])
		return true;
	
	return false;
    }

    // Reverses the XOR masking of an encoded string constant.
    private static String deobfuscate(String s) {
	char[] chars = s.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int mask;
	    // The mask depends on the character's index mod 5, and XOR undoes itself, so applying the
	    // same mask a second time gives back the input.
	    switch (i % 5) {
	    case 0: mask = 62; break;
	    case 1: mask = 63; break;
	    case 2: mask = 119; break;
	    case 3: mask = 12; break;
	    default: mask = 109; break;
	    }
	    chars[i] = (char) (chars[i] ^ mask);
	}
	return new String(chars).intern();
    }

static {

    	strings = new String[] { deobfuscate(""), deobfuscate(""), deobfuscate(""), deobfuscate(""), deobfuscate(""),
    			deobfuscate(""), deobfuscate(""), deobfuscate(""), deobfuscate("") };
    	
	sBox = new int[256];
	invSBox = new int[256];
	tables = new int[12][256];
	rcon = new byte[30];

    	int f = 1, g = 0, k, i;
    	int expTable[] = new int[256], logTable[] = new int[256],
		x1 = 0, x2 = 0, x4 = 0, y;
    	// exponent and logarithm tables over GF(2^8)
    	expTable[0] = 1;
    	// f ^= f<<1 multiplies f by x+1 and reduces the result once it reaches bit 8. k runs from
    	// 1 to 255, filling expTable and logTable.
    	for (k = 0; ++k < 256;) {
	    if (( f ^= f << 1 ) >= 256) {
		f ^= 283;
	    }
	    
	    expTable[k] = f;
	    logTable[f] = k;
    	}
    	// At k = 255 the powers return to 1, which sets logTable[1] to 255; this line resets it to
    	// 0.
    	logTable[1] = 0;
    	
    	// calculate s-box
    	for (k = 0; k < 256; ++k) {
	    // affine transform of the multiplicative inverse
	    f = 99;
	    g = 248;
	    y = 128;
	    for (i = 0; i < 8; ++i) {
		// The inverse of k comes from the exp and log tables, with 0 and 1 mapped to themselves. g
		// selects the bits whose parity toggles output bit y, and g is rotated right on each pass.
		x1 = g & (k <= 1 ? k : expTable[255 - logTable[k]]);
		while (x1 > 0) {
		    f ^= (x1 & 1) * y;
		    x1 >>>= 1;
		}
		
		g = g >>> 1 | (g & 1) << 7;
		y >>>= 1;
	    }
	    
	    sBox[k] = (short) f;
	    invSBox[f] = (short) k;
    	}
    	for (k = 0; k < 256; ++k) {
	    for (i = 0; i < 8; ++i) {
		// At i = 0 the working value is loaded from the sBox entry, and at i = 4 from the invSBox
		// entry, each with its own coefficient word; x4 caches the log of x1.
		if (i % 4 == 0) {
		    if (i == 0) {
			x1 = sBox[k];
			x2 = 33620227;
		    } else {
			x1 = invSBox[k];
			x2 = 235474187;
		    }
		    
		    x4 = logTable[x1];
		}
		
		// A zero x1 has no logarithm, so its product is 0. Otherwise each byte of x2 is multiplied
		// by x1 by adding their logs mod 255.
		f = x1 == 0 ? 0 : expTable[(x4 + logTable[x2 >>> 24]) % 255] << 24 |
			expTable[(x4 + logTable[x2 >>> 16 & 255]) % 255] << 16 |
			expTable[(x4 + logTable[x2 >>> 8 & 255]) % 255] << 8 |
			expTable[(x4 + logTable[x2 & 255]) % 255];
		tables[i][k] = f;
		// x2 is rotated right by one byte, so the next table holds the same products in a
		// byte-rotated order.
		x2 = x2 >>> 8 | x2 << 24;
	    }
    	}
	// calculate round constants
	rcon[0] = 1;
	for (f = g = 1; g < 30;) {
	    // f is doubled and reduced once it reaches 256, giving 1, 2, ..., 128 and then 256^283 =
	    // 27. Values above 127 are stored as negative bytes.
	    rcon[g++] = (byte) ((f <<= 1) >= 256 ? (f ^= 283) : f);
	}
} // static
}
