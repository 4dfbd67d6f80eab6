/*
 * Settings screen built on SettingsFragment that manages tag-related preferences and tag
 * maintenance actions. On creation it ties a fixed group of preferences to whether an admin
 * password has been set. It also keeps the information dialog screen-secure and re-reads the tag
 * settings when that dialog is cancelled. deleteTag and the reset action also clear the
 * authentication and jamming preferences.
 */
package com.lorrobex.utilities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.settings.SettingsFragment;
import com.lorrobex.exception.CodedException;
import com.lorrobex.tag.PasswordStore;

/**
 * This class updates the globally available preferences appearance
 */
public class CustomPreferencesManager extends SettingsFragment {
    /**
     * findPreference returns null for a key not in the preference screen, so the array can hold
     * null entries if a key is missing from the XML.
     */
    private Preference[] getDependentPrefs() {
        return new Preference[] {
                findPreference("tagPref_clone"),
                findPreference("tagPref_remove"),
                findPreference("tagPref_clearLabels"),
                findPreference("tagPref_clearContacts"),
                findPreference("tagPref_format"),
                findPreference("generalPref_jamming"),
                findPreference("generalPref_changeTheme"),
                findPreference("generalPref_setAuthenticationOn")
        };
    }

    @Override
    public Dialog createInformationDialog() {
        final Dialog dialog = super.createInformationDialog();
        // Cancelling the dialog resets the pending action and reloads values from the tag; a
        // CodedException during reload is only logged, so the dialog still closes.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setStatus(Action.NONE);
                try {
                    readTagPreferences();
                } catch (CodedException e) {
                    Log.e(getClass().getSimpleName(), "Exception", e);
                }
            }
        });
        // Closes any running progress indicator before the dialog appears over it.
        getActionHandler().dismissProgress();
        // FLAG_SECURE keeps the dialog out of screenshots and non-secure displays.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // The dialog is already showing when returned, so callers must not show it again.
        dialog.show();
        return dialog;
    }

    @Override
    public boolean deleteTag() {
        // The two local preferences are cleared before the parent deletes the tag, whatever the
        // parent then returns.
        clearPreferences(new String[] {
                "generalPref_setAuthenticationOn",
                "generalPref_jamming"
        });
        return super.deleteTag();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dependent preferences must be registered before the enabled state is applied to them
        // below.
        setDependentPrefs(getDependentPrefs());
        setPreferences(PreferenceManager.getDefaultSharedPreferences(getContext()));
        // The key defaults to false, so on a fresh install all eight dependent preferences start
        // disabled until an admin password is recorded.
        setDependentPrefsEnabled(getPreferences().getBoolean("generalPref_adminPassSet", false));
    }

    /**
     * Resets the admin password to the default one and formats the tag.
     * @return always true
     */
    public boolean showChangePinDialog() {
        try {
            // The progress indicator is shown before any tag access, with the tag loader passed
            // in.
            getActionHandler().showProgress(true, getTagLoader());
            // A null handler means no tag has been presented yet, so the user is only asked to
            // present one.
            if (getTagHandler() == null) {
                Toast.makeText(getContext(), R.string.present_tag, Toast.LENGTH_SHORT)
                        .show();
            } else if (getTagHandler().isTagAvailable()) {
                // The reset runs in this order: clear the tag, set the admin password to a fixed
                // value, rename the tag to the app name, turn off brute-force and jamming
                // protection, then delete the tag and clear the two matching preferences.
                clearTag();
                getTagHandler().setPassword(PasswordStore.Role.ADMIN,
                        "2017");
                getTagHandler().setTagName(getResources().getString(R.string.app_name));
                getTagHandler().setBruteForceProtection(false);
                getTagHandler().setJammingProtection(false);
                deleteTag();
                clearPreferences(new String[] {
                        "generalPref_setAuthenticationOn",
                        "generalPref_jamming"
                });

                Toast.makeText(getContext(), R.string.tag_format,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), R.string.error_unlock_tag,
                        Toast.LENGTH_SHORT).show();
            }
        } catch (CodedException e) {
            Toast.makeText(getContext(), R.string.error_unlock_tag,
                    Toast.LENGTH_SHORT).show();
            // A CodedException from any tag call stops the reset at that step; the user sees the
            // same unlock error as for an unavailable tag.
            return true;
        } finally {
            // Runs on every path, including the early return, so the pending action is always
            // reset to NONE.
            setStatus(Action.NONE);
        }
        return true;
    }
}
