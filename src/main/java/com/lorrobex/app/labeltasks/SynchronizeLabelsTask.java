/*
 * Rebuilds the local label database from the tag when the two disagree. execute takes an expected
 * label count. runSynchronization compares it with the database count for this tag and also checks
 * for rows with unknown encryption or type. Any mismatch triggers synchronizeLabels, which wipes
 * the tag's rows, reads every entry from the tag, inserts them and publishes a percentage.
 * onSyncFinished then either refreshes the activity's labels or, for result 1, shows an error and
 * finishes the activity.
 */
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

public class SynchronizeLabelsTask extends AsyncTask<Integer, Integer, Integer> {

	private LabelListActivity activity;
	private PasswordStore session;
	private LabelDao labelStore;
	private Context context;
	private DataDevice dataDevice;
	
	String tagId;
	
	public SynchronizeLabelsTask(LabelListActivity activity) {
		this.activity = activity;
		this.dataDevice = activity.getDataDevice();
		this.context = activity.getContext();
		this.session = activity.getTagSession();
		this.labelStore = activity.getLabelDatabase();
	}
	
	@Override
	protected void onPreExecute() {
		try {
			// The hex tag id is the key under which synchronizeLabels deletes and inserts rows. If
			// it cannot be read, an error is shown and the activity is finished here.
			tagId = PairingKey.toHex(dataDevice.getTag().getId());
		}
		catch (CodedException e) {
			Log.e(getClass().getSimpleName(), "Exception", e);
			Toast.makeText(context, R.string.toast_ma_err12, Toast.LENGTH_LONG).show();
			activity.finish();
		}
	}
	
	protected void onSyncFinished(Integer synchResult) {
		if(synchResult != 0) {
			Toast.makeText(context, R.string.toast_ma_err12, Toast.LENGTH_LONG).show();
			activity.finish();
		}
		else {
			activity.updateProgress(null, context.getResources().getString(R.string.finish));
			activity.refreshLabels(tagId);
		}
		activity.dismissProgress();
		activity.setStatus(LabelListActivity.Status.NONE);
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		updateProgress(values);
	}
	
	/**
	 * UI interaction
	 */
	protected void updateProgress(Integer... values) {
		super.onProgressUpdate(values);
		
		// The first progress value creates a progress dialog if the activity has none, so the
		// dialog only appears once a resync begins.
		if(activity.getProgressDialog() == null) {
			activity.showProgress(false, null);
		}
		
		activity.updateProgress(null, 
				context.getResources().getString(R.string.progress_lla_synch) + " " +
				values[0] + "%");
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		return runSynchronization(params);
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		onSyncFinished(result);
	}
	
	/**
	 * Synchronizes the label store when it differs from the tag
	 */
	protected Integer runSynchronization(Integer... params) {
		try {
			String tagId = PairingKey.toHex(dataDevice.getTag().getId());
			// The store is rebuilt when its count differs from params[0], or when any row for this
			// tag has an unknown encryption or type. Otherwise nothing is written and 0 is
			// returned.
			if(labelStore.countLabels(tagId) != params[0] ||
				labelStore.hasUnknownEncryption(tagId) ||
				labelStore.hasUnknownType(tagId)) {
				publishProgress(0);
				synchronizeLabels();
			}
		}
		catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Exception", e);
			return 1;
		}

		return 0;
	}
	
	private void synchronizeLabels() throws CodedException {
		Log.d(getClass().getSimpleName(), "synchronizeLabels()");
		labelStore.deleteLabelsByPid(tagId);
		ArrayList<Map<String, Object>> labelList = session.readAllEntries();
		Log.d(getClass().getSimpleName(), "Found [" + labelList.size() + "] items to synchronize");
		// Populate label store
		int counter = 1;

		int pos;
		String label;
		String encryption;
		String type;

		for(Map<String, Object> map : labelList) {
			pos = (Integer)map.get("pos");
			label = (String)map.get("label");
			encryption = (String)map.get("encryption");
			type = (String)map.get("type");
			Log.d(getClass().getSimpleName(), "Synchronize label [" + label  + "] at pos [" +
					pos + "] with encryption version [" + encryption + "] and type [" + type + "]");
			labelStore.insertLabel(new Label(tagId, pos, label, encryption, type));
			// Notify progress
			publishProgress(counter * 100 / labelList.size());
			counter++;
			// counter has already been incremented, so this logs the next step's percentage.
			Log.d(getClass().getSimpleName(), "total [" + counter + "] + [" + labelList.size() + "] = " +
					(counter * 100 / labelList.size()));
		}

		// The tag's used count is set to the number of entries just read, 0 when the tag returned
		// none.
		session.setNumericIdUsed(labelList.size());
	}

}
