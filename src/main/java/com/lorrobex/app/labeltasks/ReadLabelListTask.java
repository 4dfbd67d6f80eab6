package com.lorrobex.app.labeltasks;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.BaseActivity;
import com.lorrobex.app.CardMode;
import com.lorrobex.database.LabelDao;
import com.lorrobex.database.PairingKey;
import com.lorrobex.exception.CodedException;
import com.lorrobex.label.Label;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.security.AuthManager;
import com.lorrobex.tag.PasswordStore;

import java.util.ArrayList;
import java.util.Map;

/**
 * Task to execute for reading a label from the label list.
 * The ReadLabelListTask retrieves the information from the database.
 * It fails if the database is empty, or the label doesn't exist.
 * If the label is found in the list, its details are fetched from the Tag, if possible.
 *
 */
public class ReadLabelListTask extends AsyncTask {
    private String labelName;
    BaseActivity activity;
    private PasswordStore passwordStore;
    private LabelDao labelDao;
    private DataDevice dataDevice;
    Map<String, String> labelDetails;
    int labelPosition;
    boolean found = false;
    private boolean requiresAuth;
    final int errorNotFound = 1;
    final int errorNoStore = 2;
    final int errorNoList = 3;
    final int errorException = 4;
    int errorCode = 0;

    /**
     * Constructor.
     *
     * @param labelName Label name to read.
     * @param activity  BaseActivity instance to use for this Task.
     */
    public ReadLabelListTask(String labelName, boolean requiresAuth, BaseActivity activity) {
        Log.d(getClass().getSimpleName(), "label: " + labelName);
        this.labelName = labelName;
        this.requiresAuth = requiresAuth;
        this.activity = activity;
        this.passwordStore = activity.getTagSession();
        this.labelDao = activity.getLabelDatabase();
        this.dataDevice = activity.getDataDevice();
    }

    private void resetInput() {
        activity.getInputField().setText("");
        activity.getFocusView().requestFocus();
    }

    /**
     * Read the label in background, after having executed {@link ReadLabelListTask#onPreExecute()}.
     *
     * @param params Parameters for this task.
     * @return <code>null</code>.
     */
    protected Void readLabelInBackground(Void... params) {
        if (found) {
            if (passwordStore != null) {
                try {
                    labelDetails = passwordStore.readNumericId(labelPosition);
                } catch (CodedException exception) {
                    errorCode = errorException;
                    Log.e(getClass().getSimpleName(), "Exception", exception);
                }
            } else errorCode = errorNoStore;
        } else {
            if (errorCode != errorNoList && errorCode != errorException) errorCode = errorNotFound;
        }
        return null;
    }

    /**
     * Show the result to the public after having executed {@link ReadLabelListTask#readLabelInBackground(Void...)}
     * If there is no error, it either prompt to enter the password, or shows directly
     * the label informations, if possible.
     *
     * @param nothing Parameter passed to the method, not being used.
     */
    protected void showResult(Void nothing) {
        if (errorCode == errorNotFound) {
            Toast.makeText(activity.getContext(), R.string.toast_ma_err8, Toast.LENGTH_SHORT).show();
        } else if (errorCode == errorNoStore) {
            Toast.makeText(activity.getContext(), R.string.toast_ma_err9, Toast.LENGTH_SHORT).show();
        } else if (errorCode == errorNoList) {
            Toast.makeText(activity.getContext(), R.string.toast_ma_err10, Toast.LENGTH_SHORT).show();
        } else if (errorCode == errorException) {
            Toast.makeText(activity.getContext(), R.string.toast_ma_err18, Toast.LENGTH_SHORT).show();
        } else {
            if (labelDetails != null) {
                if (labelDetails.get("type").equals(Label.LabelType.CARD.name()) && requiresAuth) {
                    activity.setAccessMode(CardMode.AccessMode.AUTH);
                    activity.getAuthManager().showDialog(activity, new AuthManager.AuthCallback() {
                        @Override
                        public void onAuthenticated() {
                            activity.showLabelDetails(labelDetails);
                            resetInput();
                        }
                    }, null, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            activity.setAccessMode(CardMode.AccessMode.READ);
                        }
                    });
                } else {
                    activity.showLabelDetails(labelDetails);
                    resetInput();
                }
            }
        }
        activity.dismissProgress();
    }

    @Override
    protected Object doInBackground(Object[] obj) {
        return readLabelInBackground();
    }

    @Override
    protected void onPostExecute(final Object result) {
        showResult((Void) result);
    }

    @Override
    protected void onPreExecute() {
        Log.d(getClass().getSimpleName(), "ReadLabelListTask.onPreExecute()");
        activity.showProgress(true, null);
        try {
            ArrayList<Label> labels = labelDao.getLabelsByPid(PairingKey.toHex(dataDevice.getTag().getId()));
            if (labels != null) {
                for (int i = 0; i < labels.size() && !found; i++) {
                    Label label = labels.get(i);
                    if (label.getLabel().equals(labelName)) {
                        found = true;
                        labelPosition = label.getPosition();
                    }
                }
            } else {
                errorCode = errorNoList;
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            errorCode = errorException;
        }
    }
}
