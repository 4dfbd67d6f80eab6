/*
 * Keeps a file of tag IDs with the time each was locked and prunes entries older than a
 * configurable number of minutes. Each intent merges the file into the in-memory map and drops
 * expired entries. With code 2, which is also the default, it broadcasts whether the tag is
 * locked; with code 3 it records a lock. Only these two codes rewrite the file; any other code, or
 * a missing "tag" extra, leaves the file untouched.
 */
package com.lorrobex.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The Intent service that manages locked tag list.
 * Auto-locking is taken care here.
 */
public class LockingService extends IntentService {

    /**
     * Created on the first intent and kept across intents handled by this instance.
     */
    private HashMap<String, String> lockTimes; //the lock file under the form <uuid,lockTime) in MM/dd/yyyy HH:mm:ss format can be read using getFilesDir()/.l4cze4fpz52

    public LockingService() {
        super("LockingService");
    }


    /**
     * Measure the elapse time between two dates using a specific unit.
     *
     * @param d1   start date
     * @param d2   end date
     * @param unit base unit
     * @return the elapsed time in the specified unit
     */
    private long elapsed(Date d1, Date d2, TimeUnit unit) {
        // convert truncates, so 659000 ms counts as 10 minutes.
        return unit.convert(d2.getTime() - d1.getTime(), TimeUnit.MILLISECONDS);
    }

    /**
     * Creates an empty file first so the open below does not fail on the first run. Each line is
     * split at commas; the first field is the key and the second the time, and file values
     * overwrite map entries with the same key.
     */
    private void loadLocks() {
        if (!this.lockFileExists()) {
            try {
                this.createLockFile();
            } catch (final IOException e) {
                Log.e(getClass().getSimpleName(), "Exception", e);
            }
        }

        BufferedReader fr = null;
        try (final FileInputStream file = this.openFileInput(".l4cze4fpz52")) {
            fr = new BufferedReader(new FileReader(file.getFD()));

            String line;
            while ((line = fr.readLine()) != null) {
                String[] split = line.split(",");
                if (split[0] != null && split[1] != null) {
                    lockTimes.put(split[0], split[1]);
                }
            }
        } catch (final IOException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (final IOException e) {
                    Log.e(getClass().getSimpleName(), "Exception", e);
                }
            }
        }
    }

    /**
     * Parse a string into a Date.
     *
     * @param date the Date as string
     * @return the Date object
     */
    private Date parseDate(String date) {
        // Returns null on a parse failure; removeExpired then keeps that entry.
        Date parsedDate = null;
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        try {
            parsedDate = format.parse(date);
        } catch (ParseException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        }
        return parsedDate;
    }

    private void saveLocks() {
        // Writes only when the file exists, and FileOutputStream truncates it, so the file ends up
        // as exactly the map, one "key,time" line per entry in the format loadLocks reads.
        File file = new File(this.getFilesDir(), ".l4cze4fpz52");
        if (file != null && file.exists()) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                for (Map.Entry<String, String> kv : lockTimes.entrySet()) {
                    fos.write((kv.getKey() + "," + kv.getValue() + "\n").getBytes());
                    fos.flush();
                }
            } catch (final FileNotFoundException e) {
                Log.e(getClass().getSimpleName(), "Exception", e);
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "Exception", e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (final IOException e) {
                        Log.e(getClass().getSimpleName(), "Exception", e);
                    }
                }
            }
        }

    }

    /**
     * Drops entries locked longer than the "tagPref_bruteForceNbMinutes" preference, which
     * defaults to 10. For example, a tag locked at 10:00:00 is kept at 10:10:59, where elapsed is
     * 10 and not above 10, and removed at 10:11:00.
     */
    private void removeExpired() {
        Date now = new Date();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        Iterator<Map.Entry<String, String>> iterator = this.lockTimes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            Date locktime = parseDate(entry.getValue());
            if (locktime != null) {
                long minutesElapsed = elapsed(locktime, now, TimeUnit.MINUTES);
                if ((int) minutesElapsed > prefs.getInt("tagPref_bruteForceNbMinutes", 10)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Create a lock file.
     *
     * @return true on creation, false otherwise
     * @throws IOException exceptions related to IOs
     */
    private boolean createLockFile() throws IOException {
        File dir = this.getFilesDir();
        if (dir != null) {
            File lockFile = new File(dir, ".l4cze4fpz52");
            // createNewFile returns false if the file already exists.
            return lockFile.createNewFile();
        }
        return false;
    }

    /**
     * Check if the lock file exists already.
     *
     * @return true if exists, false otherwise
     */
    private boolean lockFileExists() {
        File dir = this.getFilesDir();
        if (dir != null) {
            File lockFile = new File(dir, ".l4cze4fpz52");
            return lockFile.exists();
        }
        return false;
    }

    /**
     * The first lock time is kept, so locking again does not extend the lock. For example, a tag
     * locked at 10:00 and again at 10:05 still expires relative to 10:00.
     */
    public void lockTag(String uuid) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        String now = format.format(new Date());

        if (!lockTimes.containsKey(uuid)) {
            lockTimes.put(uuid, now);
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (this.lockTimes == null) {
            this.lockTimes = new HashMap<>();
        }

        // Expired entries are removed before the lookup, so a lock older than the limit reports as
        // unlocked.
        this.loadLocks();
        this.removeExpired();

        final String uuid = intent.getStringExtra("tag");
        // A missing "code" extra counts as 2, the lock query.
        final int code = intent.getIntExtra("code", 2);

        if (uuid != null) {
            switch (code) {
                case 2:
                    boolean isLocked = this.lockTimes.containsKey(uuid);
                    final Intent lockedIntent = new Intent("com.freemindtronic.fulltokennfc.actions.IS_LOCKED").putExtra("com.freemindtronic.fulltokennfc.actions.IS_LOCKED", isLocked);
                    // LocalBroadcastManager delivers only to receivers registered in this app's
                    // process.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(lockedIntent);
                    break;
                case 3:
                    this.lockTag(uuid);
                    break;
                default:
                    return;
            }
            // Saves the pruned or updated map for both handled codes, so a query also writes
            // expirations back to the file.
            this.saveLocks();
        }
    }
}
