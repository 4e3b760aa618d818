/*
 * Holds the package's permission name as a constant for use in code.
 */
package com.galtaren.semplice;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.galtaren.semplice.permission.C2D_MESSAGE";
    }
 }
