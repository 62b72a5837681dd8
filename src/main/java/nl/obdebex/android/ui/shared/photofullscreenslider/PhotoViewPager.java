package nl.obdebex.android.ui.shared.photofullscreenslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The ViewPager of the photo slider. A zoomable photo can hand the pager a multi-touch gesture
 * whose pointer the pager no longer tracks; ViewPager then throws "pointerIndex out of range",
 * so such an event is not intercepted.
 */
public class PhotoViewPager extends ViewPager {
    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
