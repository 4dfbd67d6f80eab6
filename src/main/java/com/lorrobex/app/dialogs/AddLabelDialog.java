/*
 * Dialog fragment that collects a label, an optional login and a password, with live length
 * counters, error messages and a save button that is enabled only while the fields pass the length
 * rules. Each text watcher recomputes the shared login budget in maxLength, refreshes the
 * counters, then reports validity through stateListener as onAuthWrite or onAuthNone. The save
 * button only calls confirmListener. The two generate buttons share one click listener and one
 * long-click listener, and these tell the login button from the password button by the view tag.
 * newInstance installs no-op listeners, and callers can replace them with the setters before the
 * view is built.
 */
package com.lorrobex.app.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.listeners.OnAuthStateListener;
import com.lorrobex.app.listeners.OnConfirmListener;
import com.lorrobex.utilities.RandomPasswordDialog;
import com.lorrobex.utilities.StringCallback;

public class AddLabelDialog extends DialogFragment {
    private EditText labelEdit;
    private EditText loginEdit;
    private EditText passEdit;
    /**
     * Login length budget. It starts at 24, and every text watcher recomputes it as 60 minus the
     * label and password lengths, so unused label or password room is lent to the login.
     */
    int maxLength = 24;
    private boolean showLogin;

    OnAuthStateListener stateListener;

    OnConfirmListener confirmListener;

    /**
     * No-op listeners here mean a normally created fragment never calls a null listener. A
     * fragment rebuilt by the system through the no-arg constructor skips this, which is why
     * onCreateView checks for null.
     */
    public static AddLabelDialog newInstance(boolean showLoginEntry) {
        AddLabelDialog dialogFragment = new AddLabelDialog();
        dialogFragment.stateListener = new OnAuthStateListener() {
            @Override
            public void onAuthNone() {
            }

            @Override
            public void onAuthWrite() {
            }
        };
        dialogFragment.confirmListener = new OnConfirmListener() {
            @Override
            public void confirm() {
            }
        };
        dialogFragment.setShowLogin(showLoginEntry);
        return dialogFragment;
    }

    public EditText getLabelEdit() {
        return labelEdit;
    }

    public void setConfirmListener(OnConfirmListener o) {
        confirmListener = o;
    }

    public void setStateListener(OnAuthStateListener o) {
        stateListener = o;
    }

    /**
     * Same bounds as isValidWithLogin, without the login: the label must be 1 to 16 characters and
     * the password 1 to 20.
     */
    protected boolean isValid(EditText labelEdit, EditText passEdit) {
        return labelEdit.length() <= 16
                && passEdit.length() <= 20 &&
                labelEdit.length() >= 1 &&
                passEdit.length() >= 1;
    }

    /**
     * The login has only an upper bound, so an empty login is valid. For example, label 5, login 0
     * and password 8 with maxLength 47 passes.
     */
    protected boolean isValidWithLogin(EditText labelEdit, EditText idEdit, EditText passEdit, int maxLength) {
        return labelEdit.length() <= 16
                && idEdit.length() <= maxLength
                && passEdit.length() <= 20
                && labelEdit.length() >= 1
                && passEdit.length() >= 1;
    }

    public EditText getLoginEdit() {
        return loginEdit;
    }

    public void setShowLogin(boolean showLogin) {
        this.showLogin = showLogin;
    }

    public EditText getPassEdit() {
        return passEdit;
    }

