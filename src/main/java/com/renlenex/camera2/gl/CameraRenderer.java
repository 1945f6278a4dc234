/*
 * Shows the camera preview through OpenGL ES 2.0 and renders filtered stills. When the GL surface
 * is created it makes an external OES texture and a SurfaceTexture on it, marks the surface
 * available and posts the surface listener to the UI thread. Each camera frame requests a render.
 * onDrawFrame runs the queued pendingTasks, latches the frame and draws it through filter,
 * building the new filter's program whenever filter has changed. renderStill queues a one-off
 * off-screen pass. texCoords is shared between updateTextureCoords and drawing, so both lock it.
 */
package com.renlenex.camera2.gl;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.camera2.api.ICamera;
import com.renlenex.camera2.view.ColorSplashForegroundView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import garteto.shader.HueSelectiveFilter;

/**
 * The preview surface. It owns the camera's SurfaceTexture on an OES texture, tells the surface
 * listener (which starts the camera preview) once it exists, and draws every camera frame through
 * the current filter.
 * Other threads hand it work through pendingTasks, which the GL thread runs before each frame.
 */
public class CameraRenderer extends GLSurfaceView implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    public enum ScaleType {FACE_CAMERA, BACK_CAMERA}

    /**
     * Any thread may swap it. The next frame destroys the previously drawn filter and initialises
     * this one. When it is null, only the black clear is shown.
     */
    public GlFilter filter;
    /**
     * Work for the GL thread. Add to it only while holding its lock; onDrawFrame runs and clears
     * it under the same lock.
     */
    public final List<Runnable> pendingTasks = new ArrayList<>();
    /**
     * Set when a camera frame arrives and cleared at the start of each draw.
     */
    public volatile boolean frameDirty;
    public volatile boolean surfaceAvailable;
    public volatile boolean switchingCamera;
    public Bitmap inputBitmap;
    public Bitmap outputBitmap;
    public SurfaceTexture surfaceTexture;

    private ICamera camera;
    /**
     * FACE_CAMERA mirrors the picture horizontally at the next updateTextureCoords.
     */
    private ScaleType scaleType = ScaleType.BACK_CAMERA;
    /**
     * The pending size is only read and written through the static accessors below. The frame size
     * feeds the crop in updateTextureCoords.
     */
    private int pendingWidth, pendingHeight, frameWidth, frameHeight;
    private int viewWidth, viewHeight;
    private boolean sensorOrientation;
    /**
     * Degrees by which renderStill turns its result; 0 skips the rotation.
     */
    private int capturedImageRotation;
    private int oesTexture;
    /**
     * The filter whose program exists in the current EGL context. Each frame compares it with
     * filter to know when to build the new one.
     */
    private GlFilter drawnFilter;
    private View.OnClickListener surfaceAvailableListener;
    private ScreenTapHandler screenTapHandler;
    /**
     * Refilled from the SurfaceTexture every frame and passed to the filter's draw.
     */
    private final float[] textureMatrix = new float[16];
    /**
     * The corners of full clip space, ordered bottom-left, bottom-right, top-left, top-right.
     */
    private final FloatBuffer vertices = floatBuffer(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
    /**
     * Texture coordinates for the same corners; updateTextureCoords rewrites them to crop and
     * mirror.
     */
    private final FloatBuffer texCoords = floatBuffer(new float[]{0, 0, 1, 0, 0, 1, 1, 1});

    public CameraRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The client version has to be set before setRenderer for the ES 2.0 context to be
        // created.
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Draws only when requestRender is called, as onFrameAvailable and renderStill do, not
        // continuously.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setCamera(ICamera camera) {
        this.camera = camera;
    }

    public void setOnSurfaceAvailableListener(View.OnClickListener listener) {
        surfaceAvailableListener = listener;
    }

    public void setOnScreenTappedListener(ScreenTapHandler handler) {
        screenTapHandler = handler;
    }

    public void setSensorOrientation(boolean sensorOrientation) {
        this.sensorOrientation = sensorOrientation;
    }

    public void setCapturedImageRotation(int rotation) {
        capturedImageRotation = rotation;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        oesTexture = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
        // Linear filtering and edge clamping, so the cropped edges do not wrap around to the
        // opposite side.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The camera writes frames into this SurfaceTexture, which is bound to oesTexture; each
        // new frame triggers onFrameAvailable.
        surfaceTexture = new SurfaceTexture(oesTexture);
        surfaceTexture.setOnFrameAvailableListener(this);
        // A new EGL context has none of the old programs.
        drawnFilter = null;
        surfaceAvailable = true;
        if (surfaceAvailableListener != null) {
            // This method runs on the GL thread, so the listener is posted to the UI thread; it
            // receives this view as the clicked view.
            post(new Runnable() {
                @Override
                public void run() {
                    surfaceAvailableListener.onClick(CameraRenderer.this);
                }
            });
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // Kept for initialising filters and for restoring the viewport after a still pass.
        viewWidth = width;
        viewHeight = height;
        // Only a filter already built is resized; a new one gets the size at init.
        if (drawnFilter != null) {
            drawnFilter.setSize(width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Tasks run before the frame is latched and drawn, so a still pass happens between two
        // preview frames.
        synchronized (pendingTasks) {
            for (Runnable task : pendingTasks) {
                task.run();
            }
            pendingTasks.clear();
        }
        // Cleared before latching, so a frame that arrives during this draw sets it again.
        frameDirty = false;
        // Latches the newest camera frame into oesTexture. This must run on the GL thread that
        // owns the texture.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(textureMatrix);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The frame is still latched above, so the camera stream keeps moving while the screen
        // stays black.
        if (switchingCamera || filter == null) {
            return;
        }
        // For example, if filter goes from A to B, the next frame destroys A, initialises B at the
        // view size and then draws with B.
        if (filter != drawnFilter) {
            if (drawnFilter != null) {
                drawnFilter.destroy();
            }
            filter.init(viewWidth, viewHeight);
            drawnFilter = filter;
        }
        // Stops updateTextureCoords from rewriting the coordinates in the middle of a draw.
        synchronized (texCoords) {
            filter.draw(oesTexture, textureMatrix, vertices, texCoords);
        }
    }

    /**
     * The still pass: on the GL thread, the picture now in inputBitmap is drawn through the current filter's 2D
     * program into a frame buffer of its size and read back into outputBitmap, turned by the device's angle
     * (capturedImageRotation); then done runs.
     */
    public void renderStill(final Runnable done) {
        // Captured now so the task works on this bitmap even if inputBitmap is replaced later; the
        // task recycles it.
        final Bitmap input = inputBitmap;
        synchronized (pendingTasks) {
            pendingTasks.add(new Runnable() {
                @Override
                public void run() {
                    int width = input.getWidth();
                    int height = input.getHeight();
                    int[] textures = new int[2];
                    int[] frameBuffer = new int[1];
                    // textures[0] holds the input picture; textures[1] is an empty render target
                    // of the same size.
                    GLES20.glGenTextures(2, textures, 0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, input, 0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                    GLES20.glGenFramebuffers(1, frameBuffer, 0);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
                    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textures[1], 0);
                    // Drawing now covers the bitmap's size; the viewport goes back to the view
                    // size once the pass is done.
                    GLES20.glViewport(0, 0, width, height);
                    // With no filter set, a new base GlFilter draws the still.
                    GlFilter still = filter != null ? filter : new GlFilter();
                    synchronized (texCoords) {
                        still.drawStill(textures[0], width, height, vertices, texCoords);
                    }
                    // Four bytes per RGBA pixel; a 4000x3000 picture needs 48,000,000 bytes.
                    ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
                    GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
                    outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    outputBitmap.copyPixelsFromBuffer(pixels);
                    // For example, 90 degrees turns a 4000x3000 read into a 3000x4000 bitmap; the
                    // unrotated copy is then recycled.
                    if (capturedImageRotation != 0) {
                        Matrix rotation = new Matrix();
                        rotation.postRotate(capturedImageRotation);
                        Bitmap read = outputBitmap;
                        outputBitmap = Bitmap.createBitmap(read, 0, 0, width, height, rotation, true);
                        read.recycle();
                    }
                    // Rebinding the default framebuffer sends the next preview draw to the screen
                    // again.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                    GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
                    GLES20.glDeleteTextures(2, textures, 0);
                    GLES20.glViewport(0, 0, viewWidth, viewHeight);
                    // The filter's parameter locations now name the 2D program; the preview
                    // program is built afresh at the next frame.
                    still.destroy();
                    // If the still filter is also the preview filter, clearing drawnFilter makes
                    // the next frame build its preview program again.
                    if (still == drawnFilter) {
                        drawnFilter = null;
                    }
                    input.recycle();
                    // Cleared only if no new picture has been put in inputBitmap in the meantime.
                    if (inputBitmap == input) {
                        inputBitmap = null;
                    }
                    // done runs on the GL thread, so work it does on views must be posted to the
                    // UI thread.
                    done.run();
                }
            });
        }
        // Needed in render-when-dirty mode; without it the task would wait for the next camera
        // frame.
        requestRender();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        frameDirty = true;
        requestRender();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lifting counts as a tap, at view-pixel coordinates; default touch
        // handling still runs.
        if (event.getAction() == MotionEvent.ACTION_UP && screenTapHandler != null) {
            screenTapHandler.onScreenTapped(this, event.getX(), event.getY());
        }
        return super.onTouchEvent(event);
    }

    /**
     * Fits the camera frame (frameWidth x frameHeight, sensor orientation) to the view by cropping
     * its centre, and mirrors it for the front camera.
     */
    public void updateTextureCoords() {
        // The frame's aspect is inverted when its orientation differs from the view's. Example: a
        // 1920x1080 frame in a 1080x2160 view gives frameAspect 0.5625 against viewAspect 0.5, so
        // cropX = (1 - 0.5/0.5625)/2 ≈ 0.056, cropY = 0, and the coordinates run from about 0.056
        // to 0.944.
        float frameAspect = (float) frameWidth / frameHeight;
        if ((frameWidth > frameHeight) != (getWidth() > getHeight())) {
            frameAspect = 1f / frameAspect;
        }
        // A view with no height yet uses the frame's own aspect, so nothing is cropped.
        float viewAspect = getHeight() == 0 ? frameAspect : (float) getWidth() / getHeight();
        float cropX = frameAspect > viewAspect ? (1f - viewAspect / frameAspect) / 2f : 0f;
        float cropY = frameAspect < viewAspect ? (1f - frameAspect / viewAspect) / 2f : 0f;
        float left = cropX, right = 1f - cropX;
        // Swapping left and right mirrors the picture horizontally.
        if (scaleType == ScaleType.FACE_CAMERA) {
            left = 1f - cropX;
            right = cropX;
        }
        synchronized (texCoords) {
            // The buffer is rewound so the next draw reads it from the start.
            texCoords.put(new float[]{left, cropY, right, cropY, left, 1f - cropY, right, 1f - cropY}).position(0);
        }
    }

    /**
     * These static accessors reach private fields with no checks. The values take effect when next
     * used, for example scaleType at the next updateTextureCoords.
     */
    public static ICamera getCamera(CameraRenderer renderer) {
        return renderer.camera;
    }

    public static void assignScaleType(CameraRenderer renderer, ScaleType scaleType) {
        renderer.scaleType = scaleType;
    }

    public static int getPendingWidth(CameraRenderer renderer) {
        return renderer.pendingWidth;
    }

    public static void setPendingWidth(CameraRenderer renderer, int width) {
        renderer.pendingWidth = width;
    }

    public static int getPendingHeight(CameraRenderer renderer) {
        return renderer.pendingHeight;
    }

    public static void setPendingHeight(CameraRenderer renderer, int height) {
        renderer.pendingHeight = height;
    }

    public static int getFrameWidth(CameraRenderer renderer) {
        return renderer.frameWidth;
    }

    public static void setFrameWidth(CameraRenderer renderer, int width) {
        renderer.frameWidth = width;
    }

    public static int getFrameHeight(CameraRenderer renderer) {
        return renderer.frameHeight;
    }

    public static void setFrameHeight(CameraRenderer renderer, int height) {
        renderer.frameHeight = height;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // GL reads vertex data from direct buffers in native byte order, four bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /** A tap on the preview picks the colour-splash colour while that effect is current. */
    public static class ScreenTapHandler {
        private final Fragment fragment;

        public ScreenTapHandler(Fragment fragment) {
            this.fragment = fragment;
        }

        void onScreenTapped(CameraRenderer renderer, float x, float y) {
            // Taps are ignored unless the current filter is a HueSelectiveFilter.
            if (renderer.filter instanceof HueSelectiveFilter) {
                ColorSplashForegroundView.pick(x, y);
            }
        }
    }
}
