/*
 * Reads the login timeout in minutes from the string preference "pref_authificator_timer", which
 * defaults to "1", so one minute.
 */
package com.lorrobex.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AuthPreferences {
    static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getTimerMinutes(Context context) {
        return Integer.parseInt(getPreferences(context).getString("pref_authificator_timer", "1"));
    }
}
