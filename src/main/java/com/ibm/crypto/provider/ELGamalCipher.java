/*
 * Encrypts with a Diffie-Hellman public key and decrypts with the matching private key, one block
 * at a time, where the block length is the byte length of the modulus p. engineInit checks the
 * key, sets blockSize and resets state. engineUpdate and engineDoFinal feed bytes into
 * cryptBlocks, which keeps unprocessed bytes in buffer and emits only whole blocks; finishOutput
 * then pads or unpads the last block. Ciphertext is one leading block (firstPart) followed by data
 * blocks, each laid out as 0x00 0x02, non-zero random filler, a 0x00 separator and the data.
 * engineDoFinal clears the keyed state, so engineInit must run again before the next message.
 * Messages and names come from a string table built once in the static initializer.
 */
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
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Instances hold per-message state, so one instance handles one message at a time, from engineInit
 * to engineDoFinal.
 */
public final class ELGamalCipher extends CipherSpi
{

    /**
     * Leading ciphertext block. In encrypt mode it is the value from encryptor.calculateA, emitted
     * once before any data block; in decrypt mode it is the first blockSize bytes received, handed
     * to decryptor.setA. Null means it has not yet been emitted or received.
     */
    private byte[] firstPart;
    /**
     * Set only for ENCRYPT_MODE. When both this and decryptor are null, the cipher has not been
     * initialized or engineDoFinal has reset it, and update, doFinal and getOutputSize throw
     * IllegalStateException.
     */
    private DHKeyExchange encryptor;
    /**
     * Set only on the non-encrypt path, built from the private key's x and p.
     */
    private RsaBlinder decryptor;
    /**
     * Input received but not yet turned into a whole block; reset to an empty array by init and
     * doFinal rather than set to null.
     */
    private byte buffer[];
    /**
     * Byte length of p, accepted only from 128 to 512 in steps of 8; zero before init and after
     * doFinal. Each encrypt block carries blockSize - 10 data bytes.
     */
    private int blockSize;
    /**
     * The opmode given to engineInit; ENCRYPT_MODE selects the encrypt path and any other value
     * selects the decrypt path. It is kept across doFinal.
     */
    private int mode;
    /**
     * Logging sink and its class name, both set once by the static initializer from decoded
     * strings.
     */
    private static Debug debug;
    private static String debugClass;
    /**
     * Only ever assigned 0; engineSetPadding accepts a single padding name.
     */
    private int padding;
    /**
     * Source of filler bytes: the one passed to engineInit or, when that is null, one looked up by
     * name in cryptBlocks or finishOutput.
     */
    private SecureRandom random;
    /**
     * Gates every logging call, together with debug being non-null.
     */
    private boolean debugEnabled;
    /**
     * Table of 34 messages and names, read by index throughout the class and filled by the static
     * initializer.
     */
    private static final String strings[];

    /**
     * Starts uninitialized: encryptor and decryptor are null, so data calls throw until
     * engineInit(int, Key, SecureRandom) succeeds.
     */
    public ELGamalCipher()
    {
        firstPart = null;
        buffer = new byte[0];
        blockSize = 0;

        padding = 0;
        random = null;
        debugEnabled = false;
    }

