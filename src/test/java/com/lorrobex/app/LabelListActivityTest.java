/*
 * Exercises LabelListActivity, the per-tag list of stored entries, against simulated paired tags.
 * Helpers write entries straight through a PasswordStore session and insert the matching Label
 * into LabelDao, so tag and index agree before the screen opens. Tests then drive the list by item
 * clicks, swipe menus and the multi-select action mode, and present the tag to let each pending
 * operation run. Assertions read the tag back through new sessions, its raw simulated bytes, the
 * label index and the visible rows; tasks run inline and no admin session carries over between
 * tests.
 */
package com.lorrobex.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.Tag;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.braintreepayments.cardform.view.CardForm;
import com.freemindtronic.evitagnfc.R;
import com.lorrobex.TestSupport;
import com.lorrobex.app.labeltasks.PasteLabelTask;
import com.lorrobex.database.LabelDao;
import com.lorrobex.database.PairingKey;
import com.lorrobex.database.PairingKeyDao;
import com.lorrobex.label.Label;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.nfc.NfcCommands;
import com.lorrobex.security.AuthManager;
import com.lorrobex.security.cipher.AesCipher;
import com.lorrobex.security.cipher.AesKeySize;
import com.lorrobex.stubs.SimulatedTag;
import com.lorrobex.tag.PasswordStore;
import com.lorrobex.tag.TagMemoryArea;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LabelListActivityTest {

	/**
	 * Pairing key shared by every tag in this class; writeV1Entry also uses it as the AES key.
	 */
	private static final String KEY = "pairing key";
	/**
	 * Label index returned by TestSupport.updatedLabels in setUp; helpers insert into it and tests
	 * count or read it by the tag's hex pid.
	 */
	private LabelDao labels;
	private Tag tag;

	@Before
	public void setUp() throws Exception {
		TestSupport.runTasksInline();
		AuthManager.getInstance().forceLogout();
		labels = TestSupport.updatedLabels();
		// Each test starts with the same uid paired with KEY; tests that need a second tag pair
		// another uid with the same key.
		tag = TestSupport.pairedTag(TestSupport.uid(61), KEY);
	}

	/** A password entry written as WriteTagTask writes it. */
	private void writePass(Tag t, int pos, String label) throws Exception {
		// A new session per call; writePassword must succeed, then the entry is read back and
		// addNumericId run, so the tag's count of used entries grows with each write as it would
		// through the app.
		PasswordStore s = TestSupport.session(t);
		assertTrue(s.writePassword(pos, label, label + "@mail", "pw-" + label));
		s.readNumericId(pos);
		s.addNumericId();
		// The index row uses the hex of the tag uid as pid, the slot position, encryption V2 and
		// type PASS, matching what was just written to the tag.
		labels.insertLabel(new Label(PairingKey.toHex(t.getId()), pos, label, "V2", "PASS"));
	}

	/** A card entry written as WriteCreditCardTask writes it. */
	private void writeCard(Tag t, int pos, String label) throws Exception {
		// Same steps for a card: number 4111111111111111, holder J DOE, expiry fields "12" and
		// "30", CVV 123 and no extra fields; the index row is typed CARD.
		PasswordStore s = TestSupport.session(t);
		assertTrue(s.writeCreditCard(pos, label, "J DOE", "4111111111111111", "12", "30", "123", new String[]{}));
		s.readNumericId(pos);
		s.addNumericId();
		labels.insertLabel(new Label(PairingKey.toHex(t.getId()), pos, label, "V2", "CARD"));
	}

	/** Opens the list as the main screen does. */
	private static ActivityController<LabelListActivity> open(Tag t) {
		// The tag goes in the "tag" extra, the same extra MainActivity sets when it starts the
		// list; idling the looper lets work posted during setup run before the test reads the
		// list.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LabelListActivity.class).putExtra("tag", t);
		ActivityController<LabelListActivity> c = Robolectric.buildActivity(LabelListActivity.class, intent).setup();
		ShadowLooper.idleMainLooper();
		return c;
	}

	/**
	 * Collects the contactLabel text of each child view currently laid out; when the list is not
	 * visible, the result is empty.
	 */
	private static List<String> rows(LabelListActivity a) {
		List<String> shown = new ArrayList<>();
		ListView list = a.getListView();
		if (list.getVisibility() == View.VISIBLE)
			for (int i = 0; i < list.getChildCount(); i++)
				shown.add(((TextView) list.getChildAt(i).findViewById(R.id.contactLabel)).getText().toString());
		return shown;
	}

	/** A left swipe on a row, then a tap on its menu item (0 edit, 1 copy, 2 delete). */
	private static void swipe(LabelListActivity a, int position, int item) {
		// Opens the swipe menu of the row at position and taps the given menu item; idling the
		// looper lets the dialog or task it starts appear before the caller looks for it.
		SwipeMenuListView list = (SwipeMenuListView) a.getListView();
		list.openMenu(position);
		list.clickMenuItem(item);
		ShadowLooper.idleMainLooper();
	}

	/** Rows selected in the action mode, then one of its items. */
	private static void action(LabelListActivity a, int id, int... positions) {
		// Checking rows starts the action mode holding the edit, copy and delete items; the looper
		// is idled so the mode's views exist before the item is clicked by id.
		for (int p : positions)
			a.getListView().setItemChecked(p, true);
		ShadowLooper.idleMainLooper();
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static View dialogView(LabelListActivity a, String tag) {
		// Returns the content view of the dialog fragment shown under the given tag name.
		return ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getView();
	}

	/** An entry of the first version ("old", "me", "secret": the pairing key alone encrypts it) in the first slot. */
	private void writeV1Entry() throws Exception {
		PasswordStore s = TestSupport.session(tag);
		// Fields are joined by '?' and padded with '?' to 64 characters before encryption;
		// "old?me?secret" has 13 characters, so 51 question marks are added.
		String entry = "old?me?secret";
		while (entry.length() < 64) entry += "?";
		// The slot address comes from OFFSET_NUMERICID, the first entry slot; its word count is
		// authenticated with the pairing key before the raw block write.
		byte[] slot = TagMemoryArea.toBytes(TagMemoryArea.OFFSET_NUMERICID.getPositionBlock());
		s.authenticate(TagMemoryArea.readWordCount(slot), KEY);
		NfcCommands.writeBlocks(tag, slot, new AesCipher(AesKeySize.AES256, KEY).encryptText(entry), (DataDevice) RuntimeEnvironment.getApplication());
		// No Label row is inserted here, so the list must read this entry from the tag itself.
		s.addNumericId();
	}

	@Test
	public void pastingOntoATagWhosePairingIsNotStoredWritesNothing() throws Exception {
		writePass(tag, 0, "mail");
		ActivityController<LabelListActivity> c = open(tag);
		// Copies the one entry and presents the tag so the copy is read; the pairing is then
		// removed before a paste is run directly as PasteLabelTask.
		action(c.get(), R.id.copy, 0);
		TestSupport.present(c, tag);
		new PairingKeyDao(RuntimeEnvironment.getApplication()).deletePairingKey(PairingKey.toHex(tag.getId()));
		new PasteLabelTask(c.get()).execute();
		ShadowLooper.idleMainLooper();
		// The paste must fail with toast_lla_EvitagErr, leave the entry count byte at offset 208
		// at 1 and the index at one row, and leave no progress dialog.
		assertEquals(c.get().getString(R.string.toast_lla_EvitagErr), ShadowToast.getTextOfLatestToast());
		assertEquals(1, SimulatedTag.readBytes(tag.getId(), 208, 1)[0]);
		assertEquals(1, labels.countLabels(PairingKey.toHex(tag.getId())));
		assertNull(c.get().getProgressDialog());
	}

	@Test
	@Config(shadows = TestSupport.MissedWriteNfcV.class)
	public void aMigrationWhoseWriteFailsLeavesTheEntryV1() throws Exception {
		writeV1Entry();
		ActivityController<LabelListActivity> c = open(tag);
		// The migrate button of the single V1 row opens a confirmation; its positive button arms
		// the migration, which runs at the next presentation.
		c.get().getListView().getChildAt(0).findViewById(R.id.encAlertButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Set after confirming and before presenting, so the MissedWriteNfcV shadow drops the
		// migration's write to the first slot.
		TestSupport.MissedWriteNfcV.missedBlock = TagMemoryArea.OFFSET_NUMERICID.getPositionBlock();
		TestSupport.present(c, tag);
		assertEquals(c.get().getString(R.string.toast_lla_migrateErr), ShadowToast.getTextOfLatestToast());
		// The failed write must leave both the index row at V1 and the migrate button visible.
		assertEquals("V1", labels.getLabelsByPid(PairingKey.toHex(tag.getId())).get(0).getEncryptionType());
		assertEquals(View.VISIBLE, c.get().getListView().getChildAt(0).findViewById(R.id.encAlertButton).getVisibility());
	}

	@Test
	public void presentingTheTagListsItsLabelsSortedWithTypeIcons() throws Exception {
		writePass(tag, 0, "mail");
		writeCard(tag, 1, "Bank");
		writePass(tag, 2, "alpha");
		labels.deleteLabelsByPid(PairingKey.toHex(tag.getId())); // a phone that has no index yet: read from the tag
		ActivityController<LabelListActivity> c = open(tag);
		// Presenting the tag rebuilds the list from the tag, sorted without regard to case: alpha,
		// Bank, mail. Row 1 is the card with the credit card icon, row 2 a password with the
		// password icon.
		TestSupport.present(c, tag);
		assertEquals(Arrays.asList("alpha", "Bank", "mail"), rows(c.get()));
		ImageView icon = c.get().getListView().getChildAt(1).findViewById(R.id.imageViewType);
		assertEquals(R.drawable.ic_credit_card_grey600_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
		icon = c.get().getListView().getChildAt(2).findViewById(R.id.imageViewType);
		assertEquals(R.drawable.password_grey_48, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// A paired tag with no entries shows the empty layout and an empty adapter, with no
		// presentation needed.
		ActivityController<LabelListActivity> empty = open(TestSupport.pairedTag(TestSupport.uid(62), KEY));
		assertEquals(View.VISIBLE, empty.get().getEmptyLayout().getVisibility());
		assertEquals(0, empty.get().getListView().getCount());
	}

	@Test
	public void tappingALabelThenPresentingTheTagShowsItsDetails() throws Exception {
		writePass(tag, 0, "mail");
		writeCard(tag, 1, "bank");
		ActivityController<LabelListActivity> c = open(tag);
		ListView list = c.get().getListView();
		// Rows are sorted, so row 1 is mail and row 0 is bank, the card; the entry is shown only
		// once the tag is presented.
		list.performItemClick(list.getChildAt(1), 1, 1);
		TestSupport.present(c, tag);
		List<String> seen = TestSupport.texts(dialogView(c.get(), "readNumericIdDialog"));
		assertTrue(seen.toString(), seen.containsAll(Arrays.asList("mail", "mail@mail", "pw-mail")));

		// a card is shown only after the admin password, confirmed by presenting the tag
		list.performItemClick(list.getChildAt(0), 0, 0);
		TestSupport.present(c, tag);
		// For the card the first presentation asks for the admin password instead of showing it;
		// typing 2017 and presenting again opens the card dialog.
		assertNull(c.get().getFragmentManager().findFragmentByTag("CreditCardDisplayDialog"));
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.d_auth_entryPassword)).setText("2017");
		TestSupport.present(c, tag);
		seen = TestSupport.texts(dialogView(c.get(), "CreditCardDisplayDialog"));
		assertTrue(seen.toString(), seen.contains("J DOE"));
	}

	@Test
	public void editRewritesAPasswordEntryAndACardEntry() throws Exception {
		writePass(tag, 0, "mail");
		writeCard(tag, 1, "bank");
		ActivityController<LabelListActivity> c = open(tag);
		// Row 1 is the password entry mail, so the edit item opens the password form; the new
		// values reach slot 0 when the tag is presented.
		swipe(c.get(), 1, 0);
		View form = dialogView(c.get(), "addNumericIdDialog");
		((EditText) form.findViewById(R.id.labelEdit)).setText("webmail");
		((EditText) form.findViewById(R.id.loginEdit)).setText("me");
		((EditText) form.findViewById(R.id.passEdit)).setText("secret");
		form.findViewById(R.id.BTN_EnregistrerIdentite).performClick();
		TestSupport.present(c, tag);
		Map<String, String> entry = TestSupport.session(tag).readNumericId(0);
		assertEquals(Arrays.asList("webmail", "me", "secret"), Arrays.asList(entry.get("label"), entry.get("id"), entry.get("password")));

		// Row 0 is now the card bank, edited through the action mode's edit item; its values are
		// written back to slot 1.
		action(c.get(), R.id.edit, 0);
		CardForm card = dialogView(c.get(), "CreditCardCreateDialog").findViewById(R.id.card_form);
		card.getLabelEditText().setText("visa-x");
		card.getIdentifierEditText().setText("A SMITH");
		card.getCardEditText().setText("4012888888881881");
		card.getExpirationDateEditText().setText("0931");
		card.getCvvEditText().setText("456");
		card.getLabelEditText().setText("visa");   // corrected once the form is valid
		dialogView(c.get(), "CreditCardCreateDialog").findViewById(R.id.BTN_SaveCreditCard).performClick();
		TestSupport.present(c, tag);
		entry = TestSupport.session(tag).readNumericId(1);
		// The expiry typed as 0931 is stored split into month 09 and year 31.
		assertEquals(Arrays.asList("visa", "A SMITH", "4012888888881881", "09", "31", "456"), Arrays.asList(entry.get("label"),
				entry.get("identifier"), entry.get("number"), entry.get("expMonth"), entry.get("expYear"), entry.get("cvv")));
		// The list shows the new labels sorted: visa before webmail.
		assertEquals(Arrays.asList("visa", "webmail"), rows(c.get()));
	}

	@Test
	public void copyThenPasteOnASecondTagWritesThemAtFreePositions() throws Exception {
		writePass(tag, 0, "mail");
		writeCard(tag, 1, "bank");
		writePass(tag, 2, "shop");
		Tag second = TestSupport.pairedTag(TestSupport.uid(63), KEY);
		writePass(second, 0, "forum");
		writePass(second, 1, "mail");
		ActivityController<LabelListActivity> c = open(tag);
		// Sorted rows of the first tag are bank, mail, shop, so positions 0 and 2 copy bank and
		// shop; presenting the first tag reads them, presenting the second pastes them.
		action(c.get(), R.id.copy, 0, 2);
		TestSupport.present(c, tag);
		TestSupport.present(c, second);
		// The second tag already uses slots 0 and 1 (forum, mail), so the paste fills the next
		// free slots: bank in 2 with its card number, shop in 3.
		assertEquals("bank", TestSupport.session(second).readNumericId(2).get("label"));
		assertEquals("4111111111111111", TestSupport.session(second).readNumericId(2).get("number"));
		assertEquals("shop", TestSupport.session(second).readNumericId(3).get("label"));
		// A further presentation of the second tag refreshes the list to its four labels.
		TestSupport.present(c, second);
		assertEquals(Arrays.asList("bank", "forum", "mail", "shop"), rows(c.get()));

		TestSupport.present(c, tag);
		// Back on the first tag, row 1 is mail; pasting it to the second tag, which already holds
		// a mail label, fails, and the failure dialog lists the label followed by a tab.
		swipe(c.get(), 1, 1);
		TestSupport.present(c, tag);
		TestSupport.present(c, second);
		Dialog failed = ShadowDialog.getLatestDialog();
		assertEquals("mail\t", ((TextView) failed.findViewById(R.id.textview_copypast_list)).getText().toString());
	}

	@Test
	public void deleteClearsEntriesOnTheTagAndFromTheList() throws Exception {
		writePass(tag, 0, "mail");
		writeCard(tag, 1, "bank");
		writePass(tag, 2, "shop");
		writePass(tag, 3, "forum");
		ActivityController<LabelListActivity> c = open(tag);
		// Sorted rows are bank, forum, mail, shop, so row 2 is mail in slot 0; its first four
		// bytes at 640 become zero, and the later checks read slot n at byte 640 + 64 n.
		swipe(c.get(), 2, 2);
		TestSupport.present(c, tag);
		assertArrayEquals(new byte[4], SimulatedTag.readBytes(tag.getId(), 640, 4));
		assertEquals(Arrays.asList("bank", "forum", "shop"), rows(c.get()));

		// Remaining rows are bank, forum, shop: positions 0 and 2 delete bank in slot 1 and shop
		// in slot 2, leaving forum alone, one used entry and one index row.
		action(c.get(), R.id.delete, 0, 2);
		TestSupport.present(c, tag);
		assertArrayEquals(new byte[4], SimulatedTag.readBytes(tag.getId(), 640 + 64, 4));
		assertArrayEquals(new byte[4], SimulatedTag.readBytes(tag.getId(), 640 + 128, 4));
		assertEquals(Arrays.asList("forum"), rows(c.get()));
		assertEquals(1, TestSupport.session(tag).getNumericIdUsed(true));
		assertEquals(1, labels.countLabels(PairingKey.toHex(tag.getId())));
	}

	@Test
	public void aV1EntryShowsTheMigrateButtonAndMigratingRewritesItAsV2() throws Exception {
		writeV1Entry();
		ActivityController<LabelListActivity> c = open(tag);
		View migrate = c.get().getListView().getChildAt(0).findViewById(R.id.encAlertButton);
		// Opening the list without presenting the tag already shows the V1 row with its migrate
		// button.
		assertEquals(View.VISIBLE, migrate.getVisibility());
		migrate.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming and presenting rewrites slot 0 as V2 with the same label, login and password;
		// the index row turns V2 and the button becomes INVISIBLE.
		ShadowLooper.idleMainLooper();
		TestSupport.present(c, tag);
		Map<String, String> read = TestSupport.session(tag).readNumericId(0);
		assertEquals(Arrays.asList("V2", "old", "me", "secret"), Arrays.asList(read.get("encryption"), read.get("label"), read.get("id"), read.get("password")));
		assertEquals("V2", labels.getLabelsByPid(PairingKey.toHex(tag.getId())).get(0).getEncryptionType());
		assertEquals(View.INVISIBLE, c.get().getListView().getChildAt(0).findViewById(R.id.encAlertButton).getVisibility());
	}

	@Test
	public void theSyncButtonWithNoTagPresentedShowsItsMessage() {
		// Built with no intent extra, the activity has no tag; the sync button's message is looked
		// for among the window's texts.
		LabelListActivity a = Robolectric.buildActivity(LabelListActivity.class).setup().get();
		a.findViewById(R.id.syncButton).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(TestSupport.texts(a.getWindow().getDecorView()).contains(a.getString(R.string.toast_ma_err5)));
	}

	@Test
	public void aCardEditTheTagCannotTakeKeepsTheListedLabel() throws Exception {
		writeCard(tag, 0, "bank");
		ActivityController<LabelListActivity> c = open(tag);
		swipe(c.get(), 0, 0);
		CardForm card = dialogView(c.get(), "CreditCardCreateDialog").findViewById(R.id.card_form);
		// The form is filled so it validates, with the label typed last; the trailing comment says
		// the entry is then too long, so saving and presenting must leave bank on both the tag and
		// the index.
		card.getIdentifierEditText().setText("ALEXANDRA B SMITH-JONES");
		card.getCardEditText().setText("4012888888881881");
		card.getExpirationDateEditText().setText("0931");
		card.getCvvEditText().setText("456");
		card.getLabelEditText().setText("visa-business-01");   // 62 characters: more than an entry holds
		dialogView(c.get(), "CreditCardCreateDialog").findViewById(R.id.BTN_SaveCreditCard).performClick();
		TestSupport.present(c, tag);
		assertEquals("bank", TestSupport.session(tag).readNumericId(0).get("label"));
		assertEquals("bank", labels.getLabelsByPid(PairingKey.toHex(tag.getId())).get(0).getLabel());
	}
}
