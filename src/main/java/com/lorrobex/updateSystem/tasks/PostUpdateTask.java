/*
 * Reads all pairing-key UIDs in the background and returns null. Unlike the other steps it does
 * not call the base doInBackground, so no log line is written. It closes the progress dialog and
 * saves the version code afterwards.
 */
package com.lorrobex.updateSystem.tasks;

import com.lorrobex.database.PairingKeyDao;
import com.lorrobex.updateSystem.UpdateManager;
import com.lorrobex.updateSystem.base.BaseUpdateTask;

public class PostUpdateTask extends BaseUpdateTask {
    public PostUpdateTask(UpdateManager ownerManager) {
        super(ownerManager);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        PairingKeyDao pairingKeyDao = new PairingKeyDao(getOwner().getActivity().getApplicationContext());

        if (pairingKeyDao.getAllUids().isEmpty()) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        saveVersionCode();
    }
}
