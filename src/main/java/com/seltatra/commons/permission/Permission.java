/*
 * Wraps a permission's manifest name so that requests and their callbacks deal in Permission
 * objects rather than bare strings.
 */
package com.seltatra.commons.permission;

/**
 * One Android runtime permission.
 */
public class Permission {
    private final String name;

    /**
     * @param name the manifest name, e.g. {@link android.Manifest.permission#CAMERA}
     */
    public Permission(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
