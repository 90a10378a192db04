/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.velravia.festivalplanner;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.velravia.festivalplanner.permission.C2D_MESSAGE";
    }
}
