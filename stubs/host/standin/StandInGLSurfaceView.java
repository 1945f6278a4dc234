// STAND-IN host part, not part of the app (README.md): the camera device and GL surface that Robolectric lacks.
package standin;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * STAND-IN, not part of the app (test host): the GL thread of a GLSurfaceView. Once the host has
 * given the view a surface (CameraHost.runSurface), each render request draws one frame of its
 * renderer, on the main looper, and each resume gives it a new surface as on a phone.
 */
@Implements(GLSurfaceView.class)
public class StandInGLSurfaceView extends ShadowGLSurfaceView {
    @RealObject
    private GLSurfaceView view;
    boolean hasSurface;

    @Implementation
    protected void requestRender() {
        if (hasSurface) {
            new Handler(Looper.getMainLooper()).post(() -> CameraHost.drawFrame(view));
        }
    }

    @Implementation
    protected void onResume() {
        if (hasSurface) {
            new Handler(Looper.getMainLooper()).post(() -> CameraHost.runSurface(view));
        }
    }
}
