/*
 * In the background, this update step adds the encryption column to the label table and then has
 * the database helper create tables on the opened database. When the work finishes, it closes the
 * progress dialog and records the version code.
 */
package com.lorrobex.updateSystem.base;

import com.lorrobex.database.BaseDao;
import com.lorrobex.database.LabelDao;
import com.lorrobex.updateSystem.UpdateManager;

public class UpdateDatabaseTask extends BaseUpdateTask {
    public UpdateDatabaseTask(UpdateManager ownerManager) {
        super(ownerManager);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        super.doInBackground(params);

        BaseDao baseDao = new BaseDao(getOwner().getActivity().getApplicationContext());
        LabelDao labelDao = new LabelDao(getOwner().getActivity().getApplicationContext());

        labelDao.addEncryptionColumn();

        baseDao.getHelper().createTables(baseDao.openDatabase());

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        // onPostExecute runs only after doInBackground returns normally, so the version code is
        // saved only when both schema changes have run without throwing.
        super.onPostExecute(o);
        saveVersionCode();
    }
}
