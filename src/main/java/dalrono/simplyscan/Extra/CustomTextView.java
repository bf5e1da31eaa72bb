package dalrono.simplyscan.Extra;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import dalrono.simplyscan.Util.FontManager;

/**
 * The app's text view, drawn in the light typeface that FontManager sets up.
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(FontManager.light);
    }
}
