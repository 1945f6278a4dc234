package garteto.camera;

import android.graphics.Bitmap;

import com.renlenex.camera2.view.CameraFragment;

public class ResultHandler
{
    public CameraFragment fragment;

    public ResultHandler(CameraFragment fragment)
    {
        this.fragment = fragment;
    }

    public void saveResult(Bitmap bitmap, String selectedFilter)
    {
        // A null bitmap is ignored, and the selected filter is then left unchanged too.
        if (bitmap != null)
        {
            // The filter is stored before the bitmap is posted.
            CameraFragment.setSelectedFilter(fragment, selectedFilter);
            CameraFragment.postBitmap(fragment, bitmap);
        }
    }
}
