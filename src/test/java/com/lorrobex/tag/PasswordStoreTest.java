/*
 * Tests PasswordStore over a tag that TestSupport pairs anew before each test, so every test
 * starts with the admin password 2017, tag reference 1 and no used entries. Entries are written
 * through the store and read back through its map-based readers. The checks cover slot and length
 * limits, the tag name, the manufacturer id and the preference flags. They also cover the
 * brute-force lock states and a tag that leaves the field.
 */
package com.lorrobex.tag;

import android.nfc.Tag;

import com.lorrobex.TestSupport;
import com.lorrobex.exception.DataException;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.nfc.NfcCommands;
import com.lorrobex.stubs.SimulatedTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The tag session over the stand-in tag, built as the activities build it. */
@RunWith(RobolectricTestRunner.class)
public class PasswordStoreTest {

	/**
	 * Tag UID built by TestSupport from the number 3; SimulatedTag.remove in the last test finds
	 * the tag by these same bytes.
	 */
	private final byte[] uid = TestSupport.uid(3);
	private Tag tag;
	private PasswordStore store;

	@Before
	public void pair() throws Exception {
		// Runs before every test, so each test works on its own paired tag and session and sees no
		// entries or counters left by another.
		tag = TestSupport.pairedTag(uid, "pairing-key-3");
		store = TestSupport.session(tag);
	}

	@Test
	public void passwordAndCardEntriesReadBackEqual() throws Exception {
		assertTrue(store.writePassword(0, "mail", "joe", "s3cret"));
		assertTrue(store.writeCreditCard(1, "visa", "JOE DOE", "4111111111111111", "12", "30", "123"));
		// Marks two slots as used; readAllEntries lists exactly that many, so slots 0 and 1 come
		// back and nothing more.
		assertTrue(store.setNumericIdUsed(2));

		Map<String, String> pass = store.readNumericId(0);
		assertEquals("PASS", pass.get("type"));
		assertEquals("mail", pass.get("label"));
		assertEquals("joe", pass.get("id"));
		assertEquals("s3cret", pass.get("password"));
		assertEquals("V2", pass.get("encryption"));

		ArrayList<Map<String, Object>> all = store.readAllEntries();
		assertEquals(2, all.size());
		Map<String, Object> card = all.get(1);
		// pos is compared as an Integer object, so the map must hold the position as an Integer; a
		// Long 1 would fail this equality.
		assertEquals(1, card.get("pos"));
		assertEquals("CARD", card.get("type"));
		assertEquals("JOE DOE", card.get("identifier"));
		assertEquals("4111111111111111", card.get("number"));
		assertEquals("12", card.get("expMonth"));
		assertEquals("30", card.get("expYear"));
		assertEquals("123", card.get("cvv"));
	}

	@Test
	public void entriesPastTheLastSlotOrSixtyCharactersAreNotWritten() throws Exception {
		// label 5 + login 5 + password 52 characters make 62, over the sixty allowed, so the write
		// returns false and slot 0 stays empty.
		assertFalse(store.writePassword(0, "label", "login", "p123456789012345678901234567890123456789012345678901"));
		assertTrue(store.isNumericIdEmpty(0, true));
		// sixty characters of card fields and their five separators do not fit the 64-byte slot
		assertFalse(store.writeCreditCard(0, "travel card kept for emergency", "JOE DOE", "4111111111111111", "12", "30", "123"));
		try {
			// Valid slots lie below getNumericIdMax(true), so the max itself is out of range; that
			// case throws DataException instead of returning false as the too-long writes do.
			store.writePassword(store.getNumericIdMax(true), "late", "", "pw");
			fail("wrote past the last slot");
		} catch (DataException expected) {
		}
	}

	@Test
	public void adminPasswordAndTagNameRoundTrip() throws Exception {
		// 2017 is the admin password a newly paired tag holds; it is then changed and read back.
		assertEquals("2017", store.readPassword(PasswordStore.Role.ADMIN));
		assertTrue(store.setPassword(PasswordStore.Role.ADMIN, "4321"));
		assertEquals("4321", store.readPassword(PasswordStore.Role.ADMIN));

		assertTrue(store.setTagName("Office"));
		assertEquals("Office", store.getTagName());
		// The paired tag's reference is 1, and renaming the tag leaves it unchanged.
		assertEquals(1, store.getEvitagRef());
	}

	@Test
	public void anEntryWhoseFirstEncryptedBytesSumToZeroIsListed() throws Exception {
		assertTrue(store.writePassword(0, "mail", "joe", "pass40"));  // its first four encrypted bytes sum to zero
		assertTrue(store.setNumericIdUsed(1));
		// With the used count at one, slot 0 must be listed and decrypted; a byte-sum test for
		// emptiness would have dropped it.
		assertEquals("pass40", store.readAllEntries().get(0).get("password"));
	}

	@Test
	public void manufacturerIdIsReadFromTheTag() {
		// The application object is cast to DataDevice, so the test application must implement it.
		// The expected hex is the four bytes written here followed by 02 04 00, which this test
		// does not write and which come from the tag's initial memory.
		NfcCommands.write(tag, TagMemoryArea.MANUFACTURERID.positionBytes(), new byte[]{0x46, 0x4D, 0x54, 0x01},
				(DataDevice) RuntimeEnvironment.getApplication());
		assertEquals("464D5401020400", store.getManufacturerId());
	}

	@Test
	public void preferenceFlagsRoundTrip() throws Exception {
		HashMap<String, Boolean> flags = new HashMap<>();
		flags.put("bruteforceprotection", true);
		flags.put("jammingprotection", false);
		assertTrue(store.writePreferences(flags));
		Map<String, Boolean> read = store.readPreferences();
		// isBruteForceOn and isJammingOn only look at the map they are given, so the flags are
		// read from the tag again after each change.
		assertTrue(store.isBruteForceOn(read));
		assertFalse(store.isJammingOn(read));

		// These setters change one flag each on the tag; the re-read shows both flipped relative
		// to the map written above.
		store.setJammingProtection(true);
		store.setBruteForceProtection(false);
		read = store.readPreferences();
		assertFalse(store.isBruteForceOn(read));
		assertTrue(store.isJammingOn(read));
	}

	@Test
	public void wrongPasswordsLockOnceThenTwiceUntilReset() {
		// Two failures leave the tag unlocked, the third gives LOCK1 and three more give LOCK2, so
		// each lock level here follows three failures.
		for (int i = 0; i < 2; i++) store.updateBruteForceCounter();
		assertEquals(PasswordStore.LockState.UNLOCK, store.getLockState());
		store.updateBruteForceCounter();
		assertEquals(PasswordStore.LockState.LOCK1, store.getLockState());
		for (int i = 0; i < 3; i++) store.updateBruteForceCounter();
		assertEquals(PasswordStore.LockState.LOCK2, store.getLockState());

		// resetBruteForce goes straight from LOCK2 back to UNLOCK.
		store.resetBruteForce();
		assertEquals(PasswordStore.LockState.UNLOCK, store.getLockState());
	}

	@Test
	public void aRemovedTagIsNotAvailable() {
		assertTrue(store.isTagAvailable());
		// Once its UID is removed, the tag's commands fail as a lost tag's do, so isTagAvailable
		// turns false.
		SimulatedTag.remove(uid);
		assertFalse(store.isTagAvailable());
	}
}
