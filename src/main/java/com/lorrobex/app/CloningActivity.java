/*
 * Runs a two-tag cloning flow as a step machine. Each NFC tag that foreground dispatch delivers
 * lands in onNewIntent, which binds the tag to the application-level DataDevice, opens a
 * PasswordStore for it and hands control to processState. processState branches on cloneState,
 * which starts at FIRST_TAG. The two tag steps check whether the tag needs a password, possibly
 * through the AuthManager dialog, before running CopyCommonsTask, and PASTE runs PasteCommonsTask
 * with the data kept from the first tag. The tasks are given this activity, whose public setters
 * hold the copied data, page bytes, display items and current step between scans.
 */
package com.lorrobex.app;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.cloning.CloningTypes;
import com.lorrobex.app.cloning.CopyCommonsTask;
import com.lorrobex.app.cloning.PasteCommonsTask;
import com.lorrobex.database.LabelDao;
import com.lorrobex.database.PairingKey;
import com.lorrobex.database.PairingKeyDao;
import com.lorrobex.exception.CodedException;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.nfc.NfcCommands;
import com.lorrobex.security.AuthManager;
import com.lorrobex.tag.PasswordStore;
import com.lorrobex.utilities.ThemeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Cloning activity.
 */
public class CloningActivity extends AppCompatActivity
{
    /**
     * Application context taken in onCreate and used for the error Toasts.
     */
    Context context;
    AuthManager securityManager;
    PasswordStore tagSession;
    LabelDao labelDao;
    PairingKeyDao pairingKeyDao;
    NfcAdapter nfcAdapter;
    DataDevice dataDevice;
    /**
     * Hex UID of the most recently scanned tag, refreshed on every onNewIntent.
     */
    String tagUid;
    /**
     * Current step, read by processState on each scan; onCreate sets FIRST_TAG, this class sets
     * AUTH itself, and other steps arrive through the public setCloneState.
     */
    protected CloningTypes.CloningStep cloneState;
    /**
     * Self reference used by the alert dialog's button listener to finish this activity.
     */
    private CloningActivity activity;
    ProgressDialog progressDialog;
    AlertDialog alertDialog;
    /**
     * Starts as an empty map in onCreate and is replaced by setFirstTagData; the PASTE step passes
     * it to PasteCommonsTask, so it must hold the first tag's data by then.
     */
    private HashMap<CloningTypes.CloningKey, Object> firstTagData;
    private HashMap<CloningTypes.CloningKey, Object> secondTagData;
    /**
     * Null until setPageBytes is called; getPageBytes returns it as is.
     */
    private ArrayList<byte[]> pageBytes;
    private ArrayList<Map<String, Object>> displayItems;

