package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class ELGamalCipher extends CipherSpi
{

    private byte[] firstPart;
    private DHKeyExchange encryptor;
    private RsaBlinder decryptor;
    private byte buffer[];
    private int blockSize;
    private int mode;
    private static Debug debug;
    private static String debugClass;
    private int padding;
    private java.security.SecureRandom random;
    private boolean debugEnabled;
    private static final String strings[];

    public ELGamalCipher()
    {
        firstPart = null;
        buffer = new byte[0];
        blockSize = 0;

        padding = 0;
        random = null;
        debugEnabled = false;
    }

    protected void engineInit(int i, Key key, AlgorithmParameters algorithmparameters, SecureRandom securerandom)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if(debug != null && debugEnabled)
        {
            Object aobj[] = {
                Integer.valueOf(i), key, algorithmparameters, securerandom
            };
            debug.entry(16384L, debugClass, strings[7], aobj);
            debug.text(16384L, debugClass, strings[7], strings[29]);
            debug.exit(16384L, debugClass, strings[7]);
        }
        throw new RuntimeException(strings[29]);
    }

    protected void engineInit(int i, Key key, AlgorithmParameterSpec algorithmparameterspec, SecureRandom securerandom)
    {
        if(debug != null && debugEnabled)
        {
            Object aobj[] = {
                Integer.valueOf(i), key, algorithmparameterspec, securerandom
            };
            debug.entry(16384L, debugClass, strings[7], aobj);
            debug.text(16384L, debugClass, strings[7], strings[6]);
            debug.exit(16384L, debugClass, strings[7]);
        }
        throw new RuntimeException(strings[6]);
    }

    protected void engineInit(int i, Key key, SecureRandom securerandom)
        throws InvalidKeyException
    {
        if(debug != null && debugEnabled)
        {
            Object aobj[] = {
                Integer.valueOf(i), key, securerandom
            };
            debug.entry(16384L, debugClass, strings[7], aobj);
        }
        if(key == null)
        {
            if(debug != null && debugEnabled)
            {
                debug.text(16384L, debugClass, strings[7], strings[18]);
                debug.exit(16384L, debugClass, strings[7]);
            }
            throw new InvalidKeyException(strings[18]);
        }
        firstPart = null;
        encryptor = null;
        decryptor = null;
        buffer = new byte[0];
        blockSize = 0;
        mode = i;
        random = securerandom;
        if(mode == 1)
        {
            if(!(key instanceof javax.crypto.interfaces.DHPublicKey))
            {
                if(debug != null && debugEnabled)
                {
                    debug.text(16384L, debugClass, strings[7], strings[19]);
                    debug.exit(16384L, debugClass, strings[7]);
                }
                throw new InvalidKeyException(strings[19]);
            }
            javax.crypto.interfaces.DHPublicKey dhpublickey = (javax.crypto.interfaces.DHPublicKey)key;
            BigInteger biginteger = dhpublickey.getParams().getP();
            blockSize = BigIntUtil.toUnsignedBytes(biginteger).length;
            if((blockSize < 128) || (blockSize > 512) || ((blockSize % 8) != 0))
                throw new InvalidKeyException(strings[21] + blockSize + strings[22]);
            encryptor = new DHKeyExchange(dhpublickey.getY(), biginteger, dhpublickey.getParams().getG(), blockSize, random);
        } else
        {
            if(!(key instanceof javax.crypto.interfaces.DHPrivateKey))
            {
                if(debug != null && debugEnabled)
                {
                    debug.text(16384L, debugClass, strings[7], strings[20]);
                    debug.exit(16384L, debugClass, strings[7]);
                }
                throw new InvalidKeyException(strings[20]);
            }
            javax.crypto.interfaces.DHPrivateKey dhprivatekey = (javax.crypto.interfaces.DHPrivateKey)key;
            BigInteger biginteger1 = dhprivatekey.getParams().getP();
            blockSize = BigIntUtil.toUnsignedBytes(biginteger1).length;
            if((blockSize < 128) || (blockSize > 512) || ((blockSize % 8) != 0))
                throw new InvalidKeyException(strings[21] + blockSize + strings[22]);
            decryptor = new RsaBlinder(dhprivatekey.getX(), biginteger1);
        }
        if(debug != null && debugEnabled)
            debug.exit(16384L, debugClass, strings[7]);
    }

    protected AlgorithmParameters engineGetParameters()
    {
        if(debug != null && debugEnabled)
        {
            debug.entry(16384L, debugClass, strings[23]);
            debug.exit(16384L, debugClass, strings[23], null);
        }
        return null;
    }

    protected byte[] engineGetIV()
    {
        if(debug != null && debugEnabled)
        {
            debug.entry(16384L, debugClass, strings[5]);
            debug.text(16384L, debugClass, strings[5], strings[4]);
            debug.exit(16384L, debugClass, strings[5]);
        }
        throw new RuntimeException(strings[4]);
    }

    protected int engineGetOutputSize(int i)
    {
        if(debug != null && debugEnabled)
        {
            Object aobj[] = {
                Integer.valueOf(i)
            };
            debug.entry(16384L, debugClass, strings[33], aobj);
        }
        if((encryptor == null) && (decryptor == null))
        {
            if(debug != null && debugEnabled)
            {
                debug.text(16384L, debugClass, strings[33], strings[24]);
                debug.exit(16384L, debugClass, strings[33]);
            }
            throw new IllegalStateException(strings[24]);
        }
        if((i + buffer.length) > (blockSize - 10))
        {
            int j = (blockSize * 2) + (((i + buffer.length) / (blockSize - 10)) * blockSize);
            if(debug != null && debugEnabled)
                debug.exit(16384L, debugClass, strings[33], Integer.valueOf(j));
            return j;
        } else
        {
            int k = blockSize * 2;
            if(debug != null && debugEnabled)
                debug.exit(16384L, debugClass, strings[33], Integer.valueOf(k));
            return k;
        }
    }

    protected int engineGetBlockSize()
    {
        if(debug != null && debugEnabled)
        {
            debug.entry(16384L, debugClass, strings[28]);
            debug.exit(16384L, debugClass, strings[28], Integer.valueOf(blockSize));
        }
        return blockSize;
    }

    protected void engineSetPadding(String s)
        throws NoSuchPaddingException
    {
        if(debug != null && debugEnabled)
        {
            Object aobj[] = {
                s
            };
            debug.entry(16384L, debugClass, strings[31], aobj);
            debug.exit(16384L, debugClass, strings[31], s);
        }
        if(s.equalsIgnoreCase(strings[32]))
        {
            padding = 0;
            return;
        }
        NoSuchPaddingException nosuchpaddingexception = new NoSuchPaddingException(strings[30] + s + strings[10]);
        if(debug != null && debugEnabled)
        {
            debug.text(16384L, debugClass, strings[31], strings[30] + s + strings[10]);
            debug.exception(16384L, debugClass, strings[31], nosuchpaddingexception);
            debug.exit(16384L, debugClass, strings[31]);
        }
        throw nosuchpaddingexception;
    }

    protected void engineSetMode(String s)
        throws NoSuchAlgorithmException
    {
        if(debug != null && debugEnabled)
        {
            Object aobj[] = {
                s
            };
            debug.entry(16384L, debugClass, strings[9], aobj);
        }
        if(s != null && (s.equals(" ") || s.equals("") || s.equals(strings[8])))
        {
            if(debug != null && debugEnabled)
                debug.exit(16384L, debugClass, strings[9]);
            return;
        }
        if(s != null)
        {
            NoSuchAlgorithmException nosuchalgorithmexception = new NoSuchAlgorithmException(strings[11] + s + strings[10]);
            if(debug != null && debugEnabled)
            {
                debug.text(16384L, debugClass, strings[9], strings[11] + s + strings[10]);
                debug.exception(16384L, debugClass, strings[9], nosuchalgorithmexception);
                debug.exit(16384L, debugClass, strings[9]);
            }
            throw nosuchalgorithmexception;
        } else
        {
            return;
        }
    }

    protected int engineUpdate(byte abyte0[], int i, int j, byte abyte1[], int k)
        throws ShortBufferException
    {
        if(debug != null && debugEnabled)
        {
            Object aobj[] = {
                abyte0, Integer.valueOf(i), Integer.valueOf(j), abyte1, Integer.valueOf(k)
            };
            debug.entry(16384L, debugClass, strings[12], aobj);
        }
        byte abyte2[] = engineUpdate(abyte0, i, j);
        if(abyte2 == null || abyte2.length == 0)
        {
            return 0;
        } else
        {
            if(abyte2.length > abyte1.length - k)
            {
                if(debug != null && debugEnabled)
                {
                    debug.text(16384L, debugClass, strings[12], strings[1] + (abyte1.length - k) + strings[0] + abyte2.length);
                    debug.exit(16384L, debugClass, strings[12]);
                }
                throw new ShortBufferException(strings[1] + (abyte1.length - k) + strings[0] + abyte2.length + strings[3]);
            }
            System.arraycopy(abyte2, 0, abyte1, k, abyte2.length);
            if(debug != null && debugEnabled)
                debug.exit(16384L, debugClass, strings[12], Integer.valueOf(abyte2.length));
            return abyte2.length;
        }
    }

    protected byte[] engineUpdate(byte abyte0[], int i, int j)
    {
        if(debug != null && debugEnabled)
        {
            Object aobj[] = {
                abyte0, Integer.valueOf(i), Integer.valueOf(j)
            };
            debug.entry(16384L, debugClass, strings[12], aobj);
        }
        if((encryptor == null) && (decryptor == null))
        {
            if(debug != null && debugEnabled)
            {
                debug.text(16384L, debugClass, strings[12], strings[24]);
                debug.exit(16384L, debugClass, strings[12]);
            }
            throw new IllegalStateException(strings[24]);
        }
        byte abyte1[] = BigIntUtil.copyBytes(abyte0, i, j);
        byte abyte2[] = cryptBlocks(abyte1);
        if(debug != null && debugEnabled)
            debug.exit(16384L, debugClass, strings[12]);
        return abyte2;
    }

    protected int engineDoFinal(byte abyte0[], int i, int j, byte abyte1[], int k)
        throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
    {
        if(debug != null && debugEnabled)
        {
            Object aobj[] = {
                abyte0, Integer.valueOf(i), Integer.valueOf(j), abyte1, Integer.valueOf(k)
            };
            debug.entry(16384L, debugClass, strings[2], aobj);
        }
        byte abyte2[] = engineDoFinal(abyte0, i, j);
        if(abyte2.length > abyte1.length - k)
        {
            if(debug != null && debugEnabled)
            {
                debug.text(16384L, debugClass, strings[2], strings[1] + (abyte1.length - k) + strings[0] + abyte2.length);
                debug.exit(16384L, debugClass, strings[2]);
            }
            throw new ShortBufferException(strings[1] + (abyte1.length - k) + strings[0] + abyte2.length + strings[3]);
        } else
        {
            System.arraycopy(abyte2, 0, abyte1, k, abyte2.length);
            if(debug != null && debugEnabled)
                debug.exit(16384L, debugClass, strings[2], Integer.valueOf(abyte2.length));
            return abyte2.length;
        }
    }

    protected byte[] engineDoFinal(byte abyte0[], int i, int j)
        throws IllegalBlockSizeException, BadPaddingException
    {
        if(debug != null && debugEnabled)
        {
            Object aobj[] = {
                abyte0, Integer.valueOf(i), Integer.valueOf(j)
            };
            debug.entry(16384L, debugClass, strings[2], aobj);
        }
        if((encryptor == null) && (decryptor == null))
        {
            if(debug != null && debugEnabled)
            {
                debug.text(16384L, debugClass, strings[2], strings[24]);
                debug.exit(16384L, debugClass, strings[2]);
            }
            throw new IllegalStateException(strings[24]);
        }
        if(abyte0 != null)
        {
            byte abyte1[] = engineUpdate(abyte0, i, j);
            byte abyte2[] = finishOutput();
            firstPart = null;
            encryptor = null;
            decryptor = null;
            buffer = new byte[0];
            blockSize = 0;
            if(debug != null && debugEnabled)
                debug.exit(16384L, debugClass, strings[2]);
            return BigIntUtil.concat(abyte1, abyte2);
        } else
        {
            byte abyte3[] = finishOutput();
            firstPart = null;
            encryptor = null;
            decryptor = null;
            buffer = new byte[0];
            blockSize = 0;
            if(debug != null && debugEnabled)
                debug.exit(16384L, debugClass, strings[2]);
            return abyte3;
        }
    }

    private byte[] cryptBlocks(byte abyte0[])
    {
        if(debug != null && debugEnabled)
        {
            Object aobj[] = {
                abyte0
            };
            debug.entry(16384L, debugClass, strings[13], aobj);
        }
        byte abyte1[] = new byte[0];
        byte abyte2[] = new byte[0];
        byte abyte3[] = new byte[0];
        byte abyte4[] = {
            0
        };
        try
        {
            if(random == null)
            {
                java.security.SecureRandom securerandom = java.security.SecureRandom.getInstance(strings[17], strings[15]);
                random = securerandom;
            }
        }
        catch(Exception exception)
        {
            if(debug != null && debugEnabled)
            {
                debug.exit(16384L, debugClass, strings[13]);
                debug.exception(16384L, debugClass, strings[13], exception);
            }
        }
        buffer = BigIntUtil.concat(buffer, abyte0);
        if(mode == 1)
        {
            if(firstPart == null)
            {
                firstPart = encryptor.calculateA();
                int k = 0;
                while(firstPart.length != blockSize) 
                {
                    if(debug != null && debugEnabled)
                    {
                        debug.text(16384L, debugClass, strings[13], strings[14] + k++);
                    }
                    firstPart = encryptor.calculateA();
                }
                abyte1 = BigIntUtil.concat(abyte1, firstPart);
            }
            if(debug != null && debugEnabled)
                debug.text(16384L, debugClass, strings[13], strings[16]);
            while(buffer.length > blockSize - 10) 
            {
                // Block layout: 0x00 0x02, seven non-zero random bytes, 0x00, then data.
                byte abyte6[] = new byte[blockSize];
                int l = 0;
                abyte6[l++] = 0;
                abyte6[l++] = 2;
                for(; l < 9; l++)
                {
                    for(random.nextBytes(abyte4);abyte4[0] == 0; random.nextBytes(abyte4));
                    abyte6[l] = abyte4[0];
                }

                abyte6[l++] = 0;
                int j = 0;
                for(; l < blockSize; l++)
                {
                    abyte6[l] = buffer[j];
                    j++;
                }

                abyte1 = BigIntUtil.concat(abyte1, encryptor.encrypt(abyte6));
                buffer = BigIntUtil.copyBytes(buffer, j, buffer.length - j);
            }
            if(debug != null && debugEnabled)
                debug.exit(16384L, debugClass, strings[13]);
            return abyte1;
        }
        for(; buffer.length > blockSize; buffer = BigIntUtil.copyBytes(buffer, blockSize, buffer.length - blockSize))
            if(firstPart == null)
            {
                firstPart = BigIntUtil.copyBytes(buffer, 0, blockSize);
                decryptor.setA(firstPart);
            } else
            {
                byte abyte5[] = BigIntUtil.copyBytes(buffer, 0, blockSize);
                byte abyte7[] = decryptor.decrypt(abyte5);
                // Skip the padding up to and including its 0x00 separator.
                int i = 2;
                for(; i < blockSize; i++)
                    if(abyte7[i] == 0)
                        break;

                i++;
                abyte2 = BigIntUtil.concat(abyte2, BigIntUtil.copyBytes(abyte7, i, blockSize - i));
            }

        if(debug != null && debugEnabled)
            debug.exit(16384L, debugClass, strings[13]);
        return abyte2;
    }

    private byte[] finishOutput()
        throws IllegalBlockSizeException
    {
        if(debug != null && debugEnabled)
            debug.entry(16384L, debugClass, strings[25]);
        try
        {
            if(random == null)
            {
                java.security.SecureRandom securerandom = java.security.SecureRandom.getInstance(strings[17], strings[15]);
                random = securerandom;
            }
        }
        catch(Exception exception)
        {
            if(debug != null && debugEnabled)
            {
                debug.exit(16384L, debugClass, strings[25]);
                debug.exception(16384L, debugClass, strings[25], exception);
            }
        }
        if(firstPart == null && buffer.length == 0)
        {
            if(debug != null && debugEnabled)
            {
                debug.text(16384L, debugClass, strings[25], strings[27]);
                debug.exit(16384L, debugClass, strings[25]);
            }
            return new byte[0];
        }
        byte abyte0[] = {
            0
        };
        byte abyte1[] = new byte[blockSize];
        if(mode == 1)
        {
            int i = 0;
            abyte1[i++] = 0;
            abyte1[i++] = 2;
            for(; i < (blockSize - buffer.length) - 1; i++)
            {
                for(random.nextBytes(abyte0);abyte0[0] == 0; random.nextBytes(abyte0));
                abyte1[i] = abyte0[0];
            }

            abyte1[i++] = 0;
            int l = 0;
            for(; i < blockSize; i++)
            {
                abyte1[i] = buffer[l];
                l++;
            }

            buffer = new byte[0];
            byte abyte4[] = encryptor.encrypt(abyte1);
            if(debug != null && debugEnabled)
                debug.exit(16384L, debugClass, strings[25]);
            return abyte4;
        }
        if(firstPart == null)
        {
            if(buffer.length < blockSize)
            {
                if(debug != null && debugEnabled)
                {
                    debug.text(16384L, debugClass, strings[25], strings[26]);
                    debug.exit(16384L, debugClass, strings[25]);
                }
                throw new RuntimeException(strings[26]);
            }
            firstPart = BigIntUtil.copyBytes(buffer, 0, blockSize);
            decryptor.setA(firstPart);
            buffer = BigIntUtil.copyBytes(buffer, blockSize, buffer.length - blockSize);
        }
        byte abyte2[] = BigIntUtil.copyBytes(buffer, 0, buffer.length);
        byte abyte3[] = decryptor.decrypt(abyte2);
        if(abyte3.length <= 2)
        {
            if(debug != null && debugEnabled)
            {
                debug.text(16384L, debugClass, strings[25], strings[26]);
                debug.exit(16384L, debugClass, strings[25]);
            }
            throw new RuntimeException(strings[26]);
        }
        int j = 2;
        for(; j < blockSize; j++)
            if(abyte3[j] == 0)
                break;

        j++;
        buffer = new byte[0];
        if(blockSize < j)
        {
            if(debug != null && debugEnabled)
            {
                debug.text(16384L, debugClass, strings[25], strings[26]);
                debug.exit(16384L, debugClass, strings[25]);
            }
            throw new RuntimeException(strings[26]);
        }
        byte abyte5[] = BigIntUtil.copyBytes(abyte3, j, blockSize - j);
        if(debug != null && debugEnabled)
            debug.exit(16384L, debugClass, strings[25]);
        return abyte5;
    }

    private static char[] prepareChars(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length < 2)
        {
            ac[0] ^= '\r';
        }
        return ac;
    }

    private static String decodeStrings(char ac[])
    {
        for(int i = 0; i < ac.length; i++)
        {
            char c = '\r';
            switch(i % 5)
            {
            case 0: // '\0'
                c = '(';
                break;

            case 1: // '\001'
                c = 'I';
                break;

            case 2: // '\002'
                c = 'W';
                break;

            case 3: // '\003'
                c = '?';
                break;

            case 4: // '\004'
            default:
                c = '\r';
                break;
            }
            ac[i] ^= c;
        }

        return new String(ac).intern();
    }

    // Decodes the string table, then the debug settings.
    static 
    {
        String as[] = new String[34];
        String as1[] = as;
        int l = 0;
        String s = "";
        byte byte0 = -1;
label0:
        do
        {
            String s1 = decodeStrings(prepareChars(s));
            switch(byte0)
            {
            default:
                as1[l] = s1;
                as1 = as;
                l = 1;
                s = "";
                byte0 = 0;
                break;

            case 0:
                as1[l] = s1;
                as1 = as;
                l = 2;
                s = "";
                byte0 = 1;
                break;

            case 1:
                as1[l] = s1;
                as1 = as;
                l = 3;
                s = "";
                byte0 = 2;
                break;

            case 2:
                as1[l] = s1;
                as1 = as;
                l = 4;
                s = "";
                byte0 = 3;
                break;

            case 3:
                as1[l] = s1;
                as1 = as;
                l = 5;
                s = "";
                byte0 = 4;
                break;

            case 4:
                as1[l] = s1;
                as1 = as;
                l = 6;
                s = "";
                byte0 = 5;
                break;

            case 5:
                as1[l] = s1;
                as1 = as;
                l = 7;
                s = "";
                byte0 = 6;
                break;

            case 6:
                as1[l] = s1;
                as1 = as;
                l = 8;
                s = "";
                byte0 = 7;
                break;

            case 7:
                as1[l] = s1;
                as1 = as;
                l = 9;
                s = "";
                byte0 = 8;
                break;

            case 8:
                as1[l] = s1;
                as1 = as;
                l = 10;
                s = "";
                byte0 = 9;
                break;

            case 9:
                as1[l] = s1;
                as1 = as;
                l = 11;
                s = "";
                byte0 = 10;
                break;

            case 10:
                as1[l] = s1;
                as1 = as;
                l = 12;
                s = "";
                byte0 = 11;
                break;

            case 11:
                as1[l] = s1;
                as1 = as;
                l = 13;
                s = "";
                byte0 = 12;
                break;

            case 12:
                as1[l] = s1;
                as1 = as;
                l = 14;
                s = "";
                byte0 = 13;
                break;

            case 13:
                as1[l] = s1;
                as1 = as;
                l = 15;
                s = "";
                byte0 = 14;
                break;

            case 14:
                as1[l] = s1;
                as1 = as;
                l = 16;
                s = "";
                byte0 = 15;
                break;

            case 15:
                as1[l] = s1;
                as1 = as;
                l = 17;
                s = "";
                byte0 = 16;
                break;

            case 16:
                as1[l] = s1;
                as1 = as;
                l = 18;
                s = "";
                byte0 = 17;
                break;

            case 17:
                as1[l] = s1;
                as1 = as;
                l = 19;
                s = "";
                byte0 = 18;
                break;

            case 18:
                as1[l] = s1;
                as1 = as;
                l = 20;
                s = "";
                byte0 = 19;
                break;

            case 19:
                as1[l] = s1;
                as1 = as;
                l = 21;
                s = "";
                byte0 = 20;
                break;

            case 20:
                as1[l] = s1;
                as1 = as;
                l = 22;
                s = "";
                byte0 = 21;
                break;

            case 21:
                as1[l] = s1;
                as1 = as;
                l = 23;
                s = "";
                byte0 = 22;
                break;

            case 22:
                as1[l] = s1;
                as1 = as;
                l = 24;
                s = "";
                byte0 = 23;
                break;

            case 23:
                as1[l] = s1;
                as1 = as;
                l = 25;
                s = "";
                byte0 = 24;
                break;

            case 24:
                as1[l] = s1;
                as1 = as;
                l = 26;
                s = "";
                byte0 = 25;
                break;

            case 25:
                as1[l] = s1;
                as1 = as;
                l = 27;
                s = "";
                byte0 = 26;
                break;

            case 26:
                as1[l] = s1;
                as1 = as;
                l = 28;
                s = "";
                byte0 = 27;
                break;

            case 27:
                as1[l] = s1;
                as1 = as;
                l = 29;
                s = "";
                byte0 = 28;
                break;

            case 28:
                as1[l] = s1;
                as1 = as;
                l = 30;
                s = "";
                byte0 = 29;
                break;

            case 29:
                as1[l] = s1;
                as1 = as;
                l = 31;
                s = "";
                byte0 = 30;
                break;

            case 30:
                as1[l] = s1;
                as1 = as;
                l = 32;
                s = "";
                byte0 = 31;
                break;

            case 31:
                as1[l] = s1;
                as1 = as;
                l = 33;
                s = "";
                byte0 = 32;
                break;

            case 32:
                as1[l] = s1;
                strings = as;
                String s2 = "";
                byte byte1 = -1;
                do
                {
                    String s3 = decodeStrings(prepareChars(s2));
                    switch(byte1)
                    {
                    case 0:
                        debugClass = s3;
                        break label0;

                    default:
                        debug = Debug.getInstance(s3);
                        s2 = "";
                        byte1 = 0;
                        break;
                    }
                } while(true);
            }
        } while(true);
    }
}
