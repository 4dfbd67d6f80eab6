/*
 * Lists the labels stored on a paired NFC tag and carries out user actions on them: read, edit,
 * copy, paste, delete and migrate. A tap, swipe or action-bar choice only records a Status, plus
 * any selected or migrate position, and opens a progress dialog. The work itself starts when a tag
 * reaches the activity, from the launch extra or from onNewIntent. At that point handleStatus
 * picks the matching authAnd method. Each authAnd method runs its task at once when the tag's
 * brute-force setting is off or AuthManager is already authenticated. Otherwise it switches to
 * AUTH and runs the task from the auth dialog's callback, and the background tasks read this
 * activity's state through its public getters.
 */
package com.lorrobex.app;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.crashlytics.android.Crashlytics;
import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.dialog.CardDisplayDialog;
import com.lorrobex.app.dialog.CardFormDialog;
import com.lorrobex.app.listeners.LabelListCancelListener;
import com.lorrobex.app.listeners.OnAuthStateListener;
import com.lorrobex.app.listeners.OnConfirmListener;
import com.lorrobex.app.dialogs.AddLabelDialog;
import com.lorrobex.app.dialogs.ReadLabelDialog;
import com.lorrobex.app.labeltasks.CopyLabelsTask;
import com.lorrobex.app.labeltasks.DeleteLabelsTask;
import com.lorrobex.app.labeltasks.MigrateLabelTask;
import com.lorrobex.app.labeltasks.PasteLabelTask;
import com.lorrobex.app.labeltasks.ReadLabelTask;
import com.lorrobex.app.labeltasks.SynchronizeLabelsTask;
import com.lorrobex.database.LabelDao;
import com.lorrobex.database.PairingKey;
import com.lorrobex.database.PairingKeyDao;
import com.lorrobex.exception.CodedException;
import com.lorrobex.exception.DataException;
import com.lorrobex.tag.crypto.CryptoException;
import com.lorrobex.label.Label;
import com.lorrobex.label.LabelAdapter;
import com.lorrobex.label.LabelItem;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.nfc.NfcCommands;
import com.lorrobex.security.AuthManager;
import com.lorrobex.tag.PasswordStore;
import com.lorrobex.utilities.ThemeManager;

import java.util.ArrayList;
import java.util.Map;

public class LabelListActivity extends AppCompatActivity {
	
	private SwipeMenuListView listView;
	Context context;
	private ConstraintLayout emptyLayout;
	private LabelAdapter labelAdapter;
	private View.OnClickListener migrateClickListener;
	AddLabelDialog numericIdDialog;
	private CardFormDialog creditCardDialog;
	ReadLabelDialog numericIdReadDialog;
	NfcAdapter nfcAdapter;
	PairingKeyDao pairingKeyDao;
	LabelDao labelDatabase;
	AuthManager authManager;
	ProgressDialog progressDialog;
	/**
	 * Tag password session. It is built only once a tag is known, from the launch extra or a
	 * paired tag in onNewIntent, and reloadLabels, saveLabelEdit and isBruteForceOn all use it.
	 */
	PasswordStore tagSession;
	/**
	 * Application object cast to DataDevice, holding the current tag. It stays null until a tag
	 * has been seen, and the sync button checks for that.
	 */
	DataDevice dataDevice;

	/**
	 * Same object as this. Anonymous callbacks use it, because inside them this refers to the
	 * callback.
	 */
	LabelListActivity activity;

	/**
	 * Shared cancel listener, built with Status.NONE. It is handed to progress dialogs and to most
	 * auth dialogs.
	 */
	private LabelListCancelListener progressCancelListener;
	/**
	 * Label last tapped in the list. authAndReadLabel reads it when the next tag arrives.
	 */
	private Label selectedLabel;
	/**
	 * Pending action, read by handleStatus when a tag arrives.
	 */
	private LabelListActivity.Status status;
	private ArrayList<LabelItem> labels;

