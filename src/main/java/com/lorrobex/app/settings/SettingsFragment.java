/*
 * Settings screen for the app and the NFC tag it is paired with, built on the framework preference
 * fragment. Click and change listeners wired in onCreate either open dialogs (name, admin PIN,
 * jamming positions, information) or record a pending Action with setStatus and show the
 * activity's progress view with a cancel listener. The actual tag work then runs through public
 * methods such as saveAdminPassword, deleteTag, clearTag, saveJammingPositions and the brute-force
 * toggles, each of which sets the status back to NONE when it finishes. The activity must inject
 * preferences, the tag handler and itself through the setters before those methods run, and
 * dialog, pin and name fields carry input from the dialogs to the deferred tag step.
 */
package com.lorrobex.app.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.listeners.TagCancelListener;
import com.lorrobex.autoconnect.DeviceIdentity;
import com.lorrobex.database.LabelDao;
import com.lorrobex.database.PairingKey;
import com.lorrobex.database.PairingKeyDao;
import com.lorrobex.exception.CodedException;
import com.lorrobex.exception.DataException;
import com.lorrobex.label.Label;
import com.lorrobex.security.AuthManager;
import com.lorrobex.security.cipher.AesCipher;
import com.lorrobex.security.cipher.AesKeySize;
import com.lorrobex.tag.PasswordStore;
import com.lorrobex.tag.crypto.CryptoException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Pending tag operation chosen by the user; a listener sets it before showing progress, and
     * the method that performs the operation resets it to NONE, so at most one operation is
     * pending at a time.
     */
    public enum Action {
        NONE,
        FORMAT,
        DELETE,
        SETADMIN,
        TOGGLEJAMMING,
        SETJAMMING,
        NAME,
        SETBRUTEFORCEPROTECTION,
        REMOVEBRUTEFORCEPROTECTION,
        SETSAVEHISTORY,
        REMOVESAVEHISTORY,
        INFORMATION,
        CLEAR_LABEL,
        CLEAR_CONTACT,
        CLONE,
        AUTH

    }

    /**
     * Keys of entries in the preferences XML; each findPreference call below uses one of these, so
     * renaming a key here without changing the XML makes that lookup return null.
     */
    public final String cloneTagPrefKey = "tagPref_clone";
    public final String clearLabelsPrefKey = "tagPref_clearLabels";
    public final String clearContactsPrefKey = "tagPref_clearContacts";
    public final String removeTagPrefKey = "tagPref_remove";
    public final String formatPrefKey = "tagPref_format";
    public final String evitagNamePrefKey = "tagPref_eviname";
    public final String authenticationOnPrefKey = "generalPref_setAuthenticationOn";
    public final String setPinPrefKey = "generalPref_setPin";
    public final String jammingPrefKey = "generalPref_jamming";
    public final String changeThemePrefKey = "generalPref_changeTheme";
    public final String listLanguagesPrefKey = "generalPref_listLanguages";
    public final String displayIdnSecondsPrefKey = "tagPref_displayIDNSecondes";
    public final String uiidPrefKey = "generalPref_uiid";
    public final String infoPrefKey = "generalPref_info";


    private HashMap<Preference, Boolean> preferenceStates;
    private Context context;
    private Preference evitagNamePref;
    private AuthManager securityManager;
    private Preference[] dependentPrefs;
    /**
     * Injected through setPreferences, so it is null until the activity supplies it;
     * loadTagSettings, saveAdminPassword and the click listeners read and write through it.
     */
    private SharedPreferences preferences;
    private PasswordStore tagHandler;
    private PreferencesActivity actionHandler;
    /**
     * Shared by the PIN dialog and both jamming dialogs, which replace one another;
     * saveAdminPassword and saveJammingPositions dismiss whichever one is current.
     */
    private Dialog dialog;
    /**
     * Filled from the PIN dialog when its button is pressed and read later by saveAdminPassword,
     * after the tag has been presented, so they must outlive the dialog.
     */
    private String pinOld;
    private String pinNew;
    private String pinConfirm;
    /**
     * One field per jamming position, between one and four, created by buildJammingFields and read
     * by saveJammingPositions.
     */
    private EditText[] jammingFields;
    /**
     * Name typed in the rename dialog, stored by validateName even when it fails validation, and
     * written to the tag by applyNewName.
     */
    private String pendingName;
    private TagCancelListener tagLoader;
    private Action status;

    public SettingsFragment() {
    }

    private Preference.OnPreferenceClickListener infoClickListener = new Preference.OnPreferenceClickListener() {
        // Returns false, so the framework continues its own click handling for this entry after
        // the information action is queued.
        public boolean onPreferenceClick(Preference pref) {
            setStatus(Action.INFORMATION);
            actionHandler.showProgress(true, tagLoader);
            return false;
        }
    };


    private Preference.OnPreferenceClickListener evitagNameClickListener = new Preference.OnPreferenceClickListener() {
        // Builds the rename dialog; AlertDialog closes on any button press, so a name that fails
        // validateName just closes the dialog without queuing the NAME action.
        public boolean onPreferenceClick(Preference pref) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_change_evitagname, null);
            final EditText nameInput = (EditText) view.findViewById(R.id.et_new_evitagname);
            builder.setView(view);

            builder.setTitle(getResources().getString(R.string.pref_title_name));
            builder.setMessage(getResources().getString(R.string.pref_summary_name));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (validateName(nameInput)) {
                        dialogInterface.dismiss();
                        actionHandler.showProgress(true, tagLoader);
                        setStatus(Action.NAME);
                    }
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.show();
            return true;
        }
    };

    private Preference.OnPreferenceChangeListener timerChangeListener = new Preference.OnPreferenceChangeListener() {
        // Accepts a display time from 1 to 30 seconds; returning false keeps the previous stored
        // value. For example "0" shows error_set_timer2, "45" shows error_set_timer1 and "12" is
        // accepted.
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean result = false;
            try {
                int value = Integer.parseInt(newValue.toString());
                if (value > 0 && value <= 30) {
                    result = true;
                } else if (value <= 0) {
                    Toast.makeText(context, R.string.error_set_timer2, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.error_set_timer1, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // digits only: an empty value is not above 0, one too long for an int is above 30
                Toast.makeText(context, newValue.toString().isEmpty() ? R.string.error_set_timer2 : R.string.error_set_timer1,
                        Toast.LENGTH_SHORT).show();
            }
            return result;
        }
    };

    private Preference.OnPreferenceClickListener languageClickListener = new Preference.OnPreferenceClickListener() {

        public boolean onPreferenceClick(Preference pref) {
            return false;
        }
    };

    private Preference.OnPreferenceClickListener changePinClickListener = new Preference.OnPreferenceClickListener() {
        // Shows a confirmation warning first; only the confirm button opens the PIN change dialog.
        public boolean onPreferenceClick(Preference pref) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    context);
            builder.setMessage(R.string.dialog_dcpa_alert)
                    .setTitle(R.string.progressDialog_attention)
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    showChangePinDialog();
                                }
                            })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .show();
            return true;
        }
    };

    private Preference.OnPreferenceClickListener cloneClickListener = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference pref) {
            actionHandler.openCloningActivity();
            return true;
        }
    };

    private Preference.OnPreferenceClickListener removeClickListener = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference pref) {
            setStatus(Action.DELETE);
            actionHandler.showProgress(true, tagLoader);
            return true;
        }
    };

    private Preference.OnPreferenceClickListener clearLabelsClickListener = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference pref) {
            setStatus(Action.CLEAR_LABEL);
            actionHandler.showProgress(true, tagLoader);
            return true;
        }
    };

    private Preference.OnPreferenceClickListener formatClickListener = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference pref) {
            setStatus(Action.FORMAT);
            actionHandler.showProgress(true, tagLoader);
            return true;
        }
    };

    private Preference.OnPreferenceClickListener authenticationClickListener = new Preference.OnPreferenceClickListener() {
        // The checkbox has already toggled and saved its new value when this listener runs, so
        // enabled is the state the user asked for: true queues enabling brute-force protection,
        // false queues removing it.
        public boolean onPreferenceClick(Preference pref) {
            final Boolean enabled = preferences.getBoolean(authenticationOnPrefKey, false);

            if (enabled) {
                setStatus(Action.SETBRUTEFORCEPROTECTION);
            } else {
                setStatus(Action.REMOVEBRUTEFORCEPROTECTION);
            }

            // A cancel listener replaces tagLoader here so that cancelling the wait for the tag
            // puts the checkbox back to its previous state and clears the pending action.
            actionHandler.showProgress(true, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    ((CheckBoxPreference) findPreference(authenticationOnPrefKey)).setChecked(!enabled);
                    setStatus(Action.NONE);
                }
            });
            return true;
        }
    };

    private Preference.OnPreferenceClickListener jammingClickListener = new Preference.
            OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference pref) {
            // As with the authentication entry, this reads the already toggled value; cancelling
            // the wait restores the opposite state and clears the status.
            final Boolean enabled = preferences.getBoolean(jammingPrefKey, false);

            setStatus(Action.TOGGLEJAMMING);
            actionHandler.showProgress(true, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {

                    ((CheckBoxPreference) findPreference(jammingPrefKey)).setChecked(!enabled);
                    setStatus(Action.NONE);
                }
            });
            return true;
        }
    };

    /**
     * Replaces the content of the current jamming dialog with count number fields and a save
     * button, reusing the Dialog that showJammingCountDialog created.
     */
    private void buildJammingFields(int count) {
        jammingFields = new EditText[count];
        dialog.setContentView(R.layout.dialog_jamming_positions);
        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.layoutJammingPositions);
        Button save = new Button(context);

        // Dismissing without a successful save unchecks the jamming entry, so the checkbox only
        // stays on after positions are written.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                ((CheckBoxPreference) findPreference(jammingPrefKey)).setChecked(false);
            }
        });

        for (int i = 1; i <= count; i++) {
            final EditText jammingField = new EditText(context);
            jammingField.setHint(getResources().getString(R.string.jamming_position) + i);
            jammingField.setInputType(InputType.TYPE_CLASS_NUMBER);
            jammingField.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable e) {
                    // Colours a field red while its value is unusable: more than nine digits, or a
                    // number of zero. For example "0" turns red and "7" shows in the normal text
                    // colour.
                    if (!e.toString().trim().equals("")) {
                        // digits only: more than 9 do not fit in an int and are out of range
                        if (e.toString().length() > 9 || Integer.parseInt(e.toString()) <= 0) {
                            jammingField.setTextColor(Color.RED);
                        } else {
                            jammingField.setTextColor(getResources().getColor(R.color.fmt_text_dark));
                        }
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            layout.addView(jammingField);
            jammingFields[i - 1] = jammingField;
        }

        layout.addView(save);
        save.setText(getResources().getString(R.string.jamming_dialog_title));
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (allFieldsFilled()) {
                    // The dismiss listener is removed first so that closing the dialog after a
                    // save does not uncheck jamming again.
                    dialog.setOnDismissListener(null);
                    setStatus(Action.SETJAMMING);
                    actionHandler.showProgress(true, tagLoader);
                } else {
                    Toast.makeText(context, "Every filed must be fill and > 0", Toast.LENGTH_SHORT).show();
                }
            }

            // Applies the same rule as the text watcher to every field; saveJammingPositions
            // parses the fields without checks, so this test is what keeps it from failing.
            private boolean allFieldsFilled() {
                for (int i = 0; i < count; i++) {
                    Editable e = jammingFields[i].getText();
                    if (e.toString().trim().equals("") || e.toString().length() > 9 || Integer.parseInt(e.toString()) <= 0) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Accepts names of 1 to 13 characters, e.g. an empty name or one of 14 characters is rejected.
     */
    private boolean validateName(EditText nameInput) {
        pendingName = nameInput.getText().toString();
        return pendingName.length() > 0 && pendingName.length() <= 13;
    }

    private void showChangePinDialog() {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_change_pin_admin);
        final EditText oldPin = (EditText) dialog
                .findViewById(R.id.pinAdminOld);
        final EditText newPin = (EditText) dialog
                .findViewById(R.id.pinAdminChange);
        final EditText confirmPin = (EditText) dialog
                .findViewById(R.id.pinAdminChangeConfirm);
        final Button dialogButton = (Button) dialog
                .findViewById(R.id.BTN_ValiderChangePINAdmin);


        dialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pinOld = oldPin.getText().toString();
                pinNew = newPin.getText().toString();
                pinConfirm = confirmPin.getText().toString();

                // Checks run in order: any empty field, then a mismatch between new and
                // confirmation, then a length above 12 characters; only when all pass is the
                // SETADMIN action queued.
                if (pinOld.length() == 0 || pinNew.length() == 0 || pinConfirm.length() == 0) {
                    Toast.makeText(context, R.string.common_error_fields_fill, Toast.LENGTH_SHORT).show();
                } else if (!pinNew.equals(pinConfirm)) {
                    Toast.makeText(context, R.string.common_error_different_passwords, Toast.LENGTH_SHORT).show();
                } else if (pinOld.length() > 12 || pinNew.length() > 12 || pinConfirm.length() > 12) {
                    Toast.makeText(context, R.string.common_error_lenght_admin_password, Toast.LENGTH_SHORT).show();
                } else {
                    setStatus(Action.SETADMIN);
                    actionHandler.showProgress(true, tagLoader);
                }
            }
        });
        // FLAG_SECURE keeps the PIN dialog out of screenshots and screen recordings.
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        dialog.show();
    }

    private void showDefaultPasswordWarning() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                context);
        alertDialog.setTitle("Warning").setMessage(
                "Using the default password " +
                        "will disable all active protections"
        );
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * First step of turning jamming on: asks how many positions to protect and, for a count from 1
     * to 4, switches the same dialog to the per-position fields. Returns true in every case.
     */
    private boolean showJammingCountDialog() {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_jamming_number);
        final EditText countInput = (EditText) dialog.findViewById(R.id.ET_NbJammingPosition);
        Button button = (Button) dialog.findViewById(R.id.BTN_ValiderJammingPos);

        // Dismissing the count dialog without a valid count unchecks jamming, which undoes the
        // toggle that opened it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                ((CheckBoxPreference) findPreference(jammingPrefKey)).setChecked(false);
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int count;
                try {
                    count = Integer.parseInt(countInput.getText().toString());
                } catch (NumberFormatException e) {
                    // empty or unreadable input counts as out of range
                    count = 0;
                }

                // For example "5" shows the error toast and keeps the dialog open, while "3"
                // builds three position fields.
                if (count < 1 || count > 4) {
                    Toast.makeText(context,
                            getResources().getString(R.string.error_jamming_positions),
                            Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // The dismiss listener is cleared before the dismiss so this internal switch
                    // does not uncheck jamming; buildJammingFields then installs a new listener
                    // and the dialog is shown again with the new content.
                    dialog.setOnDismissListener(null);
                    dialog.dismiss();
                    buildJammingFields(count);
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                }
            }
        });

        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        if (!dialog.isShowing()) {
            dialog.show();
        }
        return true;
    }

    /**
     * Builds, but does not show, the information dialog. App and device rows are always filled;
     * the tag UID row is hidden if the activity's device has no readable tag, and the tag name,
     * usage, manufacturer and distributor rows are hidden together with their separator if any tag
     * read fails.
     */
    public Dialog createInformationDialog() {
        Dialog constructorDialog = new Dialog(this.context);
        constructorDialog.setContentView(R.layout.dialog_application_information);
        TextView tvVersion = (TextView) constructorDialog.findViewById(R.id.tv_info_version);
        TextView tvCode = (TextView) constructorDialog.findViewById(R.id.tv_info_code);
        TextView tvID = (TextView) constructorDialog.findViewById(R.id.tv_info_uiid);
        TextView tvTagID = (TextView) constructorDialog.findViewById(R.id.tv_info_tag);
        TextView tvNfcTagName = (TextView) constructorDialog.findViewById(R.id.tv_info_name);
        TextView tvNfcTagPasswordUsed = (TextView) constructorDialog.findViewById(R.id.tv_info_nid);
        TextView tvNfcTagConstructor = (TextView) constructorDialog.findViewById(R.id.tv_info_fab);
        TextView tvNfcTagDistributer = (TextView) constructorDialog.findViewById(R.id.tv_info_dist);
        View separator = constructorDialog.findViewById(R.id.tv_info_separator);
        String uuid = DeviceIdentity.getUniqueHash(this.context);
        String versionName = "2.5.7";
        int versionCode = 2050799;
        tvVersion.setText(getResources().getString(R.string.pref_app_version) + " : " + versionName);
        tvCode.setText(getResources().getString(R.string.pref_app_code) + " : " + String.format(Locale.getDefault(), "%d", versionCode));
        tvID.setText(getResources().getString(R.string.pref_title_uid) + " : " + uuid);
        int length;
        try {
            tvTagID.setText(getResources().getString(R.string.pref_tag_uid) + " : " + PairingKey.toHex(this.actionHandler.getDataDevice().getTag().getId()));
        } catch (CodedException ce) {
            tvTagID.setVisibility(View.GONE);
        }
        int passwordUsed;
        try {
            length = this.tagHandler.getNumericIdMax(true);
            passwordUsed = this.tagHandler.getNumericIdUsed(false);
            String name = this.tagHandler.getTagName();
            tvNfcTagName.setText(getResources().getString(R.string.pref_title_name) + " : " + name);
            // Shown as used over maximum, e.g. "3 / 10".
            tvNfcTagPasswordUsed.setText(getResources().getString(R.string.pref_password_used) + " : " + passwordUsed + " / " + length);
            tvNfcTagConstructor.setText(getResources().getString(R.string.pref_contructor) + " : " + this.tagHandler.getManufacturerId());
            tvNfcTagDistributer.setText(getResources().getString(R.string.pref_distibutor) + " : " + this.tagHandler.getBrand());
            Log.d(getClass().getSimpleName(), "###### BLACK BOX ######");
            Log.d(getClass().getSimpleName(), "Version      : " + this.tagHandler.getEvitagRef());
            Log.d(getClass().getSimpleName(), "Constructor      : " + this.tagHandler.getEvitagRef());
            Log.d(getClass().getSimpleName(), "Distributeur      : " + this.tagHandler.getEvitagRef());
            Log.d(getClass().getSimpleName(), "#######################");
        } catch (Exception e) {
            tvNfcTagName.setVisibility(View.GONE);
            tvNfcTagPasswordUsed.setVisibility(View.GONE);
            tvNfcTagDistributer.setVisibility(View.GONE);
            tvNfcTagConstructor.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        }
        return constructorDialog;
    }

    // --- Public methods and getters/setters

    public void loadTagSettings(Context context, PasswordStore tagHandler) throws CodedException {
        HashMap<String, Boolean> tagPrefs = tagHandler.readPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(authenticationOnPrefKey, tagPrefs.get("bruteforceprotection"));
        editor.putBoolean(jammingPrefKey, tagPrefs.get("jammingprotection"));

        final String pairingKey = tagHandler.getPairingKey();
        AesCipher cipher = new AesCipher(AesKeySize.AES128, pairingKey, true);
        byte[] pass;
        try {
            pass = tagHandler.getPassword(PasswordStore.Role.ADMIN);
        } catch (CryptoException ce) {
            Log.e(getClass().getSimpleName(), "Exception", ce);
            // The crypto failure is logged and rethrown, so no stored preference changes when the
            // admin password cannot be read; the editor is never applied.
            throw ce;
        }

        // When the tag still carries the default admin PIN, both protections are stored as off and
        // the admin PIN is marked unset, whatever flags the tag reported.
        if (Arrays.equals(cipher.encryptText("2017"), pass)) {
            editor.putBoolean("generalPref_adminPassSet", false);
            editor.putBoolean(authenticationOnPrefKey, false);
            editor.putBoolean(jammingPrefKey, false);
        } else {
            editor.putBoolean("generalPref_adminPassSet", true);
        }
        editor.apply();
    }

    public void setPreferences(SharedPreferences prefs) {
        this.preferences = prefs;
    }

    public void setActionHandler(PreferencesActivity actionHandler) {
        this.actionHandler = actionHandler;
    }

    public void setStatus(Action status) {
        Log.d(getClass().getSimpleName(), "setStatus: " + status);
        this.status = status;
    }

    public void setTagHandler(PasswordStore tagHandler) {
        this.tagHandler = tagHandler;
    }

    public void setSecurityManager(AuthManager securityManager) {
        this.securityManager = securityManager;
    }

    /**
     * Enables or disables every entry given to setDependentPrefs and keeps the unlock hint at the
     * end of its summary only while it is disabled. The hint is stripped first, so repeated calls
     * never add it twice: summary "S" disabled twice stays "S" followed by one hint.
     */
    public void setDependentPrefsEnabled(boolean state) {

        if (dependentPrefs != null) {
            for (Preference preference : dependentPrefs) {
                if (preference != null) {
                    preference.setEnabled(state);
                    final String oldSummary = preference.getSummary().toString()
                            .replace(getResources().getString(R.string.preference_unlock_pin), "");


                    if (!state) {
                        preference.setSummary(oldSummary + getResources().getString(R.string.preference_unlock_pin));
                    } else {
                        preference.setSummary(oldSummary);
                    }
                }
            }
        }
    }

    public void setDependentPrefs(Preference[] deps) {
        this.dependentPrefs = deps;
    }

    /**
     * Resets the tag-related state: title back to the app name, admin PIN marked unset, each given
     * key stored and shown as unchecked, and dependent entries disabled. Each key must name a
     * CheckBoxPreference on this screen because of the cast.
     */
    public void clearPreferences(String[] keptPreferences) {
        resetTitleToAppName();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("generalPref_adminPassSet", false);
        for (String string : keptPreferences) {
            editor.putBoolean(string, false);
            CheckBoxPreference p = (CheckBoxPreference) findPreference(string);
            p.setChecked(false);
        }
        // commit writes synchronously, so the values are on disk before setDependentPrefsEnabled
        // runs.
        editor.commit();
        setDependentPrefsEnabled(false);
    }

    /**
     * Writes the name chosen in the rename dialog to the tag; the title only changes for a
     * non-empty name, which validateName already requires on this path.
     */
    public void applyNewName() {
        tagHandler.setTagName(pendingName);
        if (!pendingName.equals("")) {
            evitagNamePref.setTitle(getResources().getString(R.string.pref_title_name) + " : " + pendingName);
        }
        setStatus(Action.NONE);
    }

    /**
     * Reads the name back from the tag; an empty name leaves the current title in place.
     */
    public void refreshName() {
        String result = tagHandler.getTagName();
        if (!result.equals("")) {
            evitagNamePref.setTitle(getResources().getString(R.string.pref_title_name) + " : " + result);
        }
    }

    public void resetTitleToAppName() {
        evitagNamePref.setTitle(
                getResources().getString(R.string.pref_title_name) + " : " +
                        getResources().getString(R.string.app_name)
        );
    }

    /**
     * Writes an entry read from the tag back to its position, encrypted with the given admin PIN.
     */
    private boolean writeEntry(Map labelMap, String adminPin) throws CodedException, DataException {
        // The map is one entry from readAllEntries: "pos" and "label" are always read, "type"
        // selects a password entry or, for any other value, a credit card entry, and the remaining
        // keys supply that type's fields. Returns what the tag handler's write call returns.
        int pos = (Integer) labelMap.get("pos");
        String name = (String) labelMap.get("label");

        if (labelMap.get("type").equals(Label.LabelType.PASS.name())) {
            return tagHandler.writePassword(
                    pos,
                    name,
                    (String) labelMap.get("id"),
                    (String) labelMap.get("password"),
                    adminPin
            );
        } else { // Credit Card
            return tagHandler.writeCreditCard(
                    pos,
                    name,
                    (String) labelMap.get("identifier"),
                    (String) labelMap.get("number"),
                    (String) labelMap.get("expMonth"),
                    (String) labelMap.get("expYear"),
                    (String) labelMap.get("cvv"),
                    adminPin
            );
        }
    }

    /**
     * Puts the entries back under the old admin PIN after a failed PIN change, as far as the tag is still there.
     */
    private void restoreEntries(List<Map<String, Object>> entries) {
        // Each entry is tried on its own, so one failed write does not stop the others from being
        // put back.
        for (Map labelMap : entries) {
            try {
                writeEntry(labelMap, pinOld);
            } catch (Exception e) {
                // the tag left the field: this entry cannot be put back
            }
        }
    }

    /**
     * Changes the admin PIN. Steps: check the tag is present, verify the old PIN, rewrite every
     * stored entry under the new PIN, then write the new PIN encrypted with the pairing key. On
     * failure the entries already rewritten, or all of them, are put back under the old PIN.
     */
    public void saveAdminPassword() {
        if (tagHandler == null || !tagHandler.isTagAvailable()) {
            Toast.makeText(context, R.string.present_tag, Toast.LENGTH_SHORT).show();
        } else {
            if (securityManager.verifyPassword(pinOld)) {
                final String pin = tagHandler.getPairingKey();
                AesCipher crypto = new AesCipher(AesKeySize.AES128, pin, true);

                byte[] actualPwd = crypto.encryptText(pinNew);
                ArrayList<Map<String, Object>> entries = new ArrayList<>();
                // Counts entries handed to writeEntry, including one that fails, so the rollback
                // covers it too. For example with five entries and a failed third write, attempted
                // is 3 and entries 0 to 2 are restored.
                int attempted = 0;

                try {
                    entries = tagHandler.readAllEntries();
                    for (Map labelMap : entries) {
                        attempted++;
                        if (!writeEntry(labelMap, pinNew)) {
                            throw new DataException("Entry not written: " + labelMap.get("label"));
                        }
                    }
                } catch (Exception e) {
                    Log.d(getClass().getSimpleName(), "exception", e);
                    // If readAllEntries itself fails, entries is still the empty list and
                    // attempted is 0, so nothing is restored. This branch returns before the
                    // closing steps at the end of the method.
                    restoreEntries(entries.subList(0, attempted));
                    Toast.makeText(context, R.string.error_set_password, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (tagHandler.setPasswordRaw(PasswordStore.Role.ADMIN, actualPwd)) {
                    Toast.makeText(context, R.string.set_password_success, Toast.LENGTH_SHORT)
                            .show();
                    SharedPreferences.Editor editor = preferences.edit();
                    // Asks the security manager whether the default PIN now verifies; if so, the
                    // admin PIN counts as unset, dependent entries are disabled and a warning
                    // about the default PIN is shown.
                    if (securityManager.verifyPassword("2017")) {
                        editor.putBoolean("generalPref_adminPassSet", false);
                        setDependentPrefsEnabled(false);
                        showDefaultPasswordWarning();
                    } else {
                        editor.putBoolean("generalPref_adminPassSet", true);
                        setDependentPrefsEnabled(true);
                    }
                    editor.apply();
                    dialog.dismiss();
                } else {
                    // The admin PIN write failed after all entries were moved to the new PIN, so
                    // the old PIN is written back and every entry is rewritten under it.
                    tagHandler.setPasswordRaw(PasswordStore.Role.ADMIN, crypto.encryptText(pinOld));
                    restoreEntries(entries);
                    Toast.makeText(context, R.string.error_set_password, Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                Toast.makeText(context, R.string.set_password_no_match, Toast.LENGTH_SHORT)
                        .show();
            }
        }
        // Reached on every path except the failed rewrite above: the progress view and dialog
        // close and the pending action is cleared.
        actionHandler.dismissProgress();
        if (dialog != null) {
            dialog.dismiss();
        }
        setStatus(Action.NONE);
    }

    /**
     * Removes the local pairing key and labels stored for the presented tag, keyed by its UID in
     * hex. The tag itself is not written. Always returns true and always clears the status.
     */
    public boolean deleteTag() {
        try {
            if (tagHandler == null) {
                Toast.makeText(context, R.string.present_tag,
                        Toast.LENGTH_SHORT)
                        .show();
            } else if (tagHandler.isTagAvailable()) {
                String uid = PairingKey.toHex(tagHandler.getTag().getId());
                PairingKeyDao pairingKeyDao = new PairingKeyDao(context);
                LabelDao labelDao = new LabelDao(context);
                pairingKeyDao.deletePairingKey(uid);
                labelDao.deleteLabelsByPid(uid);
                // The success toast is shown only when isCalledFromFormatHandler returns true.
                if (isCalledFromFormatHandler()) {
                    Toast.makeText(context, R.string.tag_deleted, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, R.string.error_unlock_tag, Toast.LENGTH_SHORT).show();
            }
        } catch (CodedException e) {
            Toast.makeText(context, R.string.error_unlock_tag, Toast.LENGTH_SHORT).show();
        } finally {
            setStatus(Action.NONE);
        }
        return true;
    }

    /**
     * Deletes the local labels for the presented tag and resets the tag's count of used numeric
     * ids. Always returns true and always clears the status.
     */
    public boolean clearTag() {
        try {
            actionHandler.showProgress(true, tagLoader);
            if (tagHandler == null) {
                Toast.makeText(context, R.string.present_tag, Toast.LENGTH_SHORT)
                        .show();
            } else if (tagHandler.isTagAvailable()) {
                String pid = PairingKey.toHex(tagHandler.getTag().getId());
                LabelDao labelDao = new LabelDao(context);
                labelDao.deleteLabelsByPid(pid);
                tagHandler.resetNumericIdUsed();
                if (isCalledFromFormatHandler()) {
                    Toast.makeText(
                            context, R.string.tag_clear, Toast.LENGTH_SHORT
                    ).show();
                }
            } else {
                Toast.makeText(context, R.string.error_unlock_tag, Toast.LENGTH_SHORT).show();
            }
        } catch (CodedException e) {
            Toast.makeText(context, R.string.error_unlock_tag, Toast.LENGTH_SHORT).show();
        } finally {
            setStatus(Action.NONE);
        }
        return true;
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Scans the first six frames of the current stack and returns false if any method name among
     * them contains "showChangePinDialog", otherwise true. deleteTag and clearTag use the result
     * to decide whether to show their success toast.
     */
    public boolean isCalledFromFormatHandler() {
        StackTraceElement[] threads = Thread.currentThread().getStackTrace();
        Log.d(getClass().getSimpleName(), Arrays.toString(threads));
        int i = 0;
        for (StackTraceElement s : threads) {
            if (s.getMethodName().contains("showChangePinDialog")) {
                return false;
            }
            if (i == 5) {
                break;
            }
            i++;
        }
        return true;
    }

    /**
     * Turns brute-force protection on in the tag and only then checks the entry, so a
     * CodedException leaves the checkbox as it was and shows an error toast. The status ends as
     * NONE either way.
     */
    public void enableBruteForceProtection() {
        try {

            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(authenticationOnPrefKey);
            tagHandler.setBruteForceProtection(true);
            checkBoxPreference.setChecked(true);
            setStatus(Action.NONE);
        } catch (CodedException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            Toast.makeText(
                    context,
                    getResources().getString(R.string.toast_ma_err7),
                    Toast.LENGTH_LONG
            ).show();
        } finally {
            setStatus(Action.NONE);
        }
    }

    /**
     * Same as enableBruteForceProtection, but turns the protection off and unchecks the entry.
     */
    public void disableBruteForceProtection() {
        try {
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(authenticationOnPrefKey);
            tagHandler.setBruteForceProtection(false);
            checkBoxPreference.setChecked(false);
            setStatus(Action.NONE);
        } catch (CodedException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            Toast.makeText(
                    context,
                    getResources().getString(R.string.toast_ma_err7),
                    Toast.LENGTH_LONG
            ).show();
        } finally {
            setStatus(Action.NONE);
        }
    }

    /**
     * Called after a jamming toggle: the stored value is already the new state, so on shows the
     * position count dialog and off turns jamming off on the tag.
     */
    public void showJammingSettings() {
        Boolean enabled = preferences.getBoolean(jammingPrefKey, false);
        if (enabled) {
            showJammingCountDialog();
        } else {
            disableJamming();
        }
    }

    /**
     * Packs up to four positions into a four-byte profile and pads unused slots with 31; for
     * example two fields "3" and "7" give {3, 7, 31, 31}. The fields were checked by
     * allFieldsFilled before the SETJAMMING action was queued.
     */
    public void saveJammingPositions() {
        byte[] positions = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (i < jammingFields.length) {
                positions[i] = (byte) Integer.parseInt(jammingFields[i].getText().toString());
            } else {
                positions[i] = (byte) 31;
            }
        }
        if (tagHandler == null) {
            Toast.makeText(
                    context,
                    getResources().getString(R.string.present_tag),
                    Toast.LENGTH_SHORT
            ).show();
        } else {
            // If the profile write fails, the dialog and progress view stay open so the user can
            // try again; the status is cleared in either case.
            if (!tagHandler.writeJammingProfile(positions)) {
                Toast.makeText(context,
                        getResources().getString(R.string.error_jamming_saved),
                        Toast.LENGTH_LONG
                ).show();
            } else {
                try {
                    // Protection is switched on only after the profile was written, and the
                    // checkbox is checked only when that also succeeds.
                    tagHandler.setJammingProtection(true);
                    CheckBoxPreference p = (CheckBoxPreference) findPreference(jammingPrefKey);
                    p.setChecked(true);
                    Toast.makeText(context,
                            getResources().getString(R.string.jamming_saved),
                            Toast.LENGTH_LONG).show();
                } catch (CodedException e) {
                    Toast.makeText(context,
                            getResources().getString(R.string.error_jamming_saved),
                            Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
                actionHandler.dismissProgress();
            }
        }
        setStatus(Action.NONE);
    }

    /**
     * Shows progress, switches jamming off on the tag and unchecks the entry; on CodedException
     * the checkbox keeps its state and an error toast is shown. The status is always cleared.
     */
    public void disableJamming() {
        actionHandler.showProgress(true, tagLoader);
        try {
            tagHandler.setJammingProtection(false);
            CheckBoxPreference p = (CheckBoxPreference) findPreference(jammingPrefKey);
            p.setChecked(false);
        } catch (CodedException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            Toast.makeText(context,
                    getResources().getString(R.string.error_jamming_saved),
                    Toast.LENGTH_LONG).show();
        } finally {
            setStatus(Action.NONE);
        }
    }

    /**
     * Removes entries and a category from the inflated screen by key. It must run after
     * addPreferencesFromResource, and each key must be present in the XML, since the lookups are
     * used without null checks.
     */
    public void removeUnusedPreferences() {
        PreferenceCategory root = (PreferenceCategory) findPreference("prefCategory_Tag");

        final Preference randomGenType = findPreference("randomGen_Type");
        final Preference randomGenLength = findPreference("randomGen_Length");
        final Preference bruteForceMinutes = findPreference("tagPref_bruteForceNbMinutes");
        final Preference bruteForceTries = findPreference("tagPref_bruteForceNbTries");
        final Preference adminPassSet = findPreference("generalPref_adminPassSet");
        final Preference tutorialMain = findPreference("tutorial_main_done");
        final Preference tutorialNewTag = findPreference("tutorial_new_tag_done");
        final Preference tutorialLabel = findPreference("tutorial_label_done");

        final Preference listLanguages = findPreference("generalPref_listLanguages");


        Preference[] toRemove = {
                randomGenLength,
                randomGenLength,
                tutorialLabel,
                tutorialMain,
                tutorialNewTag,
                tutorialLabel,
                bruteForceMinutes,
                bruteForceTries,
                adminPassSet,
                randomGenType
        };
        for (Preference preference : toRemove) {
            root.removePreference(preference);
        }

        PreferenceScreen screen = (PreferenceScreen) findPreference("preferenceScreen");
        PreferenceCategory cancelled = (PreferenceCategory) findPreference("prefCategory_Messaging");

        screen.removePreference(cancelled);

        root = (PreferenceCategory) findPreference("prefCategory_general");

        Preference[] toRemoves = {
                listLanguages,
        };
        for (Preference p : toRemoves) {
            root.removePreference(p);
        }
    }

    /**
     * Reads the protection flags from the tag, mirrors them into the two checkboxes, refreshes the
     * device id summary and enables dependent entries only if the stored preferences mark a
     * non-default admin PIN. Returns the raw flags so the caller can use them as well.
     */
    public Map<String, Boolean> readTagPreferences() throws CodedException {
        HashMap<String, Boolean> values = tagHandler.readPreferences();

        CheckBoxPreference jammingPref = (CheckBoxPreference)
                findPreference(jammingPrefKey);
        CheckBoxPreference bruteForcePref = (CheckBoxPreference)
                findPreference(authenticationOnPrefKey);
        final Preference uidPref = findPreference(uiidPrefKey);


        jammingPref.setChecked(tagHandler.isJammingOn(values));
        bruteForcePref.setChecked(tagHandler.isBruteForceOn(values));
        uidPref.setSummary(DeviceIdentity.getUniqueHash(context));


        setDependentPrefsEnabled(preferences.getBoolean("generalPref_adminPassSet", false));

        return values;
    }

    // --- Lifecycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The XML must be inflated before any findPreference call below, or every lookup returns
        // null.
        addPreferencesFromResource(R.xml.preferences);
        // Stored here because dialogs, toasts and getContext use this field rather than the
        // framework's context.
        context = getActivity();
        securityManager = AuthManager.getInstance();
        preferenceStates = new HashMap<>();
        // Shared cancel listener passed to showProgress by the simple actions; it holds this
        // fragment.
        tagLoader = new TagCancelListener(this);
        setStatus(Action.NONE);
        Preference clearLabels = findPreference(clearLabelsPrefKey);
        Preference clone = findPreference(cloneTagPrefKey);
        Preference removeTag = findPreference(removeTagPrefKey);
        Preference formatTag = findPreference(formatPrefKey);
        Preference authentication = findPreference(authenticationOnPrefKey);
        Preference setPin = findPreference(setPinPrefKey);
        Preference jamming = findPreference(jammingPrefKey);
        evitagNamePref = findPreference(evitagNamePrefKey);
        Preference listLanguages = findPreference(listLanguagesPrefKey);
        EditTextPreference timer = (EditTextPreference) findPreference(displayIdnSecondsPrefKey);
        Preference uid = findPreference(uiidPrefKey);
        Preference info = findPreference(infoPrefKey);



        clearLabels.setOnPreferenceClickListener(clearLabelsClickListener);
        formatTag.setOnPreferenceClickListener(formatClickListener);
        removeTag.setOnPreferenceClickListener(removeClickListener);
        clone.setOnPreferenceClickListener(cloneClickListener);
        evitagNamePref.setOnPreferenceClickListener(evitagNameClickListener);
        uid.setSummary(DeviceIdentity.getUniqueHash(context));
        info.setOnPreferenceClickListener(infoClickListener);
        authentication.setOnPreferenceClickListener(authenticationClickListener);
        setPin.setOnPreferenceClickListener(changePinClickListener);
        jamming.setOnPreferenceClickListener(jammingClickListener);
        listLanguages.setOnPreferenceClickListener(languageClickListener);
        timer.setOnPreferenceChangeListener(timerChangeListener);
        removeUnusedPreferences();
        // Starts empty so setDependentPrefsEnabled does nothing until setDependentPrefs supplies
        // the real entries.
        dependentPrefs = new Preference[]{};
    }

    @Override
    public void onPause() {
        super.onPause();
        // The change listener is registered only while the fragment is resumed, so changes made in
        // the background reach no callback.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener
                (this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    public Action getStatus() {
        return status;
    }

    public AuthManager getSecurityManager() {
        return securityManager;
    }

    public PasswordStore getTagHandler() {
        return tagHandler;
    }

    public TagCancelListener getTagLoader() {
        return tagLoader;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public PreferencesActivity getActionHandler() {
        return actionHandler;
    }
}
