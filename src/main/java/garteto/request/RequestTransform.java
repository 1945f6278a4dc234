package garteto.request;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.TransitionOptions;

/**
 * Transition options for a Drawable request, with no transition.
 */
public final class RequestTransform extends TransitionOptions<RequestTransform, Drawable> {
}