    /**
     * Shared by both password dialogs; when one is cancelled, the auth manager is told to apply
     * its pending status.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            securityManager.applyPendingStatus();
        }
    };

    /**
     * Status line whose text and colour are set through setInfoText.
     */
    TextView infoView;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ThemeManager.getInstance().applyTheme(this);
        this.setContentView(R.layout.activity_cloning);
        this.context = getApplicationContext();
        this.activity = this;
        infoView = (TextView) findViewById(R.id.TV_CloningInfo);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        pairingKeyDao = new PairingKeyDao(getApplicationContext());
        labelDao = new LabelDao(getApplicationContext());
        setCloneState(CloningTypes.CloningStep.FIRST_TAG);
        securityManager = AuthManager.getInstance();
        firstTagData = new HashMap<>();
        secondTagData = new HashMap<>();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        try {
            super.onNewIntent(intent);
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            if(null == tag) {
                Crashlytics.log("Tag from intent was null on " + getClass().getName());
                return;
            }

            // The previous UID must be read before setTag below overwrites the shared device's
            // tag; dataDevice is null only before the first scan in this activity, and then the
            // marker string is passed instead.
            String tagUidPrevious;

            if(null != dataDevice) {
                tagUidPrevious = PairingKey.toHex(dataDevice.getTag().getId());
            }
            else {
                tagUidPrevious = "DISCARD_LOGOUT";
            }
            Log.d(getClass().getSimpleName(), "Tag from intent: " + PairingKey.toHex(tag.getId()) + "-- previous: " + tagUidPrevious);

            // The application object is itself the DataDevice, so the tag is shared app-wide; its
            // system-info reply is decoded into it before anything else reads the tag.
            dataDevice = (DataDevice) getApplication();
            dataDevice.setTag(tag);
            DataDevice.decodeSystemInfoAnswer(dataDevice, NfcCommands.sendGetSystemInfo(dataDevice.getTag(), dataDevice));
            tagUid = PairingKey.toHex(dataDevice.getTag().getId());

            // A fresh PasswordStore per scan keeps password and preference reads tied to the tag
            // just scanned; the auth manager gets it together with the previous UID.
            tagSession = new PasswordStore(dataDevice, pairingKeyDao);
            securityManager.setContext(getApplicationContext(), tagSession, dataDevice, tagUidPrevious);

            processState();
        }
        catch(Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            Toast.makeText(context, R.string.remote_error_parsing, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Chooses the action for the tag just scanned from the current step. With FIRST_TAG the tag is
     * checked and copied; with AUTH it goes to the open password dialog instead of starting a
     * task.
     */
    public void processState() {
        try
        {
            switch (getCloneState()) {
                case FIRST_TAG:
                    this.evaluateAuthAndStartCopy();
                    break;
                case SECOND_TAG:
                    this.evaluateAuthAndStartPaste();
                    break;
                case AUTH:
                    // A tag scanned while the password dialog is open is handed to the auth
                    // manager, and no cloning task is started.
                    securityManager.authenticateAndDismiss();
                    break;
                case PASTE:
                    // Starts the write, closes any open alert dialog, then shows a progress dialog
                    // that closes on an outside touch and has no cancel listener.
                    new PasteCommonsTask(this, this.firstTagData).execute();
                    this.destroyAlertDialog();
                    this.displayProgress(true, null);
                    break;
            }
        }
        catch (CodedException e)
        {
            Log.e(getClass().getSimpleName(), "Exception", e);
            Toast.makeText(context, R.string.remote_error_parsing, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs when the user scans the first tag. If authentication is required,
     * the user is asked to enter the password before the copy task starts.
     *
     * @throws CodedException
     */
    protected void evaluateAuthAndStartCopy() throws CodedException
    {
        Log.d(getClass().getSimpleName(), "evaluateAuthAndStartCopy()");

        // True means the tag's preferences have password protection on. The step becomes AUTH so
        // that a scan during the dialog reaches authenticateAndDismiss. The callback passes
        // FIRST_TAG explicitly, because cloneState is AUTH at that point.
        if(evaluateBruteForce())
        {
            setCloneState(CloningTypes.CloningStep.AUTH);
            securityManager.showDialog(this, new AuthManager.AuthCallback()
            {
                @Override
                public void onAuthenticated()
                {
                    runCloningTask(CloningTypes.CloningStep.FIRST_TAG);
                }
            }, null, cancelListener);
        }
        else
        {
            runCloningTask(CloningTypes.CloningStep.FIRST_TAG);
        }
    }


    /**
     * Runs when the user scans the second tag. If authentication is required,
     * the user is asked to enter the password before the paste task starts.
     *
     * @throws CodedException
     */
    protected void evaluateAuthAndStartPaste() throws CodedException
    {
        Log.d(getClass().getSimpleName(), "evaluateAuthAndStartPaste()");

        // Same check as for the first tag; the second tag is also read through CopyCommonsTask,
        // with SECOND_TAG passed explicitly while cloneState is AUTH.
        if(evaluateBruteForce())
        {
            setCloneState(CloningTypes.CloningStep.AUTH);
            securityManager.showDialog(this, new AuthManager.AuthCallback()
            {
                @Override
                public void onAuthenticated()
                {
                    runCloningTask(CloningTypes.CloningStep.SECOND_TAG);
                }
            }, null, cancelListener);
        }
        else
        {
            runCloningTask(CloningTypes.CloningStep.SECOND_TAG);
        }
    }

    /**
     * Reads the preferences from the tag through the PasswordStore built in onNewIntent, so it can
     * only run after a scan; a read failure propagates as CodedException.
     */
    protected boolean evaluateBruteForce() throws CodedException
    {
        boolean result = tagSession.isBruteForceOn(tagSession.readPreferences());
        Log.d(getClass().getSimpleName(), "evaluateBruteForce: " + result);
        return result;
    }

    /**
     * Runs {@link CopyCommonsTask} for the given step.
     *
     * @param state the current state
     */
    private void runCloningTask(CloningTypes.CloningStep state)
    {
        // The step is given to the task directly rather than read from cloneState, which may be
        // AUTH by the time this runs from the dialog callback.
        CopyCommonsTask cloningTask = new CopyCommonsTask(this, state);
        cloningTask.execute();
    }

    /**
     * Displays an info text.
     *
     * @param stringId the string id.
     * @param tagState the text color.
     */
    public void setInfoText(int stringId, int tagState)
    {
        // tagState goes straight to setTextColor, so callers pass an ARGB colour such as
        // 0xFFFF0000 for red, not a colour resource id.
        infoView.setTextColor(tagState);
        infoView.setText(getResources().getString(stringId));
    }

    public void setCloneState(CloningTypes.CloningStep state)
    {
        cloneState = state;
    }

    /**
     * Gets the tag id.
     *
     * @return the tag id.
     */
    public byte[] getTagId()
    {
        // Only valid after a tag has been scanned here, because dataDevice stays null until the
        // first onNewIntent.
        return dataDevice.getTag().getId();
    }

    /**
     * Gets the current state.
     *
     * @return the state.
     */
    public CloningTypes.CloningStep getCloneState()
    {
        return cloneState;
    }

    /**
     * Gets the tag session.
     *
     * @return the tag session.
     */
    public PasswordStore getTagSession()
    {
        return tagSession;
    }

    /**
     * Gets the data device.
     *
     * @return the data device.
     */
    public DataDevice getDataDevice()
    {
        return dataDevice;
    }

    /**
     * Gets the pairing key store.
     *
     * @return the pairing key store.
     */
    public PairingKeyDao getPairingKeyDao()
    {
        return pairingKeyDao;
    }


    /**
     * Displays a progress dialog.
     */
    public void displayProgress(boolean canceledOnTouchOutside, DialogInterface.OnCancelListener listener)
    {
        // Creates a dialog only when none is showing; if one is already visible, both arguments of
        // this call are ignored.
        if (progressDialog == null || !progressDialog.isShowing()) {
            Log.d(getClass().getSimpleName(), "displayProgress()");
            // The final true makes it an indeterminate spinner.
            progressDialog = ProgressDialog.show(this, getResources().getString(R.string.progressDialog_clone_title),
                    getResources().getString(R.string.progressDialog_clone_msg), true);
            progressDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            progressDialog.setOnCancelListener(listener);
        }
    }

    /**
     * Destroys the progress dialog.
     */
    public void destroyProgress()
    {
        if (progressDialog != null) {
            Log.d(getClass().getSimpleName(), "destroyProgress()");
            progressDialog.dismiss();
            // Cleared so that the next displayProgress builds a new dialog instead of testing a
            // dismissed one.
            progressDialog = null;
        }
    }

    /**
     * Displays an alert dialog.
     */
    public void displayAlertDialog()
    {
        // Shown at most once at a time; its only button finishes the activity and so ends the
        // cloning flow.
        if (alertDialog == null || !alertDialog.isShowing()) {
            Log.d(getClass().getSimpleName(), "displayAlertDialog()");
            alertDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.cloning_space_less)
                    .setTitle(R.string.progressDialog_clone_title)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            activity.finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * Destroys the alert dialog.
     */
    public void destroyAlertDialog()
    {
        if (alertDialog != null) {
            Log.d(getClass().getSimpleName(), "destroyAlertDialog()");
            alertDialog.dismiss();
            // Cleared so that a later displayAlertDialog creates a new dialog.
            alertDialog = null;
        }
    }

    public void setDisplayItems(ArrayList<Map<String, Object>> items)
    {
        displayItems = items;
    }

    /**
     * Sets the first copied data.
     *
     * @param tagData the tag data.
     */
    public void setFirstTagData(HashMap<CloningTypes.CloningKey, Object> tagData)
    {
        firstTagData = tagData;
    }

    /**
     * Sets the second copied data.
     *
     * @param tagData the tag data.
     */
    public void setSecondTagData(HashMap<CloningTypes.CloningKey, Object> tagData)
    {
        secondTagData = tagData;
    }

    /**
     * Sets the page bytes array.
     *
     * @param eepromBytes the page bytes.
     */
    public void setPageBytes(ArrayList<byte[]> eepromBytes)
    {
        pageBytes = eepromBytes;
    }

    /**
     * Gets the page bytes.
     *
     * @return the list of pages.
     */
    public ArrayList<byte[]> getPageBytes()
    {
        return pageBytes;
    }

    public ArrayList<Map<String, Object>> getDisplayItems()
    {
        return displayItems;
    }

    public LabelDao getLabelDao()
    {
        return labelDao;
    }

    /**
     * Gets the first copied data.
     *
     * @return the first copied data.
     */
    public HashMap<CloningTypes.CloningKey, Object> getFirstTagData()
    {
        return firstTagData;
    }

    /**
     * Gets the second copied data.
     *
     * @return the second copied data.
     */
    public HashMap<CloningTypes.CloningKey, Object> getSecondTagData()
    {
        return secondTagData;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops routing tags to this activity while it is not in front; this mirrors the enable
        // call in onResume.
        if(nfcAdapter!=null) nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While in front, routes scanned tags back to this same instance's onNewIntent: SINGLE_TOP
        // stops a new instance being created for each tag.
        Intent intent = new Intent(this, CloningActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
        IntentFilter[] filters = new IntentFilter[0];
        if(nfcAdapter!=null) nfcAdapter.enableForegroundDispatch(this, pi, filters, null);
    }
}
