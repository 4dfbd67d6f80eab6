/*
 * Opens the certificate dialog over a launcher activity and checks its label rule and its key
 * generator. The save button and the message text follow each change to the label. The random key
 * button fills the key field with a new URL-safe Base64 key on every click.
 */
package com.lorrobex.app.certificate;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The certificate dialog: a label of 1 to 64 characters and a generated AES-256 key. */
@RunWith(RobolectricTestRunner.class)
public class CommCertificateDialogTest {

	@Test
	public void saveNeedsALabelOfOneTo64CharactersAndTheKeyButtonMakesNewKeys() {
		AppCompatActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// The dialog fragment is shown through a fragment transaction, so the main looper is idled
		// before the dialog is looked up.
		CommCertificateDialog.newInstance(activity).show(activity.getFragmentManager(), "certificate");
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText label = (EditText) dialog.findViewById(R.id.certLabelEdit);
		TextView message = (TextView) dialog.findViewById(R.id.certLabelEditMsg);
		EditText key = (EditText) dialog.findViewById(R.id.keyEdit);

		// A 65-character run of 'a' is built from a zeroed char array; it disables saving, while
		// 64 characters enable it with the counter at 64/64.
		label.setText(new String(new char[65]).replace('\0', 'a'));
		assertFalse(dialog.findViewById(R.id.BTN_SaveCommCertificate).isEnabled());
		assertEquals(activity.getString(R.string.dialog_dal_errorLabel), message.getText().toString());
		label.setText(new String(new char[64]).replace('\0', 'a'));
		assertTrue(dialog.findViewById(R.id.BTN_SaveCommCertificate).isEnabled());
		assertEquals("64/64", ((TextView) dialog.findViewById(R.id.cptCertLabelText)).getText().toString());
		label.setText("office");
		assertTrue(dialog.findViewById(R.id.BTN_SaveCommCertificate).isEnabled());
		assertEquals("", message.getText().toString());
		label.setText("");
		assertFalse(dialog.findViewById(R.id.BTN_SaveCommCertificate).isEnabled());
		assertEquals(activity.getString(R.string.dialog_dal_errorEmpty), message.getText().toString());

		dialog.findViewById(R.id.genRandomKeyButton).performClick();
		String first = key.getText().toString();
		dialog.findViewById(R.id.genRandomKeyButton).performClick();
		String second = key.getText().toString();
		// 32 random bytes are 256 bits, which take 43 URL-safe Base64 characters without padding
		// (43 × 6 = 258 bits); two clicks must give different keys.
		assertTrue(first.matches("[A-Za-z0-9_-]{43}"));
		assertEquals(32, Base64.decode(second, Base64.URL_SAFE).length);
		assertNotEquals(first, second);
	}
}
