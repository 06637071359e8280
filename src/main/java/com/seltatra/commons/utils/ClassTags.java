/*
 * Derives log tags from classes, so tags follow class renames.
 */
package com.seltatra.commons.utils;

public class ClassTags {
    /**
     * @return the log tag of the class: its simple name
     */
    public static String of(Class<?> clazz) {
        return clazz.getSimpleName();
    }
}
