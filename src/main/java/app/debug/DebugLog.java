/*
 * Forwards debug and error messages to the Android log only while isEnabled returns true, which
 * reads the shared enabled flag.
 */
package app.debug;

import android.util.Log;

import androidx.annotation.NonNull;

public class DebugLog {
    /**
     * volatile so that a change to the flag is seen by callers on any thread.
     */
    private static volatile boolean enabled = false;

    public static void debug(@NonNull String tag, @NonNull String message) {
        if (DebugLog.isEnabled()) {
            Log.d(tag, message);
        }
    }

    public static void error(@NonNull String tag, @NonNull String message) {
        if (DebugLog.isEnabled()) {
            Log.e(tag, message);
        }
    }

    public static void error(@NonNull String tag, @NonNull String message, @NonNull Throwable throwable) {
        if (DebugLog.isEnabled()) {
            Log.e(tag, message, throwable);
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
