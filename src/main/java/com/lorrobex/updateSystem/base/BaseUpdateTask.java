/*
 * Runs one update step as an Android AsyncTask on behalf of an UpdateManager. Before the
 * background work it shows the owner's progress dialog titled "Update". During the work, published
 * strings become that dialog's message, and when the work ends the dialog is dismissed. Subclasses
 * do their work in doInBackground and call saveVersionCode when they finish.
 */
package com.lorrobex.updateSystem.base;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.lorrobex.updateSystem.UpdateManager;

public abstract class BaseUpdateTask extends AsyncTask {
    /**
     * Set through the constructor or setOwner; it must be non-null before execute, because every
     * lifecycle callback dereferences it.
     */
    private UpdateManager owner;

    public BaseUpdateTask(UpdateManager ownerManager) {
        super();
        owner = ownerManager;
    }

    /**
     * Stores the current version code in the preferences
     */
    public void saveVersionCode() {
        SharedPreferences.Editor editor = getOwner().getPreferences().edit();
        // Writes a fixed integer under the "version_code" key; apply commits asynchronously, so
        // the call does not block the UI thread.
        editor.putInt("version_code", 2050799);
        editor.apply();
    }

    public void setOwner(UpdateManager ownerManager) {
        owner = ownerManager;
    }

    public UpdateManager getOwner() {
        return owner;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        Log.d(getClass().getSimpleName(), "Executing update task");
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        owner.dismissProgress();
    }

    @Override
    protected void onPreExecute() {
        owner.showProgress(true, null);
        owner.getProgressDialog().setTitle("Update");
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        // Only the first progress value is read, and it must be a String or the cast throws
        // ClassCastException.
        String value = (String) values[0];
        owner.getProgressDialog().setMessage(value);
    }
}
