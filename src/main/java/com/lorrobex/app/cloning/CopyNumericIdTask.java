/*
 * Second copy step for the first tag. It reads every entry from the tag session on the background
 * thread, stores them on the activity as display items and, on success, starts CopyRsaSeedTask. A
 * CodedException is reported as INCORRECT_SIZE_READED, which shows a red message and removes the
 * progress.
 */
package com.lorrobex.app.cloning;

import android.os.AsyncTask;
import android.util.Log;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.CloningActivity;
import com.lorrobex.exception.CodedException;

import java.util.ArrayList;
import java.util.Map;

public class CopyNumericIdTask extends AsyncTask<Void, Void, CloningTypes.CopyNumericIdResult> {
    private CloningActivity activity;

    public CopyNumericIdTask(CloningActivity activity) {
        this.activity = activity;
    }

    protected CloningTypes.CopyNumericIdResult readLabels(Void... params) {
        try {
            ArrayList<Map<String, Object>> items = this.activity.getTagSession().readAllEntries();
            // PasteNumericIdTask later writes these same items to the target tag and records them
            // as labels.
            this.activity.setDisplayItems(items);
            return CloningTypes.CopyNumericIdResult.NONE;
        } catch (CodedException ex) {
            Log.e(getClass().getSimpleName(), "Exception", ex);
            return CloningTypes.CopyNumericIdResult.INCORRECT_SIZE_READED;
        }
    }

    protected void handleResult(CloningTypes.CopyNumericIdResult result) {
        switch (result) {
            // The progress stays up here because CopyRsaSeedTask, the next step, removes it.
            case NONE:
                new CopyRsaSeedTask(this.activity).execute();
                break;
            case EMPTY:
                this.activity.setInfoText(R.string.cloning_no_data, this.activity.getResources().getColor(R.color.red));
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
    protected CloningTypes.CopyNumericIdResult doInBackground(Void... vs) {
        return readLabels(vs);
    }

    @Override
    protected void onPostExecute(CloningTypes.CopyNumericIdResult result) {
        handleResult(result);
    }

    /**
     * No progress call is needed, because the one shown by CopyCommonsTask is still up.
     */
    @Override
    protected void onPreExecute() {
        Log.d(getClass().getSimpleName(), "============ Copy NumericID ============");
    }
}
