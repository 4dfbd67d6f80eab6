/*
 * Drives MainActivity as the launcher opens it for a paired simulated tag. start pairs a fresh
 * uid, hands the tag to LauncherActivity in a tech-discovered intent and keeps the activity it
 * starts. Helpers click buttons, fill the entry and card dialogs, then present the tag, which is
 * when writes and reads reach it. Results are checked through toasts, the dialog fragments shown,
 * the entry count byte of the simulated tag and the label index; authenticate types 2017 as the
 * admin password.
 */
package com.lorrobex.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.braintreepayments.cardform.view.CardForm;
import com.freemindtronic.evitagnfc.R;
import com.lorrobex.TestSupport;
import com.lorrobex.app.dialogs.AddLabelDialog;
import com.lorrobex.database.LabelDao;
import com.lorrobex.database.PairingKey;
import com.lorrobex.security.AuthManager;
import com.lorrobex.stubs.SimulatedTag;
import com.lorrobex.utilities.JammingGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, from MainActivity as LauncherActivity starts it for a paired tag. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Set by start: the uid and tag of the current test, and the controller of the activity the
	 * launcher started.
	 */
	private byte[] uid;
	private Tag tag;
	private ActivityController<Activity> main;

	@Before
	public void setUp() {
		TestSupport.runTasksInline();
		AuthManager.getInstance().forceLogout();
	}

	private MainActivity start(int n) throws Exception {
		uid = TestSupport.uid(n);
		// Each test passes its own n, so uids and pairing keys differ between tests and no tag
		// state is shared.
		tag = TestSupport.pairedTag(uid, "pairing key " + n);
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class,
				new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)).setup().get();
		main = TestSupport.next(launcher);
		return (MainActivity) main.get();
	}

	private void click(int id) {
		main.get().findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void present() {
		TestSupport.present(main, tag);
	}

	private DialogFragment fragment(String name) {
		return (DialogFragment) main.get().getFragmentManager().findFragmentByTag(name);
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Reads the byte at offset 208 of the simulated memory, used here as the count of entries on
	 * the tag: 1 after one saved entry, 0 while saves are refused.
	 */
	private int entriesOnTag() {
		return SimulatedTag.readBytes(uid, 208, 1)[0];
	}

	private boolean hasLabel(String label) throws Exception {
		return new LabelDao(RuntimeEnvironment.getApplication()).hasLabel(PairingKey.toHex(uid), label);
	}

	/**
	 * Opens the add dialog and sets its three fields without saving, so tests can check validation
	 * on the unsaved form.
	 */
	private AddLabelDialog fillEntry(String label, String login, String password) {
		click(R.id.addLabelButton);
		AddLabelDialog dialog = (AddLabelDialog) fragment("addNumericIDDialog");
		dialog.getLabelEdit().setText(label);
		dialog.getLoginEdit().setText(login);
		dialog.getPassEdit().setText(password);
		return dialog;
	}

	private void addEntry(String label, String login, String password) {
		// Saving only starts the operation; present makes the write reach the tag.
		fillEntry(label, login, password).getView().findViewById(R.id.BTN_EnregistrerIdentite).performClick();
		present();
	}

	private void addCard(String label) {
		click(R.id.addCardButton);
		saveCard(label);
	}

	/** Fills the card form shown and saves it with the tag. */
	private void saveCard(String label) {
		View dialog = fragment("CreditCardCreateDialog").getView();
		CardForm form = (CardForm) dialog.findViewById(R.id.card_form);
		form.getIdentifierEditText().setText("J DOE");
		form.getCardEditText().setText("4111111111111111");
		form.getExpirationDateEditText().setText("1299");
		form.getCvvEditText().setText("123");
		for (char key : label.toCharArray()) {   // typed last, key by key, once the rest is valid
			form.getLabelEditText().append(String.valueOf(key));
		}
		dialog.findViewById(R.id.BTN_SaveCreditCard).performClick();
		present();
	}

	private void expireAuthentication() {
		// Advances the main looper clock by two minutes so the admin authentication lapses, and
		// later steps ask for the password again.
		shadowOf(main.get().getMainLooper()).idleFor(Duration.ofMinutes(2));
	}

	private void read(String label) {
		((EditText) main.get().findViewById(R.id.labelSearchEdit)).setText(label);
		click(R.id.readLabelButton);
		present();
	}

	/** The admin password dialog, when it is the latest dialog shown. */
	private EditText authField() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when no dialog was shown or the latest one is closed, which lets tests assert that
		// no password was asked.
		return dialog != null && dialog.isShowing() ? (EditText) dialog.findViewById(R.id.d_auth_entryPassword) : null;
	}

	private void authenticate() {
		authField().setText("2017");
		present();
	}

	@Test
	public void addsPasswordEntryAndReadsItBack() throws Exception {
		start(1);
		// 16 + 24 + 20: the longest entry the tag takes (60 characters)
		addEntry("mail.example.org", "someone.else@example.org", "Pa55word-Pa55word-20");
		// Saving and presenting gives the ok toast and exactly one entry; reading the label back
		// shows all three fields.
		assertEquals(string(R.string.toast_ma_ok1), ShadowToast.getTextOfLatestToast());
		assertEquals(1, entriesOnTag());

		read("mail.example.org");
		View shown = fragment("readNumericIdDialog").getView();
		assertEquals("mail.example.org", text(shown, R.id.TV_LabelRecord));
		assertEquals("someone.else@example.org", text(shown, R.id.TV_LoginRecord));
		assertEquals("Pa55word-Pa55word-20", text(shown, R.id.TV_PasswordRecord));

		// An unknown label gives toast_ma_err8 instead of a dialog.
		read("unknown");
		assertEquals(string(R.string.toast_ma_err8), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusesBadEntries() throws Exception {
		start(2);
		// An empty label shows the error under the label field and disables save; presenting the
		// tag then writes nothing.
		AddLabelDialog dialog = fillEntry("", "me", "secret");
		assertEquals(string(R.string.dialog_dal_errorEmpty), text(dialog.getView(), R.id.labelEditMsg));
		assertFalse(dialog.getView().findViewById(R.id.BTN_EnregistrerIdentite).isEnabled());
		present();
		dialog.dismiss();

		// A label containing '?' is refused with toast_ma_err2 when saved.
		addEntry("a?b", "me", "secret");
		assertEquals(string(R.string.toast_ma_err2), ShadowToast.getTextOfLatestToast());
		// 61 characters: once the password is typed the login is over its limit (24), so save stays disabled
		dialog = fillEntry("mail.example.org", "someone.else@example.org1", "Pa55word-Pa55word-20");
		assertFalse(dialog.getView().findViewById(R.id.BTN_EnregistrerIdentite).isEnabled());
		present();
		dialog.dismiss();
		// None of the refused attempts reached the tag or the index.
		assertEquals(0, entriesOnTag());
		assertFalse(hasLabel("a?b") || hasLabel("mail.example.org"));

		addEntry("bank", "me", "secret");
		// The same label a second time is refused with toast_ma_err11 and the count stays at one.
		addEntry("bank", "other", "secret2");
		assertEquals(string(R.string.toast_ma_err11), ShadowToast.getTextOfLatestToast());
		assertEquals(1, entriesOnTag());
	}

	@Test
	public void randomButtonsFillTheFields() throws Exception {
		start(3);
		AddLabelDialog dialog = fillEntry("bank", "", "");
		View form = dialog.getView();
		// A plain click fills the password with 12 letters and digits.
		form.findViewById(R.id.genRandomPassButton).performClick();
		assertTrue(dialog.getPassEdit().getText().toString().matches("[a-zA-Z0-9]{12}"));

		// A long click opens the generator; length 10 at level 1 gives digits only.
		form.findViewById(R.id.genRandomLoginButton).performLongClick();
		Dialog generator = ShadowDialog.getLatestDialog();
		((EditText) generator.findViewById(R.id.ET_LongueurChaine)).setText("10");
		((RadioButton) generator.findViewById(R.id.RB_Entropie1)).setChecked(true);
		generator.findViewById(R.id.BTN_GenererChaine).performClick();
		String generated = ((EditText) generator.findViewById(R.id.ET_ChaineGenere)).getText().toString();
		assertTrue(generated.matches("[0-9]{10}"));
		// 10 x log2(10) = 33 bits: two orange marks of three
		assertEquals(R.drawable.orange, shadowOf(((ImageView) generator.findViewById(R.id.IMG_ResultEntropie2)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.gris, shadowOf(((ImageView) generator.findViewById(R.id.IMG_ResultEntropie3)).getDrawable()).getCreatedFromResId());
		generator.findViewById(R.id.BTN_ValiderDialog).performClick();
		assertFalse(generator.isShowing());
		assertEquals(generated, dialog.getLoginEdit().getText().toString());

		// the click takes the length and level last confirmed in the dialog
		form.findViewById(R.id.genRandomPassButton).performClick();
		assertTrue(dialog.getPassEdit().getText().toString().matches("[0-9]{10}"));
	}

	@Test
	public void addsCardAndReadsItAfterTheAdminPassword() throws Exception {
		start(4);
		addCard("visa");
		assertEquals(string(R.string.toast_ma_ok_cc), ShadowToast.getTextOfLatestToast());
		assertNull(fragment("CreditCardCreateDialog"));
		assertTrue(hasLabel("visa"));

		read("visa");
		assertNull(fragment("CreditCardDisplayDialog"));
		authenticate();
		CardForm shown = (CardForm) fragment("CreditCardDisplayDialog").getView().findViewById(R.id.card_form);
		assertEquals("visa", shown.getCardLabel());
		assertEquals("J DOE", shown.getCardIdentifier());
		assertEquals("4111111111111111", shown.getCardNumber());
		assertEquals("1299", shown.getExpirationDateEditText().getText().toString());
		assertEquals("123", shown.getCvv());
		fragment("CreditCardDisplayDialog").dismiss();
		ShadowLooper.idleMainLooper();

		read("visa"); // authenticated: no password asked
		assertNull(authField());
		assertNotNull(fragment("CreditCardDisplayDialog"));
	}

	@Test
	public void bruteForceProtectionAsksTheAdminPasswordForEveryWriteAndRead() throws Exception {
		start(5);
		// Protection is switched on directly in the store; from then on nothing is written before
		// authenticate, and the read dialog appears only after it.
		TestSupport.session(tag).setBruteForceProtection(true);
		addEntry("bank", "me", "secret");
		assertEquals(0, entriesOnTag());
		authenticate();
		assertEquals(string(R.string.toast_ma_ok1), ShadowToast.getTextOfLatestToast());
		assertEquals(1, entriesOnTag());

		// The authentication from the save lapses before each later step, so each step needs the
		// password again.
		expireAuthentication();
		read("bank");
		assertNull(fragment("readNumericIdDialog"));
		authenticate();
		assertEquals("secret", text(fragment("readNumericIdDialog").getView(), R.id.TV_PasswordRecord));

		expireAuthentication();
		// The card reaches the index and its form closes only after the password is given.
		addCard("visa");
		assertFalse(hasLabel("visa"));
		authenticate();
		assertTrue(hasLabel("visa"));
		assertNull(fragment("CreditCardCreateDialog"));
	}

	@Test
	public void jammingInsertsCharactersIntoTheShownPassword() throws Exception {
		start(6);
		addEntry("bank", "me", "secret-pass");
		TestSupport.session(tag).setJammingProtection(true);
		TestSupport.session(tag).writeJammingProfile(new byte[]{2, 5, 31, 31}); // positions 2 and 5, as the settings write them

		read("bank");
		String shown = text(fragment("readNumericIdDialog").getView(), R.id.TV_PasswordRecord);
		// The shown password equals JammingGenerator.jam of the stored one; removing index 4 and
		// then index 1 gives back the original, the order keeping the first removal from shifting
		// the second.
		assertEquals(new JammingGenerator(TestSupport.session(tag)).jam("secret-pass"), shown);
		assertEquals("secret-pass", new StringBuilder(shown).deleteCharAt(4).deleteCharAt(1).toString());

		JammingGenerator jamming = new JammingGenerator(TestSupport.session(tag));   // long pass phrases too
		String first = jamming.jam("the quick brown fox jumps over the lazy dog");
		String second = jamming.jam("passphrase: pepper and thyme, 2020");
		// The characters inserted at indexes 1 and 4 differ between the two phrases, so they are
		// not a fixed pair.
		assertNotEquals("" + first.charAt(1) + first.charAt(4), "" + second.charAt(1) + second.charAt(4));
	}

	@Test
	public void opensLabelListAndSettingsForTheCurrentTag() throws Exception {
		MainActivity activity = start(7);
		addEntry("bank", "me", "secret");
		click(R.id.labelListButton);
		// The label list is started with the current tag in its "tag" extra, and it lists the
		// saved label.
		assertArrayEquals(uid, ((Tag) shadowOf(activity).peekNextStartedActivity().getParcelableExtra("tag")).getId());
		assertTrue(TestSupport.texts(TestSupport.next(activity).get().getWindow().getDecorView()).contains("bank"));

		click(R.id.settingsButton);
		ActivityController<Activity> settings = TestSupport.next(activity);
		assertEquals(PreferencesActivity.class, settings.get().getClass());
		// Settings show the tag name only once the tag is presented to them.
		TestSupport.present(settings, tag);
		assertTrue(TestSupport.texts(settings.get().getWindow().getDecorView()).contains("Tag name : NFC TAG"));
	}

	@Test
	public void aLoginOverItsLimitKeepsSaveDisabledWhenTheLabelIsTypedLast() throws Exception {
		start(8);
		// The label is typed after the over-long login and the password; save must stay disabled
		// in this order of typing too.
		AddLabelDialog dialog = fillEntry("", "someone.else@example.org1", "Pa55word-Pa55word-20");
		dialog.getLabelEdit().setText("mail.example.org");
		assertFalse(dialog.getView().findViewById(R.id.BTN_EnregistrerIdentite).isEnabled());
	}

	@Test
	public void theEntryDialogRecreatedWithTheScreenIsClosed() throws Exception {
		start(9);
		click(R.id.addLabelButton);
		// After recreation the entry dialog is gone, and a new add still saves.
		main.recreate();
		ShadowLooper.idleMainLooper();
		assertNull(fragment("addNumericIDDialog"));
		addEntry("bank", "me", "secret");
		assertEquals(string(R.string.toast_ma_ok1), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theCardFormRecreatedWithTheScreenStillSavesTheCard() throws Exception {
		start(10);
		click(R.id.addCardButton);
		// The card form shown before recreation can still be filled and saved afterwards.
		main.recreate();
		ShadowLooper.idleMainLooper();
		saveCard("visa");
		assertTrue(hasLabel("visa"));
	}

	@Test
	public void theShownCardIsShownAgainWhenTheScreenIsRecreated() throws Exception {
		start(11);
		addCard("visa");
		read("visa");
		authenticate();
		// After recreation the card dialog shown after authentication is back with the card
		// number.
		main.recreate();
		ShadowLooper.idleMainLooper();
		CardForm shown = (CardForm) fragment("CreditCardDisplayDialog").getView().findViewById(R.id.card_form);
		assertEquals("4111111111111111", shown.getCardNumber());
	}
}
