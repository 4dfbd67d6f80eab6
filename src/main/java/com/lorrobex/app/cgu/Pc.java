/*
 * This is the last agreement screen. It shows pc.html, and on Accept it records a pairing for the
 * card from the forwarded "uid" and "key" extras, then restarts the app at MainActivity in a fresh
 * task. Cancel returns to startActivity_newTag with only the tag, as on the earlier screens.
 */
package com.lorrobex.app.cgu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.database.PairingKey;
import com.lorrobex.database.PairingKeyDao;
import com.lorrobex.app.MainActivity;
import com.lorrobex.app.startActivity_newTag;
import com.lorrobex.utilities.ThemeManager;

public class Pc extends AppCompatActivity
{
    private void onCancel()
    {
        openNewTag();
    }

    private void onAccept()
    {
        openMainActivity();
    }

    /**
     * <p>Open the starActivityNewTag activity</p>
     * <p>Used when cancelling the CGU procedure</p>
     *
     */
    private void openNewTag()
    {
        Intent intent = new Intent(Pc.this, startActivity_newTag.class);
        intent.putExtra("tag", (Parcelable) getIntent().getExtras().getParcelable("tag"));
        startActivity(intent);
        finish();
    }

    private void openMainActivity()
    {
        Intent intent = new Intent(Pc.this, MainActivity.class);

        intent.putExtra("tag", (Parcelable) getIntent().getExtras().getParcelable("tag"));
        // Both values come from the extras that Cgu and BruteForceWarranty forwarded unchanged.
        String key = getIntent().getExtras().getString("key");
        byte[] uid = getIntent().getByteArrayExtra("uid");

        // a card tag is paired
        try {

            PairingKeyDao pairingKeyDao = new PairingKeyDao(getApplicationContext());
            // Any exception here, including a database error, is only logged. Navigation to
            // MainActivity goes ahead either way, and no message tells the user that the pairing
            // was not saved.
            pairingKeyDao.insertPairingKey(new PairingKey(uid, key, false, 0));

        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "Exception", ex);
        }

        // CLEAR_TASK together with NEW_TASK removes every activity in the current task, so
        // pressing back from MainActivity cannot return to the agreement screens or the tag
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ThemeManager.getInstance().applyTheme(this);

        setContentView(R.layout.activity_pc);

        Button btn_CancelPC = (Button)findViewById(R.id.cancelPCButton);
        Button btn_AcceptPC = (Button)findViewById(R.id.acceptPCButton);

        WebView webView = (WebView)findViewById(R.id.wv_pc);
        webView.loadUrl("file:///android_asset/pc.html");

        btn_CancelPC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onCancel();
            }
        });

        btn_AcceptPC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onAccept();
            }
        });
    }
}
