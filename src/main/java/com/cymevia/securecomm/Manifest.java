/*
 * Exposes a single custom permission name as a compile-time string constant.
 */
package com.cymevia.securecomm;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.cymevia.securecomm.permission.C2D_MESSAGE";
    }
}
