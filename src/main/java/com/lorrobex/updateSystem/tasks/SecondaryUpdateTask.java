/*
 * Both overrides delegate to UpdateTagTask, so this step adds the type column to the label table
 * and then saves the version code.
 */
package com.lorrobex.updateSystem.tasks;

import com.lorrobex.updateSystem.UpdateManager;
import com.lorrobex.updateSystem.base.UpdateTagTask;

public class SecondaryUpdateTask extends UpdateTagTask {
    public SecondaryUpdateTask(UpdateManager ownerManager) {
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
