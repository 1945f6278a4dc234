/*
 * Single-method listener interface that receives an int rotation value.
 */
package garteto.camera;

public abstract interface PositionListener
{
    public abstract void onPositionChanged(int rotation);
}
