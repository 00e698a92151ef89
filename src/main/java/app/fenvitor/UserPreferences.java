/*
 * Reads string settings from the app's default SharedPreferences; getInstance makes a new wrapper
 * on every call instead of caching one, and a missing key returns the given default.
 */
package app.fenvitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The user's settings, over the default SharedPreferences. */
public class UserPreferences {
    private final SharedPreferences preferences;

    private UserPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static UserPreferences getInstance(Context context) {
        return new UserPreferences(context);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
}
