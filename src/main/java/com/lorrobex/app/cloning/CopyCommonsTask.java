/*
 * Reads the common settings of the tag in the current session and starts the rest of a clone. With
 * FIRST_TAG, it stores counts, passwords, jamming profile, preferences and name in the activity's
 * first-tag map, then starts CopyNumericIdTask, which in turn starts CopyRsaSeedTask. With
 * SECOND_TAG, it stores the same values as second-tag data, compares capacities and, if the target
 * is large enough, passes the first tag's values to PasteCommonsTask, which leads on to
 * PasteNumericIdTask and PasteRsaSeedTask. The progress shown here stays up through the chain, and
 * each failure path removes it.
 */
package com.lorrobex.app.cloning;

import android.os.AsyncTask;
import android.util.Log;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.CloningActivity;
import com.lorrobex.database.PairingKey;
import com.lorrobex.exception.CodedException;
import com.lorrobex.tag.PasswordStore;
import com.lorrobex.tag.crypto.CryptoException;

import java.util.HashMap;

public class CopyCommonsTask extends AsyncTask<Void, Void, CloningTypes.CopyCommonsResult> {
    private CloningActivity activity;
    private final CloningTypes.CloningStep step;
    /**
     * For FIRST_TAG this is the activity's own map, filled in place and set back. For SECOND_TAG
     * it is only read by the capacity check and passed to the paste task.
     */
    private HashMap<CloningTypes.CloningKey, Object> firstTagValues;
    /**
     * A new map for each task, so second-tag values from an earlier run never carry over.
     */
    private HashMap<CloningTypes.CloningKey, Object> secondTagValues;

    public CopyCommonsTask(CloningActivity activity, CloningTypes.CloningStep step) {
        this.activity = activity;
        this.step = step;
        this.firstTagValues = activity.getFirstTagData();
        this.secondTagValues = new HashMap();
    }

    /**
     * Runs on the UI thread after a successful read, and any step other than FIRST_TAG takes the
     * capacity branch. If the target is too small, the method shows the alert and sets the state
     * to PASTE without starting a paste task.
     */
    private boolean continueCopy() {
        if (this.step == CloningTypes.CloningStep.FIRST_TAG) {
            new CopyNumericIdTask(this.activity).execute();
        } else if (isCapacitySufficient()) {
            new PasteCommonsTask(this.activity, this.firstTagValues).execute();
        } else {
            this.activity.displayAlertDialog();
            this.activity.setCloneState(CloningTypes.CloningStep.PASTE);
        }
        return true;
    }

    /**
     * The source must not exceed the target in either maximum, and equal values pass. For example,
     * a source MAX_NID of 100 against a target of 50 returns false before MAX_RSA is checked. A
     * missing key makes unboxing throw, and handleResult catches that as a copy failure.
     */
    private boolean isCapacitySufficient() {
        if ((Integer) this.firstTagValues.get(CloningTypes.CloningKey.MAX_NID) > (Integer) this.secondTagValues.get(CloningTypes.CloningKey.MAX_NID)) {
            return false;
        }
        if ((Integer) this.firstTagValues.get(CloningTypes.CloningKey.MAX_RSA) > (Integer) this.secondTagValues.get(CloningTypes.CloningKey.MAX_RSA)) {
            return false;
        }
        return true;
    }

