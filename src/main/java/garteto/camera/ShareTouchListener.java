/*
 * Turns single taps on RecyclerView children into share actions: the gesture detector reports a
 * completed tap, the intercept hook maps it to the child's position, and ShareItemClickListener
 * looks up the ShareItem at that position in the ShareActivity and shares to its target.
 */
package garteto.camera;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.camera2.activity.ShareActivity;

import garteto.share.ShareItem;

public final class ShareTouchListener implements RecyclerView.OnItemTouchListener
{
    private GestureDetector gestureDetector;
    private boolean disallowIntercept = false;
    private ShareItemClickListener listener;

    public ShareTouchListener(Context context, ShareItemClickListener listener)
    {
        this.listener = listener;
        // Only onSingleTapUp returns true and the other callbacks keep their default false, so the
        // detector reports a handled event for the up event that ends a tap.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public final boolean onSingleTapUp(MotionEvent e)
            {
                return true;
            }
        });
    }

    @Override
    public final boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
    {
        // Once a child has made this request, events pass through untouched until the flag is
        // cleared again.
        if (disallowIntercept)
        {
            return false;
        }

        View childView = rv.findChildViewUnder(e.getX(), e.getY());

        if (childView != null && listener != null && gestureDetector.onTouchEvent(e))
        {
            listener.selectItem(rv.getChildPosition(childView));
            // Returning true claims the gesture for this listener.
            return true;
        }

        return false;
    }

    @Override
    public final void onTouchEvent(RecyclerView rv, MotionEvent e)
    {
    }

    @Override
    public final void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
    {
        this.disallowIntercept = disallowIntercept;
    }

    public static class ShareItemClickListener
    {
        public ShareActivity activity;

        public ShareItemClickListener(ShareActivity activity)
        {
            this.activity = activity;
        }

        public void selectItem(int position)
        {
            ShareItem shareItem = ShareActivity.getShareItems(activity).get(position);
            ShareActivity.shareToApp(activity, shareItem.target);
        }
    }
}
