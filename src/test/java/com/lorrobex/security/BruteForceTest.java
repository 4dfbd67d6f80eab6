/*
 * Checks brute-force protection end to end. A paired tag with protection on opens its label list
 * behind an auth dialog, each password is checked by presenting the tag, and failures are counted
 * in a byte on the simulated chip. Three failures unpair the tag and start LockingService, which
 * the test runs by hand. After that, the pairing screen refuses the tag until the lock expires.
 * The default time zone is changed mid-test and restored in tearDown.
 */
package com.lorrobex.security;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.nfc.Tag;
import android.widget.EditText;
import android.widget.TextView;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.TestSupport;
import com.lorrobex.app.LabelListActivity;
import com.lorrobex.app.LauncherActivity;
import com.lorrobex.app.cgu.Cgu;
import com.lorrobex.database.PairingKey;
import com.lorrobex.database.PairingKeyDao;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.services.LockingService;
import com.lorrobex.stubs.SimulatedTag;
import com.lorrobex.tag.PasswordStore;

import org.junit.After;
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

import java.lang.reflect.Method;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BruteForceTest {

	private final DataDevice app = (DataDevice) RuntimeEnvironment.getApplication();
	/**
	 * TimeZone.setDefault is global to the JVM, so the default is saved here and restored after
	 * each test.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private byte[] uid;
	private Tag tag;
	private ActivityController<LabelListActivity> list;

	@Before
	public void setUp() {
		TestSupport.runTasksInline();
		AuthManager.getInstance().forceLogout();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void wrongPasswordCountsOnTheTagRightOneRunsTheActionAndResets() throws Exception {
		// Each test passes its own number, giving it a distinct tag UID.
		openProtectedList(10);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A wrong password leaves the dialog showing its error text and raises the counter to 1,
		// with no toast.
		assertEquals(app.getString(R.string.dialog_auth_errMsg1), confirm("1234"));
		assertEquals(1, counter());
		assertNull(ShadowToast.getTextOfLatestToast());

		// The right password closes the dialog, runs the protected action whose toast appears, and
		// resets the counter to 0.
		confirm("2017");
		assertFalse(dialog.isShowing());
		assertEquals(app.getString(R.string.toast_ma_err10), ShadowToast.getTextOfLatestToast());
		assertEquals(0, counter());
	}

	@Test
	public void wrongPasswordsUpToLock1UnpairAndLockTheTagUntilItExpires() throws Exception {
		openProtectedList(11);
		// The zone is set to GMT before the failures, so the lock time the service keeps is a GMT
		// local time.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		// Three wrong passwords in a row unpair the tag and open the detection screen.
		for (int i = 0; i < 3; i++) confirm("0000");
		assertFalse(new PairingKeyDao(app).exists(PairingKey.toHex(uid)));
		assertEquals(BruteForceDetectActivity.class, TestSupport.next(list.get()).get().getClass());
		// The list screen started LockingService; running it here means the pairing screen opened
		// next sees the tag as locked.
		runLockingService();

		Activity screen = pairingScreen();
		assertEquals(app.getString(R.string.new_tag_locked), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// the phone's clock moves an hour ahead: the service keeps local times
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
		// At GMT+01:00 the same lock counts as expired, and pairing goes on to the CGU screen.
		assertEquals(Cgu.class, TestSupport.next(pairingScreen()).get().getClass());
	}

	/** A paired tag with brute-force protection on, its label list opened from the main screen. */
	private void openProtectedList(int n) throws Exception {
		uid = TestSupport.uid(n);
		tag = TestSupport.pairedTag(uid, "pairing key");
		app.setTag(tag);
		new PasswordStore(app, new PairingKeyDao(app)).setBruteForceProtection(true);
		// The list is built with the tag extra and the looper idled, so the auth dialog is showing
		// when this returns.
		list = Robolectric.buildActivity(LabelListActivity.class, new Intent().putExtra("tag", tag)).setup();
		ShadowLooper.idleMainLooper();
	}

	/** Types the password in the auth dialog and presents the tag; returns the dialog's error. */
	private String confirm(String password) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.d_auth_entryPassword)).setText(password);
		TestSupport.present(list, tag);
		// The error text is read after the presentation, so it reflects the tag's answer to this
		// password.
		return ((TextView) dialog.findViewById(R.id.d_auth_errorMsg)).getText().toString();
	}

	private int counter() {
		// The counter is the high four bits of the chip byte at 222: a byte of 0x1A gives (0x1A &
		// 0xF0) >> 4 = 1.
		return (SimulatedTag.readBytes(uid, 222, 1)[0] & 0xF0) >> 4;
	}

	/** The pairing screen the launcher opens for the tag, once LockingService answered; the key is entered. */
	private Activity pairingScreen() throws Exception {
		Intent intent = new Intent().putExtra("tag", tag);
		Activity screen = TestSupport.next(Robolectric.buildActivity(LauncherActivity.class, intent).setup().get()).get();
		// The launcher starts LockingService when it opens the screen, so the service runs before
		// the key is entered and submitted.
		runLockingService();
		((EditText) screen.findViewById(R.id.pairingKeyEdit)).setText("pairing key");
		screen.findViewById(R.id.pairingKeyButton).performClick();
		return screen;
	}

	private void runLockingService() throws Exception {
		Intent intent = shadowOf(app).getNextStartedService();
		LockingService service = Robolectric.buildIntentService(LockingService.class, intent).create().get();
		// onHandleIntent is protected in IntentService, so it is called by reflection to run the
		// work synchronously on the test thread; the looper is then idled for anything it posted.
		Method handle = LockingService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
		ShadowLooper.idleMainLooper();
	}
}
