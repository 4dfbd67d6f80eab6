/*
 * Waiting screen shown when the app starts without a tag. It fades in its layout and, while in
 * front, receives scanned tags through foreground dispatch. For each tag it stores the tag on the
 * application-level DataDevice and loads the tag's system info into it. It then hands the tag to
 * LauncherActivity under the "tag" extra for routing, and finishes.
 */
package com.lorrobex.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.freemindtronic.evitagnfc.R;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.nfc.NfcCommands;
import com.lorrobex.utilities.ThemeManager;

public class SimpleStartActivity extends Activity {


    DataDevice dataDevice;
    NfcAdapter nfcAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);

        ThemeManager.getInstance().applyTheme(SimpleStartActivity.this);
        setContentView(R.layout.activity_simplestart);
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.activity_launcher);

        // Fades the layout from fully transparent to opaque over 800 ms; setFillAfter keeps the
        // final alpha of 1.0 once the animation ends.
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setDuration(800);
        layout.startAnimation(fadeInAnimation);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if(null == tag) {
            Crashlytics.log("Tag from intent was null on " + getClass().getName());
            return;
        }

        dataDevice = (DataDevice) getApplication();
        dataDevice.setTag(tag);
        // System info is decoded into the shared device before the launcher starts, so the
        // launcher works with a device whose tag is already read.
        DataDevice.decodeSystemInfoAnswer(dataDevice, NfcCommands.sendGetSystemInfo(dataDevice.getTag(), dataDevice));


        Intent newIntent = new Intent(SimpleStartActivity.this, LauncherActivity.class);
        // The "tag" key matches the extra that LauncherActivity.onCreate checks first.
        Bundle extras = new Bundle();
        extras.putParcelable("tag", tag);
        newIntent.putExtras(extras);

        startActivity(newIntent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops tag delivery to this screen once it leaves the foreground.
        if(nfcAdapter!=null) nfcAdapter.disableForegroundDispatch(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // SINGLE_TOP makes scanned tags reach this instance's onNewIntent instead of opening
        // another waiting screen.
        Intent intent = new Intent(this, SimpleStartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
        IntentFilter[] filters = new IntentFilter[0];
        if(nfcAdapter!=null) nfcAdapter.enableForegroundDispatch(this, pi, filters, null);
    }
}
