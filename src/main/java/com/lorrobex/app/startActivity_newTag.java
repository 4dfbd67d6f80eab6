/*
 * Takes the tag and uid from the launching intent, falling back to the tag held by the application
 * and its id, then asks LockingService about this uid and listens for its lock broadcast. The
 * typed pairing key is refused when empty or while the tag is locked; otherwise it goes with the
 * tag and uid to the terms-of-use screen, which replaces this one. NFC foreground dispatch is on
 * only while the screen is in front.
 */
package com.lorrobex.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.cgu.Cgu;
import com.lorrobex.database.PairingKey;
import com.lorrobex.exception.CodedException;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.services.LockingService;
import com.lorrobex.utilities.ThemeManager;

/**
 * Pairing screen of an unknown tag: takes the pairing key and hands it to the terms of use.
 * A tag locked by the brute-force detection is refused until its lock expires.
 */
public class startActivity_newTag extends AppCompatActivity {

    /**
     * Serves both as the broadcast action and as the boolean extra carrying the lock state.
     */
    private static final String IS_LOCKED = "com.freemindtronic.fulltokennfc.actions.IS_LOCKED";

    private NfcAdapter nfcAdapter;
    private Tag tag;
    private byte[] uid;
    private boolean locked;

    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra counts as unlocked, so a later broadcast can lift the
            // lock.
            locked = intent.getBooleanExtra(IS_LOCKED, false);
            if (locked) {
                Toast.makeText(context, R.string.new_tag_locked, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeManager.getInstance().applyTheme(this);
        setContentView(R.layout.activity_new_tag);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        tag = getIntent().getParcelableExtra("tag");
        if (tag == null) {
            tag = ((DataDevice) getApplication()).getTag();
        }
        // An explicit uid extra wins over the tag's own id.
        uid = getIntent().hasExtra("uid") ? getIntent().getByteArrayExtra("uid") : tag.getId();

        // Registered before the service starts, so a broadcast it sends in answer can be received.
        LocalBroadcastManager.getInstance(this).registerReceiver(lockReceiver, new IntentFilter(IS_LOCKED));
        try {
            startService(new Intent(this, LockingService.class).putExtra("tag", PairingKey.toHex(uid)).putExtra("code", 2));
        } catch (CodedException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        }

        final EditText keyEdit = (EditText) findViewById(R.id.pairingKeyEdit);
        findViewById(R.id.pairingKeyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = keyEdit.getText().toString();
                if (key.isEmpty()) {
                    Toast.makeText(getApplicationContext(), R.string.new_tag_key_empty, Toast.LENGTH_SHORT).show();
                } else if (locked) {
                    Toast.makeText(getApplicationContext(), R.string.new_tag_locked, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(startActivity_newTag.this, Cgu.class);
                    intent.putExtra("tag", tag);
                    intent.putExtra("key", key);
                    intent.putExtra("uid", uid);
                    startActivity(intent);
                    // finish removes this screen, so going back from the terms of use does not
                    // return to the key entry.
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(lockReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, startActivity_newTag.class);
        // SINGLE_TOP makes a tag found while this screen is on top come back to this instance
        // instead of opening a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
        if (nfcAdapter != null) nfcAdapter.enableForegroundDispatch(this, pi, new IntentFilter[0], null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
    }
}
