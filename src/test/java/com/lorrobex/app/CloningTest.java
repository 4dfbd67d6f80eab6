/*
 * Drives the tag-cloning screen under Robolectric. Each test pairs two simulated tags and fills
 * the first through a PasswordStore session. It then opens the cloning screen from the first tag's
 * settings, presents the first tag to copy and the second to paste. Background tasks run inline
 * and the login is forced out before each test, so each presentation finishes before the
 * assertions and starts unauthenticated. Results are checked on the second tag's store, its raw
 * simulated memory and the label index kept by LabelDao.
 */
package com.lorrobex.app;

import android.app.Activity;
import android.content.Intent;
import android.nfc.Tag;
import android.widget.TextView;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.TestSupport;
import com.lorrobex.database.LabelDao;
import com.lorrobex.database.PairingKey;
import com.lorrobex.label.Label;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.nfc.NfcCommands;
import com.lorrobex.security.AuthManager;
import com.lorrobex.stubs.SimulatedTag;
import com.lorrobex.tag.PasswordStore;
import com.lorrobex.tag.TagMemoryArea;
import com.lorrobex.utilities.CustomPreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Cloning: copy a first tag from the settings, then paste it to a second paired tag. */
@RunWith(RobolectricTestRunner.class)
public class CloningTest {

	/**
	 * The Robolectric application, cast to DataDevice because NfcCommands.write and LabelDao take
	 * it as their context.
	 */
	private final DataDevice app = (DataDevice) RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Running tasks inline lets each presentation complete synchronously, and the forced
		// logout keeps an admin session from an earlier test from skipping a password step; all of
		// this happens before any tag is paired.
		TestSupport.runTasksInline();
		AuthManager.getInstance().forceLogout();
		TestSupport.updatedLabels();
	}

	/**
	 * Builds one password entry in the map form writeEntries takes: type PASS, the given label and
	 * password, and the login fixed to "me".
	 */
	private static Map<String, Object> entry(String label, String password) {
		Map<String, Object> entry = new HashMap<>();
		entry.put("type", "PASS");
		entry.put("label", label);
		entry.put("id", "me");
		entry.put("password", password);
		return entry;
	}

	/** The cloning screen as the settings of the first tag open it. */
	private ActivityController<Activity> cloningScreen(Tag first) throws Exception {
		// The settings screen needs the first tag presented before the clone preference acts on
		// it; clicking tagPref_clone then starts the cloning activity, which TestSupport.next
		// returns as a controller.
		ActivityController<PreferencesActivity> settings =
				Robolectric.buildActivity(PreferencesActivity.class, new Intent(app, PreferencesActivity.class)).setup();
		TestSupport.present(settings, first);
		CustomPreferencesManager fragment = (CustomPreferencesManager) settings.get().getFragmentManager()
				.findFragmentById(R.id.prefFragment);
		fragment.findPreference("tagPref_clone").performClick(fragment.getPreferenceScreen());
		ActivityController<Activity> cloning = TestSupport.next(settings.get());
		return cloning;
	}

	@Test
	public void pastingKeysToATagWithFewerKeySlotsWritesOnlyWhatFits() throws Exception {
		Tag first = TestSupport.pairedTag(TestSupport.uid(22), "first key");
		NfcCommands.write(first, TagMemoryArea.CHECK.positionBytes(), new byte[]{0, 100, 2, 2}, app); // two keys of two
		Tag second = TestSupport.pairedTag(TestSupport.uid(23), "second key");
		NfcCommands.write(second, TagMemoryArea.CHECK.positionBytes(), new byte[]{0, 100, 0, 1}, app); // room for one key
		TestSupport.session(first).setPassword(PasswordStore.Role.ADMIN, "1234"); // cloning needs a PIN other than "2017"
		ActivityController<Activity> cloning = cloningScreen(first);
		// The first presentation copies from the first tag; the second tag must then be presented
		// twice before the info text reads cloning_success.
		TestSupport.present(cloning, first);
		TestSupport.present(cloning, second); // less room: the clone goes on when the tag is presented again
		TestSupport.present(cloning, second);
		assertEquals(app.getString(R.string.cloning_success),
				((TextView) cloning.get().findViewById(R.id.TV_CloningInfo)).getText().toString());
		// Each byte of the 64-byte region named key page 1 must still be 0xFF on the second tag,
		// so the second key of the first tag was not written past the one slot the second tag
		// offers.
		byte[] empty = new byte[64];
		Arrays.fill(empty, (byte) 0xFF);
		assertArrayEquals(empty, SimulatedTag.readBytes(TestSupport.uid(23), (100 * 0x10 + 0x80 + 0x10) * 4, 64)); // key page 1
	}

	@Test
	public void clonesAFirstTagToASecondOne() throws Exception {
		Tag first = TestSupport.pairedTag(TestSupport.uid(20), "first key");
		PasswordStore source = TestSupport.session(first);
		source.setPassword(PasswordStore.Role.ADMIN, "1234");
		source.setTagName("Source");
		// Name, admin password, jamming profile and protection, and two entries are all set, so
		// that each part of the store has something to compare after cloning.
		source.writeJammingProfile(new byte[]{3, 7, 31, 31});
		source.setJammingProtection(true);
		assertTrue(source.writeEntries(new ArrayList<>(Arrays.asList(entry("mail", "secret"), entry("bank", "s3cr3t")))));
		Tag second = TestSupport.pairedTag(TestSupport.uid(21), "second key");

		ActivityController<Activity> cloning = cloningScreen(first);
		TextView info = (TextView) cloning.get().findViewById(R.id.TV_CloningInfo);

		// Presenting the first tag only copies (cloning_copying_done); the paste happens when the
		// second tag is presented.
		TestSupport.present(cloning, first);
		assertEquals(app.getString(R.string.cloning_copying_done), info.getText().toString());
		TestSupport.present(cloning, second);
		assertEquals(app.getString(R.string.cloning_success), info.getText().toString());

		// The source is read through a fresh session after cloning, so the expected values are
		// what the first tag holds then, and the copy must match each of them.
		source = TestSupport.session(first);
		Object[] expected = {source.readPreferences(), source.getJammingProfile(), source.readAllEntries()};
		PasswordStore copy = TestSupport.session(second);
		assertEquals("Source", copy.getTagName());
		assertEquals("1234", copy.readPassword(PasswordStore.Role.ADMIN));
		assertEquals(expected[0], copy.readPreferences());
		assertArrayEquals((byte[]) expected[1], copy.getJammingProfile());
		assertEquals(expected[2], copy.readAllEntries());
		ArrayList<String> names = new ArrayList<>();
		// The second tag's index, keyed by the hex form of its uid, must list both entries; the
		// expected order bank, mail is the order getLabelsByPid returns, not the order they were
		// written.
		for (Label label : new LabelDao(app).getLabelsByPid(PairingKey.toHex(TestSupport.uid(21)))) {
			names.add(label.getLabel());
		}
		assertEquals(Arrays.asList("bank", "mail"), names);
	}
}
