/*
 * Waits in the foreground for an NFC tag, reads the label named by the launching intent's "label"
 * extra from that tag, and hands the record Base64-encoded to a bound HttpServerService. onCreate
 * binds the service and sets status to NONE. onResume routes tags to onNewIntent, which stores the
 * tag in the shared DataDevice, builds the PasswordStore reader and configures AuthManager before
 * calling handleStatus. With brute-force protection on, status becomes AUTH, a dialog gates
 * searchLabel, and the next tag completes authentication. A successful search passes the payload
 * to the service and then closes the activity.
 */
package com.lorrobex.autoconnect;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.freemindtronic.evitagnfc.R;
import com.lorrobex.database.LabelDao;
import com.lorrobex.database.PairingKey;
import com.lorrobex.database.PairingKeyDao;
import com.lorrobex.exception.CodedException;
import com.lorrobex.label.Label;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.nfc.NfcCommands;
import com.lorrobex.security.AuthManager;
import com.lorrobex.services.HttpServerService;
import com.lorrobex.tag.PasswordStore;
import com.lorrobex.utilities.ThemeManager;

import java.util.Map;

public class RemoteLabelConnectionActivity extends AppCompatActivity {

    private AuthManager authManager;
    private PasswordStore labelReader;
    private PairingKeyDao pairingKeyDao;
    private LabelDao labelDb;
    private NfcAdapter nfcAdapter;

    private DataDevice dataDevice;

    TextView remoteInfoView;
    TextView labelView;
    String label;

    String tagId;
    String payload;

    private RemoteStatus status;

    HttpServerService server;
    boolean bound;

    /**
     * finish() only schedules the close, so the rest of the method still runs. The label text is
     * appended to the view's existing text.
     */
    private void showSearchLabel() {
        label = getIntent().getStringExtra("label");

        if (label == null) {
            finish();
        }

        labelView = (TextView) findViewById(R.id.TV_LabelRemoteSearch);
        labelView.setText(labelView.getText().toString() + " " + label);
    }

