/*
 * Tests the app's database updates through its screens. Starting MainActivity with a paired tag
 * applies the pending updates, adding the encryption and type columns to labels and storing
 * version_code 2050799 in the default preferences. A second start must leave the data alone, and a
 * database made at schema version 1 must keep its pairing key and label through the upgrade.
 * WhatNewActivity, fed the update lists as intent extras, lists the updates and applies the chosen
 * one only when a tag is presented, even after the static update list is lost.
 */
package com.lorrobex.updateSystem;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.Tag;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.TestSupport;
import com.lorrobex.app.LauncherActivity;
import com.lorrobex.app.MainActivity;
import com.lorrobex.database.BaseDao;
import com.lorrobex.database.DatabaseHelper;
import com.lorrobex.database.LabelDao;
import com.lorrobex.database.PairingKey;
import com.lorrobex.database.PairingKeyDao;
import com.lorrobex.label.Label;
import com.lorrobex.security.cipher.AesCipher;
import com.lorrobex.security.cipher.AesKeySize;
import com.lorrobex.stubs.SimulatedTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The database updates: run once at the main screen's start, or chosen in WhatNewActivity and applied with the tag. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final byte[] uid = TestSupport.uid(90);

	@Before
	public void setUp() {
		TestSupport.runTasksInline();
	}

	@Test
	public void freshInstallRunsThePendingUpdatesOnce() throws Exception {
		Tag tag = TestSupport.pairedTag(uid, "update pairing key");
		startMain(tag);
		// The fresh install's updates have run: labels has both new columns and the stored version
		// code is no longer the -1 default.
		assertTrue(labelColumns().containsAll(Arrays.asList("encryption", "type")));
		assertEquals(2050799, versionCode());

		// an update run again would reset the entries' encryption and type to UNKNOWN
		new LabelDao(app).insertLabel(new Label(PairingKey.toHex(uid), 0, "mail", "V2", "PASS"));
		// Second start with the same tag: the V2 and PASS values inserted above must survive,
		// which shows the updates ran only once.
		startMain(tag);
		Label label = new LabelDao(app).getLabelsByPid(PairingKey.toHex(uid)).get(0);
		assertEquals("V2", label.getEncryptionType());
		assertEquals("PASS", label.getLabelType());
	}

	@Test
	public void anUpgradeOfTheDatabaseKeepsThePairingKeysAndLabels() throws Exception {
		String tagId = PairingKey.toHex(uid);
		// DatabaseHelper at version 1 gives the old schema: pkeys takes five values and labels
		// four, without the encryption and type columns the updates add.
		SQLiteDatabase older = new DatabaseHelper(app, null, 1).getWritableDatabase();
		// The pairing key is stored AES-256 encrypted with the tag id as the cipher key, which
		// getPairingKey must undo after the upgrade.
		older.execSQL("INSERT INTO pkeys VALUES (null, ?, ?, 0, 0)",
				new Object[]{tagId, new AesCipher(AesKeySize.AES256, tagId, true).encryptText("update pairing key")});
		older.execSQL("INSERT INTO labels VALUES (null, 'mail', 0, ?)", new Object[]{tagId});
		older.close();

		// SimulatedTag.create only makes the tag; the pairing key for it comes from the old rows
		// inserted above.
		startMain(SimulatedTag.create(uid, "update pairing key"));
		assertEquals("update pairing key", new String(new PairingKeyDao(app).getPairingKey(tagId).getKey()));
		assertEquals("mail", new LabelDao(app).getLabelsByPid(tagId).get(0).getLabel());
	}

	@Test
	public void whatNewListsTheUpdatesAndAppliesTheChosenOneWithTheTag() throws Exception {
		// false keeps UpdateManager.availableUpdates filled, as when the screen opens in the same
		// process.
		ActivityController<WhatNewActivity> screen = whatNew(false);

		List<String> texts = TestSupport.texts(screen.get().getWindow().getDecorView());
		assertTrue(texts.containsAll(Arrays.asList("1.9.5", "> Update", "> Better synchronisation system",
				app.getString(R.string.update_description_1_9_5_RC1), "2.4.11",
				app.getString(R.string.update_description_2_4_11), "2.4.12",
				app.getString(R.string.update_description_2_4_12))));

		ViewGroup blocks = (ViewGroup) screen.get().findViewById(R.id.update_globalLayout);
		// Clicking only picks the update; the schema stays as it is until a tag is presented, as
		// the next check shows.
		blocks.getChildAt(2).findViewById(R.id.update_button_apply).performClick();   // 2.4.12: the type column
		assertFalse(labelColumns().contains("type"));
		// Presenting the paired tag to the screen is what applies the chosen update.
		TestSupport.present(screen, TestSupport.pairedTag(uid, "update pairing key"));

		assertTrue(labelColumns().contains("type"));
		// Only 2.4.12 was applied: type is added, while the encryption column, present after the
		// full set of updates, is still absent.
		assertFalse(labelColumns().contains("encryption"));
		// The version code is stored as 2050799 even after a single chosen update.
		assertEquals(2050799, versionCode());
	}

	@Test
	public void whatNewRestartedWithTheProcessStillAppliesTheChosenUpdate() throws Exception {
		// true clears the static update list, so WhatNewActivity must work from its extras alone.
		ActivityController<WhatNewActivity> screen = whatNew(true);

		((ViewGroup) screen.get().findViewById(R.id.update_globalLayout)).getChildAt(2).findViewById(R.id.update_button_apply).performClick();
		TestSupport.present(screen, TestSupport.pairedTag(uid, "update pairing key"));
		assertTrue(labelColumns().contains("type"));
	}

	/** WhatNewActivity as UpdateManager.executePendingUpdates starts it; in a new process only its extras are kept. */
	private ActivityController<WhatNewActivity> whatNew(boolean newProcess) {
		// Built for its effect: the loop below reads the static UpdateManager.availableUpdates
		// right after this constructor.
		new EvitagUpdateManager(Robolectric.buildActivity(LauncherActivity.class).setup().get());
		ArrayList<String> titles = new ArrayList<>();
		ArrayList<ArrayList<String>> news = new ArrayList<>();
		ArrayList<Integer> descriptions = new ArrayList<>();
		ArrayList<Integer> codes = new ArrayList<>();
		// Index i of the four lists describes the same update, in availableUpdates order; the
		// block at child 2 is the third of them.
		for (UpdateInfo update : UpdateManager.availableUpdates) {
			titles.add(update.getTitle());
			news.add(update.getChanges());
			descriptions.add(update.getDescriptionRes());
			codes.add(update.getUpdateCode());
		}
		Bundle extras = new Bundle();
		// Keys as WhatNewActivity reads them from its intent.
		extras.putSerializable("title_list", titles);
		extras.putSerializable("news_list", news);
		extras.putSerializable("description_list", descriptions);
		extras.putSerializable("update_code_list", codes);
		// Clearing the static field models a process restart: statics are lost while the intent
		// extras are kept.
		if (newProcess) UpdateManager.availableUpdates = null;
		return Robolectric.buildActivity(WhatNewActivity.class, new Intent(app, WhatNewActivity.class).putExtras(extras)).setup();
	}

	private void startMain(Tag tag) {
		// The tag goes in as the tag extra; setup takes the activity through create, start and
		// resume.
		Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tag", tag)).setup();
		// Runs the work posted to the main looper, so updates begun during startup are done before
		// the checks.
		ShadowLooper.idleMainLooper();
	}

	private int versionCode() {
		// -1 comes back while no version code has been stored.
		return PreferenceManager.getDefaultSharedPreferences(app).getInt("version_code", -1);
	}

	private List<String> labelColumns() {
		SQLiteDatabase db = new BaseDao(app).openDatabase();
		Cursor cursor = db.rawQuery("PRAGMA table_info(labels)", null);
		List<String> columns = new ArrayList<>();
		while (cursor.moveToNext()) columns.add(cursor.getString(1));
		cursor.close();
		db.close();
		return columns;
	}
}
