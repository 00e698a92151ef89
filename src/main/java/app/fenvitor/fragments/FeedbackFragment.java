/*
 * Counts added profiles in the default preferences under profileadds; the fragment class adds
 * nothing else to Fragment.
 */
package app.fenvitor.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

public class FeedbackFragment extends Fragment {
    private static final String PROFILE_ADDS = "profileadds";

    /** Counts, in the default preferences, each profile that was added. */
    public static void recordProfileAdd(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing count reads as 0, so the first add stores 1.
        preferences.edit().putInt(PROFILE_ADDS, preferences.getInt(PROFILE_ADDS, 0) + 1).apply();
    }
}
