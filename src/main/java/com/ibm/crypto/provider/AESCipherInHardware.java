/*
 * Adapts a 16-byte AES block engine to the JCE CipherSpi contract, sending each update and final
 * call through a mode object chosen by name in engineSetMode and a padder chosen in
 * engineSetPadding. Construction starts with an ECBMode object and a 16-byte PKCS5Padder. Each
 * engineInit variant clears the buffered state, picks the direction, then hands the key and an IV
 * to the mode before expanding the core key. engineUpdate processes only whole units of blockSize
 * bytes and keeps the rest in a shared buffer, along with any lookAhead bytes or the final block
 * needed for unpadding. engineDoFinal joins that buffer with the last input, pads or unpads it,
 * and empties the buffer so the next operation starts clean.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class utilizes the JCE framework to provide the functionality for the
 * AES symmetric key cipher with hardware support.
 */

public final class AESCipherInHardware extends CipherSpi implements AESConstants {
    /**
     * Holds input bytes that engineUpdate has not yet processed, packed from index 0. It is
     * allocated at 32 bytes (two blocks) so it can carry a held-back final block plus a partial
     * unit between calls.
     */
    private byte[] buffer = null;
    /**
     * The unit engineUpdate processes: 16, or the feedback byte count that parseBits derives for
     * CFB and OFB names. Note that engineGetBlockSize still reports 16.
     */
    private int blockSize = 0;
    /**
     * Number of valid bytes at the front of buffer. Every engineInit and engineDoFinal sets it
     * back to 0.
     */
    private int bufferedLength = 0;
    /* the number of input bytes held back in the buffer by engineUpdate */
    private int lookAhead = 0;
    /* the number of bytes still needed to complete the current 16-byte block
     * when the feedback size is smaller than a block
     */
    private int remainder = 16;    
    /**
     * A null value means no padding is added on encryption or stripped on decryption.
     */
    private Padding padding = null;
    /* the mode of operation wrapped around the core */
    private BlockCipher mode = null;
    /**
     * Holds one of the MODE_ constants. It selects the IV handling in engineInit and the
     * block-size check in cryptBlocks.
     */
    private int modeId;
    /**
     * Set by engineInit from the opmode; it decides between the encrypt and decrypt calls and
     * between the padding and unpadding paths.
     */
    private boolean decrypting = false;
    private static final int MODE_NONE = 0;
    private static final int MODE_CBC = 1;
    private static final int MODE_CFB = 2;
    private static final int MODE_OFB = 3;
    private static final int MODE_CTR = 4;
    private static final int MODE_GCM = 5;
    private static final int MODE_PCBC = 6;
    
    /**
     * The AES engine that is installed under every mode object. Each engineInit branch calls
     * expandKey on it after the mode has been initialised.
     */
    private AESCrypt core;

    /**
     * Message and name texts looked up by index throughout the class, built once when the class
     * loads.
     */
    private static final String[] STRINGS;

    static {
        String[] strings = new String[39];
        for (int idx = 0; idx < strings.length; idx++) {
            strings[idx] = decode("");
        }
        STRINGS = strings;
    }

    /* XOR-decodes an obfuscated string literal with a repeating five-value key */
    private static String decode(String s) {
        // Each character is XORed with one of five key values, chosen by its position modulo 5.
        // Because XOR undoes itself, applying the same cycle twice gives back the input.
        char[] chars = s.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 42;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 109;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        // Interning lets equal results share one String instance.
        return new String(chars).intern();
    }

    public AESCipherInHardware() {
        // The verification check runs before any field is set up, so an unverified class never
        // yields a usable engine.
        if (!IBMJCE.isVerified(getClass())) {
            throw new SecurityException(STRINGS[16]);
        }
        try {
            initCore();
            blockSize = 16;
            // Two 16-byte blocks of room for the bytes held back between update calls.
            buffer = new byte[32];
            modeId = MODE_NONE;
            ECBMode ecbMode = new ECBMode();
            ecbMode.setUnderlying(core);
            mode = ecbMode;
            padding = new PKCS5Padder(16);
        } catch (NoSuchAlgorithmException e) { /* swallow */
        }
    }

