/*
 * A GridView that, after setExpanded(true), measures itself tall enough for every row, so an
 * enclosing scroll container does the scrolling. Otherwise it measures like a normal GridView.
 */
package jp.quavono.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * ScrollViewの中に置くGridView。展開時は全行が入る高さで測ります。
 */
public class ExpandableHeightGridView extends GridView {

	private boolean expanded = false;

	public ExpandableHeightGridView(Context context) {
		super(context);
	}

	public ExpandableHeightGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (expanded) {
			// 上限だけを与えると、GridViewは全行の高さの合計で測る
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Takes effect on the next measure pass. This setter does not request a layout itself.
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
}
