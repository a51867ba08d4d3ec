/*
 * A ViewPager that adds no behaviour of its own. Its two constructors let it be built in code or
 * inflated from layout XML.
 */
package jp.quavono.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * レイアウトXMLから使うViewPager。タブとフレーム選択のページャーに使います。
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
