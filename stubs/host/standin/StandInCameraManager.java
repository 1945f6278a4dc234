// STAND-IN host part, not part of the app (README.md): the camera device and GL surface that Robolectric lacks.
package standin;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;

import java.util.concurrent.Executor;

/**
 * STAND-IN, not part of the app (test host): the camera service's side of opening a camera. Like
 * a device, it refuses the open with a SecurityException while the app lacks the camera permission.
 */
@Implements(CameraManager.class)
public class StandInCameraManager extends ShadowCameraManager {
    @Implementation(minSdk = 35, maxSdk = 35)
    @Override
    protected CameraDevice openCameraDeviceUserAsync(String cameraId, CameraDevice.StateCallback callback, Executor executor,
            int uid, int oomScoreOffset, int rotationOverride) {
        if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Lacking privileges to access camera service");
        }
        return super.openCameraDeviceUserAsync(cameraId, callback, executor, uid, oomScoreOffset, rotationOverride);
    }
}
