package garteto.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast helper under the name the export code uses; the toast itself is made by
 * garteto.util.MaskJsonParser.
 */
public final class MaskJsonParser {

    private MaskJsonParser() {
    }

    public static Toast makeText(String text, Context context, int duration) {
        return garteto.util.MaskJsonParser.makeToast(text, context, duration);
    }
}
