package com.renlenex.analytics;

import java.io.Serializable;

/**
 * An experiment the user takes part in, and the variant they see; sent in the batch header.
 */
public class Experiment implements Serializable {
    private final String name;
    private final String variant;

    public Experiment(String name, String variant) {
        this.name = name;
        this.variant = variant;
    }

    public String getName() {
        return name;
    }

    public String getVariant() {
        return variant;
    }
}
