/*
 * Interface for cores that run CBC over a run of whole blocks, carrying chainBlock in and writing
 * it back.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * A core that runs cipher block chaining over many blocks in one call, updating the chain block in place.
 */
interface ChainedBlockCipher {
    void cryptBlocks(boolean encrypting, byte[] in, int inOffset, int len, byte[] out, int outOffset,
            byte[] chainBlock) throws IllegalBlockSizeException;
}
