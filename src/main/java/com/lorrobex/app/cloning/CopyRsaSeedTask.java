/*
 * Last copy step for the first tag. It reads the key pages from the tag session as byte arrays,
 * stores them on the activity and, on success, moves the clone state to SECOND_TAG with a green
 * done message. A CodedException gives INCORRECT_SIZE_READED and a red copy-fail message.
 */
package com.lorrobex.app.cloning;

import android.os.AsyncTask;
import android.util.Log;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.CloningActivity;
import com.lorrobex.exception.CodedException;

import java.util.ArrayList;

public class CopyRsaSeedTask extends AsyncTask<Void, Void, CloningTypes.CopyRsaSeedResult> {
    private CloningActivity activity;

    public CopyRsaSeedTask(CloningActivity activity) {
        this.activity = activity;
    }

    protected CloningTypes.CopyRsaSeedResult readRsaSeed(Void... params) {
        try {
            ArrayList<byte[]> pageBytes = this.activity.getTagSession().readKeys();
            // PasteRsaSeedTask reads these pages back through getPageBytes when it writes the
            // target.
            this.activity.setPageBytes(pageBytes);
            return CloningTypes.CopyRsaSeedResult.NONE;
        } catch (CodedException ex) {
            Log.e(getClass().getSimpleName(), "Exception", ex);
            return CloningTypes.CopyRsaSeedResult.INCORRECT_SIZE_READED;
        }
    }

    protected void handleResult(CloningTypes.CopyRsaSeedResult result) {
        switch (result) {
            case NONE:
                // Only success advances the state to SECOND_TAG, and the failure branches leave
                // the state as it was.
                this.activity.setCloneState(CloningTypes.CloningStep.SECOND_TAG);
                this.activity.setInfoText(R.string.cloning_copying_done, this.activity.getResources().getColor(R.color.green));
                break;
            case EMPTY:
                this.activity.setInfoText(R.string.cloning_no_data, this.activity.getResources().getColor(R.color.red));
                break;
            case INCORRECT_SIZE_READED:
                this.activity.setInfoText(R.string.cloning_copy_fail, this.activity.getResources().getColor(R.color.red));
                break;
            default:
                break;
        }
        // Removed on every result, since this task ends the copy chain for the first tag.
        this.activity.destroyProgress();
    }

    @Override
    protected CloningTypes.CopyRsaSeedResult doInBackground(Void... vs) {
        return readRsaSeed(vs);
    }

    @Override
    protected void onPostExecute(CloningTypes.CopyRsaSeedResult result) {
        handleResult(result);
    }

    @Override
    protected void onPreExecute() {
        Log.d(getClass().getSimpleName(), "============ Copy RSASeed ============");
    }
}
