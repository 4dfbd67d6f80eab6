/*
 * Both overrides only delegate to UpdateDatabaseTask, so this step adds the encryption column,
 * creates the tables and then saves the version code exactly as that class does.
 */
package com.lorrobex.updateSystem.tasks;

import com.lorrobex.updateSystem.UpdateManager;
import com.lorrobex.updateSystem.base.UpdateDatabaseTask;

public class LegacyUpdateTask extends UpdateDatabaseTask {
    public LegacyUpdateTask(UpdateManager ownerManager) {
        super(ownerManager);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return super.doInBackground(params);
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
    }
}
