// STAND-IN host part, not part of the app (README.md): external storage laid out as on a phone.
package standin;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * STAND-IN, not part of the app (test host): Robolectric keeps external storage and its public
 * folders (Pictures, ...) apart; on a phone the public folders lie in external storage, which is
 * what a FileProvider's external-path root expects of the photos the camera saves.
 */
@Implements(Environment.class)
public class StandInEnvironment extends ShadowEnvironment {
    @Implementation
    protected static File getExternalStorageDirectory() {
        return getExternalStoragePublicDirectory(null);
    }
}
