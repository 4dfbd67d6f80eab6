/*
 * This is the first of three agreement screens. It shows cgu.html from the app assets, and on
 * Accept it passes the "tag", "key" and "uid" extras to BruteForceWarranty, which passes them on
 * to Pc. Cancel at any step leaves the chain and reopens startActivity_newTag with only the tag.
 * Each transition calls finish(), so the screen being left is removed from the back stack. Every
 * handler reads getExtras() directly, so the launching intent must carry extras.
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

public class Cgu extends AppCompatActivity {


    private void onCancel()
    {
        openNewTag();
    }

    private void onAccept()
    {
        openBruteForceWarranty();
    }

    /**
     * <p>Open the starActivityNewTag activity</p>
     * <p>Used when cancelling the CGU procedure</p>
     *
     */
    private void openNewTag()
    {
        Intent intent = new Intent(Cgu.this, startActivity_newTag.class);
        intent.putExtra("tag", (Parcelable) getIntent().getExtras().getParcelable("tag"));
        startActivity(intent);
        finish();
    }

    private void openBruteForceWarranty()
    {
        Intent intent = new Intent(Cgu.this, BruteForceWarranty.class);
        intent.putExtra("tag", (Parcelable) getIntent().getExtras().getParcelable("tag"));
        // "key" is read as a String and "uid" as a byte array. If the launcher stored them under
        // other types, Bundle returns null and null is forwarded.
        intent.putExtra("key", getIntent().getExtras().getString("key"));
        intent.putExtra("uid", getIntent().getByteArrayExtra("uid"));
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ThemeManager.getInstance().applyTheme(this);

        setContentView(R.layout.activity_cgu);

        Button btn_CancelCGU = (Button)findViewById(R.id.cancelCGUButton);
        Button btn_AcceptCGU = (Button)findViewById(R.id.acceptCGUButton);

        WebView webView = (WebView)findViewById(R.id.wv_cgu);
        webView.loadUrl("file:///android_asset/cgu.html");

        btn_CancelCGU.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onCancel();
            }
        });

        btn_AcceptCGU.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onAccept();
            }
        });

    }
}
