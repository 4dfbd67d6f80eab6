/*
 * Each button either arms an access mode or opens a dialog or screen, and the work happens in
 * onNewIntent when a tag arrives: the mode set beforehand picks reading an entry, saving a label,
 * writing a card or finishing authentication. Before reading or writing, isAuthRequired and
 * AuthManager decide whether the admin password is asked first; if so the mode becomes AUTH and
 * the task runs from the authentication callback. The application's tag, a PasswordStore built on
 * it and LabelDao are shared with dialogs and tasks through the ActivityHost methods.
 */
package com.lorrobex.app;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.dialog.CardDisplayDialog;
import com.lorrobex.app.dialog.CardFormDialog;
import com.lorrobex.app.dialogs.LabelWriteController;
import com.lorrobex.app.dialogs.ReadLabelDialog;
import com.lorrobex.app.labeltasks.ReadLabelListTask;
import com.lorrobex.app.labeltasks.WriteCreditCardTask;
import com.lorrobex.app.listeners.ActivityCancelListener;
import com.lorrobex.database.LabelDao;
import com.lorrobex.database.PairingKey;
import com.lorrobex.database.PairingKeyDao;
import com.lorrobex.exception.CodedException;
import com.lorrobex.label.Label;
import com.lorrobex.label.LabelAdapter;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.security.AuthManager;
import com.lorrobex.services.HttpServerService;
import com.lorrobex.tag.PasswordStore;
import com.lorrobex.utilities.ThemeManager;

import java.util.ArrayList;
import java.util.Map;

/**
 * The main screen: reads an entry by its label, adds password entries and credit cards, opens the label list and the settings.
 * Every action is armed here and carried out when the tag is presented.
 */
public class BaseActivity extends AppCompatActivity implements ActivityHost {

	private NfcAdapter nfcAdapter;
	private DataDevice dataDevice;
	private PairingKeyDao pairingKeyDao;
	private LabelDao labelDao;
	/**
	 * Replaced by a new PasswordStore each time a tag is presented, so getTagSession returns the
	 * one for the latest tag.
	 */
	private PasswordStore tagSession;
	private AuthManager authManager;
	private ProgressDialog progressDialog;
	private LabelAdapter labelAdapter;
	private LabelWriteController labelWriteController;
	private CardFormDialog cardFormDialog;
	private AutoCompleteTextView inputField;
	private View focusView;
	/**
	 * Decides what onNewIntent does with the next tag; with NONE it only updates the tag and
	 * session.
	 */
	private CardMode.AccessMode accessMode = CardMode.AccessMode.NONE;
	/**
	 * Label typed when the read button was pressed; the authentication callback reads it again,
	 * possibly much later.
	 */
	private String readLabel;
	/**
	 * Card form values, filled through the setters below and written by writeCard when the tag is
	 * presented.
	 */
	private String cardLabel, cardIdentifier, cardNumber, cardExpirationMonth, cardExpirationYear, cardCvv;

