/*
 * Single-method, no-argument callback interface; implementers supply onComplete's behaviour.
 */
package garteto.camera;

public interface VoidCallback {
    void onComplete();
}
