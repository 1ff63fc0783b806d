package com.afollestad.easyvideoplayer;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Generated nested class that exposes manifest permission names as string constants.
     */
    public static final class permission {
        public static final String C2D_MESSAGE=".permission.C2D_MESSAGE";
    };
}