    /**
     * Always throws RuntimeException; an AlgorithmParameters object is not accepted, and only the
     * key-and-random form initializes the cipher.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if(debug != null && debugEnabled)
        {
            Object args[] = {
                Integer.valueOf(opmode), key, params, random
            };
            debug.entry(16384L, debugClass, strings[7], args);
            debug.text(16384L, debugClass, strings[7], strings[29]);
            debug.exit(16384L, debugClass, strings[7]);
        }
        throw new RuntimeException(strings[29]);
    }

    /**
     * Also always throws RuntimeException, even when params is null, so callers must use the
     * three-argument init.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    {
        if(debug != null && debugEnabled)
        {
            Object args[] = {
                Integer.valueOf(opmode), key, params, random
            };
            debug.entry(16384L, debugClass, strings[7], args);
            debug.text(16384L, debugClass, strings[7], strings[6]);
            debug.exit(16384L, debugClass, strings[7]);
        }
        throw new RuntimeException(strings[6]);
    }

    /**
     * Sets up one message in this order: rejects a null key, clears all per-message state, checks
     * the key type against the mode, derives blockSize from p and checks it, then builds either
     * the encryptor or the decryptor.
     */
    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException
    {
        if(debug != null && debugEnabled)
        {
            Object args[] = {
                Integer.valueOf(opmode), key, random
            };
            debug.entry(16384L, debugClass, strings[7], args);
        }
        // The null check runs before any field is touched, so this failure leaves the previous
        // state in place.
        if(key == null)
        {
            if(debug != null && debugEnabled)
            {
                debug.text(16384L, debugClass, strings[7], strings[18]);
                debug.exit(16384L, debugClass, strings[7]);
            }
            throw new InvalidKeyException(strings[18]);
        }
        // The reset happens before the type and size checks, so a key rejected for type or size
        // still leaves encryptor and decryptor null and the cipher unusable until a later init
        // succeeds.
        firstPart = null;
        encryptor = null;
        decryptor = null;
        buffer = new byte[0];
        blockSize = 0;
        mode = opmode;
        this.random = random;
        // Only ENCRYPT_MODE takes the public-key path; DECRYPT_MODE and any other opmode require a
        // private key.
        if(mode == Cipher.ENCRYPT_MODE)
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
            javax.crypto.interfaces.DHPublicKey publicKey = (javax.crypto.interfaces.DHPublicKey)key;
            BigInteger p = publicKey.getParams().getP();
            // Every block, including the leading one, has this length, taken from the encoding
            // that BigIntUtil.toUnsignedBytes gives for p.
            blockSize = BigIntUtil.toUnsignedBytes(p).length;
            // For example 256 passes, while 100 fails the lower bound and 260 fails the step test
            // because 260 % 8 = 4.
            if((blockSize < 128) || (blockSize > 512) || ((blockSize % 8) != 0))
                throw new InvalidKeyException(strings[21] + blockSize + strings[22]);
            // The random passed here is the caller's, which may be null at this point.
            encryptor = new DHKeyExchange(publicKey.getY(), p, publicKey.getParams().getG(), blockSize, random);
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
            javax.crypto.interfaces.DHPrivateKey privateKey = (javax.crypto.interfaces.DHPrivateKey)key;
            BigInteger p = privateKey.getParams().getP();
            blockSize = BigIntUtil.toUnsignedBytes(p).length;
            if((blockSize < 128) || (blockSize > 512) || ((blockSize % 8) != 0))
                throw new InvalidKeyException(strings[21] + blockSize + strings[22]);
            // Decryption needs only the private exponent x and the modulus p.
            decryptor = new RsaBlinder(privateKey.getX(), p);
        }
        if(debug != null && debugEnabled)
            debug.exit(16384L, debugClass, strings[7]);
    }

    /**
     * Returns null because the cipher holds no parameters to export.
     */
    protected AlgorithmParameters engineGetParameters()
    {
        if(debug != null && debugEnabled)
        {
            debug.entry(16384L, debugClass, strings[23]);
            debug.exit(16384L, debugClass, strings[23], null);
        }
        return null;
    }

    /**
     * Always throws, because the cipher uses no IV.
     */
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

    /**
     * Estimates from the bytes already buffered plus inputLen, using the encrypt layout of
     * blockSize - 10 data bytes per block. The same formula is applied in decrypt mode.
     */
    protected int engineGetOutputSize(int inputLen)
    {
        if(debug != null && debugEnabled)
        {
            Object args[] = {
                Integer.valueOf(inputLen)
            };
            debug.entry(16384L, debugClass, strings[33], args);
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
        if((inputLen + buffer.length) > (blockSize - 10))
        {
            // Example with blockSize 128, so 118 data bytes per block: 300 pending bytes give 300
            // / 118 = 2, and 2*128 + 2*128 = 512. That equals one leading block, two full blocks
            // and the final padded block.
            int outputSize = (blockSize * 2) + (((inputLen + buffer.length) / (blockSize - 10)) * blockSize);
            if(debug != null && debugEnabled)
                debug.exit(16384L, debugClass, strings[33], Integer.valueOf(outputSize));
            return outputSize;
        } else
        {
            // Up to blockSize - 10 bytes fit in the single final block, so the size covers two
            // blocks, the leading one and that one. For example, 118 bytes with blockSize 128 give
            // 256.
            int outputSize = blockSize * 2;
            if(debug != null && debugEnabled)
                debug.exit(16384L, debugClass, strings[33], Integer.valueOf(outputSize));
            return outputSize;
        }
    }

    /**
     * Zero until engineInit succeeds, and zero again after engineDoFinal.
     */
    protected int engineGetBlockSize()
    {
        if(debug != null && debugEnabled)
        {
            debug.entry(16384L, debugClass, strings[28]);
            debug.exit(16384L, debugClass, strings[28], Integer.valueOf(blockSize));
        }
        return blockSize;
    }

    /**
     * Accepts only the name at strings[32], ignoring case, and leaves padding at 0. Any other name
     * throws NoSuchPaddingException, and a null name throws NullPointerException from
     * equalsIgnoreCase.
     */
    protected void engineSetPadding(String paddingName)
        throws NoSuchPaddingException
    {
        if(debug != null && debugEnabled)
        {
            Object args[] = {
                paddingName
            };
            debug.entry(16384L, debugClass, strings[31], args);
            debug.exit(16384L, debugClass, strings[31], paddingName);
        }
        if(paddingName.equalsIgnoreCase(strings[32]))
        {
            padding = 0;
            return;
        }
        NoSuchPaddingException exception = new NoSuchPaddingException(strings[30] + paddingName + strings[10]);
        if(debug != null && debugEnabled)
        {
            debug.text(16384L, debugClass, strings[31], strings[30] + paddingName + strings[10]);
            debug.exception(16384L, debugClass, strings[31], exception);
            debug.exit(16384L, debugClass, strings[31]);
        }
        throw exception;
    }

    /**
     * Accepts null, a single space, the empty string or the name at strings[8] (compared
     * case-sensitively), and changes nothing in each case. Any other name throws
     * NoSuchAlgorithmException.
     */
    protected void engineSetMode(String modeName)
        throws NoSuchAlgorithmException
    {
        if(debug != null && debugEnabled)
        {
            Object args[] = {
                modeName
            };
            debug.entry(16384L, debugClass, strings[9], args);
        }
        if(modeName != null && (modeName.equals(" ") || modeName.equals("") || modeName.equals(strings[8])))
        {
            if(debug != null && debugEnabled)
                debug.exit(16384L, debugClass, strings[9]);
            return;
        }
        if(modeName != null)
        {
            NoSuchAlgorithmException exception = new NoSuchAlgorithmException(strings[11] + modeName + strings[10]);
            if(debug != null && debugEnabled)
            {
                debug.text(16384L, debugClass, strings[9], strings[11] + modeName + strings[10]);
                debug.exception(16384L, debugClass, strings[9], exception);
                debug.exit(16384L, debugClass, strings[9]);
            }
            throw exception;
        } else
        {
            return;
        }
    }

    /**
     * Runs the array-returning engineUpdate, then copies its result into output starting at
     * outputOffset.
     */
    protected int engineUpdate(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
        throws ShortBufferException
    {
        if(debug != null && debugEnabled)
        {
            Object args[] = {
                input, Integer.valueOf(inputOffset), Integer.valueOf(inputLen), output, Integer.valueOf(outputOffset)
            };
            debug.entry(16384L, debugClass, strings[12], args);
        }
        byte result[] = engineUpdate(input, inputOffset, inputLen);
        // An update that only adds to buffer produces no bytes, and output is left untouched.
        if(result == null || result.length == 0)
        {
            return 0;
        } else
        {
            // Room is output.length - outputOffset. For example, a 512-byte output at offset 300
            // leaves 212, so a 256-byte result throws ShortBufferException.
            if(result.length > output.length - outputOffset)
            {
                if(debug != null && debugEnabled)
                {
                    debug.text(16384L, debugClass, strings[12], strings[1] + (output.length - outputOffset) + strings[0] + result.length);
                    debug.exit(16384L, debugClass, strings[12]);
                }
                throw new ShortBufferException(strings[1] + (output.length - outputOffset) + strings[0] + result.length + strings[3]);
            }
            System.arraycopy(result, 0, output, outputOffset, result.length);
            if(debug != null && debugEnabled)
                debug.exit(16384L, debugClass, strings[12], Integer.valueOf(result.length));
            return result.length;
        }
    }

    /**
     * Copies the requested slice and passes it to cryptBlocks, which returns only completed
     * blocks; in encrypt mode the first call of a message also returns the leading block.
     */
    protected byte[] engineUpdate(byte input[], int inputOffset, int inputLen)
    {
        if(debug != null && debugEnabled)
        {
            Object args[] = {
                input, Integer.valueOf(inputOffset), Integer.valueOf(inputLen)
            };
            debug.entry(16384L, debugClass, strings[12], args);
        }
        // Both null means engineInit has not run, or engineDoFinal has reset the state since.
        if((encryptor == null) && (decryptor == null))
        {
            if(debug != null && debugEnabled)
            {
                debug.text(16384L, debugClass, strings[12], strings[24]);
                debug.exit(16384L, debugClass, strings[12]);
            }
            throw new IllegalStateException(strings[24]);
        }
        byte data[] = BigIntUtil.copyBytes(input, inputOffset, inputLen);
        byte result[] = cryptBlocks(data);
        if(debug != null && debugEnabled)
            debug.exit(16384L, debugClass, strings[12]);
        return result;
    }

    /**
     * Delegates to the array-returning engineDoFinal, which has already reset the cipher by the
     * time the result's size is checked and the result is copied.
     */
    protected int engineDoFinal(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
        throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
    {
        if(debug != null && debugEnabled)
        {
            Object args[] = {
                input, Integer.valueOf(inputOffset), Integer.valueOf(inputLen), output, Integer.valueOf(outputOffset)
            };
            debug.entry(16384L, debugClass, strings[2], args);
        }
        byte result[] = engineDoFinal(input, inputOffset, inputLen);
        if(result.length > output.length - outputOffset)
        {
            if(debug != null && debugEnabled)
            {
                debug.text(16384L, debugClass, strings[2], strings[1] + (output.length - outputOffset) + strings[0] + result.length);
                debug.exit(16384L, debugClass, strings[2]);
            }
            throw new ShortBufferException(strings[1] + (output.length - outputOffset) + strings[0] + result.length + strings[3]);
        } else
        {
            System.arraycopy(result, 0, output, outputOffset, result.length);
            if(debug != null && debugEnabled)
                debug.exit(16384L, debugClass, strings[2], Integer.valueOf(result.length));
            return result.length;
        }
    }

    /**
     * Finishes the message. Any last input goes through engineUpdate, finishOutput then pads and
     * encrypts, or unpads, what remains, and the per-message fields are reset.
     */
    protected byte[] engineDoFinal(byte input[], int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        if(debug != null && debugEnabled)
        {
            Object args[] = {
                input, Integer.valueOf(inputOffset), Integer.valueOf(inputLen)
            };
            debug.entry(16384L, debugClass, strings[2], args);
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
        if(input != null)
        {
            // engineUpdate must run before finishOutput so that the final input bytes are in
            // buffer when the last block is built.
            byte updateOutput[] = engineUpdate(input, inputOffset, inputLen);
            byte finalOutput[] = finishOutput();
            // With encryptor and decryptor cleared, the next update or doFinal throws
            // IllegalStateException until engineInit runs again; mode and random are kept.
            firstPart = null;
            encryptor = null;
            decryptor = null;
            buffer = new byte[0];
            blockSize = 0;
            if(debug != null && debugEnabled)
                debug.exit(16384L, debugClass, strings[2]);
            // The blocks from the update come first, followed by the final block.
            return BigIntUtil.concat(updateOutput, finalOutput);
        } else
        {
            // With null input only the bytes already buffered are finished, and the reset below
            // matches the one above.
            byte finalOutput[] = finishOutput();
            firstPart = null;
            encryptor = null;
            decryptor = null;
            buffer = new byte[0];
            blockSize = 0;
            if(debug != null && debugEnabled)
                debug.exit(16384L, debugClass, strings[2]);
            return finalOutput;
        }
    }

    /**
     * Appends data to buffer and converts every block that can be completed now, leaving the rest
     * buffered for later calls or for finishOutput.
     */
    private byte[] cryptBlocks(byte data[])
    {
        if(debug != null && debugEnabled)
        {
            Object args[] = {
                data
            };
            debug.entry(16384L, debugClass, strings[13], args);
        }
        byte encrypted[] = new byte[0];
        byte decrypted[] = new byte[0];
        byte randomByte[] = {
            0
        };
        try
        {
            // A random is looked up only when engineInit was given none, using algorithm and
            // provider names from the table. If the lookup throws, the exception is only logged.
            if(random == null)
            {
                random = SecureRandom.getInstance(strings[17], strings[15]);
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
        // From here all pending bytes are read from buffer; data is not used directly after this.
        buffer = BigIntUtil.concat(buffer, data);
        if(mode == Cipher.ENCRYPT_MODE)
        {
            // The leading block is produced once per message, on the first call in encrypt mode,
            // and placed before any data block.
            if(firstPart == null)
            {
                firstPart = encryptor.calculateA();
                int attempt = 0;
                // calculateA is called again until its result is exactly blockSize bytes, so the
                // leading block always has the block length and the decrypt side can split it off
                // by size.
                while(firstPart.length != blockSize) 
                {
                    if(debug != null && debugEnabled)
                    {
                        debug.text(16384L, debugClass, strings[13], strings[14] + attempt++);
                    }
                    firstPart = encryptor.calculateA();
                }
                encrypted = BigIntUtil.concat(encrypted, firstPart);
            }
            if(debug != null && debugEnabled)
                debug.text(16384L, debugClass, strings[13], strings[16]);
            // The test is strictly greater, so a buffer of exactly blockSize - 10 bytes is left
            // for finishOutput and a final block is always produced. With blockSize 128 and 300
            // bytes, full blocks of 118 leave 182 and then 64, and the loop stops.
            while(buffer.length > blockSize - 10) 
            {
                // Block layout: 0x00 0x02, seven non-zero random bytes, 0x00, then data.
                byte block[] = new byte[blockSize];
                int pos = 0;
                block[pos++] = 0;
                block[pos++] = 2;
                // Each filler byte is drawn again until it is non-zero, so the first 0x00 after
                // position 1 is always the separator.
                for(; pos < 9; pos++)
                {
                    for(random.nextBytes(randomByte);randomByte[0] == 0; random.nextBytes(randomByte));
                    block[pos] = randomByte[0];
                }

                block[pos++] = 0;
                int dataIndex = 0;
                // Fills positions 10 to blockSize - 1, taking exactly blockSize - 10 bytes from
                // the front of buffer; the loop condition guarantees buffer holds more than that.
                for(; pos < blockSize; pos++)
                {
                    block[pos] = buffer[dataIndex];
                    dataIndex++;
                }

                encrypted = BigIntUtil.concat(encrypted, encryptor.encrypt(block));
                // Drops the consumed bytes from the front of buffer.
                buffer = BigIntUtil.copyBytes(buffer, dataIndex, buffer.length - dataIndex);
            }
            if(debug != null && debugEnabled)
                debug.exit(16384L, debugClass, strings[13]);
            return encrypted;
        }
        // Decrypt path: takes a block only while more than one block is buffered, so at most one
        // block is left for finishOutput. With blockSize 128 and 384 bytes, the leading block goes
        // to setA, one data block is decrypted, and 128 bytes remain.
        for(; buffer.length > blockSize; buffer = BigIntUtil.copyBytes(buffer, blockSize, buffer.length - blockSize))
            if(firstPart == null)
            {
                firstPart = BigIntUtil.copyBytes(buffer, 0, blockSize);
                // setA must receive the leading block before any decrypt call for the message.
                decryptor.setA(firstPart);
            } else
            {
                byte block[] = BigIntUtil.copyBytes(buffer, 0, blockSize);
                byte plainBlock[] = decryptor.decrypt(block);
                // Skip the padding up to and including its 0x00 separator.
                int start = 2;
                // The scan starts at index 2 so the 0x00 of the prefix is not taken as the
                // separator. With filler at 2 to 8 and the zero at 9, start becomes 10.
                for(; start < blockSize; start++)
                    if(plainBlock[start] == 0)
                        break;

                start++;
                decrypted = BigIntUtil.concat(decrypted, BigIntUtil.copyBytes(plainBlock, start, blockSize - start));
            }

        if(debug != null && debugEnabled)
            debug.exit(16384L, debugClass, strings[13]);
        return decrypted;
    }

    /**
     * Builds the last block from what is left in buffer. The encrypt path pads it and encrypts it.
     * The decrypt path first takes the leading block if it is still missing, then decrypts the
     * rest and strips the padding.
     */
    private byte[] finishOutput()
        throws IllegalBlockSizeException
    {
        if(debug != null && debugEnabled)
            debug.entry(16384L, debugClass, strings[25]);
        try
        {
            if(random == null)
            {
                random = SecureRandom.getInstance(strings[17], strings[15]);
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
        // No leading block and no pending bytes means nothing belongs to this message, so the
        // result is empty.
        if(firstPart == null && buffer.length == 0)
        {
            if(debug != null && debugEnabled)
            {
                debug.text(16384L, debugClass, strings[25], strings[27]);
                debug.exit(16384L, debugClass, strings[25]);
            }
            return new byte[0];
        }
        byte randomByte[] = {
            0
        };
        byte block[] = new byte[blockSize];
        if(mode == Cipher.ENCRYPT_MODE)
        {
            int pos = 0;
            block[pos++] = 0;
            block[pos++] = 2;
            // buffer holds at most blockSize - 10 bytes here, so at least seven filler bytes
            // precede the separator. With blockSize 128 and 64 bytes left, filler fills positions
            // 2 to 62, the separator sits at 63 and the data fills 64 to 127.
            for(; pos < (blockSize - buffer.length) - 1; pos++)
            {
                for(random.nextBytes(randomByte);randomByte[0] == 0; random.nextBytes(randomByte));
                block[pos] = randomByte[0];
            }

            block[pos++] = 0;
            int dataIndex = 0;
            for(; pos < blockSize; pos++)
            {
                block[pos] = buffer[dataIndex];
                dataIndex++;
            }

            // Only this final block is returned, because the leading block already came out of
            // cryptBlocks.
            buffer = new byte[0];
            byte encrypted[] = encryptor.encrypt(block);
            if(debug != null && debugEnabled)
                debug.exit(16384L, debugClass, strings[25]);
            return encrypted;
        }
        // When no update has consumed the leading block yet, buffer must hold at least one full
        // block to supply it; otherwise a RuntimeException is thrown.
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
        // The whole remainder, at most one block because of the loop bound in cryptBlocks, is
        // decrypted as the last block.
        byte lastBlock[] = BigIntUtil.copyBytes(buffer, 0, buffer.length);
        byte plainBlock[] = decryptor.decrypt(lastBlock);
        // A result of two bytes or fewer cannot hold the 0x00 0x02 prefix plus a separator, so it
        // is rejected.
        if(plainBlock.length <= 2)
        {
            if(debug != null && debugEnabled)
            {
                debug.text(16384L, debugClass, strings[25], strings[26]);
                debug.exit(16384L, debugClass, strings[25]);
            }
            throw new RuntimeException(strings[26]);
        }
        int start = 2;
        // This is the same separator scan as in cryptBlocks. If no zero is found, start ends at
        // blockSize and becomes blockSize + 1, which the check below rejects; a zero in the last
        // position gives start == blockSize and an empty plaintext.
        for(; start < blockSize; start++)
            if(plainBlock[start] == 0)
                break;

        start++;
        buffer = new byte[0];
        if(blockSize < start)
        {
            if(debug != null && debugEnabled)
            {
                debug.text(16384L, debugClass, strings[25], strings[26]);
                debug.exit(16384L, debugClass, strings[25]);
            }
            throw new RuntimeException(strings[26]);
        }
        byte plaintext[] = BigIntUtil.copyBytes(plainBlock, start, blockSize - start);
        if(debug != null && debugEnabled)
            debug.exit(16384L, debugClass, strings[25]);
        return plaintext;
    }

    /**
     * XORs the first character with '\r' only when the array has fewer than two characters; longer
     * arrays pass through unchanged.
     */
    private static char[] prepareChars(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length < 2)
        {
            ac[0] ^= '\r';
        }
        return ac;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, cycling through five
     * fixed characters; for example, index 7 uses the key for 7 % 5 = 2, which is 'W'. The result
     * is interned.
     */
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
        // as1 and l are the target array and slot, and byte0 picks which case runs next. Each case
        // stores the value just decoded at slot l, then advances to the next slot and the next
        // case. The first pass, with byte0 = -1, goes to the default case and fills slot 0, and
        // case n fills slot n + 1.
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

            // Case 32 fills the last slot, 33, and publishes the full table to strings before any
            // debug value is set. An inner loop then decodes two more values: the first names the
            // Debug instance, and the second becomes debugClass and leaves both loops through
            // label0.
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
