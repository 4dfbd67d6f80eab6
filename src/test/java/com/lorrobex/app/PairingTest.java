/*
 * Drives the pairing flow through Robolectric activities. The launcher is opened without a tag, a
 * tag is presented and sent back to the launcher under the "tag" extra, and the pairing screen
 * leads through the CGU, CGV and PC agreements to the stored pairing key. Each step reads the
 * screen started from the previous one through TestSupport.next, so screens are followed in the
 * order the app starts them. The follow and pairingScreen helpers share that chaining.
 * PairingKeyDao is checked with the tag UID in hex as the lookup key.
 */
package com.lorrobex.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.nfc.Tag;
import android.widget.EditText;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.TestSupport;
import com.lorrobex.app.cgu.Pc;
import com.lorrobex.database.PairingKey;
import com.lorrobex.database.PairingKeyDao;
import com.lorrobex.stubs.SimulatedTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.runTasksInline();
	}

	@Test
	public void launchWithoutTagWaitsForOneThenSendsItOnByPairing() throws Exception {
		// The first tag is a bare simulated tag and the second a paired one, so the loop checks
		// both outcomes of the same relaunch; screens[i] holds the screen expected for tags[i].
		Tag[] tags = {SimulatedTag.create(TestSupport.uid(1), "key 1"), TestSupport.pairedTag(TestSupport.uid(2), "key 2")};
		Class<?>[] screens = {startActivity_newTag.class, MainActivity.class};
		for (int i = 0; i < tags.length; i++) {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			// With MAIN/LAUNCHER and no tag extra, the launcher starts the waiting screen rather
			// than a pairing or main screen.
			ActivityController<Activity> start = TestSupport.next(Robolectric.buildActivity(LauncherActivity.class, launch).setup().get());
			assertEquals(SimpleStartActivity.class, start.get().getClass());

			TestSupport.present(start, tags[i]);
			// Presenting the tag makes the waiting screen start the launcher again, carrying the
			// tag whose ID is compared byte for byte below.
			ActivityController<Activity> relaunch = TestSupport.next(start.get());
			assertEquals(LauncherActivity.class, relaunch.get().getClass());
			assertArrayEquals(tags[i].getId(), ((Tag) relaunch.get().getIntent().getParcelableExtra("tag")).getId());
			assertEquals(screens[i], TestSupport.next(relaunch.get()).get().getClass());
		}
	}

	@Test
	public void keyAndThreeAcceptsPairTheTag() throws Exception {
		Activity screen = pairingScreen(TestSupport.uid(3));
		// Clicking with the key field still empty must only toast; the null check below shows no
		// screen was started.
		screen.findViewById(R.id.pairingKeyButton).performClick();
		assertEquals(app.getString(R.string.new_tag_key_empty), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// Accepting CGU then CGV leads to the PC screen; only accepting PC as well stores the key
		// and reaches the main screen.
		Activity pc = follow(screen, "my key", R.id.acceptCGUButton, R.id.acceptCGVButton);
		assertEquals(Pc.class, pc.getClass());
		pc.findViewById(R.id.acceptPCButton).performClick();
		assertEquals(MainActivity.class, TestSupport.next(pc).get().getClass());
		PairingKey stored = new PairingKeyDao(app).getPairingKey(PairingKey.toHex(TestSupport.uid(3)));
		assertEquals("my key", new String(stored.getKey()));
	}

	@Test
	public void cancelOnEachAgreementReturnsToPairing() throws Exception {
		int[][] paths = {{R.id.cancelCGUButton}, {R.id.acceptCGUButton, R.id.cancelCGVButton},
				{R.id.acceptCGUButton, R.id.acceptCGVButton, R.id.cancelPCButton}};
		for (int[] path : paths) {
			// Each path cancels at a different agreement, and every one of them must land back on
			// the pairing screen.
			assertEquals(startActivity_newTag.class, follow(pairingScreen(TestSupport.uid(4)), "key 4", path).getClass());
		}
		// After all three cancelled paths, nothing may have been stored for the UID.
		assertFalse(new PairingKeyDao(app).exists(PairingKey.toHex(TestSupport.uid(4))));
	}

	@Test
	public void aTagWhoseStoredKeyIsSplitIsSentToPairing() throws Exception {
		Tag tag = SimulatedTag.create(TestSupport.uid(5), "key 5");
		// A key row is already stored for this tag, built with the arguments true and 2, yet the
		// launcher still finishes itself and opens the pairing screen rather than the main one.
		new PairingKeyDao(app).insertPairingKey(new PairingKey(tag.getId(), "key 5", true, 2));
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class, new Intent().putExtra("tag", tag)).setup().get();
		assertTrue(launcher.isFinishing());
		assertEquals(startActivity_newTag.class, TestSupport.next(launcher).get().getClass());
	}

	/** The pairing screen as the launcher opens it for a presented unpaired tag. */
	private Activity pairingScreen(byte[] uid) throws Exception {
		// The simulated chip holds "key" but nothing is stored for the UID, so the screen the
		// launcher starts next is the pairing screen.
		Intent intent = new Intent().putExtra("tag", SimulatedTag.create(uid, "key"));
		return TestSupport.next(Robolectric.buildActivity(LauncherActivity.class, intent).setup().get()).get();
	}

	/** Enters the key, then clicks each button on the screen that follows; returns the screen opened last. */
	private static Activity follow(Activity screen, String key, int... buttons) throws Exception {
		((EditText) screen.findViewById(R.id.pairingKeyEdit)).setText(key);
		screen.findViewById(R.id.pairingKeyButton).performClick();
		for (int button : buttons) {
			// Each button belongs to the screen opened by the previous click, so screen is
			// advanced before clicking; the final next returns the screen the last click opened.
			screen = TestSupport.next(screen).get();
			screen.findViewById(button).performClick();
		}
		return TestSupport.next(screen).get();
	}
}
