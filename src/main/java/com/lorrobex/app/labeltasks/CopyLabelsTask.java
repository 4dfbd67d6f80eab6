/*
 * Copies tag entries into the label list of LabelListActivity so they can be pasted later.
 * onPreExecute, on the UI thread, shows progress and gathers the labels to copy: either the single
 * selected row or every checked row. doInBackground then reads each label's full entry from the
 * tag through PasswordStore.readNumericId and turns it into a password or card item. onPostExecute
 * reads copyResult to show a confirm or error toast and moves the activity to PASTE or WAIT.
 */
package com.lorrobex.app.labeltasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.LabelListActivity;
import com.lorrobex.exception.CodedException;
import com.lorrobex.label.Label;
import com.lorrobex.label.LabelItem;
import com.lorrobex.label.NumericIdCc;
import com.lorrobex.label.NumericIdPass;
import com.lorrobex.tag.PasswordStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CopyLabelsTask extends AsyncTask {
	
	private LabelListActivity activity;
	private PasswordStore session;
	private Context context;
	/**
	 * 0 means proceed or success and 1 means failure. It is set to 1 when onPreExecute throws,
	 * which makes doInBackground skip every tag read.
	 */
	private int copyResult;
	// Copy multiple selected labels
	private List<Label> labelsToCopy = new ArrayList<Label>();
	
	public CopyLabelsTask(LabelListActivity activity) {
		this.activity = activity;
		this.context = activity.getContext();
		this.session = activity.getTagSession();
	}
	

	@Override
	protected Object doInBackground(Object[] params) {
		// The list is replaced before the checks, so it ends up empty even when the copy fails.
		activity.setLabels(new ArrayList<LabelItem>());
		
		if(copyResult == 0 && session.isTagAvailable()) {
			Log.d(getClass().getSimpleName(), "toCopy = " + labelsToCopy.toString());
			
			for(Label label : labelsToCopy) {
				try {
					Map<String, String> map = session.readNumericId(label.getPosition());
					// An entry whose type equals the PASS name becomes a NumericIdPass built from
					// its label, id and password keys.
					if(map.get("type").equals(Label.LabelType.PASS.name())) {
						activity.getLabels().add(new NumericIdPass(
							map.get("label"),
							map.get("id"),
							map.get("password"),
							map.get("type")
						));
					}
					else {
						// Any other type is read as a card entry
						activity.getLabels().add(new NumericIdCc(
							map.get("label"),
							map.get("identifier"),
							map.get("number"),
							map.get("expMonth"),
							map.get("expYear"),
							map.get("cvv"),
							map.get("type")
						));
					}
				}
				catch (CodedException e) {
					// A failed read skips only this label. The loop goes on and copyResult stays
					// 0, so the task still reports success.
					Log.e(getClass().getSimpleName(), "Exception", e);
					// Toasts must be shown from the UI thread
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, 
									context.getResources().getString(R.string.dialog_lla_editLabel_err3), 
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
			
			copyResult = 0;
		}
		else {
			copyResult = 1;
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		switch(copyResult) {
		case 0: // Success
			activity.dismissProgress();
			Toast.makeText(context, R.string.toast_lla_copyConfirm, 
					Toast.LENGTH_SHORT).show();
			// Ready to paste
			activity.setStatus(LabelListActivity.Status.PASTE);
			break;
		case 1: // Failed
			activity.dismissProgress();
			Toast.makeText(context, R.string.toast_lla_copyErr, 
					Toast.LENGTH_SHORT).show();
			activity.setStatus(LabelListActivity.Status.WAIT);
			break;
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		try {
			activity.updateProgress(
					context.getResources().getString(R.string.menu_lla_copy), 
					context.getResources().getString(R.string.progressDialog_clone_msg));
			
			// -1 means no single row is selected. In that case each checked row is collected and
			// unchecked, so the selection is cleared once the copy starts.
			if(activity.getSelectedPosition() != -1) {
				Label selectedItem = (Label)activity.getListView().getItemAtPosition(activity.getSelectedPosition());
				labelsToCopy.add(selectedItem);
			}
			else {
				for(int i=0; i<activity.getListView().getCount(); i++) {
					if(activity.getListView().isItemChecked(i)) {
						Label m = (Label)activity.getListView().getItemAtPosition(i);
						activity.getListView().setItemChecked(i, false);
						labelsToCopy.add(m);
					}
				}
			}
		}
		catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Exception", e);
			copyResult = 1;
		}
	}

	
	
}
