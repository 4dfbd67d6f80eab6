/*
 * Deletes the selected labels from both the tag and the local label database. onPreExecute
 * resolves the tag id as hex, shows progress and collects either the selected row or every checked
 * row, unchecking them as it goes. doInBackground clears each label's tag slot and removes its
 * database row, keyed by tag id and label name. onPostExecute removes the labels from the adapter
 * only on success, shows a toast, and on every path resets status to NONE and closes the progress
 * dialog.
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
import java.util.List;

public class DeleteLabelsTask extends AsyncTask {
	
	private LabelListActivity activity;
	private PasswordStore session;
	private LabelDao labelStore;
	private Context context;
	private DataDevice dataDevice;
	
	private int resultCode = 0;
	// Delete multiple selected labels
	private List<Label> labelsToDelete = new ArrayList<Label>();
	String tagId;
	
	public DeleteLabelsTask(LabelListActivity activity) {
		this.activity = activity;
		this.dataDevice = activity.getDataDevice();
		this.context = activity.getContext();
		this.session = activity.getTagSession();
		this.labelStore = activity.getLabelDatabase();
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// Tag not available
		if(!session.isTagAvailable()) {
			resultCode = 1;
			return null;
		}
		
		try {
			for(Label label : labelsToDelete) {
				// Each label takes three steps in this order: its position on the tag is cleared,
				// PasswordStore.removeNumericId is called, then the database row matching tagId
				// and the label name is deleted.
				session.clearNumericId(label.getPosition());
				session.removeNumericId();
				labelStore.deleteLabel(tagId, label.getLabel());
			}
		}
		catch (CodedException e) {
			// The exception ends the loop. Labels handled before it stay deleted on the tag and in
			// the database, while the adapter keeps all of them.
			Log.e(getClass().getSimpleName(), "Exception", e);
			resultCode = 1;
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		switch(resultCode) {
		case 0: // Success
			activity.getLabelAdapter().removeAll(labelsToDelete);
			Toast.makeText(context, R.string.toast_lla_deleteConfirm, Toast.LENGTH_SHORT).show();						
			break;
		case 1: // Failed
			Toast.makeText(context, R.string.toast_lla_deleteErr, Toast.LENGTH_SHORT).show();
			break;
		}
		activity.setStatus(LabelListActivity.Status.NONE);
		activity.dismissProgress();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		try {
			tagId = PairingKey.toHex(dataDevice.getTag().getId());
			activity.updateProgress(
					context.getResources().getString(R.string.progress_lla_deleting), 
					context.getResources().getString(R.string.progress_lla_deleting));
			if(activity.getSelectedPosition() != -1) {
				Label selectedItem = (Label)activity.getListView().getItemAtPosition(activity.getSelectedPosition());
				labelsToDelete.add(selectedItem);
			}
			else {
				for(int i=0; i<activity.getListView().getCount(); i++) {
					if(activity.getListView().isItemChecked(i)) {
						Label m = (Label)activity.getListView().getItemAtPosition(i);
						activity.getListView().setItemChecked(i, false);
						labelsToDelete.add(m);
					}
				}
			}
		} catch (CodedException e) {
			Log.e(getClass().getSimpleName(), "Exception", e);
			resultCode = 1;
		}
	}

}
