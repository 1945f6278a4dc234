package com.renlenex.commonsui.view;

/**
 * One entry of the effect list: its icon and its label, which also names the filter.
 */
public class EffectItem {
    public final int imageRes;
    public final String name;

    public EffectItem(int imageRes, String name) {
        this.imageRes = imageRes;
        this.name = name;
    }
}
