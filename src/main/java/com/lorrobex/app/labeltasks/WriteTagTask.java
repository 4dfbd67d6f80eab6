package com.lorrobex.app.labeltasks;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.ActivityHost;
import com.lorrobex.database.LabelDao;
import com.lorrobex.database.PairingKey;
import com.lorrobex.exception.CodedException;
import com.lorrobex.exception.DataException;
import com.lorrobex.label.Label;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.tag.PasswordStore;
import com.lorrobex.tag.crypto.CryptoException;

/**
 * Task to execute for writing Password on the Tag.
 * Used in the {@link ActivityHost}.
 *
 */
public class WriteTagTask extends AsyncTask {

    private String labelName;
    private String login;
    private String password;
    int result = 0;
    final int resultSuccess = 0;
    final int resultDataError = 1;
    final int resultCryptoError = 2;
    final int resultCodedError = 3;
    final int resultVerifyError = 4;
    ActivityHost activity;
    int position;
    private PasswordStore passwordStore;
    private LabelDao labelDao;
    private DataDevice dataDevice;

    /**
     * Constructor.
     *
     * @param labelName Label name to write in the Tag.
     * @param login     Login to write for the specified password.
     * @param password  Password to write for the specified login.
     * @param activity  ActivityHost to use during this task.
     */
    public WriteTagTask(String labelName, String login, String password, ActivityHost activity) {
        this.labelName = labelName;
        this.login = login;
        this.password = password;
        this.activity = activity;
        this.passwordStore = activity.getTagSession();
        this.labelDao = activity.getLabelDatabase();
        this.dataDevice = activity.getDataDevice();
    }

    /**
     * Write the data in the Tag in background, after having calling {@link WriteTagTask#onPreExecute()}.
     *
     * @param params Parameters to use for this task.
     * @return <code>null</code>.
     */
    protected Void writeInBackground(Void... params) {
        try {
            if (!passwordStore.writePassword(position, labelName, login, password))
                result = resultCodedError;
            else {
                passwordStore.readNumericId(position);
                if (!passwordStore.addNumericId())
                    result = resultVerifyError;
            }
        } catch (DataException e) {
            result = resultDataError;
            Log.e(getClass().getSimpleName(), "Exception", e);
        } catch (CryptoException e) {
            result = resultCryptoError;
            Log.e(getClass().getSimpleName(), "Exception", e);
        } catch (CodedException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            result = resultCodedError;
            if (e.getCode() == 107)
                result = resultCryptoError;
            if (e.getCode() == 105)
                result = resultCryptoError;
        }
        return null;
    }

    /**
     * Show the result to the public after having executed {@link WriteTagTask#writeInBackground(Void...)}
     *
     * @param nothing Parameter passed to the method, not being used.
     */
    protected void showResult(Void nothing) {
        if (result == resultDataError)
            Toast.makeText(activity.getContext(), R.string.toast_ma_err6, Toast.LENGTH_SHORT).show();
        else if (result == resultCryptoError)
            Toast.makeText(activity.getContext(), R.string.toast_ma_err7, Toast.LENGTH_SHORT).show();
        else if (result == resultCodedError)
            Toast.makeText(activity.getContext(), R.string.toast_ma_err17, Toast.LENGTH_SHORT).show();
        else if (result == resultVerifyError)
            Toast.makeText(activity.getContext(), R.string.toast_ma_err7, Toast.LENGTH_SHORT).show();
        if (result == resultSuccess) {
            try {
                labelDao.insertLabel(new Label(PairingKey.toHex(dataDevice.getTag().getId()), position, labelName, Label.EncryptionType.V2.name(), Label.LabelType.PASS.name()));
                Toast.makeText(activity.getContext(), R.string.toast_ma_ok1, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Exception", e);
                Crashlytics.logException(e);
            }
        }
        activity.dismissProgress();
        activity.getLabelAdapter().clear();
        try {
            activity.refreshLabels(PairingKey.toHex(dataDevice.getTag().getId()));
        } catch (CodedException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        }
    }

    @Override
    protected Object doInBackground(Object[] obj) {
        return writeInBackground();
    }

    @Override
    protected void onPostExecute(final Object result) {
        showResult((Void) result);
    }

    @Override
    protected void onPreExecute() {
        try {
            position = labelDao.getFreePosition(PairingKey.toHex(dataDevice.getTag().getId()));
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            position = -1;
        }
    }

}
