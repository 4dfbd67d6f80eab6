/*
 * Main screen for a tag with a stored, non-split pairing key, reached from LauncherActivity.
 * onCreate runs the shared BaseActivity setup, applies any pending updates and starts crash
 * reporting. onResume claims foreground NFC dispatch, so a newly scanned tag comes back to this
 * same instance.
 */
package com.lorrobex.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.lorrobex.updateSystem.EvitagUpdateManager;

import io.fabric.sdk.android.Fabric;

/**
 * MainActivity is the main activity of the app, started by the launcher for a known tag
 */
public class MainActivity extends BaseActivity {
	
	Intent resumeIntent;

	@Override
	protected void onCreate(final Bundle savedInstanceState)  {
		Log.d(getClass().getSimpleName(),"state: " + savedInstanceState);
		super.onCreate(savedInstanceState);

		setupActivity(this);

		new EvitagUpdateManager(this).executePendingUpdates();
		
		Fabric.with(this, new Crashlytics());
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Rebuilt on every resume; SINGLE_TOP delivers tags to the running instance.
	    resumeIntent = new Intent(this, MainActivity.class);
	    resumeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    PendingIntent pi = PendingIntent.getActivity(this, 0, resumeIntent, 0);
	    IntentFilter[] filters = new IntentFilter[0]; 
	    if(getNfcAdapter()!=null) getNfcAdapter().enableForegroundDispatch(this, pi, filters, null);
	}
}
