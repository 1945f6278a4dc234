package garteto.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast helper; the toast itself is made by garteto.util.UiUtils.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static Toast makeText(String text, Context context, int duration) {
        return garteto.util.UiUtils.makeToast(text, context, duration);
    }
}
