package com.lorrobex.security.cipher;

/**
 * Available AES key sizes
 */
public enum AesKeySize {

    /**
     * AES128 algorithm
     */
    AES128,
    /**
     * AES256 algorithm
     */
    AES256;

    /**
     * Get the number of bits for each key
     *
     * @return the key size in bits
     */
    public int getBits() {
        int b = 0;
        switch (this) {
            case AES128:
                b = 128;
                break;
            case AES256:
                b = 256;
                break;
            default:
                break;
        }
        return b;
    }
}
