/*
 * Rewrites one tag entry and records it as encryption V2. execute takes the entry's tag position
 * as its first parameter. migrateLabel reads that entry, writes its label, id and password back
 * through PasswordStore.writePassword, then updates the database row and, on the UI thread, the
 * matching adapter item. resultCode stays 0 unless the tag is missing, the write returns false or
 * anything throws; onPostExecute turns it into a toast before resetting status and progress.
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
import com.lorrobex.label.Label;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.tag.PasswordStore;

import java.util.Map;

public class MigrateLabelTask extends AsyncTask<Integer, Object, Object> {
	
	private LabelListActivity activity;
	private PasswordStore session;
	private LabelDao labelStore;
	private Context context;
	private DataDevice dataDevice;
	
	private int resultCode = 0;
	private String tagId;
	private String labelName;
	
	public MigrateLabelTask(LabelListActivity activity) {
		this.activity = activity;
		this.dataDevice = activity.getDataDevice();
		this.context = activity.getContext();
		this.session = activity.getTagSession();
		this.labelStore = activity.getLabelDatabase();
	}

	@Override
	protected Object doInBackground(Integer[] params) {
		return migrateLabel(params);
	}
	
	protected Object migrateLabel(Integer... params) {
		// Tag not available
		if(!session.isTagAvailable()) {
			resultCode = 1;
			return null;
		}
		
		try {
			tagId = PairingKey.toHex(dataDevice.getTag().getId());
			
			// Read password form tag
			Map<String, String> map = session.readNumericId(params[0]);
			// Kept in a field because the UI runnable finds the adapter item by this name.
			labelName = map.get("label");
			// Write information again to ensure migration
			if (!session.writePassword(
					params[0], 
					labelName, 
					map.get("id"), 
					map.get("password")
					)) {
				// When the write reports false, the database and adapter are left as they were.
				resultCode = 1;
				return null;
			}
			// Update encryption version in database
			labelStore.updateEncryption(tagId, params[0], Label.EncryptionType.V2.name());
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The item is removed, changed and added back, then notifyDataSetChanged
					// refreshes the list with the new encryption type.
					Label label = activity.getLabelAdapter().findByLabel(labelName);
					activity.getLabelAdapter().remove(label);
					label.setEncryptionType(Label.EncryptionType.V2.name());
					activity.getLabelAdapter().add(label);
					activity.getLabelAdapter().notifyDataSetChanged();
				}
			});
		}
		catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Exception", e);
			resultCode = 1;
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		switch(resultCode) {
		case 0: // Success
			Toast.makeText(context, R.string.toast_lla_migrateConfirm, Toast.LENGTH_SHORT).show();						
			break;
		case 1: // Failed
			Toast.makeText(context, R.string.toast_lla_migrateErr, Toast.LENGTH_SHORT).show();
			break;
		}
		activity.setStatus(LabelListActivity.Status.NONE);
		activity.dismissProgress();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// Only the message is set; the title argument is null.
		activity.updateProgress(
				null, 
				context.getResources().getString(R.string.toast_lla_migrate));
	}

}