    /**
     * Runs on the background thread. Every value is read before any map is written, so a failed
     * read leaves both maps unchanged. A step other than FIRST_TAG or SECOND_TAG stores nothing
     * but still returns NONE.
     */
    protected CloningTypes.CopyCommonsResult readTag(Void... params) {
        PasswordStore tagSession = this.activity.getTagSession();
        if (tagSession.isTagAvailable()) {
            try {
                int readCount = tagSession.getNumericIdUsed(true);
                int maxCount = tagSession.getNumericIdMax(false);
                int usedKeys = tagSession.getKeysUsed();
                int maxKeys = tagSession.getMaxKeyCount();
                String adminPassword = tagSession.readPassword(PasswordStore.Role.ADMIN);
                String userPassword = tagSession.readPassword(PasswordStore.Role.USER);
                String userTmpPassword = tagSession.readPassword(PasswordStore.Role.USERTEMP);
                byte[] jamming = tagSession.getJammingProfile();
                HashMap<String, Boolean> preferences = tagSession.readPreferences();
                String tagName = tagSession.getTagName();
                if (step == CloningTypes.CloningStep.FIRST_TAG) {
                    this.firstTagValues.put(CloningTypes.CloningKey.MAX_NID, maxCount);
                    this.firstTagValues.put(CloningTypes.CloningKey.USED_NID, readCount);
                    this.firstTagValues.put(CloningTypes.CloningKey.USED_RSA, usedKeys);
                    this.firstTagValues.put(CloningTypes.CloningKey.MAX_RSA, maxKeys);
                    this.firstTagValues.put(CloningTypes.CloningKey.PASSWORD_ADMIN, adminPassword);
                    this.firstTagValues.put(CloningTypes.CloningKey.PASSWORD_USER, userPassword);
                    this.firstTagValues.put(CloningTypes.CloningKey.PASSWORD_TMP, userTmpPassword);
                    this.firstTagValues.put(CloningTypes.CloningKey.NAME, tagName);
                    this.firstTagValues.put(CloningTypes.CloningKey.JAMMING, jamming);
                    this.firstTagValues.put(CloningTypes.CloningKey.PREFERENCES, preferences);
                    this.activity.setFirstTagData(this.firstTagValues);
                } else if (step == CloningTypes.CloningStep.SECOND_TAG) {
                    this.secondTagValues.put(CloningTypes.CloningKey.MAX_NID, maxCount);
                    this.secondTagValues.put(CloningTypes.CloningKey.USED_NID, readCount);
                    this.secondTagValues.put(CloningTypes.CloningKey.USED_RSA, usedKeys);
                    this.secondTagValues.put(CloningTypes.CloningKey.MAX_RSA, maxKeys);
                    this.secondTagValues.put(CloningTypes.CloningKey.PASSWORD_ADMIN, adminPassword);
                    this.secondTagValues.put(CloningTypes.CloningKey.PASSWORD_USER, userPassword);
                    this.secondTagValues.put(CloningTypes.CloningKey.PASSWORD_TMP, userTmpPassword);
                    this.secondTagValues.put(CloningTypes.CloningKey.NAME, tagName);
                    this.secondTagValues.put(CloningTypes.CloningKey.JAMMING, jamming);
                    this.secondTagValues.put(CloningTypes.CloningKey.PREFERENCES, preferences);
                    this.activity.setSecondTagData(this.secondTagValues);
                }
                return CloningTypes.CopyCommonsResult.NONE;
            } catch (CryptoException ex) {
                Log.e(getClass().getSimpleName(), "Exception", ex);
                return CloningTypes.CopyCommonsResult.INCORRECT_SIZE_READED;
            } catch (CodedException ex2) {
                Log.e(getClass().getSimpleName(), "Exception", ex2);
                // Code 102 gives READ_FAIL, and 104 and 107 give INCORRECT_SIZE_READED. Any other
                // code falls through to the READ_FAIL return below.
                if (ex2.getCode() == 102) {
                    return CloningTypes.CopyCommonsResult.READ_FAIL;
                }
                if (ex2.getCode() == 104) {
                    return CloningTypes.CopyCommonsResult.INCORRECT_SIZE_READED;
                }
                if (ex2.getCode() == 107) {
                    return CloningTypes.CopyCommonsResult.INCORRECT_SIZE_READED;
                }
            }
            return CloningTypes.CopyCommonsResult.READ_FAIL;
        } else {
            return CloningTypes.CopyCommonsResult.TAG_NOT_REACHABLE;
        }
    }

    /**
     * Each failure result shows a red message and removes the progress. NONE leaves the progress
     * up for whichever task continueCopy starts.
     */
    protected void handleResult(CloningTypes.CopyCommonsResult result) {
        switch (result) {
            case NONE:
                // Wrapped because the capacity check or starting the next task can throw, and any
                // exception then ends the chain as a copy failure.
                try {
                    continueCopy();
                } catch (Exception ex) {
                    Log.e(getClass().getSimpleName(), "Exception", ex);
                    this.activity.setInfoText(R.string.cloning_copy_fail, this.activity.getResources().getColor(R.color.red));
                    this.activity.destroyProgress();
                }
                break;
            case TAG_NOT_REACHABLE:
                this.activity.setInfoText(R.string.cloning_copy_fail_tagnotpresent, this.activity.getResources().getColor(R.color.red));
                this.activity.destroyProgress();
                break;
            case READ_FAIL:
                this.activity.setInfoText(R.string.cloning_copy_fail_generic, this.activity.getResources().getColor(R.color.red));
                this.activity.destroyProgress();
                break;
            case INCORRECT_SIZE_READED:
                this.activity.setInfoText(R.string.cloning_copy_fail, this.activity.getResources().getColor(R.color.red));
                this.activity.destroyProgress();
                break;
            default:
                break;
        }
    }

    @Override
    protected CloningTypes.CopyCommonsResult doInBackground(Void... vs) {
        return readTag(vs);
    }

    @Override
    protected void onPostExecute(CloningTypes.CopyCommonsResult result) {
        handleResult(result);
    }

    /**
     * Runs on the UI thread before the read. Cancelling here prevents onPostExecute from running,
     * so no later task starts, and the progress is replaced by a red message.
     */
    @Override
    protected void onPreExecute() {
        Log.d(getClass().getSimpleName(), "============ Copy Commons ============");
        this.activity.displayProgress(true, null);
        try {
            if (this.activity.getDataDevice() == null || this.activity.getPairingKeyDao() == null) {
                cancel(true);
                this.activity.destroyProgress();
                this.activity.setInfoText(R.string.cloning_copy_fail, this.activity.getResources().getColor(R.color.red));
            } else if (!this.activity.getPairingKeyDao().exists(PairingKey.toHex(this.activity.getDataDevice().getTag().getId()))) {
                cancel(true);
                this.activity.destroyProgress();
                this.activity.setInfoText(R.string.cloning_not_paired, this.activity.getResources().getColor(R.color.red));
            }
        } catch (CodedException ex) {
            Log.e(getClass().getSimpleName(), "Exception", ex);
            cancel(true);
            this.activity.destroyProgress();
            this.activity.setInfoText(R.string.cloning_copy_fail, this.activity.getResources().getColor(R.color.red));
        }
    }
}
