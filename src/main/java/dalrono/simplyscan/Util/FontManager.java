/*
 * Creates the app's typefaces from Android's built-in font families into static fields that views
 * such as CustomTextView read.
 */
package dalrono.simplyscan.Util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's typefaces, taken from Android's own font families.
 */
public class FontManager {

    /**
     * Null until setup runs.
     */
    public static Typeface light, cursive, italic;

    public static void setup(Context context) {
        light = Typeface.create("sans-serif-light", Typeface.NORMAL);
        cursive = Typeface.create("cursive", Typeface.NORMAL);
        italic = Typeface.defaultFromStyle(Typeface.ITALIC);
    }
}
