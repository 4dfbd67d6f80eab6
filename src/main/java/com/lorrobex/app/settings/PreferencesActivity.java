/*
 * Hosts the settings fragment and runs the action it has queued once a tag is tapped. The fragment
 * records a pending SettingsFragment.Action. Each tag that arrives through foreground dispatch
 * refreshes DataDevice, builds a new PasswordStore and sets the AuthManager context, then
 * handleIntent runs the matching action. Protected actions check the tag's brute force setting
 * first: when it is on, the status becomes AUTH and an authentication dialog is shown, so the next
 * tap reaches authenticateAndDismiss. A single ProgressDialog field is shared by showProgress,
 * dismissProgress and finish.
 */
package com.lorrobex.app.settings;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.CloningActivity;
import com.lorrobex.app.listeners.TagCancelListener;
import com.lorrobex.app.startActivity_newTag;
import com.lorrobex.database.PairingKey;
import com.lorrobex.database.PairingKeyDao;
import com.lorrobex.exception.CodedException;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.nfc.NfcCommands;
import com.lorrobex.security.AuthManager;
import com.lorrobex.tag.PasswordStore;
import com.lorrobex.utilities.CustomPreferencesManager;
import com.lorrobex.utilities.ThemeManager;

/**
 * Settings screen that applies the chosen preference action to the tag presented over NFC.
 */
public class PreferencesActivity extends AppCompatActivity {

    private CustomPreferencesManager preferencesManager;
    private NfcAdapter nfcAdapter;
    private Context appContext;

    private PasswordStore tagSession;
    private DataDevice dataDevice;
    ProgressDialog progressDialog;
    AuthManager authManager;

    PairingKeyDao tagRepository;

    private TagCancelListener preferenceListener;
    /**
     * True until handleIntent completes its first switch without a CodedException. While it is
     * true, a failure in setupPreferences finishes the activity.
     */
    boolean finishOnError = true;

