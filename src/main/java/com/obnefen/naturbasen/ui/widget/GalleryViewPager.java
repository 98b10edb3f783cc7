/*
 * A ViewPager with no added behaviour. The two constructors let it be created in code or inflated
 * from XML with attributes.
 */
package com.obnefen.naturbasen.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the species image gallery (fragment_species_details_gallery).
 */
public class GalleryViewPager extends ViewPager {

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
