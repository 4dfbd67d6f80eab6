/*
 * Shows a stored label, its login and its password in a screenshot-protected dialog that closes
 * itself after a countdown read from preferences. The three strings travel in the fragment
 * arguments and are restored in onCreate. The activity, display listener and vault are set on the
 * instance, and the vault must be set before the view is built. The password is shown as is, or
 * through JammingGenerator when the vault's preferences turn jamming on. The timer is kept in a
 * field so dismissal can cancel it.
 */
package com.lorrobex.app.dialogs;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.listeners.OnDisplayListener;
import com.lorrobex.exception.CodedException;
import com.lorrobex.utilities.JammingGenerator;
import com.lorrobex.utilities.ShareHelper;
import com.lorrobex.tag.PasswordStore;
import com.lorrobex.tag.crypto.CryptoException;
import com.sage42.android.view.ui.CircularProgressBar;

import java.math.BigDecimal;

public class ReadLabelDialog extends DialogFragment {
    private String label;
    private String id;
    private String password;
    Context context;
    private AppCompatActivity activity;
    PasswordStore vault;
    OnDisplayListener displayListener;
    private CountDownTimer countDownTimer;

    /**
     * Rejects any null string with code 106 before building the fragment. An empty id is allowed
     * and hides the login row.
     */
    public static ReadLabelDialog newInstance(AppCompatActivity activity, String label, String id, String password) throws CodedException {
        ReadLabelDialog d = new ReadLabelDialog();
        if (label == null || password == null || id == null) {
            throw new CodedException(106, "Label, Password or Id cannot be null");
        }

        // These arguments survive recreation by the system; the activity and the listener set
        // below do not.
        Bundle args = new Bundle();
        args.putString("label", label);
        args.putString("id", id);
        args.putString("password", password);
        d.setArguments(args);

        d.setDisplayListener(new OnDisplayListener() {
            @Override
            public void onDisplay() {
            }
        });
        d.setActivity(activity);

        return d;
    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void setDisplayListener(OnDisplayListener onDisplayListener) {
        this.displayListener = onDisplayListener;
    }

    public void setVault(PasswordStore vault) {
        this.vault = vault;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            this.label = getArguments().getString("label");
            this.id = getArguments().getString("id");
            this.password = getArguments().getString("password");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_read_label, container);
        this.getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Stored for toasts and for the preference lookup in startCountdown, so the countdown can
        // only start after this line.
        context = getActivity().getApplicationContext();


        // Without a listener, the view is returned with none of its fields filled and no countdown
        // started, so the dialog stays open until it is dismissed.
        if (displayListener == null) {
            Log.e(getClass().getSimpleName(), "Exception", new Exception("onDisplayListener is null"));
        } else {
            displayListener.onDisplay();

            TextView textLabel = (TextView) v.findViewById(R.id.TV_LabelRecord);
            final TextView textLogin = (TextView) v.findViewById(R.id.TV_LoginRecord);
            final TextView textPass = (TextView) v.findViewById(R.id.TV_PasswordRecord);
            ImageButton buttonShare = (ImageButton) v.findViewById(R.id.button_share);

            buttonShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String login = textLogin.getText().toString();
                    String password = textPass.getText().toString();

                    // Shares the text the views show, which is the jammed form when jamming is on.
                    ShareHelper.shareText(activity, login, password);
                }
            });


            textLabel.setText(label);

            try {
                // An empty or missing id hides both the login caption and its value.
                if (id == null || id.equals("")) {
                    v.findViewById(R.id.textView16).setVisibility(View.GONE);
                    textLogin.setVisibility(View.GONE);
                } else {
                    v.findViewById(R.id.textView16).setVisibility(View.VISIBLE);
                    textLogin.setVisibility(View.VISIBLE);
                    textLogin.setText(id);
                }
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Exception", e);
                Toast.makeText(context, R.string.remote_error_parsing, Toast.LENGTH_SHORT).show();
            }

            boolean jammingOn;

            try {
                // If reading the vault preferences fails, the password is never set, but the
                // countdown still runs so the dialog still closes.
                jammingOn = vault.isJammingOn(vault.readPreferences());
            } catch (CodedException e) {
                Log.e(getClass().getSimpleName(), "Exception", e);
                Toast.makeText(context, R.string.toast_ma_err14, Toast.LENGTH_SHORT).show();

                startCountdown(v);
                return v;
            }

            if (jammingOn) {
                JammingGenerator jamGen = new JammingGenerator(vault);

                try {
                    textPass.setText(jamGen.jam(password));
                } catch (CryptoException e) {
                    Log.e(getClass().getSimpleName(), "Exception", e);
                    Toast.makeText(context, "Error while reading password", Toast.LENGTH_SHORT).show();
                } catch (CodedException ce) {
                    Log.e(getClass().getSimpleName(), "Exception", ce);

                    // Only code 101 gets a toast; other coded failures are just logged. In every
                    // failure case here the password text is not set.
                    if (ce.getCode() == 101) {
                        Toast.makeText(context, R.string.toast_ma_err14, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                textPass.setText(password);
            }

            startCountdown(v);
        }

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stops the timer so onFinish cannot call dismiss on a dialog that has already closed.
        if (countDownTimer != null) countDownTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getDialog returns null when the fragment is not shown as a dialog, hence the check.
        if (getDialog() != null) {
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    private void startCountdown(final View v) {
        //Countdown to hide password
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference holds a count of seconds as a string, defaulting to "5", and parseInt
        // throws on a non-numeric value.
        int countdownValue = Integer.parseInt(sharedPref
                .getString("tagPref_displayIDNSecondes", "5"));


        final CircularProgressBar mProgressBar;
        mProgressBar = (CircularProgressBar) v.findViewById(R.id.countdown);
        mProgressBar.setMax(countdownValue);
        // Runs for countdownValue seconds in 200 ms steps, so the default 5 gives about 25
        // updates.
        countDownTimer = new CountDownTimer(countdownValue * 1000, 200) {
            @Override
            public void onFinish() {
                try {
                    mProgressBar.setProgress(0.0);
                    // Exceptions from dismissing are logged instead of escaping the timer
                    // callback.
                    dismiss();
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "Exception", e);
                }

            }

            @Override
            public void onTick(long millisUntilFinished) {
                if (getDialog() != null && getDialog().isShowing()) {
                    // Scales milliseconds to seconds to match the bar maximum: 3400 ms left
                    // becomes 3.4 out of 5. Updates are skipped while the dialog is not showing.
                    mProgressBar.setProgress(BigDecimal.valueOf(millisUntilFinished, 3).doubleValue());
                }
            }
        }.start();

    }
}
