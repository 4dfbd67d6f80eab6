/*
 * Second paste step. It writes the copied entries to the target tag, capped at the target's
 * MAX_NID, then replaces the stored labels for that tag with one label per written entry. On
 * success it starts PasteRsaSeedTask if the source reported any RSA capacity, and otherwise it
 * finishes with a success message.
 */
package com.lorrobex.app.cloning;

import android.os.AsyncTask;
import android.util.Log;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.CloningActivity;
import com.lorrobex.database.PairingKey;
import com.lorrobex.label.Label;

import java.util.ArrayList;
import java.util.Map;

public class PasteNumericIdTask extends AsyncTask<Void, Void, CloningTypes.PasteNumericIdResult> {
    private CloningActivity activity;

    public PasteNumericIdTask(CloningActivity activity) {
        this.activity = activity;
    }

    protected CloningTypes.PasteNumericIdResult writeNumericIds(Void... params) {
        try {
            int numMax = (Integer) this.activity.getSecondTagData().get(CloningTypes.CloningKey.MAX_NID);
            // Example: 120 display items and a target MAX_NID of 100 copy items 0 to 99, in order.
            ArrayList<Map<String, Object>> data = new ArrayList<>(numMax);
            int counter = 0;
            for (int i = 0; i < this.activity.getDisplayItems().size(); i++) {
                data.add(this.activity.getDisplayItems().get(i));
                counter++;
                if (counter == numMax) {
                    break;
                }
            }
            boolean writtenNids = this.activity.getTagSession().writeEntries(data);
            if (!writtenNids) {
                return CloningTypes.PasteNumericIdResult.WRITE;
            }
            // Labels are stored under the hex form of the tag ID, and the old labels are deleted
            // only after the tag write has succeeded.
            String tagId = PairingKey.toHex(this.activity.getTagId());
            this.activity.getLabelDao().deleteLabelsByPid(tagId);
            counter = 0;
            for (Map<String, Object> element : data) {
                // Each label gets its position in data as its index, the entry's "label" and
                // "type" strings, and the V2 encryption name.
                Label label = new Label(tagId, counter, (String) element.get("label"), Label.EncryptionType.V2.name(), (String) element.get("type"));
                this.activity.getLabelDao().insertLabel(label);
                counter++;
            }
            return CloningTypes.PasteNumericIdResult.NONE;
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "Exception", ex);
            return CloningTypes.PasteNumericIdResult.WRITE;
        }
    }

    protected void handleResult(CloningTypes.PasteNumericIdResult result) {
        switch (result) {
            case NONE:
                // Uses the first tag's MAX_RSA: with 0 the RSA step is skipped and the clone ends
                // here, and otherwise PasteRsaSeedTask shows the result and removes the progress.
                if ((Integer) this.activity.getFirstTagData().get(CloningTypes.CloningKey.MAX_RSA) > 0) {
                    new PasteRsaSeedTask(this.activity).execute();
                    return;
                }
                this.activity.setInfoText(R.string.cloning_success, this.activity.getResources().getColor(R.color.green));
                this.activity.destroyProgress();
                break;
            case WRITE:
                this.activity.setInfoText(R.string.cloning_failed, this.activity.getResources().getColor(R.color.red));
                this.activity.destroyProgress();
                break;
            default:
                break;
        }
    }

    @Override
    protected CloningTypes.PasteNumericIdResult doInBackground(Void... vs) {
        return writeNumericIds(vs);
    }

    @Override
    protected void onPostExecute(CloningTypes.PasteNumericIdResult result) {
        handleResult(result);
    }

    @Override
    protected void onPreExecute() {
        Log.d(getClass().getSimpleName(), "============ Paste NumericID ============");
    }
}
