/*
 * Declares a typeface for each of four weights, any of which may be null, plus EMPTY, an instance
 * returning null for every weight so a set without fonts can still be passed.
 */
package app.font;

import android.graphics.Typeface;

import androidx.annotation.Nullable;

public interface TypefaceSet {
    @Nullable Typeface regular();
    @Nullable Typeface medium();
    @Nullable Typeface bold();
    @Nullable Typeface light();

    TypefaceSet EMPTY = new TypefaceSet() {
        @Override @Nullable public Typeface regular() { return null; }
        @Override @Nullable public Typeface medium()  { return null; }
        @Override @Nullable public Typeface bold()    { return null; }
        @Override @Nullable public Typeface light()   { return null; }
    };
}
