package com.lorrobex.app.labeltasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.LabelListActivity;
import com.lorrobex.database.LabelDao;
import com.lorrobex.database.PairingKey;
import com.lorrobex.exception.CodedException;
import com.lorrobex.label.Label;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.tag.PasswordStore;

import java.util.ArrayList;
import java.util.Map;

/**
 * Task executed to read a Label from the {@link LabelListActivity}.
 * When executed, this label retrieves the label name from the
 * database, and then tries to reads it from the Tag.
 *
 */
public class ReadLabelTask extends AsyncTask {
    /**
     * Label's name.
     */
    private String labelName;
    LabelListActivity activity;
    private PasswordStore passwordStore;
    private LabelDao labelDao;
    private DataDevice dataDevice;
    private Context context;
    Map<String, String> labelDetails;
    int labelPosition;
    boolean found = false;
    final int errorNotFound = 1;
    final int errorNoStore = 2;
    final int errorNoList = 3;
    final int errorException = 4;
    int errorCode = 0;

    /**
     * Constructor.
     *
     * @param labelName Label name to read.
     * @param activity  LabelListActivity instance to use for this Task.
     */
    public ReadLabelTask(String labelName, LabelListActivity activity) {
        this.labelName = labelName;
        this.activity = activity;
        this.dataDevice = activity.getDataDevice();
        this.context = activity.getContext();
        this.passwordStore = activity.getTagSession();
        this.labelDao = activity.getLabelDatabase();
    }

    /**
     * Read the label in background, after having executed {@link ReadLabelTask#onPreExecute()}.
     *
     * @param params Parameters to use during this task.
     * @return <code>null</code>
     */
    protected Void readLabelInBackground(Void... params) {
        if (found) {
            if (passwordStore != null) {
                try {
                    labelDetails = this.passwordStore.readNumericId(labelPosition);
                } catch (CodedException e) {
                    errorCode = errorException;
                    Log.e(getClass().getSimpleName(), "Exception", e);
                }
            } else errorCode = errorNoStore;
        } else {
            if (errorCode != errorNoList && errorCode != errorException) errorCode = errorNotFound;
        }
        return null;
    }

    /**
     * Show the result to the public after having executed {@link ReadLabelTask#readLabelInBackground(Void...)}
     * If there is no error, it shows the label informations, if possible.
     *
     * @param nothing Parameter passed to the method, not being used.
     */
    protected void showResult(Void nothing) {
        activity.dismissProgress();
        if (errorCode == errorNotFound) {
            Toast.makeText(context, R.string.toast_ma_err8, Toast.LENGTH_SHORT).show();
        } else if (errorCode == errorNoStore) {
            Toast.makeText(context, R.string.toast_ma_err9, Toast.LENGTH_SHORT).show();
        } else if (errorCode == errorNoList) {
            Toast.makeText(context, R.string.toast_ma_err10, Toast.LENGTH_SHORT).show();
        } else if (errorCode == errorException) {
            Toast.makeText(context, R.string.toast_ma_err18, Toast.LENGTH_SHORT).show();
        } else {
            if (labelDetails != null) {
                activity.showLabelDetails(labelDetails);
            }
        }
        activity.setStatus(LabelListActivity.Status.NONE);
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
