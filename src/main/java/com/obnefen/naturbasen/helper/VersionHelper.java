/*
 * Reports whether this is a debug build, from the generated BuildConfig flag.
 */
package com.obnefen.naturbasen.helper;

import com.obnefen.naturbasen.BuildConfig;

public class VersionHelper {

    private VersionHelper() {
    }

    public static boolean isDebugBuild() {
        return BuildConfig.DEBUG;
    }
}
