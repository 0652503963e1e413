/*
 * Null-tolerant equality for fields that may be unset.
 */
package com.torvevio.simo.issaoui.app.ma;

/**
 * Small helpers for comparing objects that may be null.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * @return true when both are null, or when a equals b.
     */
    public static boolean equal(Object a, Object b) {
        // a == b also covers two references to the same instance; a non-null a with a null b is
        // left to a.equals.
        return a == b || (a != null && a.equals(b));
    }
}
