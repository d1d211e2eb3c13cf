/*
 * Implements a DES cipher provider. It holds back incomplete input in a small buffer, passes whole
 * blocks to a pluggable mode object that wraps a shared DESCore, and adds or strips padding on the
 * final call. A constructor or engineSetMode chooses the mode object and modeId, and
 * engineSetPadding chooses the padder; it checks modeId, so mode must be set before padding. One
 * of the engineInit overloads must then key the mode, set the core's direction and clear the
 * buffered state before any update. engineUpdate emits the largest block-aligned prefix it can,
 * engineDoFinal processes the rest and resets state, and wrap and unwrap route a key encoding
 * through engineDoFinal.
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

public final class DESCipher extends CipherSpi implements CipherVariant {

    /**
     * Input bytes not yet handed to the mode object, always at the front of the array; both
     * constructors size it to two 8-byte blocks.
     */
    private byte[] buffer = null;
    /**
     * Unit that engineUpdate rounds down to: 8, or the feedback byte size parsed for the CFB and
     * OFB ids.
     */
    private int blockSize = 0;
    private int bufferedCount = 0;
    /**
     * Bytes engineUpdate must leave buffered for engineDoFinal; only the MODE_CTS branch raises
     * it, to 9.
     */
    private int lookAhead = 0;
    /**
     * Used when blockSize is below 8: bytes left before the processed total reaches the next
     * 8-byte boundary, with 8 meaning aligned. With blockSize 1, processing 3 bytes moves it from
     * 8 to 5, and 6 more bytes move it to 8 - ((6-5)%8) = 7.
     */
    private int residue = 8;
    /**
     * Null means no padding; engineGetOutputSize, engineUpdate and engineDoFinal all branch on
     * this.
     */
    private Padding padding = null;
    private BlockCipher mode = null;
    protected int modeId;
    /**
     * Set by engineInit; the MODE_CTR id forces it back to false so that path always encrypts.
     */
    private boolean decrypting = false;
    protected static final int MODE_ECB = 0;
    protected static final int MODE_CBC = 1;
    protected static final int MODE_CFB = 2;
    protected static final int MODE_OFB = 3;
    protected static final int MODE_PCBC = 4;
    protected static final int MODE_CTR = 5;
    private static final int MODE_CTS = 6;
    /**
     * Shared with the current mode object through setUnderlying or its constructor, so
     * core.setEncrypting changes the direction of whatever mode is installed.
     */
    protected DESCore core;

    /**
     * Defaults to an ECB mode object with PKCS5 padding and 8-byte blocks.
     */
    public DESCipher() {
        // Refuses to build an instance when the class fails the provider's verification check,
        // before any state is set.
        if (!IBMJCE.isVerified(getClass()))
            throw new SecurityException(strings[13]);
        try {
            initCore();
            blockSize = 8;
            buffer = new byte[8 * 2];
            modeId = MODE_ECB;
            ECBMode ecb = new ECBMode();
            ecb.setUnderlying(core);
            mode = ecb;
            padding = new PKCS5Padder();
        } catch (NoSuchAlgorithmException nsae) {
        }
    }

    /**
     * The mode and padding names are each compared against a table entry first, for the default
     * choices; anything else goes through engineSetMode or engineSetPadding. Mode is handled first
     * because the padding check reads modeId.
     */
    public DESCipher(String mode, String padding) throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (!IBMJCE.isVerified(getClass()))
            throw new SecurityException(strings[13]);
        initCore();
        blockSize = 8;
        buffer = new byte[8 * 2];
        if (mode.equalsIgnoreCase(strings[6])) {
            modeId = MODE_ECB;
            ECBMode ecb = new ECBMode();
            ecb.setUnderlying(core);
            this.mode = ecb;
        } else
            engineSetMode(mode);
        if (padding.equalsIgnoreCase(strings[15]))
            this.padding = new PKCS5Padder();
        else
            engineSetPadding(padding);
    }

    /**
     * Protected so a subclass can supply its own core; both constructors call it before any mode
     * object is built, so every mode wraps this core.
     */
    protected void initCore() {
        core = new DESCore();
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (mode == null)
            throw new NoSuchAlgorithmException(strings[12]);
        // Uppercasing with Locale.ENGLISH keeps matching independent of the default locale's case
        // rules.
        String upperMode = mode.toUpperCase(Locale.ENGLISH);
        // Matching the same entry the constructor uses for its ECB case returns without touching
        // the current mode object or modeId.
        if (upperMode.equals(strings[6]))
            return;
        if (upperMode.equals(strings[3])) {
            modeId = MODE_CBC;
            ChainedCipherMode feedback = new ChainedCipherMode();
            feedback.setUnderlying(core);
            this.mode = feedback;
        } else if (upperMode.equals(strings[10])) {
            // The CTS object takes the core in its constructor and cannot be combined with
            // padding, so padding is cleared here and nine bytes are always kept back.
            modeId = MODE_CTS;
            this.mode = new CTSMode(core);
            lookAhead = 9;
            this.padding = null;
        } else if (upperMode.startsWith(strings[11])) {
            modeId = MODE_CFB;
            // The bit-size suffix after the prefix is parsed from the original string and becomes
            // the unit that updates are rounded to.
            blockSize = parseFeedbackSize(mode, strings[11].length(), 8);
            CipherFeedbackMode2 cfbmode = new CipherFeedbackMode2(blockSize);
            cfbmode.setUnderlying(core);
            this.mode = cfbmode;
        } else if (upperMode.startsWith(strings[9])) {
            modeId = MODE_OFB;
            blockSize = parseFeedbackSize(mode, strings[9].length(), 8);
            OFBMode ofbmode = new OFBMode(blockSize);
            ofbmode.setUnderlying(core);
            this.mode = ofbmode;
        } else if (upperMode.equals(strings[5])) {
            modeId = MODE_PCBC;
            PCBCMode pcbcmode = new PCBCMode();
            pcbcmode.setUnderlying(core);
            this.mode = pcbcmode;
        } else if (upperMode.equals(strings[4])) {
            modeId = MODE_CTR;
            CFB64Mode cfb64mode = new CFB64Mode();
            cfb64mode.setUnderlying(core);
            this.mode = cfb64mode;
        } else
            throw new NoSuchAlgorithmException(strings[7] + mode + strings[8]);
    }

    /**
     * Returns maxByteSize when nothing follows the prefix; otherwise it converts the suffix from
     * bits to bytes. For example, a suffix of 16 gives 2, 12 is rejected as not a multiple of 8,
     * 72 is rejected because 9 exceeds 8, and a non-number raises NoSuchAlgorithmException.
     */
    private static int parseFeedbackSize(String mode, int pos, int maxByteSize) throws NoSuchAlgorithmException {
        int byteSize = maxByteSize;
        if (mode.length() > pos) {
            int bitsize;
            try {
                bitsize = Integer.valueOf(mode.substring(pos));
                byteSize = bitsize >> 3;
            } catch (NumberFormatException e) {
                throw new NoSuchAlgorithmException(strings[17] + mode + strings[16]);
            }
            if (bitsize % 8 != 0 || byteSize > maxByteSize)
                throw new NoSuchAlgorithmException(strings[18] + mode);
        }
        return byteSize;
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        // Null and unknown names throw; one name clears padding and another selects ISO10126
        // padding over 8-byte blocks.
        if (padding == null)
            throw new NoSuchPaddingException(strings[28]);
        if (padding.equalsIgnoreCase(strings[25]))
            this.padding = null;
        else if (padding.equalsIgnoreCase(strings[26]))
            this.padding = new ISO10126Padder(8);
        else if (padding.equalsIgnoreCase(strings[15])) {
            // PKCS5 padding is refused for the MODE_CTR and MODE_CTS ids, and padding is left null
            // before throwing so a caller that catches the exception keeps an unpadded cipher.
            if (mode != null && (modeId == MODE_CTR || modeId == MODE_CTS)) {
                this.padding = null;
                throw new NoSuchPaddingException((modeId == MODE_CTR ? strings[4] : strings[10])
                        + strings[27]);
            }
            this.padding = new PKCS5Padder();
        } else
            throw new NoSuchPaddingException(strings[29] + padding + strings[16]);
    }

    @Override
    protected int engineGetBlockSize() {
        return 8;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        int total = bufferedCount + inputLen;
        if (padding == null)
            return total;
        if (decrypting)
            return total;
        if (blockSize != 8) {
            if (total < residue)
                return residue;
            else
                return total + 8 - ((total - residue) % 8);
        } else
            return total + padding.padLength(total);
    }

    @Override
    protected byte[] engineGetIV() {
        if (modeId == MODE_ECB)
            return null;
        // Every non-ECB mode object is cast to FeedbackCipher here, so each mode set in
        // engineSetMode must implement it.
        return  ((FeedbackCipher) mode).getIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        IvParameterSpec ivspec = null;
        AlgorithmParameters algparams;
        if (modeId == MODE_ECB)
            return null;
        byte[] ivval = engineGetIV();
        if (ivval == null)
            return null;
        ivspec = new IvParameterSpec(ivval);
        try {
            algparams = AlgorithmParameters.getInstance(strings[19], strings[21]);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(strings[22]);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[22]);
        }
        try {
            algparams.init(ivspec);
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(strings[20]);
        }
        return algparams;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {

        // Without parameters there is no IV to decrypt with, so decrypt or unwrap is only allowed
        // for the ECB id.
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            if (modeId != MODE_ECB)

                throw new InvalidKeyException(strings[24]);
            decrypting = true;
        } else
            decrypting = false;
        if (key == null)
            throw new NullPointerException();
        // Reinitialising discards any bytes left over from an unfinished operation.
        bufferedCount = 0;
        residue = 8;
        if (modeId == MODE_ECB) {
            mode.init(key);
            core.setEncrypting(!decrypting);
            return;
        }
        if (modeId == MODE_CTR)
            decrypting = false;
        // Non-ECB encryption gets a fresh random 8-byte IV, from a new SecureRandom when the
        // caller passed none.
        byte[] ivBytes = new byte[8];
        if (random == null)
            random = new SecureRandom();
        random.nextBytes(ivBytes);
        IvParameterSpec ivspec = new IvParameterSpec(ivBytes);
        try {
            mode.init(key, ivspec);
            core.setEncrypting(!decrypting);
        } catch (InvalidAlgorithmParameterException e) {
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            // Decrypting in any non-ECB mode needs an explicit IV spec.
            if (modeId != MODE_ECB && params == null)
                throw new InvalidAlgorithmParameterException(strings[24]);
            decrypting = true;
        } else
            decrypting = false;
        if (key == null)
            throw new NullPointerException();
        bufferedCount = 0;
        residue = 8;
        if (modeId == MODE_ECB) {
            mode.init(key);
            core.setEncrypting(!decrypting);
            return;
        }
        if (modeId == MODE_CTR)
            decrypting = false;
        if (params != null) {
            if (!(params instanceof IvParameterSpec))
                throw new InvalidAlgorithmParameterException(strings[23]);
            IvParameterSpec ivspec = (IvParameterSpec) params;
            mode.init(key, ivspec);
            // The CFB and OFB ids keep the core encrypting in both directions, because those
            // feedback modes use only the forward DES transform.
            if (modeId == MODE_CFB || modeId == MODE_OFB)
                core.setEncrypting(true);
            else
                core.setEncrypting(!decrypting);
        } else {
            // With no spec, a supplied SecureRandom yields a random IV; with neither, the mode
            // object is keyed without an IV.
            if (random != null) {
                byte[] ivBytes = new byte[8];
                random.nextBytes(ivBytes);
                IvParameterSpec ivspec = new IvParameterSpec(ivBytes);
                mode.init(key, ivspec);
                if (modeId == MODE_CFB || modeId == MODE_OFB)
                    core.setEncrypting(true);
                else
                    core.setEncrypting(!decrypting);
            } else {
                mode.init(key);
                if (modeId == MODE_CFB || modeId == MODE_OFB)
                    core.setEncrypting(true);
                else
                    core.setEncrypting(!decrypting);
            }
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        IvParameterSpec ivspec = null;
        if (params != null)
            try {
                ivspec = params.getParameterSpec(IvParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(strings[23]);
            }
        engineInit(opmode, key, ivspec, random);

    }

    @Override
    protected byte[] engineUpdate(byte[] input, int offset, int length) {
        byte[] output = null;
        try {
            byte[] tempOutput = new byte[engineGetOutputSize(length)];
            int outlen = engineUpdate(input, offset, length, tempOutput, 0);
            if (outlen == tempOutput.length)
                output = tempOutput;
            else {
                output = new byte[outlen];
                System.arraycopy(tempOutput, 0, output, 0, outlen);
            }
        } catch (ShortBufferException e) {
            // output will be null
        }
        return output;
    }

    @Override
    protected int engineUpdate(byte[] input, int offset, int length, byte[] output, int outOffset) throws ShortBufferException {
        int tempLen = 0;
        int bufLeft = 0;
        // When input and output are the same array and the regions overlap, input is copied first
        // so writing output cannot overwrite bytes not yet read.
        if (input == output && (offset == outOffset || offset < outOffset && outOffset < offset + length || offset > outOffset && offset < outOffset + engineGetOutputSize(length))) {
            byte[] tmpPtr = new byte[input.length];
            System.arraycopy(input, 0, tmpPtr, 0, input.length);
            input = tmpPtr;
        }
        // Bytes available minus lookAhead, less one more block when decrypting with padding so
        // that the padded last block reaches engineDoFinal. The result is rounded down to
        // blockSize. For example, 5 buffered plus 20 new bytes gives 24 when encrypting; with
        // padded decryption it gives 25-8 = 17, rounded to 16, leaving 9 buffered.
        tempLen = (bufferedCount + length) - lookAhead;
        if (padding != null && decrypting)
            tempLen -= 8;
        if (tempLen > 0)
            tempLen -= tempLen % blockSize;
        else
            tempLen = 0;
        if (output == null || output.length - outOffset < tempLen)
            throw new ShortBufferException(strings[31] + tempLen + strings[30]);
        if (tempLen != 0) {
            byte[] cipherBlocks = new byte[tempLen];
            // bufLeft is how many input bytes follow the buffered ones in this batch. If tempLen
            // is smaller than bufferedCount, only the first tempLen buffered bytes are used and
            // the rest are shifted down afterwards.
            bufLeft = tempLen - bufferedCount;
            int bufPos = bufferedCount;
            if (bufLeft < 0) {
                bufLeft = 0;
                bufPos = tempLen;
            }
            if (bufferedCount != 0)
                System.arraycopy(buffer, 0, cipherBlocks, 0, bufPos);
            if (bufLeft > 0)
                System.arraycopy(input, offset, cipherBlocks, bufPos, bufLeft);
            try {
                if (decrypting)
                    mode.decrypt(cipherBlocks, 0, tempLen, output, outOffset);
                else
                    mode.encrypt(cipherBlocks, 0, tempLen, output, outOffset);
            } catch (IllegalBlockSizeException ibse) {
            }
            // Tracks block alignment for sub-8 feedback sizes, so that engineDoFinal and
            // engineGetOutputSize know how far the stream is from an 8-byte boundary.
            if (blockSize != 8) {
                if (tempLen < residue)
                    residue -= tempLen;
                else
                    residue = 8 - ((tempLen - residue) % 8);
            }
            // Skips past consumed input; whatever input remains is appended after the surviving
            // buffered bytes.
            length -= bufLeft;
            offset += bufLeft;
            outOffset += tempLen;
            bufferedCount -= bufPos;
            if (bufferedCount > 0)
                System.arraycopy(buffer, bufPos, buffer, 0, bufferedCount);
        }
        if (length > 0)
            System.arraycopy(input, offset, buffer, bufferedCount, length);
        bufferedCount += length;
        return tempLen < 0 ? 0 : tempLen;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int offset, int length) throws IllegalBlockSizeException, BadPaddingException {
        byte[] output = null;
        try {
            byte[] tempOutput = new byte[engineGetOutputSize(length)];
            int outlen = engineDoFinal(input, offset, length, tempOutput, 0);
            if (outlen < tempOutput.length) {
                output = new byte[outlen];
                if (outlen != 0)
                    System.arraycopy(tempOutput, 0, output, 0, outlen);
            } else
                output = tempOutput;
        } catch (ShortBufferException e) {
            // output will be null
        }
        return output;
    }

    @Override
    protected int engineDoFinal(byte[] input, int offset, int length, byte[] output, int outOffset) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
        if (input == output && (offset == outOffset || offset < outOffset && outOffset < offset + length || offset > outOffset && offset < outOffset + engineGetOutputSize(length))) {
            byte[] tmpPtr = new byte[input.length];
            System.arraycopy(input, 0, tmpPtr, 0, input.length);
            input = tmpPtr;
        }
        int tempLength = bufferedCount + length;
        int padLen = 0;
        int ct = tempLength;
        // For sub-8 feedback sizes the pad length is the distance to the next 8-byte boundary. For
        // example, blockSize 1 with residue 8 and 3 final bytes gives residue 5, a pad of 5 and ct
        // 8. With 8-byte blocks, the padder decides the length.
        if (blockSize != 8) {
            if (tempLength < residue)
                residue -= tempLength;
            else
                residue = 8 - ((tempLength - residue) % 8);
            padLen = residue;
        } else if (padding != null)
            padLen = padding.padLength(ct);

        // Padded decryption must end on an 8-byte boundary; residue stays 8 when blockSize is 8,
        // so this check can only trip for smaller feedback sizes.
        if (residue > 0 && residue != 8 && padding != null && decrypting) {
            throw new IllegalBlockSizeException(strings[36]);
        }
        if (!decrypting && padding != null)
            ct += padLen;
        // The size check is skipped for padded decryption because the final length is known only
        // after unpadding; it is checked again below.
        if (output == null || output.length - outOffset < ct && !(decrypting && padding != null)) {
            throw new ShortBufferException(strings[34] + (output.length - outOffset) + strings[33] + ct + strings[35]);
        }
        int stored = 0;
        byte plainText[] = null;
        byte cipherText[] = null;
        // Buffered and new bytes are joined, padded after tempLength up to ct, and processed
        // together.
        if (padding != null && !decrypting) {
            cipherText = new byte[ct];
            if (bufferedCount != 0)
                System.arraycopy(buffer, 0, cipherText, 0, bufferedCount);
            if (length != 0)
                System.arraycopy(input, offset, cipherText, bufferedCount, length);
            padding.padWithLen(cipherText, tempLength, padLen);
            stored = cryptBlocks(cipherText, 0, output, outOffset, ct);
        } else {
            // Output is written directly unless decrypting with padding, which goes to plainText
            // so the pad bytes never reach the caller's array.
            cipherText = output;
            int cipherOfs = outOffset;
            if (padding != null) {
                // Need to decrypt into a temp buffer to
                // unpad properly.
                plainText = new byte[tempLength];
                cipherText = plainText;
                cipherOfs = 0;
            }
            if (bufferedCount == 0)
                stored = cryptBlocks(input, offset, cipherText, cipherOfs, length);
            else {
                byte[] cipherTmp = new byte[tempLength];
                System.arraycopy(buffer, 0, cipherTmp, 0, bufferedCount);
                if (length != 0)
                    System.arraycopy(input, offset, cipherTmp, bufferedCount, length);
                stored = cryptBlocks(cipherTmp, 0, cipherText, cipherOfs, tempLength);
            }
        }
        if (decrypting && padding != null) {
            // unpad returns the plaintext length, with a negative value meaning the padding is
            // malformed; only that many bytes are copied out.
            stored = padding.unpad(plainText, 0, stored);
            if (stored < 0)
                throw new BadPaddingException(strings[32]);
            if (output.length - outOffset < stored)
                throw new ShortBufferException(strings[34] + (output.length - outOffset) + strings[33] + stored + strings[35]);
            for (int i = 0; i < stored; i++)
                output[outOffset + i] = plainText[i];
        }
        // Clears buffering and alignment, and resets the feedback mode object (ECB has none), so
        // the instance can be reused without a new init.
        bufferedCount = 0;
        residue = 8;
        if (modeId != MODE_ECB)
            ((FeedbackCipher) mode).reset();
        return stored;
    }

    /**
     * Null input or zero length yields 0. Modes other than the CFB, OFB, CTR and CTS ids need a
     * whole number of blocks, with separate messages for padded and unpadded use. The result is
     * len, not a count reported by the mode.
     */
    private int cryptBlocks(byte in[], int inOffset, byte out[], int outOffset, int len) throws IllegalBlockSizeException {
        if (in == null || len == 0)
            return 0;
        if (modeId != MODE_CFB && modeId != MODE_OFB && modeId != MODE_CTR && modeId != MODE_CTS)
            if (len % blockSize != 0)
                if (padding != null)
                    throw new IllegalBlockSizeException(strings[2] + blockSize + strings[1]);
                else
                    throw new IllegalBlockSizeException(strings[0] + blockSize + strings[1]);
        if (decrypting)
            mode.decryptFinal(in, inOffset, len, out, outOffset);
        else
            mode.encryptFinal(in, inOffset, len, out, outOffset);
        return len;
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        byte[] encoding;
        encoding = key.getEncoded();
        if (encoding.length != 8)
            throw new InvalidKeyException();
        else
            return 56;
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte encodedKey[] = null;
        try {
            encodedKey = key.getEncoded();
            if (encodedKey == null || encodedKey.length == 0) {
                throw new InvalidKeyException(strings[14]);
            }
            return engineDoFinal(encodedKey, 0, encodedKey.length);
        } catch (BadPaddingException e1) {
        }
        return null;
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        Key key = null;
        byte[] encodedKey;
        try {
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException is) {
            throw new InvalidKeyException();
        }
        switch (wrappedKeyType) {
        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.generatePublicKey(encodedKey, wrappedKeyAlgorithm);
            break;
        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.generatePrivateKey(encodedKey, wrappedKeyAlgorithm);
            break;
        case Cipher.SECRET_KEY:
            key = ConstructKeys.createSecretKey(encodedKey, wrappedKeyAlgorithm);
            break;
        default:
            break;
        }
        return key;
    }

    // Message texts, kept XOR-encoded and decoded once at class load
    private static final String strings[];

    static {
        String[] encoded = new String[]{
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "" };
        // Each entry is decoded once here, so later lookups by index cost nothing.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++)
            decoded[index] = decode(encoded[index]);
        strings = decoded;
    }

    /**
     * Each character is XORed with one of five masks chosen by its position modulo 5, so positions
     * 0, 5, 10 and so on share a mask. The result is interned so that equal texts share one
     * instance.
     */
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            switch (pos % 5) {
            case 0:
                mask = 38;
                break;
            case 1:
                mask = 49;
                break;
            case 2:
                mask = 109;
                break;
            case 3:
                mask = 42;
                break;
            default:
                mask = 93;
                break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
        }
        return new String(chars).intern();
    }
}
