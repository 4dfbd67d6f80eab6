/*
 * First paste step. It writes the source tag's passwords, jamming profile, preferences and name to
 * the tag in the current session, then starts PasteNumericIdTask. CopyCommonsTask creates it with
 * the first tag's map only after the capacity check passes. It returns TAG_NOT_REACHABLE when no
 * tag is present and WRITE as soon as one write reports false, and both show a red message and
 * remove the progress.
 */
package com.lorrobex.app.cloning;

import android.os.AsyncTask;
import android.util.Log;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.CloningActivity;
import com.lorrobex.tag.PasswordStore;

import java.util.HashMap;
import java.util.Map;

public class PasteCommonsTask extends AsyncTask<Void, Void, CloningTypes.PasteCommonsResult> {
    private CloningActivity activity;
    /**
     * Raw map from the constructor. Its keys must be CloningKey values, and each value must have
     * the type its case casts it to.
     */
    private final HashMap<CloningTypes.CloningKey, Object> values;

    public PasteCommonsTask(CloningActivity activity, HashMap values) {
        this.activity = activity;
        this.values = values;
    }

    protected CloningTypes.PasteCommonsResult writeTag(Void... params) {
        boolean detected = this.activity.getTagSession().isTagAvailable();
        if (!detected) {
            return CloningTypes.PasteCommonsResult.TAG_NOT_REACHABLE;
        }
        boolean result = true;
        // HashMap iteration order is unspecified, so the set of fields already written when a
        // write fails can differ between runs.
        for (Map.Entry<CloningTypes.CloningKey, Object> entry : this.values.entrySet()) {
            Object value = entry.getValue();
            switch (entry.getKey()) {
                case PASSWORD_ADMIN:
                    result = this.activity.getTagSession().setPassword(PasswordStore.Role.ADMIN, (String) value);
                    break;
                case PASSWORD_USER:
                    result = this.activity.getTagSession().setPassword(PasswordStore.Role.USER, (String) value);
                    break;
                case PASSWORD_TMP:
                    result = this.activity.getTagSession().setPassword(PasswordStore.Role.USERTEMP, (String) value);
                    break;
                case JAMMING:
                    result = this.activity.getTagSession().writeJammingProfile((byte[]) value);
                    break;
                case PREFERENCES:
                    result = this.activity.getTagSession().writePreferences((HashMap) value);
                    break;
                case NAME:
                    result = this.activity.getTagSession().setTagName((String) value);
                    break;
                // Count entries such as MAX_NID, USED_NID, MAX_RSA and USED_RSA are not written.
                // result keeps its last value, which is true here because a false value has
                // already returned.
                default:
                    break;
            }
            if (!result) {
                return CloningTypes.PasteCommonsResult.WRITE;
            }
        }
        return CloningTypes.PasteCommonsResult.NONE;
    }

    protected void handleResult(CloningTypes.PasteCommonsResult result) {
        switch (result) {
            case NONE:
                new PasteNumericIdTask(this.activity).execute();
                break;
            case WRITE:
                this.activity.setInfoText(R.string.cloning_failed, this.activity.getResources().getColor(R.color.red));
                this.activity.destroyProgress();
                break;
            case TAG_NOT_REACHABLE:
                this.activity.setInfoText(R.string.cloning_copy_fail_tagnotpresent, this.activity.getResources().getColor(R.color.red));
                this.activity.destroyProgress();
                break;
            default:
                break;
        }
    }

    @Override
    protected CloningTypes.PasteCommonsResult doInBackground(Void... vs) {
        return writeTag(vs);
    }

    @Override
    protected void onPostExecute(CloningTypes.PasteCommonsResult result) {
        handleResult(result);
    }

    @Override
    protected void onPreExecute() {
        Log.d(getClass().getSimpleName(), "============ Paste Commons ============");
        // Shown again here, and the later paste steps remove it when the chain ends.
        this.activity.displayProgress(true, null);
    }
}
