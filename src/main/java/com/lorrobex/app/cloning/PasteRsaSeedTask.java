/*
 * Last paste step. It writes the key pages copied from the first tag to the target through
 * writeNumericId, one page per index and no more than the target's MAX_RSA. A CodedException stops
 * the loop and gives WRITE.
 */
package com.lorrobex.app.cloning;

import android.os.AsyncTask;
import android.util.Log;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.CloningActivity;
import com.lorrobex.exception.CodedException;

import java.util.ArrayList;

public class PasteRsaSeedTask extends AsyncTask<Void, Void, CloningTypes.PasteRsaSeedResult> {
    private CloningActivity activity;

    public PasteRsaSeedTask(CloningActivity activity) {
        this.activity = activity;
    }

    protected CloningTypes.PasteRsaSeedResult writeRsaSeed(Void... params) {
        ArrayList<byte[]> pageBytes = new ArrayList();
        try {
            int numMax = (Integer) this.activity.getSecondTagData().get(CloningTypes.CloningKey.MAX_RSA);
            pageBytes = this.activity.getPageBytes();
            // Stops at whichever limit comes first. For example, 5 copied pages and a target
            // MAX_RSA of 3 write only pages 0, 1 and 2.
            for (int page = 0; page < pageBytes.size() && page < numMax; page++) {
                this.activity.getTagSession().writeNumericId(page, pageBytes.get(page));
            }
            return CloningTypes.PasteRsaSeedResult.NONE;
        } catch (CodedException ex) {
            Log.e(getClass().getSimpleName(), "Exception", ex);
            return CloningTypes.PasteRsaSeedResult.WRITE;
        }
    }

    protected void handleResult(CloningTypes.PasteRsaSeedResult result) {
        switch (result) {
            case NONE:
                this.activity.setInfoText(R.string.cloning_success, this.activity.getResources().getColor(R.color.green));
                break;
            case WRITE:
                this.activity.setInfoText(R.string.cloning_failed, this.activity.getResources().getColor(R.color.red));
                break;
            default:
                break;
        }
        // Removed on every result, since this is the last task of the clone chain.
        this.activity.destroyProgress();
    }

    @Override
    protected CloningTypes.PasteRsaSeedResult doInBackground(Void... vs) {
        return writeRsaSeed(vs);
    }

    @Override
    protected void onPostExecute(CloningTypes.PasteRsaSeedResult result) {
        handleResult(result);
    }

    @Override
    protected void onPreExecute() {
        Log.d(getClass().getSimpleName(), "============ Paste RSASeed ============");
    }
}
