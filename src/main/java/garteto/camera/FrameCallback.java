/*
 * Single-method callback interface receiving one frame as a raw byte array.
 */
package garteto.camera;

public interface FrameCallback {
    void onFrame(final byte[] frame);
}