    /*
     * Creates an AES cipher engine with the specified mode and padding
     */
    public AESCipherInHardware(String modeName, String paddingName)
        throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (!IBMJCE.isVerified(getClass())) {
            throw new SecurityException(STRINGS[16]);
        }
        initCore();
        blockSize = 16;
        buffer = new byte[32];
        // STRINGS[14] is the same name that engineSetMode treats as its default branch, so
        // matching it keeps the ECB setup without going through engineSetMode.
        if (modeName.equalsIgnoreCase(STRINGS[14])) {
            modeId = MODE_NONE;
            ECBMode ecbMode = new ECBMode();
            ecbMode.setUnderlying(core);
            mode = ecbMode;
        } else {
            engineSetMode(modeName);
        }
        // STRINGS[15] is the same name that engineSetPadding checks in its third branch; on a
        // match the constructor installs the PKCS5Padder directly.
        if (paddingName.equalsIgnoreCase(STRINGS[15])) {
            padding = new PKCS5Padder(16);
        } else {
            engineSetPadding(paddingName);
        }
    }

    /**
     * Gives each cipher instance its own AES engine, which the mode objects then share.
     */
    private void initCore() {
        core = new AESCrypt();
    }

    /**
     * Set the AES mode of operation.
     * 
     * @param mode the name of the mode of operation.
     * @throws NoSuchAlgorithmException if the mode is not available
     */
    protected void engineSetMode(final String mode) throws NoSuchAlgorithmException {
        if (mode == null) {
            throw new NoSuchAlgorithmException(STRINGS[30]);
        }
        // Upper-casing with Locale.ENGLISH keeps the comparisons below from depending on the
        // default locale, whose case rules can map letters differently.
        String upperMode = mode.toUpperCase(Locale.ENGLISH);
        // Leaves modeId and the mode object exactly as they were before the call.
        if (upperMode.equals(STRINGS[14])) {
            /* this is the default case */
        } else if (upperMode.equals(STRINGS[26])) {
            modeId = MODE_CBC;
            ChainedCipherMode cbc = new ChainedCipherMode();
            cbc.setUnderlying(core);
            this.mode = cbc;
        } else if (upperMode.equals(STRINGS[23])) {
            modeId = MODE_PCBC;
            // A lookAhead of 17 makes engineUpdate hold back more than one full block, so the
            // final blocks always reach engineDoFinal together. This branch also clears padding.
            this.mode = new CTSMode(core);
            lookAhead = 17;
            padding = null;
        } else if (upperMode.startsWith(STRINGS[31])) {
            modeId = MODE_CFB;
            // The digits after the prefix give the feedback size in bits, which becomes blockSize
            // in bytes. For example, "CFB8" yields 1, and a bare "CFB" yields 16.
            blockSize = parseBits(mode, STRINGS[31].length(), 16);
            CipherFeedbackMode2 cfb = new CipherFeedbackMode2(blockSize);
            cfb.setUnderlying(core);
            this.mode = cfb;
        } else if (upperMode.startsWith(STRINGS[28])) {
            modeId = MODE_OFB;
            blockSize = parseBits(mode, STRINGS[28].length(), 16);
            OFBMode ofb = new OFBMode(blockSize);
            ofb.setUnderlying(core);
            this.mode = ofb;
        } else if (upperMode.equals(STRINGS[29])) {
            modeId = MODE_CTR;
            CTREngine ctr = new CTREngine();
            ctr.setUnderlying(core);
            this.mode = ctr;
        } else if (upperMode.equals(STRINGS[17])) {
            modeId = MODE_GCM;
            CFB64Mode gcm = new CFB64Mode();
            gcm.setUnderlying(core);
            this.mode = gcm;
        } else {
            // Any name that no branch above matches leaves the current mode untouched and raises
            // this exception.
            throw new NoSuchAlgorithmException(STRINGS[27] + mode + STRINGS[25]);
        }
    }

    /**
     * Parses and strips the number of feedback bits from a mode.
     * 
     * @param str the string to parse.
     * @param prefixLength the length of the mode name before the number of
     *            feedback bits.
     * @param defVal the default value when no bits are specified.
     * @throws NoSuchAlgorithmException unsupported mode
     * @return the number of feedback bytes that were specified.
     */
    private static int parseBits(String str, int prefixLength, int defVal)
        throws NoSuchAlgorithmException {
        if (str.length() > prefixLength) {
            try {
                int fb = Integer.valueOf(str.substring(prefixLength));
                if ((fb % 8) == 0 && (fb >>= 3) <= defVal)
                    return fb;
            } catch (NumberFormatException e) {
                throw new NoSuchAlgorithmException(STRINGS[33] + str + STRINGS[21]);
            }
            throw new NoSuchAlgorithmException(STRINGS[32] + str);
        }
        return defVal;
    }

    protected void engineSetPadding(String paddingname) throws NoSuchPaddingException {
        if (paddingname == null) {
            throw new NoSuchPaddingException(STRINGS[24]);
        }
        // STRINGS[20] selects no padding, so both update and final calls then require whole units.
        if (paddingname.equalsIgnoreCase(STRINGS[20])) {
            padding = null;
        } else if (paddingname.equalsIgnoreCase(STRINGS[19])) {
            // Installs an ISO 10126 padder sized to 16-byte blocks.
            padding = new ISO10126Padder(16);
        } else if (paddingname.equalsIgnoreCase(STRINGS[15])) {
            // Check that the padding is allowed with this mode.
            if (mode != null && (modeId == MODE_GCM || modeId == MODE_PCBC)) {
                // When modeId is GCM or PCBC, padding is cleared before the throw, and the message
                // names the mode. For other modes the padder already in place is kept.
                padding = null;
                String modeString = (modeId == MODE_GCM) ? STRINGS[17] : STRINGS[23];
                throw new NoSuchPaddingException(modeString + STRINGS[22]);
            }
        } else {
            throw new NoSuchPaddingException(STRINGS[18] + paddingname + STRINGS[21]);
        }
    }

    /**
     * Always the AES block length, even when a CFB or OFB feedback size makes blockSize smaller.
     */
    protected int engineGetBlockSize() {
        return 16;
    }

    protected int engineGetOutputSize(int inputLen) {
        // Without padding the output equals all pending bytes. When decrypting, this figure is an
        // upper bound, because unpadding only shrinks it.
        int len = bufferedLength + inputLen;
        if (padding == null)
            return len;
        if (decrypting)
            return len;
        if (blockSize != 16) { // feedback size smaller than a block
            // Example with blockSize 1 and remainder 16: len 5 returns 16, and len 20 returns 20 +
            // 16 - (4 % 16) = 32, so the result ends on a full 16-byte boundary.
            if (len < remainder) // not enough to complete one block, pad to 1 block
                return remainder;
            // pads to next block
            return (len + 16 - ((len - remainder) % 16));
        }
        // Full-block modes add whatever the padder reports for this length.
        return (len + padding.padLength(len));

    }

    protected byte[] engineGetIV() {
        // The cast relies on every non-ECB mode object being a FeedbackCipher. ECB has no IV and
        // reports null.
        return modeId == MODE_NONE ? null : ((FeedbackCipher) mode).getIV();
    }

    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null;
        // In ECB mode, and whenever the mode has no IV yet, the method returns null. Otherwise the
        // IV is wrapped in parameters obtained from the named algorithm and provider.
        if (modeId != MODE_NONE) {
            byte[] iv = engineGetIV();
            if (iv == null)
                return null;
            AlgorithmParameterSpec spec = new IvParameterSpec(iv);
            try {
                params = AlgorithmParameters.getInstance(STRINGS[6], STRINGS[5]);
            } catch (NoSuchAlgorithmException e) {
                // Both lookup failures become the same unchecked exception, so callers never see a
                // checked exception from this method.
                throw new RuntimeException(STRINGS[4]);
            } catch (NoSuchProviderException e) {
                throw new RuntimeException(STRINGS[4]);
            }
            try {
                params.init(spec);
            } catch (InvalidParameterSpecException e) {
                throw new RuntimeException(STRINGS[7]);
            }
        }
        return params;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException {
        // Without a spec, decryption is refused in any mode except ECB, because a randomly made IV
        // could not match the IV used to encrypt.
        switch (opmode) {
            case Cipher.DECRYPT_MODE:
            case Cipher.UNWRAP_MODE:
                if (modeId != MODE_NONE)
                    throw new InvalidKeyException(STRINGS[3]);
                decrypting = true;
                break;
            default:
                decrypting = false;
        }
        if (key == null) {
            throw new InvalidKeyException(STRINGS[2]);
        }
        // Clearing these discards any bytes held back from an earlier, unfinished operation.
        bufferedLength = 0;
        remainder = 16;
        if (modeId == MODE_NONE) { // The case of null IV
            mode.init(key);
            core.expandKey();
        } else {
            if (modeId == MODE_GCM) // this mode always encrypts
                decrypting = false;
            // A fresh random 16-byte IV is drawn, from a new SecureRandom when the caller passes
            // none. engineGetIV can later return it.
            byte[] iv = new byte[16];
            if (random == null) {
                random = new SecureRandom();
            }
            random.nextBytes(iv);
            IvParameterSpec spec = new IvParameterSpec(iv);
            try {
                mode.init(key, spec);
                core.expandKey();
            } catch (InvalidAlgorithmParameterException e) { /* swallow */
            }
        }

    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec,
    SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        switch (opmode) {
            case Cipher.DECRYPT_MODE:
            case Cipher.UNWRAP_MODE:
                // A spec must be non-null except in plain ECB mode.
                if (modeId != MODE_NONE && spec == null)
                    throw new InvalidAlgorithmParameterException(STRINGS[3]);
                decrypting = true;
                break;
            default:
                decrypting = false;
        }
        if (key == null) {
            throw new InvalidKeyException(STRINGS[2]);
        }
        bufferedLength = 0;
        remainder = 16;
        if (modeId == MODE_NONE) { // The case of null IV
            mode.init(key);
            core.expandKey();
        } else {
            if (modeId == MODE_GCM) // this mode always encrypts
                decrypting = false;
            // A non-null spec must be an IvParameterSpec. With no spec and no random, the mode is
            // initialised from the key alone; with a random source, a 16-byte IV is generated.
            if (spec != null) {
                if (!(spec instanceof IvParameterSpec)) {
                    throw new InvalidAlgorithmParameterException(STRINGS[13]);
                }
                mode.init(key, spec);
                core.expandKey();
            } else if (random == null) {
                mode.init(key);
                core.expandKey();
            } else {
                byte[] iv = new byte[16];
                random.nextBytes(iv);
                AlgorithmParameterSpec spec2 = new IvParameterSpec(iv);
                mode.init(key, spec2);
                core.expandKey();
            }
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
        SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Null params pass through as a null spec, so the rules of the spec variant apply
        // unchanged.
        AlgorithmParameterSpec spec = null;
        if (params != null) {
            try {
                spec = (params.getParameterSpec(IvParameterSpec.class));
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(STRINGS[13]);
            }
        }
        engineInit(opmode, key, spec, random);
    }

    protected byte[] engineUpdate(byte[] input, int offset, int length) {
        byte[] res = null;
        try {
            // The scratch array is sized by engineGetOutputSize and then trimmed to what was
            // actually produced. If a ShortBufferException occurs, the method returns null.
            byte[] tmp = new byte[engineGetOutputSize(length)];
            int rlen = engineUpdate(input, offset, length, tmp, 0);
            if (rlen == tmp.length)
                res = tmp;
            else {
                res = new byte[rlen];
                System.arraycopy(tmp, 0, res, 0, rlen);
            }
        } catch (ShortBufferException e) { /* swallow */
        }
        return res;
    }

    protected int engineUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset)
        throws ShortBufferException {

        /* handle overlapping arrays */
        if ((input == output) && ((offset == outputOffset)
            || (offset < outputOffset && outputOffset < offset + length)
            || ((offset > outputOffset && offset < outputOffset + engineGetOutputSize(length))))) {
            byte[] temp = new byte[input.length];
            System.arraycopy(input, 0, temp, 0, input.length);
            input = temp;
        }

        // Counts the bytes that may be processed now. When decrypting with padding, one extra
        // block is held back for unpadding. Example: nothing buffered, length 40, lookAhead 0
        // gives clen 24 and dlen 16, leaving 24 bytes buffered.
        int clen = (bufferedLength + length) - lookAhead;
        if (padding != null && decrypting)
            clen = clen - 16;
        // Rounds down to whole units of blockSize. A zero or negative count processes nothing.
        int dlen = (clen > 0) ? (clen - (clen % blockSize)) : 0;
        // The size check happens before any state changes, so a failed call leaves the buffer
        // intact.
        if ((output == null) || ((output.length - outputOffset) < (dlen)))
            throw new ShortBufferException(STRINGS[10] + dlen + STRINGS[9]);
        if (dlen != 0) {
            byte[] block = new byte[dlen];
            // lneed is how many input bytes are needed after the buffered ones. If the buffer
            // alone covers dlen, only dlen buffered bytes are used and none are taken from the
            // input.
            int lneed = (dlen - bufferedLength);
            int buffused = bufferedLength;
            if (lneed < 0) {
                lneed = 0;
                buffused = dlen;
            }
            if (bufferedLength != 0)
                System.arraycopy(buffer, 0, block, 0, buffused);
            if (lneed > 0)
                System.arraycopy(input, offset, block, buffused, lneed);
            try {
                if (decrypting) {
                    mode.decrypt(block, 0, dlen, output, outputOffset);
                } else {
                    mode.encrypt(block, 0, dlen, output, outputOffset);
                }
            } catch (IllegalBlockSizeException e) { /* swallow */
            }
            /* feedback size smaller than a block */
            if (blockSize != 16) {
                if (dlen < remainder) {
                    remainder -= dlen;
                } else { // dlen >= remainder
                    remainder = 16 - ((dlen - remainder) % 16);
                }
            }

            // Moves past the input consumed and the output written, so the tail copy below picks
            // up the rest.
            length = (length - lneed);
            offset = (offset + lneed);
            outputOffset = (outputOffset + dlen);
            bufferedLength = (bufferedLength - buffused);
            // Slides the unused buffered bytes to the front so buffer stays packed from index 0.
            if (bufferedLength > 0)
                System.arraycopy(buffer, buffused, buffer, 0, bufferedLength);
        }
        // Whatever input remains is appended after the bytes still buffered.
        if (length > 0)
            System.arraycopy(input, offset, buffer, bufferedLength, length);
        bufferedLength += length;
        return (dlen < 0) ? 0 : dlen;
    }

    protected byte[] engineDoFinal(byte[] input, int offset, int length)
        throws IllegalBlockSizeException, BadPaddingException {
        byte[] res = null;
        try {
            // Same allocate-then-trim pattern as the byte-array engineUpdate. An empty result
            // yields a zero-length array.
            byte[] tmp = new byte[engineGetOutputSize(length)];
            int rlen = engineDoFinal(input, offset, length, tmp, 0);
            if (rlen < tmp.length) {
                res = new byte[rlen];
                if (rlen != 0)
                    System.arraycopy(tmp, 0, res, 0, rlen);
            } else
                res = tmp;
        } catch (ShortBufferException e) { /* swallow */
        }
        return res;
    }

    protected int engineDoFinal(byte[] input, int offset, int length, byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {

        /* handle overlapping arrays */
        if ((input == output) && ((offset == outputOffset)
            || (offset < outputOffset && outputOffset < offset + length)
            || ((offset > outputOffset && offset < outputOffset + engineGetOutputSize(length))))) {
            byte[] temp = new byte[input.length];
            System.arraycopy(input, 0, temp, 0, input.length);
            input = temp;
        }
        // nread is every pending byte, res is the expected output length, and padVal is the pad
        // count to add.
        int nread = bufferedLength + length, res = nread, padVal = 0;
        // For feedback sizes below a block, the pad count is whatever is needed to reach the next
        // 16-byte boundary. Example: remainder 16 and nread 3 give remainder 13, so padVal is 13.
        if (blockSize != 16) { // feedback size smaller than a block
            if (nread < remainder) { // not enough to complete one block, pad to 1 block
                remainder -= nread;
            } else { // pads to next block
                remainder = 16 - ((nread - remainder) % 16);
            }
            padVal = remainder;
        } else if (padding != null) {
            padVal = padding.padLength(nread);
        }
        // When decrypting with padding, the data must end on a 16-byte boundary. In full-block
        // modes remainder stays 16, so this check never fires there.
        if (remainder > 0 && remainder != 16 && padding != null && decrypting) {
            /* the input does not end on a block boundary */
            throw new IllegalBlockSizeException(STRINGS[35]);
        }
        // Only encryption grows the output by the pad count.
        if (!(decrypting) && padding != null) {
            res += padVal;
        }
        // When decrypting with padding, the size check is put off, because the length after
        // unpadding is only known later. It is repeated after unpad.
        if (output == null || (output.length - outputOffset < res)
                && !(decrypting && padding != null)) {
            throw new ShortBufferException(STRINGS[37] + (output.length - outputOffset) + 
            STRINGS[36] + res + STRINGS[34]);
        }
        byte[] crypted = null, tmp = null;
        int rlen;

        if (padding != null && !(decrypting)) {
            // Buffered bytes and the final input are joined, padded from offset nread, then
            // encrypted as one run of res bytes.
            crypted = new byte[res];
            if (bufferedLength != 0)
                System.arraycopy(buffer, 0, crypted, 0, bufferedLength);
            if (length != 0)
                System.arraycopy(input, offset, crypted, bufferedLength, length);
            padding.padWithLen(crypted, nread, padVal);
            rlen = cryptBlocks(crypted, 0, output, outputOffset, res);
        } else {
            byte[] target = output;
            int coffset = outputOffset;
            // Padded decryption writes into a scratch array first, so the padding can be checked
            // and stripped before anything reaches output.
            if (padding != null) {
                tmp = new byte[nread];
                target = tmp;
                coffset = 0;
            }
            // With nothing buffered, the input is processed in place, with no extra copy.
            if (bufferedLength == 0)
                rlen = cryptBlocks(input, offset, target, coffset, length);
            else {
                crypted = new byte[nread];
                System.arraycopy(buffer, 0, crypted, 0, bufferedLength);
                if (length != 0)
                    System.arraycopy(input, offset, crypted, bufferedLength, length);
                rlen = cryptBlocks(crypted, 0, target, coffset, nread);
            }
        }
        if (decrypting && padding != null) {
            // A negative result from unpad signals bad padding. Otherwise it is the plaintext
            // length, which is checked against the room in output before the copy.
            int len = padding.unpad(tmp, 0, rlen);
            if (len < 0)
                throw new BadPaddingException(STRINGS[38]);
            rlen = len;
            if ((output.length - outputOffset) < rlen)
                throw new ShortBufferException(STRINGS[37] +
                (output.length - outputOffset) + STRINGS[36] +
                rlen + STRINGS[34]);
            for (int i = 0; i < rlen; i++) {
                output[outputOffset + i] = tmp[i];
            }
        }
        // Resetting these counters and, for every mode except ECB, calling reset on the mode
        // object lets the same instance start a new operation.
        bufferedLength = 0;
        remainder = 16;
        // if no more data will follow, we need to resetMode
        if (modeId != MODE_NONE) {
            ((FeedbackCipher) mode).reset();
        }
        return rlen;
    }

    private int cryptBlocks(byte[] input, int offset, byte[] output, int outputOffset, int length)
        throws IllegalBlockSizeException {
        int rlen = 0;
        if (input != null && length != 0) {
            // Whole units of blockSize are required except in the CFB, OFB, GCM and PCBC modeIds.
            // The message differs depending on whether a padder is set.
            if (modeId != MODE_CFB && modeId != MODE_OFB
            && modeId != MODE_GCM && modeId != MODE_PCBC && (length % blockSize != 0)) {
                if (padding != null) {
                    throw new IllegalBlockSizeException(STRINGS[11] + blockSize + STRINGS[1]);
                } else {
                    throw new IllegalBlockSizeException(STRINGS[12] +
                    blockSize + STRINGS[1]);
                }
            }
            // The full length is reported as processed. A null input or a length of zero returns 0
            // without touching the mode.
            rlen = length;
            if (decrypting) {
                mode.decryptFinal(input, offset, length, output, outputOffset);
            } else {
                mode.encryptFinal(input, offset, length, output, outputOffset);
            }
        }
        return rlen;
    }

    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] result = null;
        try {
            // A key with no encoding, or an empty one, is refused. The encoding is then encrypted
            // through engineDoFinal, and a BadPaddingException makes the method return null.
            byte[] encoded = key.getEncoded();
            if (encoded == null || encoded.length == 0)
                throw new InvalidKeyException(STRINGS[8]);
            result = engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException e) { /* swallow */
        }
        return result;
    }

    protected Key engineUnwrap(byte[] wrappedkey, String algorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException {
        Key key = null;
        byte[] dec;

        try {
            // Padding and block-size failures during decryption are both reported as
            // InvalidKeyException.
            dec = engineDoFinal(wrappedkey, 0, wrappedkey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }
        // The decrypted bytes become a public, private or secret key according to the type. Any
        // other type leaves the result null.
        switch (wrappedKeyType) {
        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.generatePublicKey(dec, algorithm);
            break;
        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.generatePrivateKey(dec, algorithm);
            break;
        case Cipher.SECRET_KEY:
            key = ConstructKeys.createSecretKey(dec, algorithm);
        }
        return key;
    }

    /**
     * Returns the length of the encoded key in bits.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // The byte count must pass AESCrypt.isValidKeySize. An accepted 32-byte encoding is
        // reported as 256 bits.
        byte[] encoded = key.getEncoded();
        if (!AESCrypt.isValidKeySize(encoded.length))
            throw new InvalidKeyException(STRINGS[0] +
            encoded.length + STRINGS[1]);
        return (encoded.length * 8);
    }
}
