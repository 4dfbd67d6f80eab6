/*
 * Opens the add-label dialog and maps its field validity to the host's access mode. On save it
 * checks the entered values and starts a tag write, asking for authentication first when the host
 * requires it and the auth manager is not yet authenticated. showAddDialog must run before save,
 * because save reads the fields from the dialog it creates.
 */
package com.lorrobex.app.dialogs;

import android.widget.Toast;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.ActivityHost;
import com.lorrobex.app.CardMode;
import com.lorrobex.app.labeltasks.WriteTagTask;
import com.lorrobex.app.listeners.ActivityCancelListener;
import com.lorrobex.app.listeners.OnAuthStateListener;
import com.lorrobex.app.listeners.OnConfirmListener;
import com.lorrobex.database.PairingKey;
import com.lorrobex.exception.CodedException;
import com.lorrobex.security.AuthManager;

/**
 * Controller for writing to tag, from UI.
 */
public class LabelWriteController {
    private AddLabelDialog dialog;

    private ActivityHost host;

    public LabelWriteController(ActivityHost host) {
        this.host = host;
    }

    /**
     * Shows progress, then runs the write in a WriteTagTask that is given the host.
     */
    private void writeLabel(String label, String login, String password) {
        host.showProgress(true, null);
        new WriteTagTask(label, login, password, host).execute();
    }

    public void save() throws CodedException {
        final String label = dialog.getLabelEdit().getText().toString();
        final String login = dialog.getLoginEdit().getText().toString();
        final String password = dialog.getPassEdit().getText().toString();

        // Each rejection shows a toast, dismisses the progress that the dialog's confirm listener
        // started, and returns without writing.
        if (label.length() == 0 || password.length() == 0) {
            Toast.makeText(host.getAppContext(), R.string.toast_ma_err1, Toast.LENGTH_SHORT).show();
            host.dismissProgress();
            return;
        }

        // A question mark in any field is refused. The login is checked only when it is non-empty,
        // so an empty login passes.
        if (label.contains("?") || (login.length() != 0 && login.contains("?")) || password.contains("?")) {
            Toast.makeText(host.getAppContext(), R.string.toast_ma_err2, Toast.LENGTH_SHORT).show();
            host.dismissProgress();
            return;
        }

        if (host.getDataDevice().getTag() == null) {
            Toast.makeText(host.getAppContext(), R.string.toast_ma_err3, Toast.LENGTH_SHORT).show();
            host.dismissProgress();
            return;
        }

        // Duplicate labels are refused per tag, looked up by the tag id in hex.
        if(host.getLabelDatabase().hasLabel(PairingKey.toHex(host.getDataDevice().getTag().getId()), label)) {
            Toast.makeText(host.getAppContext(), R.string.toast_ma_err11, Toast.LENGTH_SHORT).show();
            host.dismissProgress();
            return;
        }

        // No authentication required
        if (!host.isAuthRequired()) {
            writeLabel(label, login, password);
            return;
        }

        if (host.getAuthManager().isAuthenticated()) {
            writeLabel(label, login, password);
            return;
        }

        // Switches to AUTH mode before the prompt. Success writes with the captured values, and
        // cancelling hands the host back to WRITE mode through ActivityCancelListener.
        host.setAccessMode(CardMode.AccessMode.AUTH);
        host.getAuthManager().showDialog(
                host.getHostActivity(),
                new AuthManager.AuthCallback() {
                    @Override
                    public void onAuthenticated() {
                        writeLabel(label, login, password);
                    }
                },
                null,
                new ActivityCancelListener(host, CardMode.AccessMode.WRITE)
        );

    }

    public void showAddDialog(final boolean showLogin) {
        dialog = AddLabelDialog.newInstance(showLogin);
        dialog.setStateListener(new OnAuthStateListener() {
            @Override
            public void onAuthNone() {
                host.setAccessMode(CardMode.AccessMode.NONE);
            }

            @Override
            public void onAuthWrite() {
                host.setAccessMode(CardMode.AccessMode.WRITE);
            }
        });

        dialog.setConfirmListener(new OnConfirmListener() {
            @Override
            public void confirm() {
                host.showProgress(true, null);
            }
        });

        // Each call replaces the stored dialog, so save and dismissAddDialog act on the latest
        // one.
        dialog.show(host.getFragmentManager(), "addNumericIDDialog");

    }

    public void dismissAddDialog() {
        if(dialog != null && dialog.isVisible()) {
            dialog.dismiss();
        }
    }

}
