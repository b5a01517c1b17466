/*
 * Adds no behaviour to ViewPager. The two constructors cover creation in code and inflation from a
 * layout with attributes.
 */
package com.jalvevan.fieldservice.touchgallery.GalleryWidget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The gallery's pager, declared in layouts.
 */
public class GalleryViewPager extends ViewPager {

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
