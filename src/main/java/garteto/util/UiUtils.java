/*
 * Static UI helpers with no state: one builds a toast, the other detaches a global layout
 * listener.
 */
package garteto.util;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

/**
 * UI helpers: a toast and the removal of a global layout listener.
 */
public final class UiUtils {

    private UiUtils() {
    }

    public static Toast makeToast(String text, Context context, int duration) {
        // Any duration other than LENGTH_LONG, such as 5000, becomes LENGTH_SHORT.
        return Toast.makeText(context, text, duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    public static void removeGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // The view's current observer is asked, so removal works even after the view is
        // re-attached.
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }
}
