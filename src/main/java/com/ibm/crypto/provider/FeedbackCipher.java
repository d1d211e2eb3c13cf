/*
 * Exposes a feedback mode's name and IV, and lets callers reset it.
 */
package com.ibm.crypto.provider;

/**
 * A mode with feedback state, which starts from its IV and is reset to it after each message.
 */
interface FeedbackCipher {
    String getFeedback();

    byte[] getIV();

    void reset();
}
