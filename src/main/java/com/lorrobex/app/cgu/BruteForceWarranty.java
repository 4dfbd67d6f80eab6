/*
 * Shows the bundled bruteForceWarranty.html page in a WebView with Cancel and Accept buttons, as
 * the step between Cgu and Pc. Accept forwards the "tag", "key" and "uid" extras it received to
 * Pc, and Cancel returns to startActivity_newTag with only "tag". Both paths call finish(), so the
 * back button does not return to this screen. The launching intent must carry extras, because
 * getExtras() is dereferenced without a null check.
 */
package com.lorrobex.app.cgu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.startActivity_newTag;
import com.lorrobex.utilities.ThemeManager;

public class BruteForceWarranty extends AppCompatActivity {

    private void onCancel()
    {
        openNewTag();
    }

    private void onAccept()
    {
        openPc();
    }

    /**
     * <p>Open the starActivityNewTag activity</p>
     * <p>Used when cancelling the CGU procedure</p>
     *
     */
    private void openNewTag()
    {
       Intent intent = new Intent(BruteForceWarranty.this, startActivity_newTag.class);
       // Only the tag is passed back, so key and uid are dropped when the user cancels.
       intent.putExtra("tag", (Parcelable) getIntent().getExtras().getParcelable("tag"));
       startActivity(intent);
       finish();
    }

    private void openPc()
    {
        Intent intent = new Intent(BruteForceWarranty.this, Pc.class);
        // All three extras are copied unchanged so that Pc can store the pairing after the last
        // acceptance.
        intent.putExtra("tag", (Parcelable) getIntent().getExtras().getParcelable("tag"));
        intent.putExtra("key", getIntent().getExtras().getString("key"));
        intent.putExtra("uid", getIntent().getByteArrayExtra("uid"));
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This runs before setContentView, so any theme it sets is already in effect when the
        // layout inflates.
        ThemeManager.getInstance().applyTheme(this);

        setContentView(R.layout.activity_cgv);

        Button btn_CancelCGV = (Button)findViewById(R.id.cancelCGVButton);
        Button btn_AcceptCGV = (Button)findViewById(R.id.acceptCGVButton);

        WebView webView = (WebView)findViewById(R.id.wv_cgv);
        webView.loadUrl("file:///android_asset/bruteForceWarranty.html");

        btn_CancelCGV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onCancel();
            }
        });

        btn_AcceptCGV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onAccept();
            }
        });
    }
}
