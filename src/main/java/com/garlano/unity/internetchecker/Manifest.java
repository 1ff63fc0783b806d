/*
 * Holds one permission name constant as a suffix, with no package prefix.
 */
package com.garlano.unity.internetchecker;

public final class Manifest
{
    public final static class permission
    {
        public static final java.lang.String C2D_MESSAGE = ".permission.C2D_MESSAGE";
    }
}
