package com.renlenex.camera2.masks;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of masks; the name is also the category's folder on the mask server.
 */
public class MaskCategory {
    public String name;
    public List<Mask> masks = new ArrayList<>();

    public MaskCategory(String name) {
        this.name = name;
    }
}
