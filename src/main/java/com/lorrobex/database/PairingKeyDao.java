/*
 * Stores pairing keys in the pkeys table, one row per token uid, with the key bytes encrypted by
 * an AES-256 AesCipher built from that same uid. insertPairingKey encrypts the key on the way in
 * and getPairingKey decrypts it on the way out. getKeyBlob hands back the stored ciphertext
 * unchanged. Each method calls ensureOpen and closes the database in a finally block. Failures
 * become a logged default value, except in getKeyBlob, which throws when no blob is found.
 */
package com.lorrobex.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.lorrobex.exception.AuthException;
import com.lorrobex.security.cipher.AesCipher;
import com.lorrobex.security.cipher.AesKeySize;

import java.util.ArrayList;

public class PairingKeyDao extends BaseDao {


    /**
     * Constructor
     * <p/>
     * instantiate an object to perform the SQL queries
     *
     * @param context Context of the current activity
     */
    public PairingKeyDao(Context context) {
        super(context);
        this.database = openDatabase();
    }

    /**
     * Method : insertPairingKey
     * <p/>
     * Insert a a PairingKey into the pkeys table, the key being encrypted with the uid
     */
    public void insertPairingKey(PairingKey pk) {
        try {
            this.ensureOpen();
            byte[] pairingKey = pk.getKey();
            // The cipher is built from the row's own uid, so getPairingKey can rebuild it from the
            // uid alone.
            AesCipher aes = new AesCipher(AesKeySize.AES256, pk.getUid(), true);
            // new String uses the platform default charset, and getPairingKey returns the
            // decrypted key as a String, so the key bytes round-trip through text.
            String pkey = new String(pairingKey);
            pairingKey = aes.encryptText(pkey);
            // The null lets SQLite assign the id. The other placeholders fill uid, the encrypted
            // key, isSplit and nb in table order.
            SQLiteStatement compiled = this.database.compileStatement("INSERT INTO pkeys VALUES (null, ?, ?, ?, ?)");
            compiled.clearBindings();
            compiled.bindString(1, pk.getUid());
            compiled.bindBlob(2, pairingKey);
            compiled.bindLong(3, pk.getIsSplit());
            compiled.bindLong(4, pk.getNbSegment());

            compiled.executeInsert();
            compiled.close();
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Exception", e);
            Crashlytics.logException(e);
        } finally {
            this.database.close();
        }
    }

    /**
     * Method : deletePairingKey
     * <p/>
     * Delete the rows of the pkeys table with the given uid
     *
     * @param uid the token UID
     */
    public void deletePairingKey(String uid) {
        try {
            this.ensureOpen();
            // Removes every row with this uid. Labels that point to it through pid remain until
            // LabelDao.deleteLabelsByPid is called.
            this.database.delete("pkeys", "uid = ?", new String[]{uid});
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Exception", e);
            Crashlytics.logException(e);
        } finally {
            this.database.close();
        }
    }

    public PairingKey getPairingKey(String uid) {
        PairingKey pairingKey = null;
        Cursor cursor = null;
        try {
            this.ensureOpen();
            cursor = database.rawQuery("SELECT * FROM pkeys WHERE uid = ?", new String[]{uid});

            // The schema does not make uid unique, so when there are duplicates only the first row
            // returned is read.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                byte[] key = cursor.getBlob(2);
                AesCipher aes = new AesCipher(AesKeySize.AES256, uid, true);
                // A decryption failure is caught below, so the method returns null, just as it
                // does for an unknown uid.
                String pkey = aes.decryptToString(key);
                // isSplit is true only when the stored integer is exactly 1.
                pairingKey = new PairingKey(
                        cursor.getString(1),
                        pkey,
                        (cursor.getInt(3) == 1) ? true : false,
                        cursor.getInt(4)
                );
            }

            cursor.close();
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Exception", e);
            Crashlytics.logException(e);
        } finally {
            if (cursor != null) cursor.close();
            this.database.close();
        }
        return pairingKey;
    }

    /**
     * Returns the encrypted blob exactly as stored, without decrypting it.
     */
    public byte[] getKeyBlob(String uid) throws AuthException {
        byte[] keyBlob = null;
        try {
            this.ensureOpen();

            Cursor cursor = database.rawQuery("SELECT * FROM pkeys WHERE uid = ?", new String[]{uid});

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();
                keyBlob = cursor.getBlob(2); // key column
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Exception", e);
            Crashlytics.logException(e);
        } finally {
            this.database.close();
        }

        // A missing row, a null blob or a failed query all leave keyBlob null and end in
        // AuthException. By then the database has already been closed.
        if (keyBlob == null) {
            String message = "tag not saved into the database";
            throw new AuthException(message);
        }

        return keyBlob;
    }

    public boolean exists(String uid) {
        boolean result = false;
        try {
            this.ensureOpen();
            // True when at least one row has this uid. A query failure yields false.
            Cursor cursor = database.rawQuery("SELECT * FROM pkeys WHERE uid = ?", new String[]{uid});
            if (cursor.getCount() > 0) {
                result = true;
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Exception", e);
            Crashlytics.logException(e);
        } finally {
            this.database.close();
        }
        return result;
    }

    public ArrayList<String> getAllUids() {
        ArrayList<String> uids = new ArrayList<String>();
        try {
            this.ensureOpen();
            // Lists uids in whatever order SQLite returns them. A uid inserted twice appears
            // twice, and a failure gives an empty list.
            Cursor cursor = database.rawQuery("SELECT uid FROM pkeys", new String[]{});
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    uids.add(cursor.getString(0));
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Exception", e);
            Crashlytics.logException(e);
        } finally {
            this.database.close();
        }
        return uids;
    }

    public int countPairingKeys() {
        int result = 0;
        try {
            this.ensureOpen();
            // Counts rows through the cursor size rather than count(*). The result is 0 both for
            // an empty table and for a failed query.
            Cursor cursor = database.rawQuery("SELECT * FROM pkeys", null);
            result = cursor.getCount();
            cursor.close();
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Exception", e);
            Crashlytics.logException(e);
        } finally {
            this.database.close();
        }
        return result;
    }
}
