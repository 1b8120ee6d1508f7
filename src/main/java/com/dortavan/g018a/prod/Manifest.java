/*
 * Exposes the package's C2D_MESSAGE permission name as a string constant for code to use.
 */
package com.dortavan.g018a.prod;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dortavan.g018a.prod.permission.C2D_MESSAGE";
    }
}
