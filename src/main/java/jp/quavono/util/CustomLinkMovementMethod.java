/*
 * Link handler for TextViews that opens tapped web links inside WebActivity. On a finger lift it
 * maps the touch point to a character offset and looks for a URLSpan there. Any other touch falls
 * through to LinkMovementMethod. One instance and one context are held statically, so getInstance
 * must run before touches arrive, and the context from the most recent call is the one used.
 */
package jp.quavono.util;

import android.content.Context;
import android.content.Intent;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import jp.quavono.WebActivity;

public class CustomLinkMovementMethod extends LinkMovementMethod {
	/**
	 * Shared by every TextView using this method; each getInstance call overwrites it.
	 */
	private static Context movementContext;
	private static CustomLinkMovementMethod linkMovementMethod = new CustomLinkMovementMethod();

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer,  MotionEvent event) {
		Layout layout;
		URLSpan[] link;
		int x, y, off, action;

		action = event.getAction();

		if (action == MotionEvent.ACTION_UP) {
			x = (int) event.getX();
			y = (int) event.getY();
			
			// Converts view coordinates to layout coordinates by removing padding and adding
			// scroll. For example, a tap at x=50 with left padding 16 and scrollX 0 gives x=34.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			layout = widget.getLayout();
			off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);

			link = buffer.getSpans(off, off, URLSpan.class);
			if (link.length != 0) {
				String url = link[0].getURL();

				// This is a substring test, so "http" already covers "https", and a match can
				// occur anywhere in the URL, not only in the scheme.
				if ((url.contains("https") || url.contains("http")|| url.contains("www"))) {
					final Intent intent = new Intent(movementContext, WebActivity.class);
					intent.putExtra("url", url);
					movementContext.startActivity(intent);
				} else if (url.contains("tel")) {
					//電話番号のリンク
				} else if (url.contains("mailto")) {
					//メールアドレスのリンク
				}
				// Every link is consumed here, including tel and mailto links, which currently
				// trigger nothing.
				return true;
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}

	public static MovementMethod getInstance(Context context) {
		movementContext = context;
		return linkMovementMethod;
	}

}
