/*
 * A Scroller whose scroll durations are multiplied by an adjustable factor, default 1.0, so
 * callers can slow down or speed up scrolling animations.
 */
package jp.quavono.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScrollerCustomDuration extends Scroller {
    private double mScrollFactor = 1.0;

    public ScrollerCustomDuration(Context context) {
        super(context);
    }

    @SuppressLint("NewApi")
	public ScrollerCustomDuration(Context context, Interpolator interpolator,
            boolean flywheel) {
		super(context, interpolator, flywheel);
	}

	public ScrollerCustomDuration(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }


    /**
     * Set the factor by which the duration will change
     */
    public void setScrollDurationFactor(double scrollFactor) {
        mScrollFactor = scrollFactor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The scaled duration is truncated to int: 250 ms with factor 1.5 gives 375, and with
        // factor 0.5 gives 125.
        super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollFactor));
    }
}
