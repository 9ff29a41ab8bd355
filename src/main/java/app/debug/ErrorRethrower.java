/*
 * rethrow throws the given AssertionError unchanged, so a call never returns normally.
 */
package app.debug;

import androidx.annotation.NonNull;

public final class ErrorRethrower {

    public static void rethrow(ComparisonFormatter.Reporter reporter, @NonNull AssertionError error) {
        throw error;
    }
}
