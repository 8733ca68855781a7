// Stand-in for an obfuscated logging library (not rebuilt here): d.a(String) writes one log line,
// d.a(int) sets the lowest level written. Lines go to android.util.Log.
package com.a.a;

import android.util.Log;

public class d {
    private static final String TAG = "lease";
    private static int level = Log.DEBUG;

    /** Writes msg at debug level when the level set allows it. */
    public static void a(String msg) {
        if (Log.DEBUG >= level) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    /** Sets the lowest level written, as android.util.Log priorities (2 = VERBOSE). */
    public static void a(int newLevel) {
        level = newLevel;
    }
}
