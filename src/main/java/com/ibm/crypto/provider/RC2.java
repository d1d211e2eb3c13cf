/*
 * Implements the RC2 block cipher as a JCE CipherSpi that puts a chosen mode engine over one RC2
 * core engine and adds buffering and padding. The constructor, or engineSetMode and
 * engineSetPadding, turns mode and padding names into a BlockCipher wrapper and a Padding object.
 * One of the engineInit overloads then keys that wrapper and clears the buffered state.
 * engineUpdate hands whole segments to the mode engine and keeps the tail in a small buffer.
 * engineDoFinal joins that tail with the last input, pads or unpads, runs the final call and
 * resets. Wrap and unwrap reuse engineDoFinal on encoded key bytes.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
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
import javax.crypto.spec.RC2ParameterSpec;

public final class RC2 extends CipherSpi {

  /** buffer for holding n-blocks */
  private byte[] buffer = null;

  /** block size in bytes for stream mode */
  private int blockSize = 0;

  /** number of bytes currently buffered */
  private int bufferedLength = 0;

  /** number of buffered bytes needed for lookahead */
  private int lookAhead = 0;

  /** expected remaining length before padding must be applied */
  private int padRemaining = 8;

  /** padding object */
  private Padding padding = null;

  /** mode special engine */
  private BlockCipher modeEngine = null;

  /** current crypto mode */
  private int modeCode;

  /** currently encrypting or decrypting? */
  private boolean decrypting = false;

  // crypto modes
  private static final int MODE_ECB = 0;
  /**
   * modeCode holds one of these codes; processBlocks, engineGetIV, engineGetParameters, the
   * engineInit overloads and engineDoFinal branch on it, while the matching engine object lives in
   * modeEngine.
   */
  private static final int MODE_CBC = 1;
  private static final int MODE_CFB = 2;
  private static final int MODE_OFB = 3;
  private static final int MODE_PCBC = 4;
  private static final int MODE_CFB64 = 5;
  private static final int MODE_CTS = 6;

  /** rc2 core engine */
  private BlockCipher rc2Core;

    // Table of all strings used by this class.
    private static final String[] strings;

    // Static initialization block that "decrypts" the strings we will
    // use for execution.

    static {
       // Fills the 38-entry strings table that the rest of the class indexes for exception
       // messages and for the mode, padding and provider names it compares against. On each pass
       // the loop turns current into a char array, XORs every char with a value picked by its
       // position modulo 5, interns the result and stores it at index i. The switch on j then
       // picks the next index. Because j starts at -1, the default branch fills index 0, cases 0
       // through 35 fill indexes 1 through 36, and case 36 fills index 37 and publishes the table.
       String[] localService = new String[38];
       // Traverse the string table filling in the entries as we go.
       String[] localService1 = localService;
       int i = 0;
       String current = "";
       int j = -1;
       String target;
       for (;;) {
          char[] cc = current.toCharArray();
          int i2 = cc.length;
          char c;
          int randConst;
          int i3 = 0;
          while (i2 > i3) {
             c = cc[i3];
             switch (i3 % 5) {
             case 0:
                randConst = 0x1f;
                break;
             case 1:
                randConst = 0xf;
                break;
             case 2:
                randConst = 0x4e;
                break;
             case 3:
                randConst = 0x12;
                break;
             default:
                randConst = 0x7b;
             }
             cc[i3] = (char) (c ^ randConst);
             i3++;
          }
          // Store the decoded string in the table
          target = new String(cc).intern();
          // Each case stores target, moves i one index forward and advances j, so the entries are
          // written strictly in index order with no gaps.
          switch (j) {

          case 0:
             localService1[i] = target;
             localService1 = localService;
             i = 2;
             current = "";
             j = 1;
             continue;

          case 1:
             localService1[i] = target;
             localService1 = localService;
             i = 3;
             current = "";
             j = 2;
             continue;

          case 2:
             localService1[i] = target;
             localService1 = localService;
             i = 4;
             current = "";
             j = 3;
             continue;

          case 3:
             localService1[i] = target;
             localService1 = localService;
             i = 5;
             current = "";
             j = 4;
             continue;

          case 4:
             localService1[i] = target;
             localService1 = localService;
             i = 6;
             current = "";
             j = 5;
             continue;

          case 5:
             localService1[i] = target;
             localService1 = localService;
             i = 7;
             current = "";
             j = 6;
             continue;

          case 6:
             localService1[i] = target;
             localService1 = localService;
             i = 8;
             current = "";
             j = 7;
             continue;

          case 7:
             localService1[i] = target;
             localService1 = localService;
             i = 9;
             current = "";
             j = 8;
             continue;

          case 8:
             localService1[i] = target;
             localService1 = localService;
             i = 10;
             current = "";
             j = 9;
             continue;

          case 9:
             localService1[i] = target;
             localService1 = localService;
             i = 11;
             current = "";
             j = 10;
             continue;

          case 10:
             localService1[i] = target;
             localService1 = localService;
             i = 12;
             current = "";
             j = 11;
             continue;

          case 11:
             localService1[i] = target;
             localService1 = localService;
             i = 13;
             current = "";
             j = 12;
             continue;

          case 12:
             localService1[i] = target;
             localService1 = localService;
             i = 14;
             current = "";
             j = 13;
             continue;

          case 13:
             localService1[i] = target;
             localService1 = localService;
             i = 15;
             current = "";
             j = 14;
             continue;

          case 14:
             localService1[i] = target;
             localService1 = localService;
             i = 16;
             current = "";
             j = 15;
             continue;

          case 15:
             localService1[i] = target;
             localService1 = localService;
             i = 17;
             current = "";
             j = 16;
             continue;

          case 16:
             localService1[i] = target;
             localService1 = localService;
             i = 18;
             current = "";
             j = 17;
             continue;

          case 17:
             localService1[i] = target;
             localService1 = localService;
             i = 19;
             current = "";
             j = 18;
             continue;

          case 18:
             localService1[i] = target;
             localService1 = localService;
             i = 20;
             current = "";
             j = 19;
             continue;

          case 19:
             localService1[i] = target;
             localService1 = localService;
             i = 21;
             current = "";
             j = 20;
             continue;

          case 20:
             localService1[i] = target;
             localService1 = localService;
             i = 22;
             current = "";
             j = 21;
             continue;

          case 21:
             localService1[i] = target;
             localService1 = localService;
             i = 23;
             current = "";
             j = 22;
             continue;

          case 22:
             localService1[i] = target;
             localService1 = localService;
             i = 24;
             current = "";
             j = 23;
             continue;

          case 23:
             localService1[i] = target;
             localService1 = localService;
             i = 25;
             current = "";
             j = 24;
             continue;

          case 24:
             localService1[i] = target;
             localService1 = localService;
             i = 26;
             current = "";
             j = 25;
             continue;

          case 25:
             localService1[i] = target;
             localService1 = localService;
             i = 27;
             current = "";
             j = 26;
             continue;

          case 26:
             localService1[i] = target;
             localService1 = localService;
             i = 28;
             current = "";
             j = 27;
             continue;
             
          case 27:
             localService1[i] = target;
             localService1 = localService;
             i = 29;
             current = "";
             j = 28;
             continue;

          case 28:
             localService1[i] = target;
             localService1 = localService;
             i = 30;
             current = "";
             j = 29;
             continue;

          case 29:
             localService1[i] = target;
             localService1 = localService;
             i = 31;
             current = "";
             j = 30;
             continue;

          case 30:
             localService1[i] = target;
             localService1 = localService;
             i = 32;
             current = "";
             j = 31;
             continue;

          case 31:
             localService1[i] = target;
             localService1 = localService;
             i = 33;
             current = "";
             j = 32;
             continue;

          case 32:
             localService1[i] = target;
             localService1 = localService;
             i = 34;
             current = "";
             j = 33;
             continue;

          case 33:
             localService1[i] = target;
             localService1 = localService;
             i = 35;
             current = "";
             j = 34;
             continue;

          case 34:
             localService1[i] = target;
             localService1 = localService;
             i = 36;
             current = "";
             j = 35;
             continue;

          case 35:
             localService1[i] = target;
             localService1 = localService;
             i = 37;
             current = "";
             j = 36;
             continue;

          case 36:
             localService1[i] = target;
             // strings is assigned only here, after every index from 0 to 37 has been written, so
             // no code reads a partly filled table.
             strings = localService;
             break;

          default:
             localService1[i] = target;
             localService1 = localService;
             i = 1;
             current = "";
             j = 0;
             continue;

          }
          // Reached only after case 36, whose break leaves just the switch; this second break ends
          // the endless for loop.
          break;
       }
    }


  /**
   * Constructs an RC2 Cipher with ECB mode and PKCS5 padding
   */
  public RC2() {
      // Construction fails with a SecurityException whenever IBMJCE.isVerified returns false for
      // this class, before any engine is built.
      if (!IBMJCE.isVerified(getClass())) {
          throw new SecurityException(strings[12]);
      }
      try {
          this.initCore();
          // The default state is ECB over the RC2 core with PKCS5 padding and 8-byte segments. The
          // 16-byte buffer leaves room for a partial block plus the bytes that are held back for
          // lookahead or padding.
          blockSize = 8;
          buffer = new byte[16];
          modeCode = MODE_ECB;
          ECBMode subCipher = new ECBMode();
          subCipher.setUnderlying(rc2Core);
          modeEngine = subCipher;
          padding = new PKCS5Padder();
      } catch (NoSuchAlgorithmException nsae) { }
  }

  /**
   * Constructs an RC2 Cipher using the specified mode and pad type
   */
  public RC2(String mode, String padType)
    throws NoSuchAlgorithmException, NoSuchPaddingException {
      if (!IBMJCE.isVerified(getClass())) {
          throw new SecurityException(strings[12]);
      }
      // The core and the 8-byte size are set before the mode is parsed, because engineSetMode may
      // replace blockSize for a feedback mode and must have rc2Core to wrap.
      this.initCore();
      blockSize = 8;
      buffer = new byte[16];
      if (mode.equalsIgnoreCase(strings[11])) {
          modeCode = MODE_ECB;
          ECBMode subCipher = new ECBMode();
          subCipher.setUnderlying(rc2Core);
          modeEngine = subCipher;
      } else {
          // The mode is set before the padding, so engineSetPadding sees the final modeCode and
          // can refuse PKCS5 for CFB64 or CTS.
          engineSetMode(mode);
      }
      if (padType.equalsIgnoreCase(strings[9])) {
          padding = new PKCS5Padder();
      } else {
          engineSetPadding(padType);
      }
  }

  private void initCore() {
      rc2Core = new Rc2Engine();
  }

  @Override
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
      if (mode == null) {
          throw new NoSuchAlgorithmException(strings[15]);
      }
      // Names are upper-cased with Locale.ENGLISH so that the comparison does not change under
      // locales with unusual case rules.
      String upperMode = mode.toUpperCase(Locale.ENGLISH);
      if (upperMode.equals(strings[11])) {
          // already the current mode, nothing to change
          return;
      }
      if (upperMode.equals(strings[13])) {
          modeCode = MODE_CBC;
          ChainedCipherMode subCipher = new ChainedCipherMode();
          subCipher.setUnderlying(rc2Core);
          modeEngine = subCipher;
          return;
      }
      if (upperMode.equals(strings[8])) {
          // CTS holds back 9 bytes in every update (see lookAhead) and drops any padding, because
          // the final call must see the last bytes together.
          modeCode = MODE_CTS;
          modeEngine = new CTSMode(rc2Core);
          lookAhead = 9;
          padding = null;
          return;
      }
      if (upperMode.startsWith(strings[17])) {
          modeCode = MODE_CFB;
          // blockSize becomes the feedback segment size in bytes. The original mode string is
          // parsed, so only its suffix matters and the suffix must be digits. Without a suffix the
          // size stays at 8.
          blockSize = parseFeedbackSize(mode, strings[17].length(), 8);
          CipherFeedbackMode2 subCipher = new CipherFeedbackMode2(blockSize);
          subCipher.setUnderlying(rc2Core);
          modeEngine = subCipher;
          return;
      }
      if (upperMode.startsWith(strings[16])) {
          modeCode = MODE_OFB;
          blockSize = parseFeedbackSize(mode, strings[16].length(), 8);
          OFBMode subCipher = new OFBMode(blockSize);
          subCipher.setUnderlying(rc2Core);
          modeEngine = subCipher;
          return;
      }
      if (upperMode.equals(strings[19])) {
          modeCode = MODE_PCBC;
          PCBCMode subCipher = new PCBCMode();
          subCipher.setUnderlying(rc2Core);
          modeEngine = subCipher;
          return;
      }
      if (upperMode.equals(strings[10])) {
          modeCode = MODE_CFB64;
          CFB64Mode subCipher = new CFB64Mode();
          subCipher.setUnderlying(rc2Core);
          modeEngine = subCipher;
          return;
      }
    throw (new NoSuchAlgorithmException(strings[18] + mode + strings[14]));
  }

 /**
   * parseFeedbackSize
   * @param s the string to parse
   * @param start where to start parsing
   * @param maxSize maximum size in bytes, returned if there's nothing left
   */
  private static int parseFeedbackSize(String s, int start,int maxSize) throws NoSuchAlgorithmException {
    int result = maxSize;
    if (s.length() > start) try {
      int bitCount = Integer.valueOf(s.substring(start)).intValue();
      result = bitCount>>3;
      if ((bitCount%8)!=0 || result>maxSize)
        throw (new NoSuchAlgorithmException(strings[2] + s));
    } catch (NumberFormatException nfe) {
        throw (new NoSuchAlgorithmException(strings[0] + s + strings[1]));
    }
    return result;
  }

  /**
   * Selects the padding scheme.
   */
  @Override
  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException {

     if (padding == null) {
         throw new NoSuchPaddingException(strings[6]);
     }
    if (padding.equalsIgnoreCase(strings[4])) {
      this.padding = null;
    } else if (padding.equalsIgnoreCase(strings[3])) {
      this.padding = new ISO10126Padder(8);
    } else if (padding.equalsIgnoreCase(strings[9])) {
      // PKCS5 is rejected once the engine is in CFB64 or CTS mode. padding is cleared before the
      // throw, so a failed call leaves the cipher unpadded, not with its old padder.
      if (modeEngine!=null && (modeCode==MODE_CFB64 || modeCode==MODE_CTS)) {
          this.padding = null;
          throw new NoSuchPaddingException((modeCode==MODE_CFB64?strings[10]:strings[8]) + strings[5]);
      }
      this.padding = new PKCS5Padder();
    } else {
        throw new NoSuchPaddingException(strings[7] + padding + strings[1]);
    }
  }

  /**
   * Returns the RC2 block size
   */
  @Override
  protected int engineGetBlockSize() {
    // Always reports 8, the RC2 block, even when blockSize holds a shorter feedback segment.
    return 8;
  }

  @Override
  protected int engineGetOutputSize(int input) {
    int blockPart = bufferedLength + input;
    if (padding == null)
      return blockPart;
    if (decrypting)
      return blockPart;
    if (blockSize!=8) {
        // short feedback segment: how much to add depends on
        // how many bytes are left
        if (blockPart<padRemaining) {
            return padRemaining;
        } else {
            return blockPart+8-(blockPart-padRemaining)%8;
        }
    } else {
        return blockPart + padding.padLength(blockPart);
    }
  }

  /** 
   * Returns the iv of the mode engine, or null in ECB mode.
   */
  @Override
  protected byte[] engineGetIV() {
    // ECB has no IV. Every other mode casts modeEngine to FeedbackCipher, so an engine added for a
    // new mode has to implement that interface, or this cast throws ClassCastException.
    if (modeCode==MODE_ECB) {
      return null;
    } else {
      return ((FeedbackCipher)modeEngine).getIV();
    }
  }

  /** 
   * Returns the effective key bits of the rc2 core engine.
   */
  protected int getEffectiveKeyBits() {
    // The effective key bits come from the RC2 core engine, not from the mode wrapper.
    return((Rc2Engine) rc2Core).getKeyBits();
  }

  @Override
  protected AlgorithmParameters engineGetParameters() {
    AlgorithmParameters cp = null;
    if (modeCode==MODE_ECB)
        return (null);
    byte iv[] = engineGetIV();
    if (iv==null)
        return (null);
    //get the parameters and what values to use
    RC2ParameterSpec apSpec = new RC2ParameterSpec(getEffectiveKeyBits(),iv);
    try {
        cp = AlgorithmParameters.getInstance(strings[28],strings[29]);
    } catch (NoSuchAlgorithmException nsae) {
        throw new RuntimeException(strings[27]);
    } catch (NoSuchProviderException nspe) {
        throw new RuntimeException(strings[27]);
    }

    try {
      cp.init(apSpec);
    } catch (InvalidParameterSpecException ipse) {
        throw new RuntimeException(strings[26]);
    }
    return (cp);
  }

  /** 
   * null key or incompatable mode
   */
  @Override
  protected void engineInit(int opmode,Key key,
                            java.security.SecureRandom sr)
                            throws InvalidKeyException {
    // This overload has no parameter source, so decryption or unwrap in any mode but ECB is
    // refused. A randomly chosen IV could not match the one used to encrypt.
    if (opmode == Cipher.DECRYPT_MODE
     || opmode==Cipher.UNWRAP_MODE) {
        if (this.modeCode!=MODE_ECB)
          throw new InvalidKeyException(strings[20]);
        this.decrypting = true;
    } else {
        this.decrypting = false;
    }
    if (key == null)
      throw new InvalidKeyException(strings[21]);

    // Re-initialising throws away any buffered partial input and restarts the short-segment
    // padding count at a full block.
    bufferedLength = 0;
    padRemaining = 8;
    if (modeCode==MODE_ECB) {
      modeEngine.init(key);
    } else {
      if (modeCode==MODE_CFB64) {
        // CFB64 always runs with decrypting false, so update and final calls go through encrypt
        // and encryptFinal in both directions, and the decryption lookahead and unpadding steps
        // below are not applied.
        this.decrypting = false;
      }
      byte ivBytes[] = new byte[8];
      // A fresh 8-byte IV is drawn from the caller's SecureRandom, or from a new one when sr is
      // null, and handed to the mode engine.
      java.security.SecureRandom random = (sr!=null? sr: new java.security.SecureRandom());
      random.nextBytes(ivBytes);
      IvParameterSpec ivParam = new IvParameterSpec(ivBytes);
      try {
        modeEngine.init(key,ivParam);
      } catch (InvalidAlgorithmParameterException iape) {
        // can't happen
      }
    }
  }

  /** 
   * invalid key, algspec, or mode incompatability
   */
  @Override
  protected void engineInit(int opmode, Key key,
                     AlgorithmParameterSpec apSpec,
                     java.security.SecureRandom sr)
                         throws InvalidKeyException, InvalidAlgorithmParameterException {
    // Decrypting or unwrapping outside ECB needs apSpec to carry the IV, otherwise this throws
    // InvalidAlgorithmParameterException. Encryption without a spec gets a random IV when sr is
    // given. With neither, the key alone goes to modeEngine.init and the engine decides the IV.
    if (opmode == Cipher.DECRYPT_MODE
    || opmode==Cipher.UNWRAP_MODE) {
        this.decrypting = true;
    } else {
        this.decrypting = false;
    }
    if ((opmode==Cipher.UNWRAP_MODE || opmode==Cipher.DECRYPT_MODE)) {
        if (this.modeCode!=MODE_ECB && apSpec==null)
            throw new InvalidAlgorithmParameterException(strings[20]);
    }
    if (key == null)
      throw new InvalidKeyException(strings[21]);

    bufferedLength = 0;
    padRemaining = 8;
    if (modeCode==MODE_ECB) {
      if (apSpec!=null) {
        modeEngine.init(key,apSpec);
      } else {
        modeEngine.init(key);
      }
    } else {
      if (modeCode==MODE_CFB64) {
        this.decrypting = false;
      }
      if (apSpec!=null) { 
        // Only RC2ParameterSpec and IvParameterSpec are passed on to the mode engine; any other
        // spec type throws.
        if (apSpec instanceof RC2ParameterSpec) {
          modeEngine.init(key,apSpec);
        } else if (apSpec instanceof IvParameterSpec) {
          modeEngine.init(key,apSpec);
        } else {
          throw new InvalidAlgorithmParameterException(strings[22]);
        }
      } else if (sr==null) {
        modeEngine.init(key);
      } else {
        byte ivBytes[] = new byte[8];
        sr.nextBytes(ivBytes);
        IvParameterSpec ivParam = new IvParameterSpec(ivBytes);
        modeEngine.init(key,ivParam);
      }
    }
  }

  /** 
   * An invalid algorithm parameter was found
   */
  @Override
  protected void engineInit(int opmode, Key key,
                     AlgorithmParameters param, 
                     java.security.SecureRandom sr)
                         throws InvalidKeyException, InvalidAlgorithmParameterException {
    // Only an RC2ParameterSpec is taken from param. A null param passes a null spec on, which the
    // spec overload refuses for decryption outside ECB.
    RC2ParameterSpec apspec = null;
    if (param!=null)
      try {
        apspec = param.getParameterSpec(RC2ParameterSpec.class);
      } catch (InvalidParameterSpecException ipse) {
        throw new InvalidAlgorithmParameterException(strings[22]);
      }
    engineInit(opmode,key,apspec,sr);
  }

  @Override
  protected byte[] engineUpdate(byte[] input, int from, int length) {
    //cant do overlap with this call
    byte[] result = null;
    try {
    // The scratch array is sized by engineGetOutputSize, which counts all buffered and new bytes.
    // Update may hold some of those back, so the result is trimmed to the count actually written.
    byte[] b = new byte[engineGetOutputSize(length)];
    int tmplen = engineUpdate(input,from,length,b,0);
    if (tmplen==b.length) {
      result = b;
    } else {
      //must copy it. ICK!!
      result = new byte[tmplen];
      System.arraycopy(b,0,result,0,tmplen);
    }
    } catch (ShortBufferException sbe) {
      // can't happen
    }
    return (result);
  }

  @Override
  protected int engineUpdate(byte[] input, int from, int length,
                    byte[] output,int to)
                        throws ShortBufferException
  {

    //clone the input (if necessary)
    if (input==output && ((from==to) || 
                        (from<to && to<(from+length)) ||
                        (from>to && from<(to+engineGetOutputSize(length)))))
    {
        byte[] t = new byte[input.length];
        System.arraycopy(input,0,t,0,input.length);
        input = t;
    }
    // totLen is the number of bytes that may be processed now. The lookahead bytes are held back
    // for CTS, and a padded decryption keeps one more 8-byte block so that engineDoFinal can strip
    // the padding. Only whole segments are processed. For example, CTS with 0 buffered and 20 new
    // bytes gives totLen 11 and numDone 8, leaving 12 bytes buffered.
    int totLen = bufferedLength + length - lookAhead;
    if (padding!=null && this.decrypting)
        totLen -= 8;
    int numDone = (totLen > 0 ? (totLen - (totLen % blockSize)) : 0);
    if (output==null || output.length-to<numDone)
      throw new ShortBufferException(strings[31] + numDone + strings[32]);

    if (numDone!=0) {
      byte[] tmp = new byte[numDone];
      int fromInput = 0;
      int fromBuffer = 0;
      // Buffered bytes are consumed first, then fresh input. If numDone is smaller than
      // bufferedLength, only part of the buffer is used and nothing is taken from input.
      fromInput = numDone - bufferedLength;
      fromBuffer = bufferedLength;
      if (fromInput<0) {
        fromInput = 0;
        fromBuffer = numDone;
      }
      // gather buffered and new input into tmp
      if (bufferedLength!=0) {
        System.arraycopy(buffer,0,tmp,0,fromBuffer);
      }
      if (fromInput>0) {
        System.arraycopy(input,from,tmp,fromBuffer,fromInput);
      }
      try {
        if (decrypting)
        {
          modeEngine.decrypt(tmp,0,numDone,output,to);
        }
        else
        {
          modeEngine.encrypt(tmp,0,numDone,output,to);
        }
      } catch (IllegalBlockSizeException ibse) {
          // shouldn't happen -- should be in padded form already
      }
      // For short feedback segments, padRemaining counts how many bytes are left before the next
      // 8-byte boundary. With padRemaining 8, processing 3 bytes leaves 5. Processing 10 more
      // bytes then gives 8 - (10 - 5) % 8 = 3.
      if (blockSize!=8) {
          if (numDone<padRemaining) {
              padRemaining -= numDone;
          } else {
              padRemaining = 8 - (numDone-padRemaining)%8;
          }
      }
      length -= fromInput;
      from += fromInput;
      to = to + numDone;
      // Any unused buffered bytes are shifted to the front, and the rest of the input is appended
      // after them for the next call.
      bufferedLength -= fromBuffer;
      if (bufferedLength>0)
        System.arraycopy(buffer,fromBuffer,buffer,0,bufferedLength);
    }
    if (length>0)
      System.arraycopy(input,from,buffer,bufferedLength,length);
    bufferedLength += length;
    return (numDone<0?0:numDone);

  }

  @Override
  protected byte[] engineDoFinal(byte[] input,int from,int length)
                             throws IllegalBlockSizeException, BadPaddingException {
    //same here - not worried about overlapping
    //set the buffer and call the other doFinal       
    byte result[] = null;
    try {
      // The array is sized for the padded or unpadded total. Unpadding can return fewer bytes, in
      // which case the result is copied into an exact-length array.
      byte b[] = new byte[engineGetOutputSize(length)];
      int count = engineDoFinal(input,from,length,b,0);
      if (count < b.length) {
        result = new byte[count];
        if (count!=0)
          System.arraycopy(b,0,result,0,count);
      } else {
        result = b;
      }
    } catch (ShortBufferException sbe) {
      //shouldnt happen
    }
    return (result);
  }

  @Override
  protected int engineDoFinal(byte[] input, int from, int length,
                     byte[] output, int to)
                         throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {

    //clone the input (if necessary)
    if (input==output && ((from==to) ||
                        (from<to && to<(from+length)) ||
                        (from>to && from<(to+engineGetOutputSize(length)))))
    {
        byte[] t = new byte[input.length];
        System.arraycopy(input,0,t,0,input.length);
        input = t;
    }
    // The last stretch of data is the buffered tail plus this input. padDiff is the number of
    // bytes padding must add: padRemaining for short segments, or padLength for 8-byte blocks.
    int totalLength = bufferedLength + length;
    int bytesNeeded = totalLength;
    int padDiff = 0;
    // short feedback segment: pad to the remaining length
    if (blockSize!=8)
    {
      if (totalLength<padRemaining)
      {
        padRemaining -= totalLength;
      }
      else
      {
        padRemaining = 8 - (totalLength-padRemaining)%8;
      }
      padDiff = padRemaining;
    }
    else if (padding!=null)
    {
      padDiff = padding.padLength(totalLength);
    }
    // For short segments, a padded decryption must end exactly on an 8-byte boundary. padRemaining
    // stays 8 for 8-byte blocks, so this check applies only to short segments.
    if (padRemaining > 0 && padRemaining!=8 && padding!=null && decrypting)
    {
      throw new IllegalBlockSizeException(strings[36]);
    }

    if (!decrypting && padding!=null)
      bytesNeeded += padDiff;

    // A padded decryption skips the size check here, because its true length is known only after
    // unpadding; it is checked again before the copy. Every other case needs room for bytesNeeded
    // bytes.
    if (output==null || (output.length-to<bytesNeeded
    && !(decrypting && padding!=null))) {
      throw new ShortBufferException(strings[35] + (output.length-to) + strings[37] + bytesNeeded + strings[33]);
    }

    int realCount = 0;

    // are we padding on encryption?
    if (padding!=null && !decrypting)
    {
      // pad and encrypt directly to output
      byte[] inBuffer = new byte[bytesNeeded];
      if (bufferedLength!=0)
      {
        System.arraycopy(buffer,0,inBuffer,0,bufferedLength);
      }
      if (length!=0)
      {
        System.arraycopy(input,from,inBuffer,bufferedLength,length);
      }
      padding.padWithLen(inBuffer,totalLength,padDiff);
      realCount = processBlocks(inBuffer,0,output,to,bytesNeeded);
    }
    else
    {
      // "fast path" if no padding is necessary
      //process (thru buffer) into temp buffer
      //then unpad, and copy temp to output.
      //
      byte[] outBuffer = output;
      int outStart = to;
      if (padding!=null)
      {
        //if we pad ourselves, we need to decrypt 
        //into the array and then unpad, the copy to output
        outBuffer = new byte[totalLength];
        outStart = 0;
      }
      // With nothing buffered, the input is processed in place, so no joined copy is needed.
      if (bufferedLength==0)
      {
        realCount = processBlocks(input,from,outBuffer,outStart,length);
      }
      else
      {
        byte[] inBuffer = new byte[totalLength];
        System.arraycopy(buffer,0,inBuffer,0,bufferedLength);
        if (length!=0)
          System.arraycopy(input,from,inBuffer,bufferedLength,length);
        realCount = processBlocks(inBuffer,0,outBuffer,outStart,totalLength);
      }
      if (decrypting && padding!=null) {

        int validLength;
        // unpad returns the count of data bytes, or a negative value when the padding is
        // malformed, which becomes BadPaddingException. Only the data bytes are then copied from
        // the scratch array into output.
        if ((validLength=padding.unpad(outBuffer,0,realCount)) < 0)
        {
          throw new BadPaddingException(strings[34]);
        }
        realCount = validLength;
        //throw it -> output is too short
        if (output.length-to < realCount)
        {
          throw new ShortBufferException(strings[35] + (output.length-to) + strings[37] + realCount + strings[33]);
        }
        
        for (int i = 0; i < realCount; i++)
        {
          output[to+i] = outBuffer[i];
        }
      }
    }

    //reset and return answer
    bufferedLength = 0;
    // Every doFinal clears the buffer and the short-segment count. For every mode but ECB it also
    // calls reset on the mode engine, so the next message starts from a clean state.
    padRemaining = 8;
    if (modeCode!=MODE_ECB) {
      ((FeedbackCipher)modeEngine).reset();
    }

    return (realCount);
  }

  private int processBlocks(byte[] in, int from, byte[] out, int to, int length)
                    throws IllegalBlockSizeException {

    if (in==null || length==0)
    {
      return(0);
    }
    else if ((modeCode==MODE_OFB) || (modeCode==MODE_CFB) ||
             (modeCode==MODE_CTS) || 
             (modeCode==MODE_CFB64) || length % blockSize == 0) 
    {
      if (decrypting) {
        modeEngine.decryptFinal(in,from,length,out,to);
      } else {
        modeEngine.encryptFinal(in,from,length,out,to);
      }
    } else {
      if (padding!=null) {
        throw new IllegalBlockSizeException(strings[25] + blockSize + strings[24]);
      } else {
        throw new IllegalBlockSizeException(strings[23] + blockSize + strings[24]);
      }
    }
    return (length);
  }

  /** 
   * returns the key size in bits, taken from the encoded key length
   */
  @Override
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
      // Counts the key size from its encoded bytes, so a 16-byte key reports 128 bits.
      return(key.getEncoded().length*8);
  }

  @Override
  protected byte[] engineWrap(Key key)
                  throws IllegalBlockSizeException, InvalidKeyException {
    byte[] b = null;
    try {
      byte[] encodedKey = key.getEncoded();
      if ((encodedKey==null) || (encodedKey.length==0)) 
        throw new InvalidKeyException(strings[30]);
      b = engineDoFinal(encodedKey,0,encodedKey.length);
    } catch (BadPaddingException bpe) {
      // can't happen (I hope)
    }
    return (b);
  }

  @Override
  protected Key engineUnwrap(byte[] input, String algorithmName, int whichType)
                     throws InvalidKeyException, NoSuchAlgorithmException {
    Key k = null;
    byte[] unwrappedBytes = null;
    try {
    unwrappedBytes = engineDoFinal(input,0,input.length);
    } catch (BadPaddingException bpe) {
      // not valid
      throw new InvalidKeyException();
    } catch (IllegalBlockSizeException ibse) {
      // shouldn't happen (I hope)
      throw new InvalidKeyException();
    }
    switch (whichType) {
    case Cipher.PUBLIC_KEY:
      k = ConstructKeys.generatePublicKey(unwrappedBytes,algorithmName);
      break;
    case Cipher.PRIVATE_KEY:
      k = ConstructKeys.generatePrivateKey(unwrappedBytes,algorithmName);
      break;
    case Cipher.SECRET_KEY:
      k = ConstructKeys.createSecretKey(unwrappedBytes,algorithmName);
      break;
    default:
      break;
    }
    return (k);
  }


}
