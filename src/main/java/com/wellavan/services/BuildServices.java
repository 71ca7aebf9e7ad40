/*
 * Exposes whether the build is a debug build and its version string.
 */
package com.wellavan.services;

public interface BuildServices {
    boolean isDebugBuild();
    String getVersionNumber();
}
