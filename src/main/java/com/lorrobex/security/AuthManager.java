/*
 * Password gate for a tag, kept as one shared instance: setContext supplies the tag, its password
 * store and the device, and showDialog builds the password dialog. authenticateAndDismiss then
 * runs validateInput and verifyEntry, which compares AES-128 encrypted input with the stored admin
 * password. Success sets AUTH_ON and posts resetTask to drop back to AUTH_OFF after the configured
 * minutes. A mismatch advances the brute-force counter and may wipe the pairing key and open the
 * lock screen. setContext must come before any verification, and showDialog before authenticate or
 * verifyEntry, because those read the dialog's views.
 */
package com.lorrobex.security;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.database.PairingKey;
import com.lorrobex.database.PairingKeyDao;
import com.lorrobex.exception.CodedException;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.security.cipher.AesCipher;
import com.lorrobex.security.cipher.AesKeySize;
import com.lorrobex.tag.PasswordStore;
import com.lorrobex.tag.crypto.CryptoException;

import java.util.Arrays;

public class AuthManager {

    /**
     * Created by the first getInstance call and shared by every later caller.
     */
    private static AuthManager instance = null;

    private Context context;
    private TextView counterView;
    private TextView errorView;
    private EditText passwordField;
    private Dialog dialog;

    private PairingKeyDao locker;

    /**
     * Source of the pairing key, the stored admin password and the brute-force counter; replaced
     * on each setContext call.
     */
    private PasswordStore token;

    private DataDevice device;

    private AuthStatus authStatus;

    /**
     * Status to restore through applyPendingStatus; setStatus fills it with the prior status
     * whenever AUTH_CHECK is entered.
     */
    private AuthStatus pendingStatus;

    private Handler handler;


    private AuthCallback callback;