    /**
     * NONE means no tag has been handled yet, so authentication and search start. AUTH means the
     * dialog is already open, so this tag is handed to authManager to finish it. Tag read errors
     * end up in the same parsing-error toast.
     */
    private void handleStatus() {
        Log.d(getClass().getSimpleName(), "handleIntent: " + status);
        try {
            switch (status) {
                case NONE:
                    authenticateAndSearch();
                    break;
                case AUTH:
                    authManager.authenticateAndDismiss();
                    break;
            }
        } catch (CodedException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            Toast.makeText(getApplicationContext(), R.string.remote_error_parsing, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Status is set to AUTH before the dialog appears, so a tag that arrives while it is open goes
     * to authenticateAndDismiss and not here again. A successful check runs the search, and
     * cancelling the dialog closes the activity.
     */
    private void authenticateAndSearch() throws CodedException {
        Log.d(getClass().getSimpleName(), "evaluateAuthAndSearchLabel()");
        boolean isBruteForceOn = this.isBruteForceOn();
        if (isBruteForceOn) {
            setStatus(RemoteStatus.AUTH);
            authManager.showDialog(
                    this,
                    new AuthManager.AuthCallback() {

                        @Override
                        public void onAuthenticated() {
                            searchLabel();
                        }
                    },
                    null,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            finish();
                        }
                    }
            );
            return;
        }
        searchLabel();
    }

    private void searchLabel() {
        boolean found = false;
        try {
            // -1 means this tag id has no stored label with that name. Otherwise the returned
            // position selects the record to read from the tag.
            int labelPosition = labelDb.getLabelPosition(tagId, label);
            if (labelPosition != -1) {

                Map<String, String> labelInfo = labelReader.readNumericId(labelPosition);

                Log.d(getClass().getSimpleName(), "searchLabel info read");

                // Fields are joined with "|||" and sent Base64-encoded
                String result;
                // A PASS record becomes "id|||password", for example id "a" and password "b" give
                // "a|||b". Any other type joins identifier, number, expiry month and year
                // (separated by "/") and cvv.
                if (labelInfo.get("type").equals(Label.LabelType.PASS.toString())) {
                    result = labelInfo.get("id") + "|||" + labelInfo.get("password");
                } else {
                    result =
                            labelInfo.get("identifier") + "|||"
                                    + labelInfo.get("number") + "|||"
                                    + labelInfo.get("expMonth") + "/" + labelInfo.get("expYear") + "|||"
                                    + labelInfo.get("cvv");
                }

                Log.d(getClass().getSimpleName(), "searchLabel result built");

                // NO_WRAP keeps the encoding on one line. "a|||b" encodes to "YXx8fGI=".
                payload = Base64.encodeToString(result.getBytes(), Base64.NO_WRAP);
                found = true;
            }
        } catch (CodedException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        }
        // On failure only a toast is shown and the activity stays open, so foreground dispatch
        // remains active for another tag.
        if (payload == null || !found) {
            Toast.makeText(getApplicationContext(), R.string.remote_error_label, Toast.LENGTH_LONG).show();
        } else {
            sendResult();
        }
    }

    /**
     * server is set only in onServiceConnected, so it is null until the asynchronous bind
     * completes. Any exception, including that case, takes the error toast path. finally closes
     * the activity whether or not the send succeeded.
     */
    private void sendResult() {
        try {
            server.provideCredential(payload);
            Toast.makeText(getApplicationContext(), R.string.remote_send, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            Toast.makeText(getApplicationContext(), R.string.remote_error_label, Toast.LENGTH_LONG).show();
        } finally {
            finish();
        }
    }

    public void setStatus(RemoteStatus status) {
        Log.d(getClass().getSimpleName(), "setStatus: " + status);
        this.status = status;
    }

    /**
     * labelReader is created only in onNewIntent, so this needs a tag to have been received first.
     */
    protected boolean isBruteForceOn() throws CodedException {
        boolean bruteForceOn = labelReader.isBruteForceOn(labelReader.readPreferences());
        Log.d(getClass().getSimpleName(), "evaluateBruteForce: " + bruteForceOn);
        return bruteForceOn;
    }

    /**
     * Binding is asynchronous: server stays null until onServiceConnected and is cleared again if
     * the service disconnects.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            server = ((HttpServerService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            server = null;
        }
    };

    void bindHttpService() {
        bindService(new Intent(this, HttpServerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // The bound flag lets unbindHttpService run more than once without unbinding twice.
        bound = true;
    }

    void unbindHttpService() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(getClass().getSimpleName(), "onCreate");

        super.onCreate(savedInstanceState);
        ThemeManager.getInstance().applyTheme(this);

        setContentView(R.layout.activity_remote_label_connection);

        pairingKeyDao = new PairingKeyDao(getApplicationContext());
        labelDb = new LabelDao(getApplicationContext());

        // This is null on devices without NFC, which is why onPause and onResume check it before
        // use.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        authManager = AuthManager.getInstance();
        setStatus(RemoteStatus.NONE);

        bindHttpService();

        remoteInfoView = (TextView) findViewById(R.id.TV_RemoteInfos);
        showSearchLabel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindHttpService();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // An intent without a tag is logged to Crashlytics and otherwise ignored.
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag == null) {
                Crashlytics.log("Tag from intent was null on " + this.getClass().getName());
                return;
            }
            // The Application object doubles as the shared DataDevice. The tag is stored there
            // before the reader and the system-info query use it.
            dataDevice = (DataDevice) this.getApplication();
            dataDevice.setTag(tag);
            tagId = PairingKey.toHex(tag.getId());
            labelReader = new PasswordStore(dataDevice, pairingKeyDao);
            // The tag's system info is queried and decoded into dataDevice before any label is
            // read.
            DataDevice.decodeSystemInfoAnswer(dataDevice, NfcCommands.sendGetSystemInfo(dataDevice.getTag(), dataDevice));
            // AuthManager is pointed at the reader and device of each new tag, so authentication
            // always works against the current one.
            authManager.setContext(getApplicationContext(), labelReader, dataDevice, "unused");
            handleStatus();
        } catch (CodedException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            Toast.makeText(getApplicationContext(), R.string.remote_error_parsing, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            // Foreground dispatch may only stay enabled while the activity is resumed, so it is
            // turned off here and on again in onResume.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        Log.d(getClass().getSimpleName(), "onResume");
        super.onResume();
        // SINGLE_TOP with this activity as the target delivers detected tags to onNewIntent of
        // this instance instead of starting a new one.
        Intent intent = new Intent(this, RemoteLabelConnectionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        IntentFilter[] filters = new IntentFilter[0];
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, filters, null);
        }
    }

    /**
     * NONE means no authentication is pending. AUTH means the dialog is showing and is waiting for
     * a tag.
     */
    enum RemoteStatus {
        NONE, AUTH;
    }
}
