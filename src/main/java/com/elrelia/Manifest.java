/*
 * Holds two permission names as string constants, for messaging and maps receive.
 */
package com.elrelia;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE= "com.laundromap.nz.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.laundromap.nz.permission.MAPS_RECEIVE";
    }
}
