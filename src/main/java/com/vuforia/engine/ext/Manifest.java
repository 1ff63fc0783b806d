/*
 * Exposes one permission-name string constant, reached as Manifest.permission.C2D_MESSAGE.
 */
package com.vuforia.engine.ext;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE=".permission.C2D_MESSAGE";
  }
}
