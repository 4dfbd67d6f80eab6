/*
 * Copies the labels held in the activity's label list onto the connected tag and records each one
 * written in the local label database. onPreExecute runs first on the UI thread: it cancels the
 * task when the tag has no stored pairing key, and otherwise puts names already on that tag into
 * failedLabels. doInBackground writes every other item and adds a name to failedLabels when its
 * write throws, or sets hasError and stops when a write returns false. onPostExecute reports the
 * outcome, lists failed names in a dialog and empties the activity's label list.
 */
package com.lorrobex.app.labeltasks;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.LabelListActivity;
import com.lorrobex.app.listeners.LabelListCancelListener;
import com.lorrobex.database.LabelDao;
import com.lorrobex.database.PairingKey;
import com.lorrobex.database.PairingKeyDao;
import com.lorrobex.exception.CodedException;
import com.lorrobex.label.Label;
import com.lorrobex.label.LabelItem;
import com.lorrobex.label.NumericIdCc;
import com.lorrobex.label.NumericIdPass;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.tag.PasswordStore;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Paste task to execute on the store.
 * Used from the {@link LabelListActivity}
 */
public class PasteLabelTask extends AsyncTask {

    private LabelListActivity activity;
    private PairingKeyDao pairingKeyDao;
    private LabelDao labelDao;
    private PasswordStore passwordStore;
    private DataDevice dataDevice;
    private Context context;
    /**
     * Filled in onPreExecute with names already on the tag and in the background with items whose
     * write threw; onPostExecute shows them.
     */
    private ArrayList<String> failedLabels = new ArrayList<>();
    /**
     * Set to 1 when a write returns false or throws; a false write adds no name, so this flag
     * alone still triggers the error toast.
     */
    int hasError = 0;
    private Dialog dialog;

    /**
     * Constructor.
     *
     * @param activity LabelListActivity instance on which to execute the task.
     */
    public PasteLabelTask(LabelListActivity activity) {
        this.activity = activity;
        pairingKeyDao = activity.getPairingKeyDao();
        labelDao = activity.getLabelDatabase();
        context = activity.getContext();
        passwordStore = activity.getTagSession();
        dataDevice = activity.getDataDevice();
    }

    /**
     * Puts a tab after each name, so ["A", "B"] shows as "A\tB\t", in a full-width dialog that the
     * OK button dismisses.
     */
    private void showFailedLabels(ArrayList<String> list) {
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_labellist_notwrite);
        TextView labelList = (TextView) dialog.findViewById(R.id.textview_copypast_list);
        Button btnOk = (Button) dialog.findViewById(R.id.button_copypaste_errwrite);
        String labelNames = "";
        Iterator it = list.iterator();
        while (it.hasNext()) {
            labelNames += it.next() + "\t";
        }
        labelList.setText(labelNames);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        if (!dialog.isShowing()) {
            // Copying the current window attributes first keeps the other layout settings while
            // only the width changes.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(lp);
            dialog.show();
        }
    }

    /**
     * Function called by the asynchronous process to execute.
     *
     * @param params Parameters to use for this task.
     * @return <code>null</code>.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        Iterator it = activity.getLabels().iterator();
        while (it.hasNext()) {
            LabelItem item = (LabelItem) it.next();
            try {
                // Skips names found on the tag in onPreExecute, and also a later item whose name
                // matches one whose write already threw.
                if (failedLabels.contains(item.getLabel()))
                    continue;
                // The free slot is queried again for each item, after the previous item's label
                // has been inserted for the same tag.
                int position = labelDao.getFreePosition(PairingKey.toHex(dataDevice.getTag().getId()));
                Log.d(getClass().getSimpleName(), "Writing: " + item.toString());
                boolean writeOk;
                // Any type other than PASS is cast to NumericIdCc; a failed cast lands in the
                // catch below and marks the name failed.
                if (item.getLabelType().equals(Label.LabelType.PASS.name())) {
                    writeOk = passwordStore.writePassword(position, item.getLabel(), ((NumericIdPass) item).getLogin(), ((NumericIdPass) item).getPassword());
                } else {
                    writeOk = passwordStore.writeCreditCard(position, item.getLabel(), ((NumericIdCc) item).getCcIdentifier(), ((NumericIdCc) item).getCcNumber(), ((NumericIdCc) item).getExpMonth(), ((NumericIdCc) item).getExpYear(), ((NumericIdCc) item).getCvv());
                }
                if (writeOk) {
                    // The numeric ID is read and added before the label row is stored with the
                    // slot just written.
                    passwordStore.readNumericId(position);
                    passwordStore.addNumericId();
                    Label label = new Label(PairingKey.toHex(dataDevice.getTag().getId()), position, item.getLabel(), Label.EncryptionType.V2.name(), item.getLabelType());
                    labelDao.insertLabel(label);
                    labelDao.getAllLabels();
                } else {
                    // A false write stops the whole paste: later items are neither written nor
                    // listed as failed.
                    hasError = 1;
                    break;
                }
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Exception", e);
                failedLabels.add(item.getLabel());
                hasError = 1;
            }
        }
        return null;
    }

    /**
     * Function called to update the result after the task has been executed.
     *
     * @param result Result to get the final result from, returns by {@link PasteLabelTask#doInBackground(Object[])}
     */
    @Override
    protected void onPostExecute(final Object result) {
        activity.dismissProgress();
        // The dialog appears only when there are names to list, so a stop caused by a false write
        // gives the toast alone.
        if(hasError != 0 || !failedLabels.isEmpty()) {
            Toast.makeText(context, R.string.toast_lla_copyErr, Toast.LENGTH_SHORT).show();
            if (!failedLabels.isEmpty())
                showFailedLabels(failedLabels);
        }
        else
            Toast.makeText(context, R.string.toast_lla_pasteDone, Toast.LENGTH_SHORT).show();

        // The list is emptied and the status reset whatever the outcome, so failed items must be
        // copied again to retry.
        activity.getLabels().clear();
        activity.setStatus(LabelListActivity.Status.NONE);
    }

    /**
     * Method to execute before calling the {@link PasteLabelTask#doInBackground(Object[])} method.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            activity.showProgress(true, new LabelListCancelListener(activity, LabelListActivity.Status.NONE));
            activity.updateProgress(context.getResources().getString(R.string.menu_lla_copy), context.getResources().getString(R.string.progressDialog_clone_msg));
            // With no pairing key for this tag, cancel(true) makes AsyncTask skip onPostExecute,
            // so progress, toast and status are handled here.
            if (!pairingKeyDao.exists(PairingKey.toHex(dataDevice.getTag().getId()))) {
                cancel(true);
                activity.dismissProgress();
                Toast.makeText(context, R.string.toast_lla_EvitagErr, Toast.LENGTH_SHORT).show();
                activity.setStatus(LabelListActivity.Status.NONE);
            } else {
                Iterator it = activity.getLabels().iterator();
                while (it.hasNext()) {
                    LabelItem item = (LabelItem) it.next();
                    if (labelDao.hasLabel(PairingKey.toHex(dataDevice.getTag().getId()), item.getLabel()))
                        failedLabels.add(item.getLabel());
                }
            }
        } catch (CodedException e) {
            // Only logged; if this is thrown before cancel is reached, the task is not cancelled
            // and doInBackground still runs.
            Log.e(getClass().getSimpleName(), "Exception", e);
        }
    }
}
