/*
 * Shows a dialog for entering a certificate label and a key, with a button that fills the key with
 * a random 256-bit AES key. onCreateView inflates the layout, marks the window secure, and adds a
 * watcher that keeps the label counter, the label message, the save button and the validation
 * listener in step with the label length. Both listeners start as objects whose methods do
 * nothing, and code in the same package can assign others after newInstance because the fields are
 * package-visible. Saving only calls confirm on the save listener, and dismissing reports the none
 * state.
 */
package com.lorrobex.app.certificate;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.listeners.OnConfirmListener;
import com.lorrobex.app.listeners.OnAuthStateListener;

import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class CommCertificateDialog extends DialogFragment {

    private AppCompatActivity activity;
    private EditText labelEdit;
    private EditText keyEdit;
    /**
     * Called with no arguments when save is pressed, so it gets neither the label nor the key from
     * this class.
     */
    OnConfirmListener saveListener;
    /**
     * Told onAuthWrite while the label length is valid and onAuthNone otherwise, including at view
     * creation and on dismiss.
     */
    OnAuthStateListener validationListener;

    /**
     * Use newInstance rather than the constructor, so that both listeners are non-null before
     * onCreateView calls them.
     */
    public static CommCertificateDialog newInstance(AppCompatActivity activity) {
        CommCertificateDialog f = new CommCertificateDialog();
        f.setActivity(activity);
        f.validationListener = new OnAuthStateListener() {
            @Override
            public void onAuthWrite() {
            }

            @Override
            public void onAuthNone() {
            }
        };
        f.saveListener = new OnConfirmListener() {
            @Override
            public void confirm() {
            }
        };
        return f;
    }

    protected boolean isLengthFull(EditText caseLabelEdt) {
        return caseLabelEdt.length() >= 64;
    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_add_comm_certificate, container);
        // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays
        // while key material is on screen.
        getDialog().getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
        this.labelEdit = (EditText) v.findViewById(R.id.certLabelEdit);
        this.keyEdit = (EditText) v.findViewById(R.id.keyEdit);
        ImageButton genKeyButton = (ImageButton) v.findViewById(R.id.genRandomKeyButton);
        final Button saveButton = (Button) v.findViewById(R.id.BTN_SaveCommCertificate);
        // Starts disabled, with the empty-label message and a none state, which matches a label of
        // length 0 before any typing.
        saveButton.setEnabled(false);
        final TextView labelCounterText = (TextView) v.findViewById(R.id.cptCertLabelText);
        final TextView labelMessage = (TextView) v.findViewById(R.id.certLabelEditMsg);
        labelMessage.setText(R.string.dialog_dal_errorEmpty);
        this.validationListener.onAuthNone();
        this.labelEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                labelCounterText.setText(Integer.toString(labelEdit.length()) + "/" + Integer.toString(64));
                // Runs after every edit: 0 characters gives the empty error, 65 or more gives the
                // length error, and 1 to 64 clears the message.
                if (labelEdit.length() > 64) {
                    labelMessage.setText(R.string.dialog_dal_errorLabel);
                } else if (labelEdit.length() < 1) {
                    labelMessage.setText(R.string.dialog_dal_errorEmpty);
                } else {
                    labelMessage.setText("");
                }
                // Uses the same 1 to 64 range as the message. For example, 10 characters shows
                // "10/64", enables save and reports write, while 0 or 65 disables save and reports
                // none. The listener is called on every edit, even when the state is unchanged.
                if (labelEdit.length() >= 1 && labelEdit.length() <= 64) {
                    saveButton.setEnabled(true);
                    validationListener.onAuthWrite();
                    return;
                }
                saveButton.setEnabled(false);
                validationListener.onAuthNone();
            }
        });
        genKeyButton.setOnClickListener(generateKeyListener);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveListener.confirm();
            }
        });
        getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setHasOptionsMenu(true);
        return v;
    }

    /**
     * Generates a 256-bit AES key with SecureRandom and encodes it as URL-safe Base64 with no
     * padding or line breaks, so the 32 bytes become 43 characters. On any exception the error is
     * logged and the key field keeps its previous text.
     */
    protected View.OnClickListener generateKeyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                SecureRandom secureRandom = new SecureRandom();
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                keyGen.init(256, secureRandom);
                SecretKey secretKey = keyGen.generateKey();
                CommCertificateDialog.this.keyEdit.setText(Base64.encodeToString(secretKey.getEncoded(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
            } catch (Exception e) {
                Log.e(getClass().getName(), "Exception", e);
            }
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Resets the listener to none however the dialog closes, so a write state never outlives
        // the dialog.
        this.validationListener.onAuthNone();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies full width on every resume, as onCreateView does, so the width holds after
        // returning to the dialog.
        getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
}
