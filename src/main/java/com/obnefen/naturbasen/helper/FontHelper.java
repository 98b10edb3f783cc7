/*
 * Holds two app-wide typefaces loaded from asset fonts; both stay null until initialize runs, so
 * it must be called before either is read.
 */
package com.obnefen.naturbasen.helper;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class FontHelper {
    public static Typeface STANDARD;
    public static Typeface STANDARD_BOLD;

    private FontHelper() {
    }

    public static void initialize(AssetManager assets) {
        STANDARD = Typeface.createFromAsset(assets, "RobotoCondensed-Light.ttf");
        STANDARD_BOLD = Typeface.createFromAsset(assets, "RobotoCondensed-Regular.ttf");
    }
}
