/*
 * Adds the type column to the label table in the background, after the base task's log line. It
 * then closes the progress dialog and saves the version code once the work returns.
 */
package com.lorrobex.updateSystem.base;

import com.lorrobex.database.LabelDao;
import com.lorrobex.updateSystem.UpdateManager;

public class UpdateTagTask extends BaseUpdateTask {
    public UpdateTagTask(UpdateManager ownerManager) {
        super(ownerManager);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Perform the update:
        super.doInBackground(params);
        LabelDao labelDao = new LabelDao(getOwner().getActivity().getApplicationContext());
        labelDao.addTypeColumn();

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        saveVersionCode();
    }
}
