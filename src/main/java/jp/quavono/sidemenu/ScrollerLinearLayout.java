/*
 * Slides the layout's content sideways with a Scroller to reveal a menu drawn beneath it. Each
 * call to scroll toggles between shut and open. The framework calls computeScroll while drawing,
 * and that is where the animation advances frame by frame.
 */
package jp.quavono.sidemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * メイン画面の本体。横にずれて、下に敷いたサイドメニューを見せます。
 */
public class ScrollerLinearLayout extends LinearLayout {

	// サイドメニューを開いたときにずらす幅 (本体の幅に対する割合)
	private static final float MENU_RATE = 0.8f;
	// ずらすのにかける時間 (ms)
	private static final int DURATION = 300;

	private Scroller scroller;
	private boolean opened = false;

	public ScrollerLinearLayout(Context context) {
		super(context);
		scroller = new Scroller(context);
	}

	public ScrollerLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
	}

	/**
	 * サイドメニューが閉じていれば開き、開いていれば閉じます。
	 */
	public void scroll() {
		opened = !opened;
		// 開くときは内容を右へずらす (scrollX を負にする)。動いている途中なら今の位置から向きを変える
		int toX = opened ? -(int) (getWidth() * MENU_RATE) : 0;
		// forceFinished stops any running slide, and the new slide starts from the current
		// scrollX, so a tap mid-slide reverses from where it is. With a width of 1000 px the open
		// target is -800.
		scroller.forceFinished(true);
		scroller.startScroll(getScrollX(), 0, toX - getScrollX(), 0, DURATION);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset returns false once the slide has ended, which stops the
		// postInvalidate loop.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}
}
