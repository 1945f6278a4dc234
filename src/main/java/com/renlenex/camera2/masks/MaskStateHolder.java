package com.renlenex.camera2.masks;

/**
 * Mask panel state kept across the fragment's view re-creation.
 */
public class MaskStateHolder {
    /**
     * Selected category position; negative when none was chosen.
     */
    public int selectedPosition = -1;
    public int maskIndex = -1;
    public float amount;
    public boolean adjusted;
    public boolean edited;
}
