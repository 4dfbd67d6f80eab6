/*
 * BaseActivity implements it, so dialogs and label tasks can show progress, reach the label
 * database, tag session, NFC device and authentication, and arm the access mode without depending
 * on the activity class.
 */
package com.lorrobex.app;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;

import com.lorrobex.database.LabelDao;
import com.lorrobex.label.LabelAdapter;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.security.AuthManager;
import com.lorrobex.tag.PasswordStore;

/**
 * What the dialogs and tasks of the main screen need from the activity that hosts them
 */
public interface ActivityHost {

	void showProgress(boolean dismissible, DialogInterface.OnCancelListener onCancelListener);

	void dismissProgress();

	Context getAppContext();

	Context getContext();

	LabelDao getLabelDatabase();

	PasswordStore getTagSession();

	DataDevice getDataDevice();

	boolean isAuthRequired();

	AuthManager getAuthManager();

	void setAccessMode(CardMode.AccessMode accessMode);

	AppCompatActivity getHostActivity();

	FragmentManager getFragmentManager();

	LabelAdapter getLabelAdapter();

	/**
	 * BaseActivity reloads the label list and the search suggestions from the labels stored for
	 * this tag id.
	 */
	void refreshLabels(String tagId);
}
