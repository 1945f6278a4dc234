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
        // A null bitmap is ignored, and the last photo path is then left unchanged too.
        if (bitmap != null)
        {
            // The path is stored before the bitmap is posted.
            CameraFragment.setLastPhotoPath(fragment, selectedFilter);
            CameraFragment.postBitmap(fragment, bitmap);
        }
    }
}
