package it.synonor.nfccardreader.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager che ignora lo swipe: le pagine si cambiano solo da codice.
 */
public class CustomNonSwipeableViewPager extends ViewPager {

    public CustomNonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false here lets child views keep every touch, so the pager never starts a drag.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Returning false here means the pager ignores any touch that reaches it, so pages change only
     * through setCurrentItem.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
