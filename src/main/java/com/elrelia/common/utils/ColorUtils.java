/*
 * Makes a packed ARGB int fully opaque, e.g. 0x00FF0000 becomes 0xFFFF0000.
 */
package com.elrelia.common.utils;

public class ColorUtils {
    public static int applyMask(int color) {
        return color | 0xFF000000;
    }
}