    @Override
    protected void onCreate(Bundle state) {
        Log.d(getClass().getSimpleName(), "state: " + state);
        super.onCreate(state);
        authManager = AuthManager.getInstance();

        tagRepository = new PairingKeyDao(getApplicationContext());
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        appContext = this.getApplicationContext();
        dataDevice = (DataDevice)getApplication();
        // A session is built here so the fragment has a tag handler before any tag arrives;
        // onNewIntent replaces it for each known tag.
        tagSession = new PasswordStore(dataDevice, tagRepository);
        ThemeManager.getInstance().applyTheme(this);

        setContentView(R.layout.activity_preferences);
        preferencesManager = (CustomPreferencesManager)getFragmentManager().findFragmentById(R.id.prefFragment);
        // The fragment gets this activity as its action handler and the session as its tag
        // handler; handleIntent later reads the fragment's status.
        preferencesManager.setActionHandler(this);
        preferencesManager.setTagHandler(tagSession);

        preferenceListener = new TagCancelListener(preferencesManager);

        // Only a fresh start shows the waiting dialog, and cancelling it clears the pending action
        // and closes the screen. A recreated activity skips it.
        if(state == null) {
            showProgress(false, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    preferencesManager.setStatus(SettingsFragment.Action.NONE);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        Log.d(getClass().getSimpleName(), "onResume()");
        super.onResume();
        // SINGLE_TOP targeting this same class makes dispatched tags arrive in onNewIntent on this
        // instance instead of starting a new one. Null filters and tech lists let any discovered
        // tag through.
        final Intent intent = new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            // Foreground dispatch may only be active while the activity is in the foreground, so
            // it is turned off in onPause.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // Prevent NPE on tagFromIntent
            if(tagFromIntent == null) {
                // A missing tag is only logged; no action or error toast follows.
                Crashlytics.log("Tag from intent was null on " + getClass().getName());
            }
            else {
                String previousUid;
                if(dataDevice != null) {
                    // The uid of the tag held before this intent is passed to
                    // AuthManager.setContext below. DISCARD_LOGOUT is used when dataDevice is
                    // null.
                    previousUid = PairingKey.toHex(dataDevice.getTag().getId());
                }
                else {
                    previousUid = "DISCARD_LOGOUT";
                }
                Log.d(getClass().getSimpleName(), "Tag from intent: " +
                        PairingKey.toHex(tagFromIntent.getId()) + "-- previous: " + previousUid);

                dataDevice = (DataDevice)getApplication();
                // Refresh tag object
                dataDevice.setTag(tagFromIntent);
                // The new tag's system info is fetched and decoded into dataDevice before a
                // PasswordStore is built on it.
                DataDevice.decodeSystemInfoAnswer(dataDevice, NfcCommands.sendGetSystemInfo(dataDevice.getTag(), dataDevice));

                if(!tagRepository.exists(PairingKey.toHex(tagFromIntent.getId()))) {
                    // Unknown uids go to the new-tag screen with the raw id bytes, and the pending
                    // action is not run.
                    Intent newTag = new Intent(this, startActivity_newTag.class);
                    newTag.putExtra("uid", tagFromIntent.getId());
                    startActivity(newTag);
                }
                else {
                    /**
                     * Update statuses
                     */
                    tagSession = new PasswordStore(dataDevice, tagRepository);
                    // The fragment and AuthManager get the new session, so later reads and writes
                    // target the tag just tapped.
                    preferencesManager.setTagHandler(tagSession);
                    preferencesManager.refreshName();
                    authManager.setContext(this.getApplicationContext(), tagSession, dataDevice, previousUid);
                    preferencesManager.setSecurityManager(authManager);

                    /**
                     * Decide next transition
                     */
                    handleIntent();
                }
            }
        }
        catch(CodedException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            Toast.makeText(getApplicationContext(), R.string.toast_ma_err15, Toast.LENGTH_SHORT).show();
        }
    }

    public void handleIntent() {
        Log.d(getClass().getSimpleName(), "handleIntent: " + preferencesManager.getStatus());

        try {
            switch(preferencesManager.getStatus()) {
                case NONE: // Setting up preferences with the tag data
                    setupPreferences();
                    break;
                case FORMAT:
                    // Each protected case defers to a WithAuth method that either runs the action
                    // at once or asks for authentication first.
                    formatWithAuth();
                    break;
                case CLEAR_LABEL:
                    clearLabelWithAuth();
                    break;
                case DELETE:
                    deleteWithAuth();
                    break;
                case SETADMIN:
                    // Setting the admin password, renaming, saving jamming positions, enabling
                    // brute force protection and showing information all run directly, without the
                    // brute force check.
                    preferencesManager.saveAdminPassword();
                    break;
                case NAME:
                    preferencesManager.applyNewName();
                    break;
                case TOGGLEJAMMING:
                    toggleJammingWithAuth();
                    break;
                case SETJAMMING:
                    preferencesManager.saveJammingPositions();
                    break;
                case SETBRUTEFORCEPROTECTION:
                    preferencesManager.enableBruteForceProtection();
                    break;
                case REMOVEBRUTEFORCEPROTECTION:
                    removeBruteForceProtectionWithAuth();
                    break;
                case INFORMATION:
                    preferencesManager.createInformationDialog();
                    break;
                case AUTH:
                    // Reached on the tap after a protected method has set status AUTH.
                    authManager.authenticateAndDismiss();
                    break;
            }

            // Later setup errors no longer close the screen
            finishOnError = false;
        }
        catch(CodedException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            // The pending action is reset to NONE after a tag error, so the next tap loads the
            // preferences instead of retrying the action.
            Toast.makeText(appContext, R.string.remote_error_parsing, Toast.LENGTH_SHORT).show();
            preferencesManager.setStatus(SettingsFragment.Action.NONE);
        }
        finally {
            // The dialog closes on every path, including after an auth dialog was opened.
            dismissProgress();
        }
    }


    private void formatWithAuth() throws CodedException {
        // With brute force protection off, the action runs immediately. Otherwise status becomes
        // AUTH and onAuthenticated runs the action, while cancelling goes to preferenceListener.
        if(!evaluateBruteForce()) {
            preferencesManager.showChangePinDialog();
        }
        else {
            preferencesManager.setStatus(SettingsFragment.Action.AUTH);
            authManager.showDialog(this, new AuthManager.AuthCallback() {
                @Override
                public void onAuthenticated() {
                    preferencesManager.showChangePinDialog();
                }
            }, null, preferenceListener);
        }
    }

    /**
     * Follows the same pattern as formatWithAuth, with clearTag as the guarded step;
     * deleteWithAuth does the same with deleteTag.
     */
    private void clearLabelWithAuth() throws CodedException {
        if(!evaluateBruteForce()) {
            preferencesManager.clearTag();
        }
        else {
            preferencesManager.setStatus(SettingsFragment.Action.AUTH);
            authManager.showDialog(this, new AuthManager.AuthCallback() {
                @Override
                public void onAuthenticated() {
                    preferencesManager.clearTag();
                }
            }, null, preferenceListener);
        }
    }

    private void deleteWithAuth() throws CodedException {
        if(!evaluateBruteForce()) {
            preferencesManager.deleteTag();
        }
        else {
            preferencesManager.setStatus(SettingsFragment.Action.AUTH);
            authManager.showDialog(this, new AuthManager.AuthCallback() {
                @Override
                public void onAuthenticated() {
                    preferencesManager.deleteTag();
                }
            }, null, preferenceListener);
        }
    }


    private void toggleJammingWithAuth() throws CodedException {
        if(!evaluateBruteForce()) {
            preferencesManager.showJammingSettings();
        }
        else {
            // Save previous status in case operation cancelled
            final Boolean JAMMING_STATUS = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("generalPref_jamming", false);
            preferencesManager.setStatus(SettingsFragment.Action.AUTH);
            authManager.showDialog(this, new AuthManager.AuthCallback() {
                @Override
                public void onAuthenticated() {
                    preferencesManager.showJammingSettings();
                }
            }, null, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Restore status
                    ((CheckBoxPreference)preferencesManager.findPreference("generalPref_jamming")).setChecked(!JAMMING_STATUS);
                    preferencesManager.setStatus(SettingsFragment.Action.NONE);
                    authManager.applyPendingStatus();
                }
            });
        }
    }

    private void removeBruteForceProtectionWithAuth() throws CodedException {
        if(!evaluateBruteForce()) {
            preferencesManager.disableBruteForceProtection();
        }
        else {
            // Save previous status in case operation cancelled
            final Boolean BRUTEFORCE_STATUS = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("generalPref_setAuthenticationOn", false);

            preferencesManager.setStatus(SettingsFragment.Action.AUTH);
            authManager.showDialog(this, new AuthManager.AuthCallback() {
                @Override
                public void onAuthenticated() {
                    preferencesManager.disableBruteForceProtection();
                }
            }, null, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Restore status
                    ((CheckBoxPreference)preferencesManager.findPreference("generalPref_setAuthenticationOn")).setChecked(!BRUTEFORCE_STATUS);
                    preferencesManager.setStatus(SettingsFragment.Action.NONE);
                    authManager.applyPendingStatus();
                }
            });
        }
    }

    private void setupPreferences() {
        try {
            // Loads the tag's settings into the fragment, then reads its preferences. Any
            // exception is caught here and so never reaches the catch in handleIntent.
            preferencesManager.loadTagSettings(this, tagSession);
            preferencesManager.readTagPreferences();
        }
        catch(Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            Toast.makeText(getApplicationContext(), R.string.toast_ma_err15, Toast.LENGTH_SHORT).show();
            dismissProgress();

            if(finishOnError) {
                finish();
            }
        }
    }


    public void showProgress(boolean cancelable, DialogInterface.OnCancelListener onCancelListener) {
        // A new dialog is made only when none is showing, so repeated calls keep the first dialog
        // and its cancel listener. cancelable only controls touches outside the dialog; the back
        // key can always cancel it.
        if(progressDialog == null || !progressDialog.isShowing()) {
            Log.d(getClass().getSimpleName(), "displayProgress()");
            progressDialog = ProgressDialog.show(this,
                    getResources().getString(R.string.progressDialog_title),
                    getResources().getString(R.string.progressDialog_msg), true);
            progressDialog.setCanceledOnTouchOutside(cancelable);
            progressDialog.setOnCancelListener(onCancelListener);
            progressDialog.setCancelable(true);
        }
    }

    public void dismissProgress() {
        if(progressDialog != null) {
            Log.d(getClass().getSimpleName(), "destroyProgress()");
            progressDialog.dismiss();
            // Clearing the field lets showProgress create a new dialog next time.
            progressDialog = null;
        }
    }

    @Override
    public void finish() {
        // The dialog is dismissed before the activity ends so it is not left attached to a closed
        // window.
        dismissProgress();
        super.finish();
    }

    public void openCloningActivity() {
        startActivity(new Intent(appContext, CloningActivity.class));
    }

    /**
     * Get current brute force status and evaluate
     */
    protected boolean evaluateBruteForce() throws CodedException {
        // Reads the tag's preferences on each call, so it needs a session for the tag currently
        // present. A CodedException from the read propagates to handleIntent.
        boolean isBruteForce = tagSession.isBruteForceOn(tagSession.readPreferences());
        Log.d(getClass().getSimpleName(), "evaluateBruteForce: " + isBruteForce);
        return isBruteForce;
    }

    /**
     * Returns the DataDevice that onNewIntent replaces for each tag, so callers see the latest
     * tag.
     */
    public DataDevice getDataDevice() {
        return dataDevice;
    }

}
