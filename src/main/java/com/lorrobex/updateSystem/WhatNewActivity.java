/*
 * Lists the updates passed in through the launching intent and applies the one the user picks once
 * an NFC tag is presented. onCreate reads four parallel lists from the extras, and populateUpdates
 * inflates one block per title, each with an apply button. A click checks the code with
 * UpdateManager, opens a waiting dialog and stores the matching task in pendingTask. While the
 * activity is resumed, NFC foreground dispatch sends tag intents back to this single-top activity,
 * and onNewIntent closes the dialog and runs pendingTask.
 */
package com.lorrobex.updateSystem;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.security.AuthManager;
import com.lorrobex.updateSystem.base.BaseUpdateTask;
import com.lorrobex.utilities.ThemeManager;

import java.util.ArrayList;

public class WhatNewActivity extends AppCompatActivity {

    private WhatNewActivity activity;
    LinearLayout globalLayout;
    private Context context;

    ProgressDialog progressDialog;
    NfcAdapter nfcAdapter;
    AuthManager securityManager;
    /**
     * The four lists below are parallel: index i of each describes the same update, and titles
     * drives the loop, so the others must be at least as long.
     */
    private ArrayList<String> titles;
    private ArrayList<ArrayList<String>> news;
    private ArrayList<Integer> descriptions;
    private ArrayList<Integer> updateCodes;

    /**
     * Set on an apply click and read when a tag intent arrives; it is not cleared after running,
     * so a later intent runs the same task again.
     */
    BaseUpdateTask pendingTask;
    private int selectedUpdateCode;
    int appliedUpdateCode;


    /**
     * @param textView  TextView to set style
     * @param context   context
     * @param attribute attribute of the style
     */
    @SuppressWarnings("deprecation")
    private void setTextAppearanceCompat(TextView textView, Context context, int attribute) {
        // The Context overload is deprecated from API 23 (M), where the one-argument form replaces
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            textView.setTextAppearance(context, attribute);
        } else {
            textView.setTextAppearance(attribute);
        }
    }

    /**
     * Inflate the list of updates so user can choose one
     */
    private void populateUpdates() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < titles.size(); i++) {
            // Inflated without a parent, then appended to globalLayout at the end of the
            // iteration.
            final View scrollViewChild = inflater.inflate(R.layout.update_block, null);
            TextView title = (TextView) scrollViewChild.findViewById(
                    R.id.update_title);
            LinearLayout news = (LinearLayout) scrollViewChild.findViewById(
                    R.id.ll_news);
            TextView description = (TextView) scrollViewChild.findViewById(
                    R.id.update_description);
            Button applyButton = (Button) scrollViewChild.findViewById(
                    R.id.update_button_apply);

            title.setText(titles.get(i));

            // The outer field is named explicitly because the local LinearLayout news hides it.
            for (String val : WhatNewActivity.this.news.get(i)) {
                TextView newsLine = new TextView(getApplicationContext());
                newsLine.setText("> " + val);
                setTextAppearanceCompat(newsLine, getApplicationContext(),
                        android.R.style.TextAppearance_Medium_Inverse);
                news.addView(newsLine);
            }

            description.setText(getResources().getString(
                    WhatNewActivity.this.descriptions.get(i)));

            // Copied into a final local so each button's listener keeps the code of its own row.
            final int updateCode = updateCodes.get(i);
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!UpdateManager.isUpdateListed(updateCode)) {
                        // The user must apply all previous updates first
                        UpdateManager.showCannotUpdateDialog(WhatNewActivity.this);
                    } else {
                        selectedUpdateCode = updateCode;
                        // The dialog asks for the tag; the task found next is what
                        // runPendingUpdate executes once a tag intent arrives.
                        showPresentEvitagDialog();
                        pendingTask = UpdateManager.findUpdateTask(updateCode);
                        // The task gets a fresh UpdateManager tied to this activity as its owner.
                        pendingTask.setOwner(new UpdateManager(activity));
                        appliedUpdateCode = updateCode;
                    }
                }
            });

            globalLayout.addView(scrollViewChild);
        }
    }

    /**
     * Show the present evitag dialog
     */
    private void showPresentEvitagDialog() {
        // One dialog is reused across clicks and created only the first time.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setTitle("Update");
        progressDialog.setMessage("Please present your evitag to apply the update");
        progressDialog.show();
    }

    /**
     * Execute the pending update
     */
    private void runPendingUpdate() {
        // Any new intent dismisses the prompt; with no apply click yet, pendingTask is null and
        // nothing runs.
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (pendingTask != null) {
            pendingTask.execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeManager.getInstance().applyTheme(this);

        setContentView(R.layout.activity_what_new);

        context = getApplicationContext();
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        securityManager = AuthManager.getInstance();
        activity = this;
        // When the static list is null, building an EvitagUpdateManager supplies it again before
        // any apply click needs it.
        if (UpdateManager.availableUpdates == null) new EvitagUpdateManager(this); // the list is lost with the process

        // The extras are required: with no extras or a missing key the lists are null and
        // populateUpdates fails on titles.size().
        Bundle bundle = getIntent().getExtras();
        titles = (ArrayList<String>) bundle.getSerializable("title_list");
        news = (ArrayList<ArrayList<String>>) bundle.getSerializable("news_list");
        descriptions = (ArrayList<Integer>) bundle.getSerializable("description_list");
        updateCodes = (ArrayList<Integer>) bundle.getSerializable("update_code_list");

        globalLayout = (LinearLayout) findViewById(R.id.update_globalLayout);

        populateUpdates();
    }

    @Override
    protected void onDestroy() {
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        runPendingUpdate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch must be turned off before the activity leaves the foreground,
        // matching the enable in onResume.
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SINGLE_TOP makes a tag delivered through this PendingIntent reach the running instance
        // through onNewIntent instead of starting a new one.
        Intent intent = new Intent(this, WhatNewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        IntentFilter[] intentArray = new IntentFilter[0];
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentArray, null);
        }
    }
}
