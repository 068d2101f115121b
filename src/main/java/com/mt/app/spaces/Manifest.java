/*
 * Declares two custom permission name strings as constants in a nested permission class.
 */
package com.mt.app.spaces;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.mtgroup.app.spaces.permission.C2D_MESSAGE";
        public static final String ACCESS_DATA = "com.mtgroup.app.spaces.permission.ACCESS_DATA";
    }
}
