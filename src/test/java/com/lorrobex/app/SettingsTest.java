/*
 * Exercises the tag settings screen, where most actions are only armed by a click or dialog and
 * carried out when the simulated tag is presented again. Results are then checked by reading the
 * tag back through TestSupport.session, SimulatedTag bytes and the label and pairing DAOs. open
 * hands the tag to the DataDevice application, builds the screen, finds the preference fragment
 * and presents the tag once so its settings load. The helpers click preferences, fill dialog
 * fields and confirm them, and every test calls open before using them. setUp forces a logout and
 * pairs a fresh tag with admin PIN "1234" for each test.
 */
package com.lorrobex.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.Tag;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.TestSupport;
import com.lorrobex.database.LabelDao;
import com.lorrobex.database.PairingKey;
import com.lorrobex.database.PairingKeyDao;
import com.lorrobex.label.Label;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.security.AuthManager;
import com.lorrobex.security.cipher.AesCipher;
import com.lorrobex.security.cipher.AesKeySize;
import com.lorrobex.stubs.SimulatedTag;
import com.lorrobex.tag.PasswordStore;
import com.lorrobex.utilities.CustomPreferencesManager;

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
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings screen: every action armed on screen, then carried out when the tag is presented. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Cast to DataDevice so open can hand it the tag through setTag.
	 */
	private final DataDevice app = (DataDevice) RuntimeEnvironment.getApplication();
	private final byte[] uid = TestSupport.uid(7);
	private Tag tag;
	/**
	 * Set by open; present, pref and click all read it, so nothing works before open has run.
	 */
	private ActivityController<PreferencesActivity> screen;
	private CustomPreferencesManager fragment;

	@Before
	public void setUp() throws Exception {
		TestSupport.runTasksInline();
		AuthManager.getInstance().forceLogout();
		tag = TestSupport.pairedTag(uid, "settings key");
		TestSupport.session(tag).setPassword(PasswordStore.Role.ADMIN, "1234"); // the protections need a PIN other than "2017"
	}

	/** Opens the settings as the main screen does, then presents the tag: the screen loads its settings. */
	private void open() {
		// The tag is set on the application before the activity is built, so the screen finds it
		// when it is created.
		app.setTag(tag);
		screen = Robolectric.buildActivity(PreferencesActivity.class, new Intent(app, PreferencesActivity.class)).setup();
		// The preference fragment is looked up by its container ID; pref and click go through it.
		fragment = (CustomPreferencesManager) screen.get().getFragmentManager().findFragmentById(R.id.prefFragment);
		present();
	}

	private void present() {
		TestSupport.present(screen, tag);
	}

	private Preference pref(String key) {
		return fragment.findPreference(key);
	}

	private void click(String key) {
		// A preference click needs its owning screen, so the fragment's preference screen is
		// passed.
		pref(key).performClick(fragment.getPreferenceScreen());
	}

	private void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private void confirm(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the button posted, such as opening the next dialog,
		// before the test goes on.
		ShadowLooper.idleMainLooper();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private String string(int id) {
		return app.getString(id);
	}

	private void writeEntry(String label) throws Exception {
		Map<String, Object> entry = new HashMap<>();
		entry.put("type", "PASS");
		entry.put("label", label);
		entry.put("id", "me");
		entry.put("password", "secret");
		assertTrue(TestSupport.session(tag).writeEntries(new ArrayList<>(Arrays.asList(entry))));
		// The entry is written on the tag at position 0 and a matching label row is inserted for
		// the same UID, so the tag and the label table both hold it.
		TestSupport.updatedLabels().insertLabel(new Label(PairingKey.toHex(uid), 0, label, "V2", "PASS"));
	}

	@Test
	@Config(shadows = TestSupport.MissedWriteNfcV.class)
	public void aPinChangeFailingPartwayKeepsTheOldPinForEveryEntry() throws Exception {
		PasswordStore session = TestSupport.session(tag);
		// Two entries are written at successive numeric IDs, each followed by addNumericId so the
		// next goes to a new slot.
		for (String label : new String[]{"mail", "bank"}) {
			assertTrue(session.writePassword(session.getNumericIdUsed(true), label, "me", "secret"));
			session.addNumericId();
		}
		open();
		// Each pass arms a new PIN change, then has the simulated chip miss one block write while
		// the tag is presented; the admin PIN and both entries must still read back with their old
		// values.
		for (int missed : new int[]{160 + 16, 128 / 4}) { // the first block of the second entry, then of the admin PIN
			pinDialog("1234", "5678", "5678");
			// missedBlock is static on the shadow, so it is set before present to make that one
			// write fail.
			TestSupport.MissedWriteNfcV.missedBlock = missed;
			present();
			assertEquals(string(R.string.error_set_password), toast());
			assertEquals("1234", TestSupport.session(tag).readPassword(PasswordStore.Role.ADMIN));
			ArrayList<Map<String, Object>> entries = TestSupport.session(tag).readAllEntries();
			assertEquals(Arrays.asList("mail", "bank"), Arrays.asList(entries.get(0).get("label"), entries.get(1).get("label")));
			assertEquals(Arrays.asList("secret", "secret"), Arrays.asList(entries.get(0).get("password"), entries.get(1).get("password")));
		}
	}

	@Test
	public void loadsTheTagSettings() throws Exception {
		// Protection is switched on directly on the tag before the screen opens, so the checked
		// box must come from what the screen reads off the tag.
		TestSupport.session(tag).setBruteForceProtection(true);
		open();
		assertTrue(((CheckBoxPreference) pref("generalPref_setAuthenticationOn")).isChecked());
		assertFalse(((CheckBoxPreference) pref("generalPref_jamming")).isChecked());
		assertTrue(pref("tagPref_format").isEnabled());
		assertEquals(string(R.string.pref_title_name) + " : NFC TAG", pref("tagPref_eviname").getTitle());
	}

	@Test
	public void theDefaultPinLocksTheProtections() throws Exception {
		// With the admin PIN at "2017", the jamming and format preferences must load disabled.
		TestSupport.session(tag).setPassword(PasswordStore.Role.ADMIN, "2017");
		open();
		assertFalse(pref("generalPref_jamming").isEnabled());
		assertFalse(pref("tagPref_format").isEnabled());
	}

	private void rename(String name) {
		// Opens the name dialog, types the name, confirms and presents the tag, so each call ends
		// with the tag written or left as it was.
		click("tagPref_eviname");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		type(dialog, R.id.et_new_evitagname, name);
		confirm(dialog);
		present();
	}

	@Test
	public void renamesTheTag() throws Exception {
		open();
		// The 14-character name is not written and the tag keeps its default name, while the
		// 6-character "Office" below is stored and shown in the title.
		rename("FourteenChars!");
		assertEquals("NFC TAG", TestSupport.session(tag).getTagName());
		rename("Office");
		assertEquals("Office", TestSupport.session(tag).getTagName());
		assertEquals(string(R.string.pref_title_name) + " : Office", pref("tagPref_eviname").getTitle());
	}

	private Dialog pinDialog(String old, String pin, String confirm) {
		// Setting the PIN first shows an alert that is confirmed here; the dialog fetched after it
		// is the PIN dialog itself.
		click("generalPref_setPin");
		confirm((AlertDialog) ShadowDialog.getLatestDialog());
		Dialog dialog = ShadowDialog.getLatestDialog();
		type(dialog, R.id.pinAdminOld, old);
		type(dialog, R.id.pinAdminChange, pin);
		type(dialog, R.id.pinAdminChangeConfirm, confirm);
		dialog.findViewById(R.id.BTN_ValiderChangePINAdmin).performClick();
		// Returned so a caller can dismiss it, as the wrong-old-PIN case does before presenting
		// the tag.
		return dialog;
	}

	@Test
	public void changesTheAdminPin() throws Exception {
		writeEntry("mail");
		open();
		// A mismatched confirmation is refused at once with a toast, without presenting the tag.
		pinDialog("1234", "5678", "5679");
		assertEquals(string(R.string.common_error_different_passwords), toast());
		// A wrong old PIN is only detected once the tag is presented, and the admin PIN stays
		// "1234".
		pinDialog("0000", "5678", "5678").dismiss();
		present();
		assertEquals(string(R.string.set_password_no_match), toast());
		assertEquals("1234", TestSupport.session(tag).readPassword(PasswordStore.Role.ADMIN));

		// With the right old PIN the change is written, and the existing entry still reads back
		// with its label and password.
		pinDialog("1234", "5678", "5678");
		present();
		assertEquals(string(R.string.set_password_success), toast());
		assertEquals("5678", TestSupport.session(tag).readPassword(PasswordStore.Role.ADMIN));
		Map<String, Object> entry = TestSupport.session(tag).readAllEntries().get(0);
		assertEquals("mail", entry.get("label"));
		assertEquals("secret", entry.get("password"));
	}

	@Test
	public void formatsTheTag() throws Exception {
		writeEntry("mail");
		// Jamming is switched on first, so the later check that protections are off shows the
		// format cleared them.
		TestSupport.session(tag).setJammingProtection(true);
		open();
		click("tagPref_format");
		present();
		assertEquals(0, SimulatedTag.readBytes(uid, 208, 1)[0]);
		// The expected block is computed with the same AES-128 cipher and pairing key, so the
		// comparison shows the PIN was reset to "2017" without reading the raw bytes by hand.
		assertArrayEquals(new AesCipher(AesKeySize.AES128, "settings key", true).encryptText("2017"),
				SimulatedTag.readBytes(uid, 128, 16));
		assertEquals(0, SimulatedTag.readBytes(uid, 223, 1)[0]); // protections off
		assertFalse(new PairingKeyDao(app).exists(PairingKey.toHex(uid)));
		assertEquals(0, new LabelDao(app).countLabels(PairingKey.toHex(uid)));
		assertEquals(string(R.string.tag_format), toast());
		assertEquals(1, ShadowToast.shownToastCount()); // not the clear and delete messages as well
	}

	@Test
	public void clearsTheLabelsThenForgetsTheTag() throws Exception {
		writeEntry("mail");
		open();
		// Clearing labels empties the tag and the label table but keeps the pairing; only the
		// later remove click forgets the tag.
		click("tagPref_clearLabels");
		present();
		assertEquals(0, SimulatedTag.readBytes(uid, 208, 1)[0]);
		assertEquals(0, new LabelDao(app).countLabels(PairingKey.toHex(uid)));
		assertTrue(new PairingKeyDao(app).exists(PairingKey.toHex(uid)));

		click("tagPref_remove");
		present();
		assertFalse(new PairingKeyDao(app).exists(PairingKey.toHex(uid)));
	}

	@Test
	public void jammingOnWithPositionsThenOff() throws Exception {
		open();
		// The positions dialog only appears once the tag is presented, so it is fetched after
		// present.
		click("generalPref_jamming");
		present();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Counts 0 and 5 are refused with a toast; 2 is accepted and builds one field per position
		// plus a save button.
		for (String count : new String[]{"0", "5", "2"}) {
			type(dialog, R.id.ET_NbJammingPosition, count);
			dialog.findViewById(R.id.BTN_ValiderJammingPos).performClick();
			if (!count.equals("2")) assertEquals(string(R.string.error_jamming_positions), toast());
		}
		ViewGroup fields = (ViewGroup) dialog.findViewById(R.id.layoutJammingPositions);
		assertEquals(3, fields.getChildCount()); // two positions and the save button
		((EditText) fields.getChildAt(0)).setText("3");
		((EditText) fields.getChildAt(1)).setText("7");
		fields.getChildAt(2).performClick();
		present();
		// The two positions fill the first bytes of the profile, and the two unused slots read 31.
		assertArrayEquals(new byte[]{3, 7, 31, 31}, TestSupport.session(tag).getJammingProfile());
		assertTrue(TestSupport.session(tag).isJammingOn(TestSupport.session(tag).readPreferences()));
		assertTrue(((CheckBoxPreference) pref("generalPref_jamming")).isChecked());

		// A second click with the tag presented turns jamming off and unchecks the preference.
		click("generalPref_jamming");
		present();
		assertFalse(TestSupport.session(tag).isJammingOn(TestSupport.session(tag).readPreferences()));
		assertFalse(((CheckBoxPreference) pref("generalPref_jamming")).isChecked());
	}

	@Test
	public void bruteForceProtectionOnThenOffWithTheAdminPassword() throws Exception {
		open();
		click("generalPref_setAuthenticationOn");
		present();
		assertTrue(TestSupport.session(tag).isBruteForceOn(TestSupport.session(tag).readPreferences()));

		// Turning protection off takes two presentations: the protection stays on after the first,
		// and only once the admin PIN "1234" is typed does the second one clear it and uncheck the
		// box.
		click("generalPref_setAuthenticationOn");
		present(); // asks for the admin password
		Dialog auth = ShadowDialog.getLatestDialog();
		assertTrue(auth.isShowing());
		assertTrue(TestSupport.session(tag).isBruteForceOn(TestSupport.session(tag).readPreferences()));
		type(auth, R.id.d_auth_entryPassword, "1234");
		present();
		assertFalse(TestSupport.session(tag).isBruteForceOn(TestSupport.session(tag).readPreferences()));
		assertFalse(((CheckBoxPreference) pref("generalPref_setAuthenticationOn")).isChecked());
	}

	@Test
	public void informationDialogShowsTheTag() throws Exception {
		writeEntry("mail");
		open();
		click("generalPref_info");
		present();
		// The dialog's texts are collected from its decor view; the used count reads 1 / 100 after
		// the single written entry.
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(TestSupport.texts(dialog).containsAll(Arrays.asList(
				string(R.string.pref_title_name) + " : NFC TAG",
				string(R.string.pref_password_used) + " : 1 / 100",
				string(R.string.pref_tag_uid) + " : " + PairingKey.toHex(uid))));
	}

	@Test
	public void displayTimeIsOneToThirtySeconds() throws Exception {
		open();
		Preference timer = pref("tagPref_displayIDNSecondes");
		// The change listener is called directly: 0 and 31 are each refused with their own error
		// toast, and 30 is accepted.
		assertFalse(timer.getOnPreferenceChangeListener().onPreferenceChange(timer, "0"));
		assertEquals(string(R.string.error_set_timer2), toast());
		assertFalse(timer.getOnPreferenceChangeListener().onPreferenceChange(timer, "31"));
		assertEquals(string(R.string.error_set_timer1), toast());
		assertTrue(timer.getOnPreferenceChangeListener().onPreferenceChange(timer, "30"));
	}
}
