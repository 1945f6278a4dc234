// STAND-IN host part, not part of the app (README.md): the camera device and GL surface that Robolectric lacks.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;

/**
 * STAND-IN, not part of the app: the camera device and GL surface of the test host. Robolectric
 * opens cameras and sessions but has no camera hardware and gives a GLSurfaceView no surface; this
 * gives the host a back camera "0" and a front camera "1" with their characteristics, a device
 * that reports OpenGL ES 2.0 and has an accelerometer, and runs a GLSurfaceView renderer's surface callbacks the way the GL
 * thread does once a surface exists (GL calls themselves draw nothing here).
 */
public final class CameraHost {
    /** HAL pixel format of JPEG (BLOB) streams. */
    private static final int HAL_BLOB = 0x21;

    /** Camera whose device made the last capture session. */
    public static volatile String sessionCamera;
    /** Last repeating (preview) request a session was given. */
    public static volatile CaptureRequest repeatingRequest;
    /** Last request that produced a picture (a still or burst frame). */
    public static volatile CaptureRequest pictureRequest;

    private CameraHost() {
    }

    public static void install(Context context) {
        sessionCamera = null;
        repeatingRequest = null;
        pictureRequest = null;
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, true, 90));
        shadowOf(manager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED, false, 270));
    }

    private static CameraCharacteristics camera(int facing, int level, boolean flash, int sensorOrientation) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, flash
                ? new int[]{CameraCharacteristics.CONTROL_AE_MODE_ON, CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH,
                CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH}
                : new int[]{CameraCharacteristics.CONTROL_AE_MODE_ON});
        @SuppressWarnings("unchecked")
        Range<Integer>[] fps = new Range[]{new Range<>(15, 30), new Range<>(30, 30)};
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fps);
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4.0f);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1600, 1200));
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, facing == CameraCharacteristics.LENS_FACING_BACK ? 10.0f : 0.0f);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (int[] wh : new int[][]{{1600, 1200}, {1280, 960}, {1024, 768}, {800, 600}, {640, 480}}) {
            map.addOutputSize(HAL_BLOB, new Size(wh[0], wh[1]));
        }
        for (int[] wh : new int[][]{{1600, 1200}, {1280, 960}, {960, 720}, {640, 480}, {1280, 720}}) {
            map.addOutputSize(new Size(wh[0], wh[1]));
        }
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return c;
    }

    /**
     * Runs the renderer of the first GLSurfaceView in the activity as its GL thread would once the
     * surface exists: onSurfaceCreated, onSurfaceChanged with the view's size, one onDrawFrame.
     */
    public static GLSurfaceView runSurface(Activity activity) {
        return runSurface(find(activity.getWindow().getDecorView()));
    }

    static GLSurfaceView runSurface(GLSurfaceView view) {
        if (Shadow.extract(view) instanceof StandInGLSurfaceView) {
            ((StandInGLSurfaceView) Shadow.extract(view)).hasSurface = true;
        }
        GLSurfaceView.Renderer renderer = renderer(view);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        renderer.onDrawFrame(null);
        return view;
    }

    /**
     * Waits (running the main looper meanwhile) until a session has a repeating request; null when
     * none came within the time.
     */
    public static CaptureRequest awaitPreview(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (repeatingRequest == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return repeatingRequest;
    }

    /**
     * Holds the device turned to the given angle (0, 90, 180 or 270, as OrientationEventListener
     * reports it): an accelerometer reading of gravity in the screen plane.
     */
    public static void turn(Context context, int degrees) {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        double angle = Math.toRadians(90 - degrees);
        float x = (float) (9.81 * Math.cos(angle));
        float y = (float) (9.81 * Math.sin(angle));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{-x, y, 0f}).build(), accelerometer);
    }

    /** One frame of the renderer, as after a new camera frame. */
    public static void drawFrame(GLSurfaceView view) {
        renderer(view).onDrawFrame(null);
    }

    private static GLSurfaceView.Renderer renderer(GLSurfaceView view) {
        try {
            Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
            field.setAccessible(true);
            return (GLSurfaceView.Renderer) field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static GLSurfaceView find(View view) {
        if (view instanceof GLSurfaceView) {
            return (GLSurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GLSurfaceView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
