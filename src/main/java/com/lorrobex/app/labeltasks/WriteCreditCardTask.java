/*
 * Writes a single credit card entry to the connected tag and, when that succeeds, records it as a
 * CARD label in the local database. onPreExecute picks the free slot into position on the UI
 * thread, doInBackground writes to that slot and stores an outcome code in result, and
 * onPostExecute turns that code into a toast, inserts the label on success, then closes the
 * progress and refreshes the activity's list.
 */
package com.lorrobex.app.labeltasks;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.BaseActivity;
import com.lorrobex.database.LabelDao;
import com.lorrobex.database.PairingKey;
import com.lorrobex.exception.CodedException;
import com.lorrobex.exception.DataException;
import com.lorrobex.label.Label;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.tag.PasswordStore;
import com.lorrobex.tag.crypto.CryptoException;

/**
 * Task to execute for writing Credit Cards on the Tag.
 * Used in the {@link BaseActivity}.
 *
 */
public class WriteCreditCardTask extends AsyncTask {

    private String labelName;
    private String ccIdentifier;
    private String ccNumber;
    private String expMonth;
    private String expYear;
    private String cvv;
    /**
     * Starts at resultSuccess, so only the failure paths below assign it; onPostExecute reads it
     * after the background write.
     */
    int result = 0;
    final int resultSuccess = 0;
    final int resultDataError = 1;
    final int resultCryptoError = 2;
    final int resultCodedError = 3;
    final int resultVerifyError = 4;
    BaseActivity activity;
    int position;
    private PasswordStore passwordStore;
    private LabelDao labelDao;
    private DataDevice dataDevice;

    /**
     * Constructor.
     *
     * @param labelName   Label name to write in the Tag.
     * @param ccIdentifier Credit card identifier to use for this operation.
     * @param ccNumber    Credit card number to write in the data file.
     * @param expMonth    Credit card expiration month to write in the data file.
     * @param expYear     Credit card expiration year to write in the data file.
     * @param cvv         Credit card CVV to write in the data file.
     * @param activity    BaseActivity to use during this task.
     */
    public WriteCreditCardTask(String labelName, String ccIdentifier, String ccNumber, String expMonth, String expYear, String cvv, BaseActivity activity) {
        this.labelName = labelName;
        this.ccIdentifier = ccIdentifier;
        this.ccNumber = ccNumber;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvv = cvv;
        this.activity = activity;
        this.passwordStore = activity.getTagSession();
        this.labelDao = activity.getLabelDatabase();
        this.dataDevice = activity.getDataDevice();
    }

    /**
     * A false write counts as a coded error; after a true write the numeric ID at the slot is read
     * and added, and a false from addNumericId becomes resultVerifyError.
     */
    protected Void writeInBackground(Void... params) {
        try {
            if (!passwordStore.writeCreditCard(position, labelName, ccIdentifier, ccNumber, expMonth, expYear, cvv))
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
            // Codes 107 and 105 are reported as crypto errors; any other code, like any other
            // exception below, as a coded error.
            Log.e(getClass().getSimpleName(), "Exception", e);
            result = resultCodedError;
            if (e.getCode() == 107)
                result = resultCryptoError;
            if (e.getCode() == 105)
                result = resultCryptoError;
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            result = resultCodedError;
        }
        return null;
    }

    protected void showResult(Void nothing) {
        // resultVerifyError shows the same message as resultCryptoError; success shows no toast
        // until the label row has been inserted.
        if (result == resultDataError)
            Toast.makeText(activity.getContext(), R.string.toast_ma_err6, Toast.LENGTH_SHORT).show();
        else if (result == resultCryptoError)
            Toast.makeText(activity.getContext(), R.string.toast_ma_err7, Toast.LENGTH_SHORT).show();
        else if (result == resultCodedError)
            Toast.makeText(activity.getContext(), R.string.toast_ma_err19, Toast.LENGTH_SHORT).show();
        else if (result == resultVerifyError)
            Toast.makeText(activity.getContext(), R.string.toast_ma_err7, Toast.LENGTH_SHORT).show();
        if (result == resultSuccess) {
            try {
                // If the insert throws, the success toast is skipped and the exception is logged
                // and sent to Crashlytics, although the card is already on the tag.
                labelDao.insertLabel(new Label(PairingKey.toHex(dataDevice.getTag().getId()), position, labelName, Label.EncryptionType.V2.name(), Label.LabelType.CARD.name()));
                Toast.makeText(activity.getContext(), R.string.toast_ma_ok_cc, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Exception", e);
                Crashlytics.logException(e);
            }
        }
        // Runs for every outcome, so the progress always closes and the list is reloaded.
        activity.dismissProgress();
        activity.refreshLabelList();
    }

    @Override
    protected Object doInBackground(Object[] obj) {
        // writeInBackground always returns null, so onPostExecute receives null and the cast to
        // Void holds.
        return writeInBackground();
    }

    @Override
    protected void onPostExecute(final Object result) {
        showResult((Void) result);
    }

    @Override
    protected void onPreExecute() {
        try {
            // The slot is chosen on the UI thread before the write; if the lookup throws, position
            // becomes -1 and the background write still runs with that value.
            position = labelDao.getFreePosition(PairingKey.toHex(dataDevice.getTag().getId()));
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            position = -1;
        }
    }
}
