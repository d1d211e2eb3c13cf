package com.ibm.crypto.provider;

import java.security.NoSuchAlgorithmException;

import javax.crypto.IllegalBlockSizeException;

final class CTSMode extends ChainedCipherMode {

    // Ciphertext stealing on top of the chained mode, used when the
    // message length is greater than the block size.

    private static final String feedbackMode;
    private static final String blockSizeMessage;

    static {
        String feedback = null;
        String message = null;
        String encoded = "";
        int state = -1;
        for(;;) {
            char chars[] = encoded.toCharArray();
            int pos = 0;
            do {
                if(chars.length <= pos)
                    break;
                int mask = 0;
                switch(pos % 5) {
                case 0:
                    mask = 73;
                    break;

                case 1:
                    mask = 107;
                    break;

                case 2:
                    mask = 122;
                    break;

                case 3:
                    mask = 25;
                    break;

                case 4:
                    mask = 3;
                    break;
                }
                chars[pos] = (char)(chars[pos] ^ mask);
                pos++;
            } while(true);
            String value = (new String(chars)).intern();
            switch(state) {
            case 0:
                feedback = value;
                break;

            default:
                message = value;
                encoded = "";
                state = 0;
                continue;
            }
            break;
        }
        feedbackMode = feedback;
        blockSizeMessage = message;
    }

    /**
     * Construct a CTS cipher.
     */
    CTSMode(BlockCipher cipher) throws NoSuchAlgorithmException {
        setUnderlying(cipher);
    }

    @Override
    public String getFeedback() {
        return feedbackMode;
    }

    @Override
    void encryptFinal(byte plain[], int pIndex, int pLength, byte cipher[], int cIndex) 
        throws IllegalBlockSizeException {

        if (pLength < blockSize) {
            throw new IllegalBlockSizeException(blockSizeMessage);
        } // The data length is < than blockSize
        else if (pLength == blockSize) {
            // AA --> AA, just CBC
            encrypt(plain, pIndex, pLength, cipher, cIndex);
        }
        else {
            // If the data length is a multiple of blockSize the last two
            // ciphertext blocks are swapped, otherwise the partial last
            // block steals bytes from the block before it.

            int partialLength = pLength % blockSize;

            // AABB...XXXX
            if (partialLength == 0) {
                encrypt(plain, pIndex, pLength, cipher, cIndex);
                int lastBlock         = (cIndex + pLength - blockSize);
                int blockBeforeLastBlock = lastBlock - blockSize;
                byte[] tmp = new byte[blockSize];

                // Swap the last two ciphertext blocks
                System.arraycopy(cipher, lastBlock, tmp, 0, blockSize);
                System.arraycopy(cipher, blockBeforeLastBlock, cipher, lastBlock, blockSize);
                System.arraycopy(tmp,0,cipher,blockBeforeLastBlock,blockSize);
            } 
            // AABB....Z
            else {
                // Encrypt everything before the last full block and the
                // partial block, and advance the indexes
                int leadingLength = pLength - (blockSize + partialLength);
                if (leadingLength > 0) {
                    encrypt(plain, pIndex, leadingLength, cipher, cIndex);
                    pIndex += leadingLength;
                    cIndex += leadingLength;
                }

                // xor the plaintext block with the previous ciphertext block
                byte xored[];
                byte currCipherBlock[];

                xored = new byte[blockSize];
                for (int i = 0 ; i < blockSize ; ++i) {
                    xored[i] = (byte) (plain[pIndex+i] ^ chainBlock[i]);
                }

                // Encrypt the xored plaintext.

                currCipherBlock = new byte[blockSize];
                this.cipher.encrypt(xored, 0, blockSize, currCipherBlock, 0);

                // The first partialLength bytes become the trailing partial block
                System.arraycopy(currCipherBlock, 0, cipher, cIndex + blockSize, partialLength);

                // Do XOR with the Y plaintext data
                for (int b = 0 ; b < partialLength ; ++b) {
                    currCipherBlock[b] = (byte) (plain[pIndex + blockSize + b] ^ currCipherBlock[b]);
                }

                // Encrypt result
                this.cipher.encrypt(currCipherBlock, 0, blockSize, cipher, cIndex );
            } // Last block wasn't a multiple of the block size
        } // Length was > the block size of this cipher.
    } // encryptFinal

    @Override
    void decryptFinal(byte cipher[], int cIndex, int cLength, byte plain[], int pIndex)
        throws IllegalBlockSizeException {

        if (cLength < blockSize) {
            throw new IllegalBlockSizeException(blockSizeMessage);
        } // The data length is < than blockSize
        else if (cLength == blockSize) {
            // AA --> AA, just CBC
            decrypt(cipher, cIndex, cLength, plain, pIndex);
        }
        else {
            // If the data length is a multiple of blockSize the last two
            // ciphertext blocks were swapped, otherwise the partial last
            // block stole bytes from the block before it.

            int partialLength = cLength % blockSize;

            // AABB...XXXX
            if (partialLength == 0) {
                int lastBlock         = (cIndex + cLength - blockSize);
                int blockBeforeLastBlock = lastBlock - blockSize;
                byte[] tmp = new byte[2*blockSize];

                // Put the last two ciphertext blocks back in order
                System.arraycopy(cipher, lastBlock, tmp, 0, blockSize);
                System.arraycopy(cipher, blockBeforeLastBlock, tmp, blockSize, blockSize);

                // Decrypt the blocks before the swapped pair
                int leadingLength      = cLength - (2*blockSize);
                decrypt(cipher, cIndex, leadingLength, plain, pIndex);
                // Decrypt the swapped pair
                decrypt(tmp, 0, 2*blockSize, plain, pIndex + leadingLength);
            }
            // AABB....Z
            else {
                int leadingLength      = cLength - (blockSize + partialLength);

                // Decrypt everything before the last full block and the partial block
                if (leadingLength > 0) {
                    decrypt(cipher, cIndex, leadingLength, plain, pIndex);
                    cIndex += leadingLength;
                    pIndex += leadingLength;
                }

                byte tmp[] = new byte[blockSize];
                this.cipher.decrypt(cipher, cIndex, blockSize, tmp,0);

                // XOR to recover the trailing partial plaintext block
                for (int b = 0 ; b < partialLength ; ++b) {
                    int blockByte = b + blockSize;
                    plain[pIndex+blockByte] = (byte) (cipher[cIndex+blockByte] ^ tmp[b]);
                }
                // Put the stolen bytes back in front of the block
                // YYYXXXX
                System.arraycopy(cipher, (cIndex + blockSize), tmp, 0, partialLength);
                // Decrypt
                this.cipher.decrypt(tmp,0,blockSize,plain,pIndex);
                // XOR with the chain block to recover the full plaintext block
                for (int b = 0 ; b < blockSize ; ++b) {
                    plain[pIndex+b] = (byte) (plain[pIndex+b] ^ chainBlock[b]);
                }
            }
        }
    } // decryptFinal

} // CTSMode
