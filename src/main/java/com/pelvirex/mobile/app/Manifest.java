/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package com.pelvirex.mobile.app;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "com.pelvirex.mobile.app.permission.C2D_MESSAGE";
    }
}
