/*
 * Holds a custom permission name as a string constant.
 */
package com.prirorel.pirates;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.nordcurrent.piratechronicles.permission.C2D_MESSAGE";
    }
}
