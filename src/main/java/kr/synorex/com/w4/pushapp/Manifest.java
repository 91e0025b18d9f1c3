/*
 * Holds this package's C2D_MESSAGE permission name as a string constant.
 */
package kr.synorex.com.w4.pushapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "kr.synorex.com.w4.pushapp.permission.C2D_MESSAGE";
    }
}
