/*
 * Routes a scanned tag to the next screen and then finishes. onCreate takes the tag from a "tag"
 * extra, as SimpleStartActivity sends it, or else from the NFC system extra, and stores it on the
 * application-level DataDevice. It then picks the target from the PairingKeyDao: MainActivity for
 * a known tag whose key is not split, startActivity_newTag for any other tag, and
 * SimpleStartActivity when no tag came in. Routing happens only in onCreate; a tag that arrives
 * later through onNewIntent is stored but not routed.
 */
package com.lorrobex.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.lorrobex.database.PairingKey;
import com.lorrobex.database.PairingKeyDao;
import com.lorrobex.nfc.DataDevice;

/**
 * Launcher activity used when scanning a tag
 * <p>
 * Redirects to the next activity depending on the stored pairing keys
 */

public class LauncherActivity extends AppCompatActivity {
    Tag tag;

    /**
     * Stays null when no tag arrived, and that null selects SimpleStartActivity.
     */
    DataDevice device = null;
    PairingKeyDao dataStore;
    DataDevice dataDevice;
    NfcAdapter nfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Retrieve the Tag from the intent
        Intent intent = getIntent();

        // The "tag" extra takes precedence over the system NFC extra.
        if (intent.hasExtra("tag")){
            Bundle extras = intent.getExtras();
            tag = extras.getParcelable("tag");
        }else{
            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        }

        if(tag != null) {
            device = (DataDevice) this.getApplication();
            device.setTag(tag);
        }
        dataStore = new PairingKeyDao(getApplicationContext());

        try { // Start next activity
            if (device != null) {
                // Cases: zero stored keys, or no key for this UID, lead to the new-tag screen; a
                // key with isSplit equal to 1 also goes there; any other isSplit value opens
                // MainActivity.
                if (dataStore.countPairingKeys() != 0) {
                    if (dataStore.exists(PairingKey.toHex(tag.getId()))) {
                        if (dataStore.getPairingKey(PairingKey.toHex(tag.getId())).getIsSplit() != 1)
                            startMainActivity();
                        else // a split key: the pairing screen asks for the key
                            startNewTagActivity();
                    } else {
                        startNewTagActivity();
                    }
                } else {
                    startNewTagActivity();
                }
            } else {
                startSimpleStartActivity();
            }

        } catch (Exception e) {
            // A failure in the key store lookups is logged and reported, and no redirect follows.
            Log.e(this.getClass().getSimpleName(), "Exception", e);
            Crashlytics.logException(e);
        }
    }

    // go to the new tag activity
    private void startNewTagActivity() {
        // The new-tag screen receives the raw UID bytes under "uid", not the Tag object.
        Intent intent = new Intent(LauncherActivity.this, startActivity_newTag.class);
        intent.putExtra("uid", tag.getId());
        startActivity(intent);
        finish();
    }

    // go to the main activity
    private void startMainActivity() {
        Intent intent = new Intent(LauncherActivity.this, MainActivity.class);

        // Pass the tag to the intent if it exists
        intent.putExtra("tag", tag);
        startActivity(intent);
        finish();
    }

    //go to the simple tag activity
    private void startSimpleStartActivity() {
        Intent intent = new Intent(LauncherActivity.this, SimpleStartActivity.class);

        // Pass the tag to the intent if it exists
        intent.putExtra("tag", tag);
        startActivity(intent);
        finish();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if(null == tag) {
            Crashlytics.log("Tag from intent was null on " + getClass().getName());
            return;
        }

        // Replaces the shared tag and this activity's field; no routing happens on this path.
        dataDevice = (DataDevice) getApplication();
        dataDevice.setTag(tag);

        this.tag = tag;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While in front, sends scanned tags to this instance through onNewIntent rather than
        // starting a new launcher.
        Intent intent = new Intent(this, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
        IntentFilter[] filters = new IntentFilter[0];
        if (nfcAdapter != null) nfcAdapter.enableForegroundDispatch(this, pi, filters, null);
    }
}
