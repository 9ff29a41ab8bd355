/*
 * Maps each weight to the matching typeface of a TypefaceSet; REGULAR and any other value fall
 * back to regular(), and the result may be null, as with TypefaceSet.EMPTY.
 */
package app.font;

import android.graphics.Typeface;

import androidx.annotation.NonNull;

public enum FontWeight {
    REGULAR, MEDIUM, BOLD, LIGHT;

    public Typeface pick(@NonNull TypefaceSet set) {
        switch (this) {
            case BOLD:   return set.bold();
            case MEDIUM: return set.medium();
            case LIGHT:  return set.light();
            case REGULAR:
            default:     return set.regular();
        }
    }
}
