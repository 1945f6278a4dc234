/*
 * Single-method, no-argument callback interface; implementers supply onDone's behaviour.
 */
package garteto.camera;

public abstract interface DoneCallback {
    void onDone();
}
