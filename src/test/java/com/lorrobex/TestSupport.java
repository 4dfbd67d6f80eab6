package com.lorrobex;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcV;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrobex.database.LabelDao;
import com.lorrobex.database.PairingKey;
import com.lorrobex.database.PairingKeyDao;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.stubs.ShadowNfcV;
import com.lorrobex.stubs.SimulatedTag;
import com.lorrobex.tag.PasswordStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: stand-in tags, presenting them, following the activities. */
public class TestSupport {

	/** AsyncTasks run inline, their results when the main looper idles. */
	public static void runTasksInline() {
		ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
	}

	public static byte[] uid(int n) {
		return new byte[]{(byte) 0xE0, 0x02, 0x26, 0, 0, 0, 0, (byte) n};
	}

	/** A factory-fresh stand-in tag whose pairing key is stored as Pc stores it. */
	public static Tag pairedTag(byte[] uid, String key) throws Exception {
		Tag tag = SimulatedTag.create(uid, key);
		new PairingKeyDao(RuntimeEnvironment.getApplication()).insertPairingKey(new PairingKey(uid, key, false, 0));
		return tag;
	}

	/** The tag session the activities open for this tag. */
	public static PasswordStore session(Tag tag) {
		DataDevice device = (DataDevice) RuntimeEnvironment.getApplication();
		device.setTag(tag);
		return new PasswordStore(device, new PairingKeyDao(device));
	}

	/** The labels table as the main screen's updates leave it: a fresh install lacks the encryption and type columns. */
	public static LabelDao updatedLabels() {
		LabelDao labels = new LabelDao(RuntimeEnvironment.getApplication());
		labels.addEncryptionColumn();
		labels.addTypeColumn();
		return labels;
	}

	/** Presents the tag as the NFC foreground dispatch does. */
	public static void present(ActivityController<?> controller, Tag tag) {
		controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
		ShadowLooper.idleMainLooper();
	}

	/** The radio link to the stand-in tag, losing the tag for one write to a given block (set missedBlock). */
	@Implements(NfcV.class)
	public static class MissedWriteNfcV extends ShadowNfcV {
		public static int missedBlock = -1;

		@Implementation
		protected byte[] transceive(byte[] data) throws IOException {
			if (data[1] == 0x21 && ((data[2] & 0xFF) | (data[3] & 0xFF) << 8) == missedBlock) {
				missedBlock = -1;
				throw new TagLostException("Tag was lost.");
			}
			return super.transceive(data);
		}
	}

	/** Starts the activity that the given one started last. */
	@SuppressWarnings("unchecked")
	public static ActivityController<Activity> next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<Activity> controller = Robolectric.buildActivity(type, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** The texts the user sees under a view. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE) return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
