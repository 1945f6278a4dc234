/*
 * Single-method, no-argument callback interface; implementers supply onReady's behaviour.
 */
package garteto.camera;

public interface ReadyCallback {
    void onReady();
}
