package com.wellaren.view;

import android.content.Context;
import android.util.AttributeSet;

/** The tab strip over a ViewPager, from com.astuetz:pagerslidingtabstrip. */
public final class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {
    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
