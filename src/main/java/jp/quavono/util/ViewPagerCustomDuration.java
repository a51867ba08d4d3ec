/*
 * A ViewPager whose page-change animation can be slowed down or sped up. Right after construction
 * it uses reflection to replace the pager's internal scroller with a ScrollerCustomDuration that
 * uses the pager's own interpolator. setScrollDurationFactor then forwards the factor to that
 * scroller.
 */
package jp.quavono.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import java.lang.reflect.Field;

/**
 * ページ切り替えの速さを変えられるViewPager。
 */
public class ViewPagerCustomDuration extends ViewPager {

	private ScrollerCustomDuration mScroller = null;

	public ViewPagerCustomDuration(Context context) {
		super(context);
		postInitViewPager();
	}

	public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
		super(context, attrs);
		postInitViewPager();
	}

	/**
	 * ViewPagerのprivateなmScrollerを、同じInterpolatorを使うScrollerCustomDurationに差し替えます。
	 */
	private void postInitViewPager() {
		try {
			Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			// sInterpolator is static, so get(null) reads it without an instance.
			Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
			interpolator.setAccessible(true);

			mScroller = new ScrollerCustomDuration(getContext(), (Interpolator) interpolator.get(null));
			scroller.set(this, mScroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ページ切り替えにかかる時間の倍率を設定します。4なら4倍の時間をかけて切り替えます。
	 */
	public void setScrollDurationFactor(double scrollFactor) {
		mScroller.setScrollDurationFactor(scrollFactor);
	}
}
