package com.lorrobex.database;

import android.util.Log;

import com.lorrobex.exception.CodedException;

/**
 * Class PairingKey
 * <p/>
 * <p/>
 * Describe a row of the pkeys table in the Sqlite database
 */
public class PairingKey {

    private String uid;
    private byte[] key;
    private int isSplit;
    private int nbSegment;

    /**
     * Constructor
     * <p/>
     * Instantiate a PairingKey object
     *
     * @param uid       the token UID
     * @param key       the pairing key
     * @param isSplit   specifies if the key has been split
     * @param nbSegment specifies the number of segments the key has been split in
     */
    public PairingKey(String uid, String key, boolean isSplit, int nbSegment) {
        this.uid = uid;
        this.key = key.getBytes();
        this.isSplit = (isSplit ? 1 : 0);
        this.nbSegment = nbSegment;
    }

    /**
     * Constructor
     * <p/>
     * Instantiate a PairingKey object
     *
     * @param uid       the token UID as bytes, stored as a hex string
     * @param key       the pairing key
     * @param isSplit   specifies if the key has been split
     * @param nbSegment specifies the number of segments the key has been split in
     */
    public PairingKey(byte[] uid, String key, boolean isSplit, int nbSegment) throws CodedException {
        this.uid = toHex(uid);
        this.key = key.getBytes();
        this.isSplit = (isSplit ? 1 : 0);
        this.nbSegment = nbSegment;
    }

    public static String toHex(byte[] bytes) throws CodedException {

        if (bytes == null) {
            throw new CodedException("Pairing key is null");
        }

        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * getter
     */
    public String getUid() {
        return this.uid;
    }

    public byte[] getKey() {
        return this.key;
    }

    public int getIsSplit() {
        return this.isSplit;
    }

    public int getNbSegment() {
        return this.nbSegment;
    }

    @Override
    public String toString() {
        String str = "";
        try {
            str = "PairingKey{" +
                    "uid='" + uid + '\'' +
                    ", key=" + toHex(key) +
                    ", isSplit=" + isSplit +
                    ", nbSegment=" + nbSegment +
                    '}';
        } catch (CodedException e) {
            Log.e(this.getClass().getSimpleName(), "Exception", e);
        }
        return str;
    }
}
