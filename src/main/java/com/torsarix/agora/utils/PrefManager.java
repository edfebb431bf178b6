package com.torsarix.agora.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences file that holds the video choices: pref_profile_index and the pref_mirror_*
 * indexes.
 */
public class PrefManager {
    private static final String PREFS_FILE = "com.torsarix.agora.preferences";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }
}
