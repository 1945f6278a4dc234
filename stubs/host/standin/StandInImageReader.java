// STAND-IN host part, not part of the app (README.md): the camera device and GL surface that Robolectric lacks.
package standin;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

/**
 * STAND-IN, not part of the app (test host): the image reader end of the camera. Robolectric
 * cannot pass JPEG frames through an ImageReader; here the camera stand-in puts a JPEG (encoded
 * from a plain picture of the reader's size) into the reader whose surface a capture targets and
 * tells the reader's listener, as the camera HAL does.
 */
@Implements(ImageReader.class)
public class StandInImageReader extends ShadowImageReader {
    private static final Map<Surface, StandInImageReader> READERS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<String, byte[]> PICTURES = new HashMap<>();

    @RealObject
    private ImageReader reader;
    private ImageReader.OnImageAvailableListener listener;
    private Handler handler;
    private final ArrayDeque<Image> images = new ArrayDeque<>();

    @Implementation
    protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler != null ? handler : new Handler(Looper.myLooper());
        READERS.put(reader.getSurface(), this);
    }

    @Implementation
    protected Image acquireLatestImage() {
        synchronized (images) {
            Image latest = images.pollLast();
            images.clear();
            return latest;
        }
    }

    @Implementation
    protected Image acquireNextImage() {
        synchronized (images) {
            return images.pollFirst();
        }
    }

    /** Delivers one JPEG frame to the reader behind the surface; false when it is no reader's. */
    static boolean deliver(Surface target) {
        final StandInImageReader standIn = READERS.get(target);
        if (standIn == null || standIn.listener == null) {
            return false;
        }
        Image image = new JpegImage(standIn.reader.getWidth(), standIn.reader.getHeight());
        synchronized (standIn.images) {
            standIn.images.add(image);
        }
        // On the reader's own looper the frame is handed over at once, so that each frame is taken
        // before the next one arrives, as frames come apart in time from a device.
        if (Looper.myLooper() == standIn.handler.getLooper()) {
            standIn.listener.onImageAvailable(standIn.reader);
        } else {
            standIn.handler.post(() -> standIn.listener.onImageAvailable(standIn.reader));
        }
        return true;
    }

    static synchronized byte[] jpeg(int width, int height) {
        return PICTURES.computeIfAbsent(width + "x" + height, size -> {
            BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = picture.createGraphics();
            g.setColor(new Color(0x3F51B5));
            g.fillRect(0, 0, width, height);
            g.setColor(new Color(0xFFC107));
            g.fillOval(width / 4, height / 4, width / 2, height / 2);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(picture, "jpg", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    /** A JPEG frame: one plane holding the encoded bytes. */
    static final class JpegImage extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;

        JpegImage(int width, int height) {
            this.width = width;
            this.height = height;
            final ByteBuffer bytes = ByteBuffer.wrap(jpeg(width, height));
            planes = new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return bytes;
                }
            }};
        }

        @Override
        public int getFormat() {
            return ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return System.nanoTime();
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }
}
