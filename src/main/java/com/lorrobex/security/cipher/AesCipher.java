package com.lorrobex.security.cipher;

import android.util.Log;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides methods to encrypt and decrypt data via AES method encryption.
 */
public class AesCipher {

    SecretKeySpec key;
    AesKeySize keySize;
    Cipher cipher;
    boolean standardMode;

    /**
     * Create an instance of AES cipher
     *
     * @param keySize a key size.
     * @param _seed   the key's seed.
     */
    public AesCipher(AesKeySize keySize, String _seed) {
        this.keySize = keySize;
        init(_seed);
        standardMode = false;
    }

    public AesCipher(AesKeySize keySize, String _seed, boolean standard) {
        this.keySize = keySize;
        this.standardMode = standard;
        init(_seed);
    }

    /**
     * Initialization of the AES cipher
     */
    private void initCipher() {
        try {
            if (standardMode) {
                cipher = Cipher.getInstance("AES");
            } else {
                cipher = Cipher.getInstance("AES/ECB/NoPadding");
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        }
    }

    /**
     * Generate an AES key suitable for operations
     *
     * @param _keySize a key size.
     * @param _seed    the key's seed.
     */
    private void initKey(AesKeySize _keySize, String _seed) {
        try {
            byte[] _key = _seed.getBytes();
            MessageDigest sha = MessageDigest.getInstance("SHA256");
            _key = sha.digest(_key);
            _key = Arrays.copyOf(_key, _keySize.getBits() / 8); // use only the first
            // key size bits
            if (standardMode) {
                key = new SecretKeySpec(_key, "AES");
            } else {
                key = new SecretKeySpec(_key, "AES/ECB/NoPadding");
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        }
    }

    private void init(String _seed) {
        initKey(keySize, _seed);
        initCipher();
    }

    /**
     * Encrypts a text, via AES algorithm
     *
     * @param text
     * @return encrypted byte array
     */
    public byte[] encryptText(String text) {
        byte[] encryptedData = null;
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key);
            encryptedData = cipher.doFinal(text.getBytes());
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        }
        return encryptedData;
    }

    /**
     * Encrypts a byte array, via AES algorithm
     *
     * @param bytes
     * @return encrypted byte array
     */
    public byte[] encryptBytes(byte[] bytes) {
        byte[] encryptedData = null;
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key);
            encryptedData = cipher.doFinal(bytes);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        }
        return encryptedData;
    }

    /**
     * Decrypts a byte array, via AES algorithm.
     *
     * @param data
     * @return a string representing the decrypted text; a fixed value on bad padding, null if another exception occurs
     */
    public String decryptToString(byte[] data) {
        byte[] decryptedData;
        try {
            cipher.init(Cipher.DECRYPT_MODE, key);
            decryptedData = cipher.doFinal(data);
        } catch (BadPaddingException e1) {
            Log.e(getClass().getSimpleName(), "Exception", e1);
            return "dlk1d34ebhd5dgh"; // fixed fallback value
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            return null;
        }
        String decryptedText = null;
        decryptedText = new String(decryptedData);
        return decryptedText;
    }

    /**
     * Decrypts a byte array, via AES algorithm
     *
     * @param data
     * @return the decrypted byte array; a fixed value if an exception occurs
     */
    public byte[] decryptBytes(byte[] data) {
        byte[] decryptedData;
        try {
            cipher.init(Cipher.DECRYPT_MODE, key);
            decryptedData = cipher.doFinal(data);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            decryptedData = new byte[]{-1, -1, -1, -1}; // fixed fallback value
        }
        return decryptedData;
    }

}