	/**
	 * Binding keeps the HTTP server service running while the activity exists; the callbacks do
	 * nothing beyond logging.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(getClass().getSimpleName(), "auto-connect service bound");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * The theme must be applied before setContentView to take effect, and the tag extra must be
	 * stored in dataDevice before the PasswordStore is built on it.
	 */
	protected void setupActivity(final BaseActivity activity) {
		ThemeManager.getInstance().applyTheme(activity);
		setContentView(R.layout.activity_main);

		nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
		pairingKeyDao = new PairingKeyDao(getApplicationContext());
		labelDao = new LabelDao(getApplicationContext());
		authManager = AuthManager.getInstance();
		labelAdapter = new LabelAdapter(activity, null);
		labelWriteController = new LabelWriteController(activity);

		// The Application object is the DataDevice, which holds the tag across activities; an
		// intent carrying a tag replaces the one held.
		dataDevice = (DataDevice) getApplication();
		if (getIntent().hasExtra("tag")) {
			dataDevice.setTag((Tag) getIntent().getParcelableExtra("tag"));
		}
		tagSession = new PasswordStore(dataDevice, pairingKeyDao);

		inputField = (AutoCompleteTextView) findViewById(R.id.labelSearchEdit);
		focusView = findViewById(R.id.readLabelButton);
		// When the tag id cannot be converted, the error is only logged: the authentication
		// context and label list stay unset, but the buttons below are still wired.
		try {
			String tagId = PairingKey.toHex(dataDevice.getTag().getId());
			authManager.setContext(getApplicationContext(), tagSession, dataDevice, tagId);
			refreshLabels(tagId);
		} catch (CodedException e) {
			Log.e(getClass().getSimpleName(), "Exception", e);
		}

		findViewById(R.id.readLabelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pressing read only arms READ and shows a cancelable progress dialog while the
				// user presents the tag; the lookup itself runs in onNewIntent.
				readLabel = inputField.getText().toString();
				setAccessMode(CardMode.AccessMode.READ);
				showProgress(true, new ActivityCancelListener(activity, CardMode.AccessMode.NONE));
			}
		});
		findViewById(R.id.addLabelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				labelWriteController.showAddDialog(true);
			}
		});
		findViewById(R.id.addCardButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cardFormDialog = CardFormDialog.newInstance(activity);
				cardFormDialog.show(getFragmentManager(), "CreditCardCreateDialog");
			}
		});
		findViewById(R.id.labelListButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, LabelListActivity.class).putExtra("tag", dataDevice.getTag()));
			}
		});
		findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, PreferencesActivity.class));
			}
		});

		// BIND_AUTO_CREATE starts the service if it is not running; onDestroy unbinds it.
		bindService(new Intent(this, HttpServerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(serviceConnection);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A missing tag extra is logged and ignored, leaving the armed mode in place for the next
		// tag.
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag == null) {
			Crashlytics.log("Tag from intent was null on " + getClass().getName());
			return;
		}
		try {
			// The id of the tag held before this one is read first and passed to AuthManager,
			// while the new tag goes into dataDevice and a fresh PasswordStore.
			String previousTag = PairingKey.toHex(dataDevice.getTag().getId());
			dataDevice.setTag(tag);
			tagSession = new PasswordStore(dataDevice, pairingKeyDao);
			authManager.setContext(getApplicationContext(), tagSession, dataDevice, previousTag);
			Log.d(getClass().getSimpleName(), "handleIntent: " + accessMode);
			switch (accessMode) {
				case READ:
					readEntry();
					break;
				case WRITE:
					labelWriteController.save();
					// save may change the mode through setAccessMode; the add dialog is closed
					// only when the mode is still WRITE afterwards.
					if (accessMode == CardMode.AccessMode.WRITE) labelWriteController.dismissAddDialog();
					break;
				case WRITE_CC:
					writeCard();
					// writeCard leaves AUTH when it asks for the admin password, and the form then
					// stays open; otherwise the mode is NONE and the form closes.
					if (accessMode != CardMode.AccessMode.AUTH) dismissCardForm();
					break;
				case AUTH:
					// A tag presented while the password dialog is open completes authentication;
					// only on success are the mode reset and both forms closed.
					authManager.authenticateAndDismiss();
					if (authManager.isAuthenticated()) {
						setAccessMode(CardMode.AccessMode.NONE);
						labelWriteController.dismissAddDialog();
						dismissCardForm();
					}
					break;
			}
		} catch (CodedException e) {
			Log.e(getClass().getSimpleName(), "Exception", e);
			Toast.makeText(this, R.string.remote_error_parsing, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Disarms first so that a second tag does not start another read. With no password needed, or
	 * one already given, the list task runs at once and is told whether the session is
	 * unauthenticated; otherwise the mode becomes AUTH and the task runs from the callback with
	 * false.
	 */
	private void readEntry() {
		setAccessMode(CardMode.AccessMode.NONE);
		if (!isAuthRequired() || authManager.isAuthenticated()) {
			new ReadLabelListTask(readLabel, !authManager.isAuthenticated(), this).execute();
			return;
		}
		setAccessMode(CardMode.AccessMode.AUTH);
		authManager.showDialog(this, new AuthManager.AuthCallback() {
			@Override
			public void onAuthenticated() {
				new ReadLabelListTask(readLabel, false, BaseActivity.this).execute();
			}
		}, null, new ActivityCancelListener(this, CardMode.AccessMode.READ));
	}

	/**
	 * Same flow as readEntry, except the mode is reset to NONE only on the direct path, and the
	 * task receives the six card fields held in the activity.
	 */
	private void writeCard() {
		if (!isAuthRequired() || authManager.isAuthenticated()) {
			setAccessMode(CardMode.AccessMode.NONE);
			new WriteCreditCardTask(cardLabel, cardIdentifier, cardNumber, cardExpirationMonth, cardExpirationYear, cardCvv, this).execute();
			return;
		}
		setAccessMode(CardMode.AccessMode.AUTH);
		authManager.showDialog(this, new AuthManager.AuthCallback() {
			@Override
			public void onAuthenticated() {
				new WriteCreditCardTask(cardLabel, cardIdentifier, cardNumber, cardExpirationMonth, cardExpirationYear, cardCvv, BaseActivity.this).execute();
			}
		}, null, new ActivityCancelListener(this, CardMode.AccessMode.WRITE_CC));
	}

	private void dismissCardForm() {
		// cardFormDialog is null until the add card button was pressed; isVisible skips a form
		// already closed.
		if (cardFormDialog != null && cardFormDialog.isVisible()) cardFormDialog.dismiss();
	}

	public NfcAdapter getNfcAdapter() {
		return nfcAdapter;
	}

	/**
	 * The type entry picks the dialog: PASS shows label, id and password with the current tag
	 * session, CARD shows the card fields, any other type shows nothing. A missing type throws
	 * inside the try and ends in the error toast.
	 */
	public void showLabelDetails(Map<String, String> details) {
		try {
			if (details.get("type").equals(Label.LabelType.PASS.name())) {
				ReadLabelDialog readDialog = ReadLabelDialog.newInstance(this, details.get("label"), details.get("id"), details.get("password"));
				readDialog.setVault(tagSession);
				readDialog.show(getFragmentManager(), "readNumericIdDialog");
			} else if (details.get("type").equals(Label.LabelType.CARD.name())) {
				CardDisplayDialog.newInstance(this, details.get("label"), details.get("identifier"), details.get("number"), details.get("expMonth"), details.get("expYear"), details.get("cvv"))
						.show(getFragmentManager(), "CreditCardDisplayDialog");
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Exception", e);
			Toast.makeText(this, R.string.toast_ma_err18, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Uses the id of the tag currently held; a conversion error is only logged and the list stays
	 * as it was.
	 */
	public void refreshLabelList() {
		try {
			refreshLabels(PairingKey.toHex(dataDevice.getTag().getId()));
		} catch (CodedException e) {
			Log.e(getClass().getSimpleName(), "Exception", e);
		}
	}

	@Override
	public void refreshLabels(String tagId) {
		// Suggestions follow the adapter order, one label text per entry; with no stored labels
		// the field gets an empty suggestion list.
		labelAdapter.replaceAll(labelDao.getLabelsByPid(tagId));
		ArrayList<String> names = new ArrayList<>();
		for (int i = 0; i < labelAdapter.getCount(); i++) {
			names.add(((Label) labelAdapter.getItem(i)).getLabel());
		}
		inputField.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, names));
	}

	@Override
	public void showProgress(boolean dismissible, DialogInterface.OnCancelListener onCancelListener) {
		// A dialog already showing is kept as is, so a second call changes neither its cancel
		// listener nor whether a touch outside cancels it.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this,
					getResources().getString(R.string.progressDialog_title),
					getResources().getString(R.string.progressDialog_msg), true);
			progressDialog.setCanceledOnTouchOutside(dismissible);
			progressDialog.setOnCancelListener(onCancelListener);
		}
	}

	@Override
	public void dismissProgress() {
		// isDestroyed avoids dismissing a dialog whose activity window is already gone; clearing
		// the field lets the next showProgress build a new one.
		if (progressDialog != null && progressDialog.isShowing() && !isDestroyed()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public boolean isAuthRequired() {
		try {
			return tagSession.isBruteForceOn(tagSession.readPreferences());
		} catch (CodedException e) {
			Log.e(getClass().getSimpleName(), "Exception", e);
			return true; // settings not read: the admin password is asked
		}
	}

	@Override
	public void setAccessMode(CardMode.AccessMode accessMode) {
		Log.d(getClass().getSimpleName(), "setAccessMode: " + accessMode);
		this.accessMode = accessMode;
	}

	public AutoCompleteTextView getInputField() {
		return inputField;
	}

	public View getFocusView() {
		return focusView;
	}

	@Override
	public Context getAppContext() {
		return getApplicationContext();
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public DataDevice getDataDevice() {
		return dataDevice;
	}

	@Override
	public LabelDao getLabelDatabase() {
		return labelDao;
	}

	@Override
	public PasswordStore getTagSession() {
		return tagSession;
	}

	@Override
	public AuthManager getAuthManager() {
		return authManager;
	}

	@Override
	public AppCompatActivity getHostActivity() {
		return this;
	}

	@Override
	public LabelAdapter getLabelAdapter() {
		return labelAdapter;
	}

	public void setCardLabel(String cardLabel) {
		this.cardLabel = cardLabel;
	}

	public void setCardIdentifier(String cardIdentifier) {
		this.cardIdentifier = cardIdentifier;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public void setCardExpirationMonth(String cardExpirationMonth) {
		this.cardExpirationMonth = cardExpirationMonth;
	}

	public void setCardExpirationYear(String cardExpirationYear) {
		this.cardExpirationYear = cardExpirationYear;
	}

	public void setCardCvv(String cardCvv) {
		this.cardCvv = cardCvv;
	}
}
