package com.lorrobex;

import android.app.Activity;
import android.content.Intent;
import android.nfc.Tag;

import com.lorrobex.app.LauncherActivity;
import com.lorrobex.stubs.SimulatedTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in Robolectric as the Android launcher does, prints the screen it lands on,
 * then presents an unpaired stand-in tag and prints the screens that follow.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		ActivityController<Activity> screen = TestSupport.next(launcher);
		print(screen.get());

		Tag tag = SimulatedTag.create(TestSupport.uid(1), "my pairing key");
		System.out.println("-- the stand-in tag is presented");
		TestSupport.present(screen, tag);
		ActivityController<Activity> relaunch = TestSupport.next(screen.get());
		print(relaunch.get());
		print(TestSupport.next(relaunch.get()).get());
	}

	private static void print(Activity activity) {
		System.out.println("Activity: " + activity.getClass().getSimpleName());
		System.out.println("  " + TestSupport.texts(activity.getWindow().getDecorView()));
	}
}