    /**
     * A long press opens the generator dialog. The chosen value goes to the login field if the
     * pressed view is tagged "login" and to the password field otherwise, so the tags set in
     * onCreateView must match.
     */
    protected View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
            RandomPasswordDialog dialog = new RandomPasswordDialog(getActivity().getApplicationContext());
            dialog.showDialog(getActivity());
            dialog.setListener(new StringCallback() {
                @Override
                public void onResult(String passGen) {
                    if (v.getTag().equals("login")) {
                        loginEdit.setText(passGen);
                    } else {
                        passEdit.setText(passGen);
                    }
                }
            });
            return true;
        }
    };

    protected View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A short click fills the field at once with a generated value, without showing the
            // dialog, and routes by tag the same way as the long click.
            String password = new RandomPasswordDialog(getActivity().getApplicationContext()).generateRandom();

            if (v.getTag().equals("login")) {
                loginEdit.setText(password);
            } else {
                passEdit.setText(password);
            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (stateListener == null) { // recreated by the system without its caller's listeners: closed
            setShowsDialog(false);
            dismiss();
            return null;
        }
        View v = inflater.inflate(R.layout.dialog_add_label, container);
        // FLAG_SECURE keeps the entered credentials out of screenshots and non-secure displays.
        this.getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        labelEdit = (EditText) v.findViewById(R.id.labelEdit);
        loginEdit = (EditText) v.findViewById(R.id.loginEdit);
        passEdit = (EditText) v.findViewById(R.id.passEdit);

        // Hiding this layout removes the login row, but the login field still exists and its empty
        // length still feeds the validity check.
        if (!showLogin) {
            v.findViewById(R.id.loginEditLayoutTop).setVisibility(View.GONE);
        }

        ImageButton randomLoginButton = (ImageButton) v.findViewById(R.id.genRandomLoginButton);
        randomLoginButton.setTag("login");
        ImageButton randomPassButton = (ImageButton) v.findViewById(R.id.genRandomPassButton);
        randomPassButton.setTag("password");

        final Button saveButton = (Button) v.findViewById(R.id.BTN_EnregistrerIdentite);
        // The button starts disabled because the empty label and password both fail their minimum
        // length.
        saveButton.setEnabled(false);

        final TextView cptLabelText = (TextView) v.findViewById(R.id.cptLabelText);
        final TextView cptLoginText = (TextView) v.findViewById(R.id.cptLoginText);
        final TextView cptPasswordText = (TextView) v.findViewById(R.id.cptPasswordText);

        final TextView labelEditMsg = (TextView) v.findViewById(R.id.labelEditMsg);
        final TextView loginEditMsg = (TextView) v.findViewById(R.id.loginEditMsg);
        final TextView passEditMsg = (TextView) v.findViewById(R.id.passEditMsg);

        // Label and password start empty, so their messages start at the empty error. The login
        // gets no message because it may be empty.
        labelEditMsg.setText(R.string.dialog_dal_errorEmpty);
        passEditMsg.setText(R.string.dialog_dal_errorEmpty);

        // Reports the initial invalid state so the host starts in no-access mode.
        stateListener.onAuthNone();

        labelEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Example: label 10 and password 8 give 16-10+24+(20-8) = 42 characters for the
                // login. The login counter is refreshed here too, because its limit depends on
                // this field.
                maxLength = 16 - labelEdit.length() + 24 + (20 - passEdit.length());

                cptLoginText.setText(Integer.toString(loginEdit.length()) + "/" + maxLength);
                cptLabelText.setText(Integer.toString(labelEdit.length()) + "/16");

                if (labelEdit.length() > 16) {
                    labelEditMsg.setText(R.string.dialog_dal_errorLabel);
                } else if (labelEdit.length() < 1) {
                    labelEditMsg.setText(R.string.dialog_dal_errorEmpty);
                } else {
                    labelEditMsg.setText("");
                }

                // All three fields are rechecked on every change to any field, so the button and
                // the auth state follow the combined state. Each keystroke fires onAuthWrite or
                // onAuthNone again, even when the state is unchanged.
                if (isValidWithLogin(labelEdit, loginEdit, passEdit, maxLength)) {
                    saveButton.setEnabled(true);
                    stateListener.onAuthWrite();
                } else {
                    saveButton.setEnabled(false);
                    stateListener.onAuthNone();
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        loginEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Same budget formula as the other watchers, so typing in the login never changes
                // its own limit.
                maxLength = 16 - labelEdit.length() + 24 + (20 - passEdit.length());

                cptLoginText.setText(Integer.toString(loginEdit.length()) + "/" + maxLength);

                if (loginEdit.length() > maxLength) {
                    loginEditMsg.setText(R.string.dialog_dal_errorLogin);
                } else {
                    loginEditMsg.setText("");
                }

                if (isValidWithLogin(labelEdit, loginEdit, passEdit, maxLength)) {
                    saveButton.setEnabled(true);
                    stateListener.onAuthWrite();
                } else {
                    saveButton.setEnabled(false);
                    stateListener.onAuthNone();
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        passEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Password changes shrink or grow the login budget, which is why both counters are
                // rewritten here.
                maxLength = 16 - labelEdit.length() + 24 + (20 - passEdit.length());

                cptLoginText.setText(Integer.toString(loginEdit.length()) + "/" + maxLength);
                cptPasswordText.setText(Integer.toString(passEdit.length()) + "/20");

                if (passEdit.length() > 20) {
                    passEditMsg.setText(R.string.dialog_dal_errorPassword);
                } else if (passEdit.length() < 1) {
                    passEditMsg.setText(R.string.dialog_dal_errorEmpty);
                } else {
                    passEditMsg.setText("");
                }

                if (isValidWithLogin(labelEdit, loginEdit, passEdit, maxLength)) {
                    saveButton.setEnabled(true);
                    stateListener.onAuthWrite();
                } else {
                    saveButton.setEnabled(false);
                    stateListener.onAuthNone();
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        randomLoginButton.setOnClickListener(clickListener);
        randomPassButton.setOnClickListener(clickListener);

        randomLoginButton.setOnLongClickListener(longClickListener);
        randomPassButton.setOnLongClickListener(longClickListener);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only notifies the listener; reading the fields is left to the holder of the
                // getters.
                confirmListener.confirm();
            }
        });

        // Stretches the dialog to full width, with height fitting its content. onResume applies
        // the same layout again.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);


        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The host is put back in no-access mode whenever the dialog closes, whatever the last
        // field state was.
        stateListener.onAuthNone();
    }

    @Override
    public void onResume() {
        super.onResume();
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