	/**
	 * Position chosen by a swipe menu, or -1 when the action came from the multi-choice action
	 * bar. In that case resolveSelectedPosition looks up the checked item instead.
	 */
	private int selectedPosition;
	/**
	 * List position to migrate. It is set by the confirm dialog and reset to -1 when the user
	 * cancels.
	 */
	private int migratePosition;

	/**
	 * Card fields filled through the public setters below. saveLabelEdit reads them when the
	 * edited label is not a PASS label.
	 */
	private String cardLabel, cardIdentifier, cardNumber, cardExpMonth, cardExpYear, cardCvv;

	/**
	 * Action waiting for the next tag. DISPLAY and NONE both reload the list, and statuses that
	 * handleStatus does not list cause no action on a tag.
	 */
	public enum Status {
			NONE, AUTH, EDIT, WAIT, DISPLAY, ONE, MORE, COPY, PASTE, DELETE, MIGRATE
		}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);
		// FLAG_SECURE blocks screenshots and display on non-secure screens, since this screen
		// shows stored credentials.
		getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);

		// The theme is applied before setContentView so that the inflated views pick it up.
		ThemeManager.getInstance().applyTheme(this);

		setContentView(R.layout.activity_label_list);

		// Initialisation des variables
		this.activity = this;
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		pairingKeyDao = new PairingKeyDao(this.getApplicationContext());
		labelDatabase = new LabelDao(this.getApplicationContext());
		context = this;
        authManager = AuthManager.getInstance();
		// Created after activity is assigned, because the listener receives it.
		progressCancelListener = new LabelListCancelListener(activity, Status.NONE);
		setStatus(Status.NONE);

		// The adapter must exist before setupListView, which attaches it to the list.
		labelAdapter = new LabelAdapter(context, this);
		setupListView();
        setupSyncButton();

		// Recreated on API levels above 25: the activity only shows progress and waits. The
		// DISPLAY status makes the next tag reload the list.
		if(savedInstanceState != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1){
			// Recreated after configuration change
			setStatus(Status.DISPLAY);
			showProgress(true, null);
			if(numericIdReadDialog != null)
				numericIdReadDialog.dismiss();
		}
		else {
			Bundle extra = getIntent().getExtras();

			// Launched with a tag: it is handled like a tag arrival. Unlike onNewIntent, no
			// system-info read or pairing check happens here.
			if (extra != null && extra.containsKey("tag")) {
				setStatus(Status.DISPLAY);
				dataDevice = ((DataDevice) getApplication());
				dataDevice.setTag((Tag) extra.getParcelable("tag"));
				tagSession = new PasswordStore(dataDevice, pairingKeyDao);
				showProgress(true, null);
				handleStatus();
			} else {
				// Without a tag, the progress dialog stays up with no cancel listener until a tag
				// is presented.
				showProgress(true, null);
			}
		}
	}

	private void setupSyncButton() {
		ImageButton syncButton = findViewById(R.id.syncButton);
		syncButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A reload is only queued: the status becomes DISPLAY and the list reloads on the
				// next tag tap. With no tag seen yet, only a snackbar is shown.
				if(dataDevice!=null){
					setStatus(Status.DISPLAY);
					showProgress(true, progressCancelListener);
				}else
					Snackbar.make(v, getResources().getString(R.string.toast_ma_err5), Snackbar.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onNewIntent (Intent intent) {
		Log.d(getClass().getSimpleName(), "onNewIntent()");
		super.onNewIntent(intent);
		try {
			// Foreground dispatch in onResume delivers tag intents here, because of
			// FLAG_ACTIVITY_SINGLE_TOP.
			Tag t = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if (t == null) {
				Crashlytics.log("Tag from intent was null on " + getClass().getName());
				return;
			}

			// Stays empty when no earlier tag exists. It is handed to authManager.setContext
			// together with the new tag.
			String previousTag = "";
			if (null != dataDevice)
				previousTag = PairingKey.toHex(dataDevice.getTag().getId());

			Log.d(getClass().getSimpleName(), "Tag from intent: " + PairingKey.toHex(t.getId()) + "-- previous: " + previousTag);

			// The new tag is stored first, because the system-info command takes its tag from
			// dataDevice.
			dataDevice = (DataDevice) getApplication();
			dataDevice.setTag(t);

			// Get information from the emitting device
			DataDevice.decodeSystemInfoAnswer(dataDevice, NfcCommands.sendGetSystemInfo(dataDevice.getTag(), dataDevice));
			// An unpaired tag opens the setup screen with the raw UID bytes. The pending status is
			// not handled in that case.
			if (!pairingKeyDao.exists(PairingKey.toHex(t.getId()))) {
				Intent startLabelSettingsIntent = new Intent(this, startActivity_newTag.class);
				startLabelSettingsIntent.putExtra("uid", t.getId());
				startActivity(startLabelSettingsIntent);
			} else {
				// A paired tag gets a fresh session before the pending action runs, so later reads
				// and writes use the new tag.
				tagSession = new PasswordStore(dataDevice, pairingKeyDao);
                authManager.setContext(getApplicationContext(), tagSession, dataDevice, previousTag);
                handleStatus();
			}
		} catch (CodedException e) {
			Log.e(getClass().getSimpleName(), "Exception", e);
			Toast.makeText(context, R.string.remote_error_parsing, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * React to different status after an NFC Tag is returned to activity
	 */
	private void handleStatus() {
		Log.d(getClass().getSimpleName(), "handleIntent: " + status);
		try {
			// Any status missing from this switch, such as WAIT or MORE, does nothing when a tag
			// arrives.
			switch (status) {
				case DISPLAY:
				case NONE:
					authAndDisplayList();
					break;
                case ONE:
                    authAndReadLabel();
                    break;
				case DELETE:
                    authAndDeleteLabel();
                    break;
				case MIGRATE:
                    authAndMigrateLabel();
                    break;
				case COPY:
					authAndCopyLabel();
					break;
				case PASTE:
					authAndPasteLabel();
					break;
				case EDIT:
					authAndEditLabel();
					break;
				case AUTH:
                    // A tag tapped while the auth dialog is open lets AuthManager finish
                    // authentication and close its dialog.
                    authManager.authenticateAndDismiss();
					break;
			}
		} catch (CodedException e) {
			Log.e(getClass().getSimpleName(), "Exception", e);
			Toast.makeText(context, R.string.remote_error_parsing, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume () {
		Log.d(getClass().getSimpleName(), "onResume");
		super.onResume();
		Intent intent = new Intent(this, LabelListActivity.class);
		// SINGLE_TOP makes tag dispatches reach this running instance through onNewIntent instead
		// of starting a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		IntentFilter[] intentFilters = new IntentFilter[] {};

		// Devices without NFC have a null adapter, so dispatch is skipped and no tag ever arrives.
		if (null!=nfcAdapter)
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null);
	}

	@Override
	protected void onPause () {
		super.onPause();

		// Foreground dispatch stays registered only while the activity is in the foreground, so it
		// is removed on pause.
		if (nfcAdapter != null)
			nfcAdapter.disableForegroundDispatch(this);

	}

	private void editSelectedLabel() {
		// PASS labels open the id/login/password form, and every other type opens the card form.
		if(((Label)labelAdapter.getItem(resolveSelectedPosition())).getLabelType().equals(Label.LabelType.PASS.name())){
			showNumericIdDialog();
		}else{
			showCreditCardDialog();
		}
	}

	private void showNumericIdDialog() {
		// The auth-state listener switches status between EDIT and NONE. Confirming only shows
		// progress, and the write waits for the next tag via the EDIT branch of handleStatus.
		numericIdDialog = AddLabelDialog.newInstance(true);
		numericIdDialog.setStateListener(new OnAuthStateListener() {
			@Override
			public void onAuthWrite() {
				setStatus(Status.EDIT);
			}

			@Override
			public void onAuthNone() {
				setStatus(Status.NONE);
			}
		});
		numericIdDialog.setConfirmListener(new OnConfirmListener() {
			@Override
			public void confirm() {
				showProgress(true, null);
			}
		});

		// A NullPointerException while showing is logged and swallowed, and the dialog then does
		// not appear.
		try {
			numericIdDialog.show(getFragmentManager(), "addNumericIdDialog");
		} catch (NullPointerException e) {
			Log.e(getClass().getSimpleName(), "Exception", e);
			Crashlytics.logException(e);
		}
	}

	private void showCreditCardDialog() {
		creditCardDialog = CardFormDialog.newInstance(this);
		// With this activity as delegate, the card form can hand its values back through the
		// setCard setters.
		creditCardDialog.setDelegate(this);
		creditCardDialog.show(getFragmentManager(), "CreditCardCreateDialog");
	}

	private void saveLabelEdit() {
		try {
			String newLabel;
			// The target label is picked by the resolved position, so this works from both the
			// swipe menu and the action bar.
			Label l = (Label) listView.getItemAtPosition(resolveSelectedPosition());
            if (l.getLabelType().equals(Label.LabelType.PASS.name())) {
                newLabel = numericIdDialog.getLabelEdit().getText().toString();

                // Writes to the tag slot at the label's position. A false result becomes a
                // DataException, so the local database update below is skipped.
                if (!tagSession.writePassword(l.getPosition(), newLabel, numericIdDialog.getLoginEdit().getText().toString(), numericIdDialog.getPassEdit().getText().toString()))
                    throw new DataException("entry not written");
            } else {
				newLabel = cardLabel;

				if (!tagSession.writeCreditCard(l.getPosition(), newLabel, cardIdentifier, cardNumber, cardExpMonth, cardExpYear, cardCvv))
					throw new DataException("card not written");
			}

			String tagId = PairingKey.toHex(dataDevice.getTag().getId());
			// The local entry is renamed from its old text to the new one only after the tag write
			// succeeds. reloadLabels then resyncs from the tag.
			labelDatabase.updateLabel(tagId, l.getPosition(), l.getLabel(), newLabel);
			reloadLabels();
		}catch (CryptoException e) {
			Log.e(getClass().getSimpleName(), "Exception", e);
			Toast.makeText(context, getResources().getString(R.string.dialog_lla_editLabel_err3), Toast.LENGTH_SHORT).show();
		} catch (DataException e) {
			Log.e(getClass().getSimpleName(), "Exception", e);
			Toast.makeText(context, R.string.toast_ma_err6, Toast.LENGTH_SHORT).show();
			dismissProgress();
		} catch (Exception e){
			Log.e(getClass().getSimpleName(), "Exception", e);
			Toast.makeText(getApplicationContext(), R.string.toast_ma_err17, Toast.LENGTH_SHORT).show();
		}finally {
			dismissNumericIdDialog();
			dismissCreditCardDialog();
		}
	}

	private int resolveSelectedPosition(){
		int resolvedPosition;
		// -1 means the action came from the action bar. The first checked row is used then, so
		// with rows 2 and 4 checked the result is 2.
		if(selectedPosition!=-1)
			resolvedPosition = selectedPosition;
		else{
			int i=0;
			while (!listView.isItemChecked(i)) {
				i++;
			}
			resolvedPosition = i;
		}
		return resolvedPosition;
	}

	/**
	 * Read content of device, refresh in-activity label list
	 */
	private void reloadLabels(){
		try {
			// Counts the used entries on the tag. Zero clears the list and ends progress, and any
			// other count is passed to SynchronizeLabelsTask.
			int num = tagSession.getNumericIdUsed(true);
			if (num == 0) {
				Toast.makeText(context, getResources().getString(R.string.toast_ma_err10), Toast.LENGTH_SHORT).show();
				labelAdapter.clear();
				labelAdapter.notifyDataSetChanged();
				dismissProgress();
				return;
			}
			SynchronizeLabelsTask lt = new SynchronizeLabelsTask(this);
			lt.execute(num);

		} catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
			Toast.makeText(context, getResources().getString(R.string.toast_ma_err12), Toast.LENGTH_SHORT).show();
			labelAdapter.clear();
			labelAdapter.notifyDataSetChanged();
			dismissProgress();
		}
	}


	private void setupListView(){
		listView = findViewById(android.R.id.list);

		AdapterView.OnItemClickListener mLabelListOnItemClickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a row only records the label and sets ONE. The read happens when the
				// next tag is presented.
				selectedLabel = (Label) listView.getItemAtPosition(position);
				Toast.makeText(getApplicationContext(), selectedLabel.getLabel(), Toast.LENGTH_SHORT).show();
				setStatus(Status.ONE);
				showProgress(true, progressCancelListener);
			}
		};

		// Menu items are added in the order edit, copy, delete. That order gives the indices 0, 1
		// and 2 used by swipeItemClickListener, so both must change together.
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu swipeMenu) {
				SwipeMenuItem openItem = new SwipeMenuItem(
						getApplicationContext());
				// set item background
				openItem.setBackground(new ColorDrawable(getResources().getColor(R.color.swipe_overcast_white)));
				// set item width
				openItem.setWidth(dpToPx(80));
				// set item icon
				openItem.setIcon(android.R.drawable.ic_menu_edit);
				// add to menu
				swipeMenu.addMenuItem(openItem);

				// create "copy" item
				SwipeMenuItem copyItem = new SwipeMenuItem(
						getApplicationContext());
				// set item background
				copyItem.setBackground(new ColorDrawable(getResources().getColor(R.color.swipe_warm_grey)));
				// set item width
				copyItem.setWidth(dpToPx(80));
				// set item icon
				copyItem.setIcon(R.drawable.ic_content_copy_black_24dp);
				copyItem.setTitle(getString(R.string.menu_lla_copy));
				// add to menu
				swipeMenu.addMenuItem(copyItem);

				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
				// set item background
				deleteItem.setBackground(new ColorDrawable(getResources().getColor(R.color.swipe_poppy_red)));
				// set item width
				deleteItem.setWidth(dpToPx(80));
				// set a icon
				deleteItem.setIcon(android.R.drawable.ic_menu_delete);
				// add to menu
				swipeMenu.addMenuItem(deleteItem);
			}
		};

		SwipeMenuListView.OnMenuItemClickListener swipeItemClickListener = new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index){
				// The explicit position lets resolveSelectedPosition skip the checked-item lookup.
				setSelectedPosition(position);
				switch (index) {
					case 0:
						setStatus(Status.EDIT);
						editSelectedLabel();
						break;
					case 1:
						setStatus(Status.COPY);
						prepareCopy();
						break;
					case 2:
						setStatus(Status.DELETE);
						prepareDelete();
						break;
				}
				return false;
			}
		};

		AbsListView.MultiChoiceModeListener mMultiModeListener = new AbsListView.MultiChoiceModeListener() {
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				boolean handled = true;

				// -1 tells resolveSelectedPosition to use the checked rows instead of a swipe
				// position.
				setSelectedPosition(-1);
				switch (item.getItemId()) {
					case R.id.edit:
						setStatus(Status.EDIT);
						editSelectedLabel();
						break;
					case R.id.copy:
						setStatus(Status.COPY);
						prepareCopy();
						break;
					case R.id.delete:
						setStatus(Status.DELETE);
						prepareDelete();
						break;
					default:
						handled = false;
						break;
				}

				return handled;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.menu_labellist, menu);
				// MORE holds while the action bar is open, and closing it resets the status to
				// NONE.
				setStatus(Status.MORE);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false; //false: no change;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				setStatus(Status.NONE);
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				mode.setTitle("" + listView.getCheckedItemCount());
				// Edit works on one label, so its button is hidden while more than one row is
				// checked.
				if(listView.getCheckedItemCount() > 1){
					((ActionMenuItemView) findViewById(R.id.edit)).setVisibility(View.INVISIBLE);
				}else{
					((ActionMenuItemView) findViewById(R.id.edit)).setVisibility(View.VISIBLE);
				}
			}
		};

		migrateClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clicked view's tag must hold an Integer list position, or the cast fails.
				confirmMigrate((Integer) v.getTag());
			}
		};
		// Multiple-modal choice mode starts the action mode on long press, so single taps still
		// reach the item click listener.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(mMultiModeListener);
		listView.setAdapter(labelAdapter);
		registerForContextMenu(listView);
		listView.setOnItemClickListener(mLabelListOnItemClickListener);
		listView.setMenuCreator(creator);
		listView.setOnMenuItemClickListener(swipeItemClickListener);

		emptyLayout = findViewById(R.id.ll_layout);
	}
	private int dpToPx(float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel. For example, 80 dp at density 2.625 gives 210.5,
		// which becomes 210.
		return (int) (dp * density + 0.5f);
	}

	private void confirmMigrate(final int position){
		new AlertDialog.Builder(this)
				.setMessage(R.string.alert_migrate_description)
				.setTitle(R.string.alert_migrate_title)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					// Confirming stores the position and sets MIGRATE. MigrateLabelTask then runs
					// on the next tag tap.
					public void onClick(DialogInterface dialog, int which) {
						showProgress(true, progressCancelListener);
						setMigratePosition(position);
						setStatus(Status.MIGRATE);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						setMigratePosition(-1);
					}
				}).show();
	}

	private void prepareCopy(){
		// Copy and delete only show progress with matching text, and their tasks start when the
		// next tag arrives.
		showProgress(true, progressCancelListener);
		updateProgress(context.getResources().getString(R.string.menu_lla_copy), context.getResources().getString(R.string.toast_lla_copy));
	}

	private void prepareDelete(){
		showProgress(true, progressCancelListener);
		updateProgress(context.getResources().getString(R.string.progress_lla_deleting), context.getResources().getString(R.string.toast_lla_delete));
	}

	private void readLabel(String label) {
		ReadLabelTask rlt = new ReadLabelTask(label, this);
		rlt.execute();
	}


	public ArrayList<LabelItem> getLabels() {
		return labels;
	}

	public ListView getListView() {
		return listView;
	}

	public ConstraintLayout getEmptyLayout() {
		return emptyLayout;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public View.OnClickListener getMigrateClickListener() {
		return migrateClickListener;
	}

	public int getMigratePosition() {
		return migratePosition;
	}

	/**
	 * Every status change is logged, which makes the tag-driven flow traceable in logcat.
	 */
	public void setStatus(LabelListActivity.Status status) {
		Log.d(getClass().getSimpleName(), "setStatus: " + status);
		this.status = status;
	}

	public void refreshLabels(String tagId){
		// The database is queried twice, once for the empty check and once for the adapter
		// contents. An empty result swaps the list for the empty layout.
		if(labelDatabase.getLabelsByPid(tagId).isEmpty()){
			getListView().setVisibility(View.GONE);
			getEmptyLayout().setVisibility(View.VISIBLE);
		}else{
			getListView().setVisibility(View.VISIBLE);
			getEmptyLayout().setVisibility(View.GONE);
			labelAdapter.replaceAll(labelDatabase.getLabelsByPid(tagId));
			labelAdapter.notifyDataSetChanged();
		}
	}

	public void updateProgress(String title, String message) {
		// Does nothing when no progress dialog exists, and a null title or message leaves that
		// part unchanged.
		if(progressDialog != null){
			if(title != null)
				progressDialog.setTitle(title);
			if(message != null)
				progressDialog.setMessage(message);
		}
	}

	public void setLabels(ArrayList<LabelItem> labels) {
		this.labels = labels;
	}

	public void showLabelDetails(Map<String, String> details) {
		try {
			// The map's type entry chooses the dialog. An unknown type shows nothing, and a
			// missing type key throws and ends in the toast below.
			if (details.get("type").equals(Label.LabelType.PASS.name())) {
				numericIdReadDialog = ReadLabelDialog.newInstance(this, details.get("label"), details.get("id"), details.get("password"));
				numericIdReadDialog.setVault(tagSession);
				numericIdReadDialog.show(getFragmentManager(), "readNumericIdDialog");
			} else if (details.get("type").equals(Label.LabelType.CARD.name())) {
				CardDisplayDialog cardDisplayDialog = CardDisplayDialog.newInstance(this, details.get("label"), details.get("identifier"), details.get("number"), details.get("expMonth"), details.get("expYear"), details.get("cvv"));
				cardDisplayDialog.show(getFragmentManager(), "CreditCardDisplayDialog");
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Exception", e);
			Toast.makeText(context, R.string.toast_ma_err18, Toast.LENGTH_SHORT).show();
		}
	}

	public void showProgress(boolean dismissible, DialogInterface.OnCancelListener onCancelListener){
		// A new dialog is created only when none is showing. Repeated calls keep the first dialog
		// and its cancel listener.
		if(progressDialog == null || !progressDialog.isShowing()){
			Log.d(getClass().getSimpleName(), "displayProgress()");
			progressDialog = ProgressDialog.show(this,
					getResources().getString(R.string.progressDialog_title),
					getResources().getString(R.string.progressDialog_msg),  true);
			// dismissible only controls whether touching outside cancels the dialog.
			progressDialog.setCanceledOnTouchOutside(dismissible);
			progressDialog.setOnCancelListener(onCancelListener);
		}
	}

	public void setCardLabel(String cardLabel) {
		this.cardLabel = cardLabel;
	}

	public void setCardIdentifier(String cardIdentifier) {
		this.cardIdentifier = cardIdentifier;
	}

	public void setSelectedPosition(int selectedPosition) {
		Log.d(getClass().getSimpleName(), "setSelectedItemPosition: " + selectedPosition);
		this.selectedPosition = selectedPosition;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public void setMigratePosition(int migratePosition) {
		Log.d(getClass().getSimpleName(), "setMigrateLabelPosition: " + migratePosition);
		this.migratePosition = migratePosition;
	}

	public void setCardExpMonth(String cardExpMonth) {
		this.cardExpMonth = cardExpMonth;
	}

	public void setCardExpYear(String cardExpYear) {
		this.cardExpYear = cardExpYear;
	}

	public void setCardCvv(String cardCvv) {
		this.cardCvv = cardCvv;
	}

	public void dismissNumericIdDialog() {
		if (numericIdDialog != null && numericIdDialog.isVisible())
			numericIdDialog.dismiss();
	}

	public void dismissCreditCardDialog() {
		if(creditCardDialog != null && creditCardDialog.isVisible())
			creditCardDialog.dismiss();
	}

	public void dismissProgress() {
		// Skipped once the activity is destroyed. Clearing the field lets the next showProgress
		// create a fresh dialog.
		if (progressDialog != null && progressDialog.isShowing() && !activity.isDestroyed()) {
			Log.d(getClass().getSimpleName(), "destroyProgress()");
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	public DataDevice getDataDevice(){
		return dataDevice;
	}

	public Context getContext(){
		return context;
	}

	public PasswordStore getTagSession(){
		return tagSession;
	}

	public LabelDao getLabelDatabase(){
		return labelDatabase;
	}
	public PairingKeyDao getPairingKeyDao(){
		return pairingKeyDao;
	}

	public LabelAdapter getLabelAdapter(){
		return labelAdapter;
	}

	protected boolean isBruteForceOn() throws CodedException {
		// The preferences are read from the tag on every call, so this needs the current tag and
		// can throw CodedException.
		boolean isBruteForceOn = tagSession.isBruteForceOn(tagSession.readPreferences());
		Log.d(getClass().getSimpleName(), "evaluateBruteForce: " + isBruteForceOn);
		return isBruteForceOn;
	}


	protected void authAndDisplayList() throws CodedException {
		Log.d(getClass().getSimpleName(), "evaluateAuthAndDisplayLabelList()");
		// The list loads directly when brute-force protection is off or a session is already
		// authenticated. Otherwise it loads from the auth callback.
		if(!isBruteForceOn())
			reloadLabels();
		else{
			if(authManager.isAuthenticated())
                reloadLabels();
			else {
				setStatus(Status.AUTH);
				authManager.showDialog(this, new AuthManager.AuthCallback() {
					@Override
					public void onAuthenticated() {
						reloadLabels();
					}
				}, null, progressCancelListener);
			}
		}
	}

	protected void authAndReadLabel() throws CodedException {
		Log.d(getClass().getSimpleName(), "evaluateAuthAndReadLabel()");
		// Check for loggedIn state and brute-force protection
		boolean selectedIsCard = selectedLabel.getLabelType().equals(Label.LabelType.CARD.name());
		if(!isBruteForceOn() && !selectedIsCard) // BruteForce check
			readLabel(selectedLabel.getLabel());
		else{
			if(authManager.isAuthenticated())
                readLabel(selectedLabel.getLabel());
			else {
				setStatus(Status.AUTH);
                authManager.showDialog(this, new AuthManager.AuthCallback() {
					@Override
					public void onAuthenticated() {
						readLabel(selectedLabel.getLabel());
					}
				}, null, progressCancelListener);
			}
		}
	}

	protected void authAndDeleteLabel() throws CodedException {
		Log.d(getClass().getSimpleName(), "evaluateAuthAndDeleteLabel()");
		if(!isBruteForceOn())
			new DeleteLabelsTask(this).execute(); // BruteForce check
		else{
			if(authManager.isAuthenticated())
                new DeleteLabelsTask(this).execute();
			else {
				setStatus(Status.AUTH);
                authManager.showDialog(this, new AuthManager.AuthCallback() {
					@Override
					public void onAuthenticated() {
						// The callback uses activity, because this inside the callback is the
						// callback object.
						new DeleteLabelsTask(activity).execute();
					}
				}, null, progressCancelListener);
			}
		}
	}

	protected void authAndMigrateLabel() throws CodedException {
		Log.d(getClass().getSimpleName(), "evaluateAuthAndMigrateLabel()");
		if(!isBruteForceOn())
			new MigrateLabelTask(this).execute(migratePosition); // BruteForce check
		else{
			if(authManager.isAuthenticated())
				new MigrateLabelTask(this).execute(migratePosition);
			else {
				setStatus(Status.AUTH);
                authManager.showDialog(this, new AuthManager.AuthCallback() {
					@Override
					public void onAuthenticated() {
						// The position is read when authentication completes, so it uses whatever
						// value migratePosition holds at that time.
						new MigrateLabelTask(activity).execute(getMigratePosition());
					}
				}, null, progressCancelListener);
			}
		}
	}

	protected void authAndCopyLabel() throws CodedException {
		Log.d(getClass().getSimpleName(), "evaluateAuthAndCopyLabel()");
		if(!isBruteForceOn())
			new CopyLabelsTask(this).execute(); // BruteForce check
		else{
			if(authManager.isAuthenticated())
				new CopyLabelsTask(this).execute();
			else {
				setStatus(Status.AUTH);
                authManager.showDialog(this, new AuthManager.AuthCallback() {
					@Override
					public void onAuthenticated() {
						new CopyLabelsTask(activity).execute();
					}
				}, null, progressCancelListener);
			}
		}
	}

	protected void authAndPasteLabel() throws CodedException {
		Log.d(getClass().getSimpleName(), "evaluateAuthAndPasteLabel()");
		if(!isBruteForceOn())
			new PasteLabelTask(this).execute(); // BruteForce check
		else{
			if(authManager.isAuthenticated())
				new PasteLabelTask(this).execute();
			else {
				setStatus(Status.AUTH);
                authManager.showDialog(this, new AuthManager.AuthCallback() {
					@Override
					public void onAuthenticated() {
						new PasteLabelTask(activity).execute();
					}
				}, null, progressCancelListener);
			}
		}
	}

	protected void authAndEditLabel() throws CodedException {
		Log.d(getClass().getSimpleName(), "evaluateAuthAndEditLabel()");
		// Check for loggedIn state and brute-force protection
		if(!isBruteForceOn()) { // BruteForce check
			saveLabelEdit();
		}else{
			if(authManager.isAuthenticated())
				saveLabelEdit();
			else {
				setStatus(Status.AUTH);
                // This auth dialog gets its own cancel listener built with Status.EDIT, instead of
                // the shared one built with NONE.
                authManager.showDialog(this, new AuthManager.AuthCallback() {
					@Override
					public void onAuthenticated() {
						saveLabelEdit();
					}
				}, null, new LabelListCancelListener(this, Status.EDIT));
			}
		}
	}
}
