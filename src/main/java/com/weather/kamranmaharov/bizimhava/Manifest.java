/*
 * Holds the name of the package's C2D_MESSAGE permission as a string constant.
 */
package com.weather.kamranmaharov.bizimhava;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.weather.kamranmaharov.bizimhava.permission.C2D_MESSAGE";
    }
}
