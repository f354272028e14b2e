/*
 * Lists access permission levels, each holding a fixed integer code that toString returns as
 * decimal text.
 */
package com.brarorex.device.web.fujifilm.model;

public enum AccessPermission {
    NONE(0),
    MONO(1),
    COLOR(2),
    FULL(3),
    LIMITED_COLOR(4),
    FULL_COLOR(5);

    public final int permission;

    AccessPermission(int permission) {
        this.permission = permission;
    }

    @Override
    public String toString() {
        // Prints the code instead of the constant name, so MONO becomes "1".
        return String.valueOf(permission);
    }
}
