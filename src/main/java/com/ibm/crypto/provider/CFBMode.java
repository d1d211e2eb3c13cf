/*
 * Implements cipher feedback over an underlying block cipher. Each step encrypts a shift register
 * with that cipher, XORs the leading feedbackBytes of the result with the data, and pushes the
 * resulting ciphertext back into the register. setUnderlying must run first, because it sets
 * blockSize and allocates the register and keystream buffers that init, reset, encrypt and decrypt
 * all use. init then loads the register from a random or supplied IV, and reset reloads it from
 * that same IV. encrypt and decrypt share the one register, so consecutive calls continue a single
 * stream.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

class CFBMode extends BlockCipher implements FeedbackCipher  {
    
    // CFB mode with a configurable feedback size in bytes.

    private static final String feedbackMode; 
    /**
     * One block of underlying-cipher output; only its first feedbackBytes, or fewer for a trailing
     * segment, are XORed with data.
     */
    private byte[] keystream;
    /**
     * Feedback register of blockSize bytes, loaded from the IV and updated with ciphertext after
     * every segment; it stays null until setUnderlying allocates it.
     */
    private byte[] shiftRegister = null;
    private BlockCipher cipher;
    private byte[] iv = null;
    /**
     * -1 means no underlying cipher is set yet; setUnderlying stores the cipher's positive block
     * size here.
     */
    private int blockSize = -1;
    /**
     * Segment size in bytes, defaulting to 8; setUnderlying clamps it to blockSize, so CFBMode(32)
     * over a 16-byte cipher runs 16-byte segments.
     */
    private int feedbackBytes = 8;
    private static final String[] strings; 

    static {
    String[] decoded = new String[4];
    String feedback = null;
    String encoded = "";
    // A small state machine decodes five strings: state moves 3, -1, 0, 1, 2, filling feedback and
    // then decoded[0] through decoded[3] before the final break.
    int state = 3;
    for(;;) {
        char chars[] = encoded.toCharArray();
        int pos = 0;
        do {
        if(chars.length <= pos)
            break;
        int mask = 0;
        // Each char is XORed with a mask chosen by its position modulo 5, so the mask sequence
        // repeats every five characters.
        switch(pos % 5) {
        case 0:
            mask = 7;
            break;

        case 1:
            mask = 32;
            break;

        case 2:
            mask = 57;
            break;

        case 3:
            mask = 15;
            break;

        case 4:
            mask = 18;
            break;
        }
        chars[pos] = (char)(chars[pos] ^ mask);
        pos++;
        } while(true);
        String value = (new String(chars)).intern();
        switch(state) {
        case 0:
        decoded[1] = value;
        encoded = "";
        state = 1;
        continue;

        case 1:
        decoded[2] = value;
        encoded = "";
        state = 2;
        continue;

        case 2:
        decoded[3] = value;
        break;

        case 3:
        feedback = value;
        encoded = "";
        state = -1;
        continue;

        default:
        decoded[0] = value;
        encoded = "";
        state = 0;
        continue;
        }
        break;
    }
    feedbackMode = feedback;
    strings = decoded;
    }

    /**
     * Construct a CFB cipher with the default feedback of 8 bytes.
     */
    CFBMode() {}

    /**
     * Construct a CFB cipher with a specified number of feedback bytes.
     */
    CFBMode(int feedbackBytes) {
        this.feedbackBytes = feedbackBytes;
    }

    @Override
    public String getFeedback() {
    // Fixed when the class loads, so it does not change with the configured segment size.
    return feedbackMode;
    }

    @Override
    public byte[] getIV() {
        return iv;
    }

    void setUnderlying(BlockCipher cipher) throws NoSuchAlgorithmException {
        // The assignment inside the condition records blockSize before testing it; a null cipher
        // or a non-positive size is refused before any buffer is allocated.
        if ((cipher == null) || ((blockSize = cipher.getBlockSize()) <= 0))
            throw new NoSuchAlgorithmException(strings[3]);
        this.cipher = cipher;

        keystream = new byte[blockSize];
        shiftRegister = new byte[blockSize];
        if (feedbackBytes > blockSize)
            feedbackBytes = blockSize;
    }

    /* Returns the block size of the cipher. The input and output buffers
       should be large enough to hold this many bytes. */
    @Override
    int getBlockSize() {
        return blockSize;
    }

    /* Returns the feedback size of this cipher in bits */
    int getFeedbackBits() {
        // For example, 8 feedback bytes report 64 bits.
        return feedbackBytes*8;
    }

    /* Initialise the cipher with a key, generate a random IV */
    @Override
    void init(Key key) throws InvalidKeyException {
        // Needs setUnderlying first, since blockSize sizes the IV and shiftRegister receives its
        // copy.
        cipher.init(key);
        SecureRandom random = null;
        try {
            // The named generator is tried first; if it is unavailable, the default SecureRandom
            // is used instead.
            random = SecureRandom.getInstance(strings[0]);
        } catch (NoSuchAlgorithmException e) {
            random = new SecureRandom();
        }
        iv = new byte[blockSize];
        random.nextBytes(iv);
        // The register starts as the IV while iv itself stays unchanged, so reset can restore the
        // starting state.
        System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
    }

    /* Initialise the cipher with a key and an IV */
    @Override
    void init(Key key, AlgorithmParameterSpec params) 
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.init(key);
        // Only an IvParameterSpec whose IV length equals blockSize is accepted. A null or
        // wrong-length IV, and any other spec type, each raise InvalidAlgorithmParameterException
        // with different messages.
        if ((params != null) && (params instanceof IvParameterSpec)) {
            iv = ((IvParameterSpec) params).getIV();
            if ((iv != null) && (iv.length == blockSize)) {
                System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
                return;
            }
            throw new InvalidAlgorithmParameterException(strings[2]);
        }
        throw new InvalidAlgorithmParameterException(strings[1]);
    } 

    /* Reset the cipher back to its initial state */
    @Override
    public void reset() {
        // Requires a prior init, because it copies from iv.
        System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
    }

    @Override
    void encrypt(byte plain[], int pIndex, int len, byte cipher[], int cIndex) 
        throws IllegalBlockSizeException {
        // numrShift is how many register bytes survive each shift. For example, blockSize 16,
        // feedbackBytes 8 and len 20 give numrShift 8, two full segments and 4 extra bytes.
        int numrShift = blockSize - feedbackBytes;
	int numFullBlocks = len / feedbackBytes;
	int extraBytes = len % feedbackBytes;

        // With full-block feedback each ciphertext block simply overwrites the register, so no
        // shift is needed.
        if (numrShift == 0) {
            for ( ; numFullBlocks > 0 ; numFullBlocks--) {
                this.cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);

                for(int i=0; i<blockSize; i++) {
                    shiftRegister[i] = cipher[i + cIndex] = 
                        (byte)(keystream[i] ^ plain[i + pIndex]);
                }

                pIndex += feedbackBytes;
                cIndex += feedbackBytes;
            }
            // A trailing partial segment still consumes a fresh keystream block but updates only
            // the first extraBytes of the register.
            if (extraBytes > 0) {
                this.cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                for(int i=0; i<extraBytes; i++) {
                    shiftRegister[i] = cipher[i + cIndex] = 
                        (byte)(keystream[i] ^ plain[i + pIndex]);
                }
            }
        } else {
            for ( ; numFullBlocks > 0 ; numFullBlocks--) {
                this.cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);

                // Shifts the register left by feedbackBytes; the new ciphertext then fills its
                // last feedbackBytes positions, so the register holds the most recent ciphertext.
                System.arraycopy(shiftRegister, feedbackBytes, 
                                 shiftRegister, 0, numrShift);

                for(int i=0; i<feedbackBytes; i++) {
                    shiftRegister[i + numrShift] = cipher[i + cIndex] = 
                        (byte)(keystream[i] ^ plain[i + pIndex]);
                }
                pIndex += feedbackBytes;
                cIndex += feedbackBytes;
            }
            // Works like one full segment, but only extraBytes ciphertext bytes are produced and
            // fed back, starting at offset numrShift.
            if (extraBytes != 0) {
                this.cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                System.arraycopy(shiftRegister, feedbackBytes, 
                                 shiftRegister, 0, numrShift);

                for(int i=0; i<extraBytes; i++) {
                    shiftRegister[i + numrShift] = cipher[i + cIndex] = 
                        (byte)(keystream[i] ^ plain[i + pIndex]);
                }
            }
        }
    }

    @Override
    void decrypt(byte cipher[], int cIndex, int len, byte plain[], int pIndex) 
        throws IllegalBlockSizeException {

        // Mirrors encrypt with the same segment arithmetic. The keystream comes from the
        // underlying cipher's encrypt in both directions, and the register is fed ciphertext
        // rather than plaintext.
        int numrShift = blockSize - feedbackBytes;
	int numFullBlocks = len / feedbackBytes;
	int extraBytes = len % feedbackBytes;

        if (numrShift == 0) {
            for ( ; numFullBlocks > 0 ; numFullBlocks--) {
                this.cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);

                for(int i=0; i<blockSize; i++) {
                    // Ciphertext is copied into the register before the plaintext is stored, so
                    // decrypting in place at the same offset still feeds back ciphertext.
                    shiftRegister[i] = cipher[i + cIndex];
                    plain[i+pIndex] = (byte)(cipher[i+cIndex]^keystream[i]);
                }

                pIndex += feedbackBytes;
                cIndex += feedbackBytes;
            }
            if (extraBytes > 0) {
                this.cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                for(int i=0; i<extraBytes; i++) {
                    shiftRegister[i] = cipher[i + cIndex];
                    plain[i+pIndex] = (byte)(cipher[i+cIndex]^keystream[i]);
                }
            }
        } else {
            for ( ; numFullBlocks > 0 ; numFullBlocks--) {
                this.cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);

                System.arraycopy(shiftRegister, feedbackBytes, 
                                 shiftRegister, 0, numrShift);

                for(int i=0; i<feedbackBytes; i++) {
                    shiftRegister[i + numrShift] = cipher[i + cIndex];
                    plain[i+pIndex] = (byte)(cipher[i+cIndex]^keystream[i]);
                }
                pIndex += feedbackBytes;
                cIndex += feedbackBytes;
            }
            if (extraBytes != 0) {
                this.cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                System.arraycopy(shiftRegister, feedbackBytes, 
                                 shiftRegister, 0, numrShift);

                for(int i=0; i<extraBytes; i++) {
                    shiftRegister[i + numrShift] = cipher[i + cIndex];
                    plain[i+pIndex] = (byte)(cipher[i+cIndex]^keystream[i]);
                }
            }
        }
    }
   
}
