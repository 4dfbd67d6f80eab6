/*
 * On creation converts the id of the tag held by the application and starts LockingService with it
 * and code 3; a conversion error is only logged, and the screen is shown either way.
 */
package com.lorrobex.security;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.database.PairingKey;
import com.lorrobex.exception.CodedException;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.services.LockingService;
import com.lorrobex.utilities.ThemeManager;

/**
 * Shown when too many wrong passwords were entered: the tag is locked by the {@link LockingService}.
 */
public class BruteForceDetectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeManager.getInstance().applyTheme(this);
        setContentView(R.layout.activity_brute_force_detect);

        try {
            String uid = PairingKey.toHex(((DataDevice) getApplication()).getTag().getId());
            // The id goes in hex under the tag extra, the same form startActivity_newTag sends.
            startService(new Intent(this, LockingService.class).putExtra("tag", uid).putExtra("code", 3));
        } catch (CodedException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        }
    }
}
