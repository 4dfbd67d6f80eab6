/*
 * Applies the user's colour theme to an activity from the "generalPref_changeTheme" preference.
 * The theme can only be chosen on API levels above Lollipop; older devices always get the blue
 * theme.
 */
package com.lorrobex.utilities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.freemindtronic.evitagnfc.R;

public class ThemeManager {
    /**
     * The instance is created when the class loads, and it is the only one that getInstance
     * returns.
     */
    private static ThemeManager instance = new ThemeManager();

    public static ThemeManager getInstance() {
        return instance;
    }

    public void applyTheme(Activity activity) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // On Lollipop and below the stored preference is ignored.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            activity.setTheme(R.style.baseBlue);
        } else {
            // The preference is stored as a string and defaults to "2", the blue theme. Values
            // outside 1 to 6 match no case and leave the activity's current theme as it is.
            // setTheme must run before the activity inflates its views to take effect.
            switch (Integer.valueOf(sharedPrefs.getString("generalPref_changeTheme", "2"))) {
                case 1:
                    activity.setTheme(R.style.baseGreen);
                    break;
                case 2:
                    activity.setTheme(R.style.baseBlue);
                    break;
                case 3:
                    activity.setTheme(R.style.baseRed);
                    break;
                case 4:
                    activity.setTheme(R.style.baseOrange);
                    break;
                case 5:
                    activity.setTheme(R.style.basePink);
                    break;
                case 6:
                    activity.setTheme(R.style.basePurple);
                    break;
            }
        }
    }
}
