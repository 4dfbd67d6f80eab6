/*
 * Creates a random per-install identifier once, stores it in the default shared preferences under
 * "unique", and derives a repeatable hex hash from it. ensureUniqueId must run before
 * getUniqueHash, or the hash is seeded from the missing-value default instead of a UUID.
 */
package com.lorrobex.autoconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Random;
import java.util.UUID;

public class DeviceIdentity {
	static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public static void ensureUniqueId(Context context) {
		String currUniqueId = getPreferences(context).getString("unique", "0");
		// "0" is the marker for no stored id, so a UUID is written only on the first call and
		// later calls keep it.
		if ("0".equals(currUniqueId)) {
			SharedPreferences.Editor editor = DeviceIdentity.getPreferences(context).edit();
			String newUniqueId = UUID.randomUUID().toString();
			editor.putString("unique", newUniqueId);
			editor.apply();
		}
	}
	
	public static String getUniqueHash(Context context) {
		// The stored string's hashCode seeds java.util.Random, so the same id always gives the
		// same first nextLong and therefore the same hex text.
		long hash =  getPreferences(context).getString("unique", "").hashCode();
		Random rnd = new Random(hash);
		long longHash = rnd.nextLong();
		return Long.toHexString(longHash);
	}
}
