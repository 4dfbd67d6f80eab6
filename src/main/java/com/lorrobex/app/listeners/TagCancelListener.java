/*
 * On dialog cancel, resets the settings fragment's action to NONE and then has its security
 * manager apply its pending status.
 */
package com.lorrobex.app.listeners;

import android.content.DialogInterface;

import com.lorrobex.app.settings.SettingsFragment;

public class TagCancelListener implements DialogInterface.OnCancelListener {
    private SettingsFragment owner;

    public TagCancelListener(SettingsFragment owner) {
        this.owner = owner;
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        // The action is cleared before the pending status is applied.
        owner.setStatus(SettingsFragment.Action.NONE);
        owner.getSecurityManager().applyPendingStatus();
    }
}
