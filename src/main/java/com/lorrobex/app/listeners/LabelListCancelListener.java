/*
 * Dialog cancel listener that closes the progress indicator in LabelListActivity and sets that
 * activity's status to the state chosen at construction.
 */
package com.lorrobex.app.listeners;

import android.content.DialogInterface;

import com.lorrobex.app.LabelListActivity;

/**
 * Helper class that cancels the current progressBar in the LabelListActivity
 */
public class LabelListCancelListener implements DialogInterface.OnCancelListener {
    private LabelListActivity labelActivity;
    /**
     * The status applied on cancel is fixed per instance, so each target state needs its own
     * listener.
     */
    private LabelListActivity.Status cancelState;

    public LabelListCancelListener(LabelListActivity labelActivity, LabelListActivity.Status cancelState) {
        this.labelActivity = labelActivity;
        this.cancelState = cancelState;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        labelActivity.dismissProgress();
        labelActivity.setStatus(cancelState);
    }
}
