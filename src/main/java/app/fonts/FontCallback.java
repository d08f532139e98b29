/*
 * Abstract, so a caller overrides only onFontRetrieved to receive the typeface.
 */
package app.fonts;

import android.graphics.Typeface;

// Handed in by the caller of a font load; gets the loaded typeface on the loader's handler.
public abstract class FontCallback {
    public abstract void onFontRetrieved(Typeface typeface);
}
