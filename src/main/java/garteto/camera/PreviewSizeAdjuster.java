/*
 * Syncs a CameraRenderer with its camera's preview: it chooses a scale type by camera facing,
 * copies the preview size into the pending dimensions, updates the frame size only when it
 * differs, then recomputes texture coordinates. All state lives in the renderer and is reached
 * through its static accessors.
 */
package garteto.camera;

import android.util.Log;

import com.renlenex.camera2.gl.CameraRenderer;

public class PreviewSizeAdjuster
{
    public CameraRenderer renderer;

    public PreviewSizeAdjuster(CameraRenderer renderer)
    {
        this.renderer = renderer;
    }

    public void adjustImageScaling()
    {
        Log.e("ex0221", "OnPreviewSizeChanged ");

        if (CameraRenderer.getCamera(renderer).isFrontCamera())
        {
            CameraRenderer.assignScaleType(renderer, CameraRenderer.ScaleType.FACE_CAMERA);
        }
        else
        {
            CameraRenderer.assignScaleType(renderer, CameraRenderer.ScaleType.BACK_CAMERA);
        }

        CameraRenderer.setPendingWidth(renderer, CameraRenderer.getCamera(renderer).getPreviewSize().x);
        CameraRenderer.setPendingHeight(renderer, CameraRenderer.getCamera(renderer).getPreviewSize().y);

        if (CameraRenderer.getFrameWidth(renderer) != CameraRenderer.getPendingWidth(renderer) || CameraRenderer.getFrameHeight(renderer) != CameraRenderer.getPendingHeight(renderer))
        {
            CameraRenderer.setFrameWidth(renderer, CameraRenderer.getPendingWidth(renderer));
            CameraRenderer.setFrameHeight(renderer, CameraRenderer.getPendingHeight(renderer));
            Log.e("ex0221", "mImageWidth - mImageHeight " + CameraRenderer.getFrameWidth(renderer) + " x " + CameraRenderer.getFrameHeight(renderer));
        }
        
        // Runs even when the size is unchanged, so a switch between front and back cameras still
        // refreshes the coordinates for the new scale type.
        renderer.updateTextureCoords();
        Log.e("ex0221", "after adjustImageScaling " + CameraRenderer.getFrameWidth(renderer) + " x " + CameraRenderer.getFrameHeight(renderer));
    }
}
