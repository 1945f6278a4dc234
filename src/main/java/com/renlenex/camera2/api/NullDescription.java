/*
 * An object whose toString returns null rather than any text.
 */
package com.renlenex.camera2.api;

public final class NullDescription {

    @Override
    public final String toString() {
        return null;
    }
}