    /**
     * Posted by scheduleReset and removed by cancelTimer, so a later forceLogout stops an earlier
     * login from being reset again by a stale timer.
     */
    Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            Log.d(getClass().getSimpleName(), "resetAuth()");
            setStatus(AuthStatus.AUTH_OFF);
            setPendingStatus(AuthStatus.AUTH_OFF);
        }
    };

    enum AuthStatus {AUTH_CHECK, AUTH_OFF, AUTH_ON, NONE}

    protected AuthManager() {
        // new Handler() binds to the looper of the thread that first calls getInstance, so
        // resetTask runs on that thread.
        handler = new Handler();
        setStatus(AuthStatus.AUTH_OFF);
        setPendingStatus(AuthStatus.AUTH_OFF);
    }

    public static AuthManager getInstance() {
        if (instance == null) {
            instance = new AuthManager();
        }
        return instance;
    }


    private void scheduleReset(int timeInMinutes) {
        // Minutes become milliseconds, for example 5 gives 5 * 60 * 1000 = 300000 ms.
        handler.postDelayed(resetTask, timeInMinutes * 60 * 1000L);
    }

    /**
     * Rejects empty input and input longer than 16 characters before any encryption, and needs a
     * token whose tag is available. For example, a 17-character entry shows errMsg3 and returns
     * false.
     */
    private boolean validateInput() {
        boolean isValid = false;
        String input = passwordField.getText().toString();

        if (input.length() == 0) {//Alert if the input is empty
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(R.string.dialog_auth_errMsg2);
        } else if (input.length() > 16) {//Alert if the input exceeds 16 characters
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(R.string.dialog_auth_errMsg3);
        } else if (token != null && token.isTagAvailable()) {//Validate the entry
            isValid = true;
        } else {//Alert if the tag is not available
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(R.string.dialog_auth_errMsg4);
        }
        return isValid;
    }

    /**
     * Called only after a wrong password; the counter is advanced first so that getLockState
     * reflects this failure.
     */
    private void startBruteForceDetect() {
        token.updateBruteForceCounter();

        PasswordStore.LockState bruteForceState = token.getLockState();
        if (bruteForceState == PasswordStore.LockState.LOCK1) {

            locker = new PairingKeyDao(context);

            try {
                // The pairing key is stored under the hex form of the tag ID, so the same
                // conversion is needed to delete it.
                locker.deletePairingKey(PairingKey.toHex(device.getTag().getId()));
            } catch (CodedException e) {
                Log.e(getClass().getSimpleName(), "Exception", e);
            }

            //Start the lock activity to do locking
            Intent intent = new Intent(context, BruteForceDetectActivity.class);
            // CLEAR_TASK together with NEW_TASK starts the lock screen in a fresh task, which the
            // context must do when it is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        } else if (bruteForceState == PasswordStore.LockState.LOCK2) {
            // nothing is done for this state
        }
    }

    /**
     * Logs out when the tag already held has a hex ID different from previousTagId, unless
     * previousTagId is "DISCARD_LOGOUT". A failure to read the current tag ID also logs out. The
     * new references are stored after that check.
     */
    public void setContext(Context context, PasswordStore token, DataDevice dev, String previousTagId) {
        Log.d(getClass().getSimpleName(), "setContext");
        try {
            if (device != null) {
                if (!PairingKey.toHex(device.getTag().getId()).equals(previousTagId)) {
                    if (!previousTagId.equals("DISCARD_LOGOUT"))
                        forceLogout();
                }
            }
        } catch (CodedException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            forceLogout();
        }
        this.context = context;
        this.token = token;
        this.device = dev;
    }

    /**
     * Builds a new dialog each call and caches its password, error and counter views, which
     * validateInput and verifyEntry later use. It also saves the callback that
     * authenticateAndDismiss calls.
     */
    public void showDialog(AppCompatActivity activity, AuthCallback callback, DialogInterface.OnDismissListener listener, DialogInterface.OnCancelListener cancelListener) {
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_authentificator);
        dialog.setTitle("Authentication");
        dialog.setOnDismissListener(listener);

        dialog.setOnCancelListener(cancelListener);

        // Entering AUTH_CHECK stores the current status as pending so it can be restored.
        setStatus(AuthStatus.AUTH_CHECK);

        passwordField = (EditText) dialog.findViewById(R.id.d_auth_entryPassword);
        errorView = (TextView) dialog.findViewById(R.id.d_auth_errorMsg);
        counterView = (TextView) dialog.findViewById(R.id.d_auth_compteur);
        this.callback = callback;
        if (!dialog.isShowing()) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(lp);
            dialog.show();
        }
    }

    public void setStatus(AuthStatus status) {
        Log.d(getClass().getSimpleName(), "setStatus: " + status);
        if (status.equals(AuthStatus.AUTH_CHECK)) {
            setPendingStatus(authStatus);
        }
        this.authStatus = status;
    }


    /**
     * Same comparison as verifyEntry, but for a given string: it sets no error text and advances
     * no counter on mismatch. It returns false if the stored password cannot be read.
     */
    public boolean verifyPassword(String password) {
        boolean verified = false;
        String key = token.getPairingKey();
        AesCipher cipher = new AesCipher(AesKeySize.AES128, key, true);
        byte[] encryptedPassword = cipher.encryptText(password);
        byte[] encryptedInput;
        try {
            encryptedInput = token.getPassword(PasswordStore.Role.ADMIN);
        } catch (CryptoException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            return verified;
        }

        // Both sides are encrypted with the same key and mode, so equal ciphertext stands for an
        // equal password.
        if (Arrays.equals(encryptedPassword, encryptedInput)) {
            token.resetBruteForce();
            verified = true;
        }
        return verified;
    }

    public void cancelTimer() {
        Log.d(getClass().getSimpleName(), "cancelTimer()");
        if (handler != null) handler.removeCallbacks(resetTask);
    }


    public void setPendingStatus(AuthStatus pendingStatus) {
        this.pendingStatus = pendingStatus;
    }

    public void forceLogout() {
        Log.d(getClass().getSimpleName(), "forceLogout()");
        cancelTimer();
        setStatus(AuthStatus.AUTH_OFF);
        setPendingStatus(AuthStatus.AUTH_OFF);
    }

    public boolean isAuthenticated() {
        Log.d(getClass().getSimpleName(), "isAuthenticated: " + (authStatus == AuthStatus.AUTH_ON));
        return authStatus == AuthStatus.AUTH_ON;
    }

    /**
     * The short-circuit && keeps verifyEntry, and so the brute-force counter, from running on
     * input that fails validation. The reset timer is posted before the status becomes AUTH_ON.
     */
    public boolean authenticate() {
        boolean result = false;
        if (validateInput() && verifyEntry()) {
            scheduleReset(AuthPreferences.getTimerMinutes(context));
            setStatus(AuthStatus.AUTH_ON);
            result = true;
        }
        return result;
    }

    public boolean verifyEntry() {
        boolean verified = false;
        String input = passwordField.getText().toString();
        String key = token.getPairingKey();
        AesCipher cipher = new AesCipher(AesKeySize.AES128, key, true);
        byte[] encryptedInput = cipher.encryptText(input);
        byte[] encryptedPassword;
        try {
            encryptedPassword = token.getPassword(PasswordStore.Role.ADMIN);
        } catch (CryptoException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(R.string.dialog_auth_errMsg1);
            return verified;
        }
        // On a mismatch the error is shown before brute-force detection, which may leave for the
        // lock activity.
        if (!Arrays.equals(encryptedInput, encryptedPassword)) {//Validate the entry and start brute force detection if needed
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(R.string.dialog_auth_errMsg1);
            startBruteForceDetect();
        } else {
            token.resetBruteForce();
            verified = true;
        }
        return verified;
    }

    public void applyPendingStatus() {
        setStatus(pendingStatus);
    }

    /**
     * The dialog stays open on failure so its error text remains visible; on success it closes
     * before the callback runs.
     */
    public void authenticateAndDismiss() {
        if (authenticate()) {
            dialog.dismiss();
            if (callback != null) {
                callback.onAuthenticated();
            }
        }
    }

    public interface AuthCallback {
        void onAuthenticated();
    }
}
