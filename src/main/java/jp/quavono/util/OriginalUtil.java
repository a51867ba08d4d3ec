package jp.quavono.util;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Display;
import android.view.View;

import jp.quavono.R;

/**
 * Small static helpers shared by the screens and the data layer.
 */
public class OriginalUtil {

	public static void setBackground(View v, Drawable d) {
		v.setBackground(d);
	}

	/**
	 * Fills out with the display size in pixels.
	 */
	public static void overrideGetSize(Display d, Point out) {
		d.getSize(out);
	}

	/**
	 * Runs a compiled UPDATE or DELETE and returns the number of rows it changed.
	 */
	public static int executeUpdate(SQLiteStatement st) {
		return st.executeUpdateDelete();
	}

	/**
	 * Great-circle distance between two points given in degrees: kilometres for 'K', nautical
	 * miles for 'N', statute miles otherwise.
	 */
	public static double calcDistance(double lat1, double lon1, double lat2, double lon2, char unit) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double km = 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		if (unit == 'K') {
			return km;
		} else if (unit == 'N') {
			return km / 1.852;
		}
		return km / 1.609344;
	}

	/**
	 * Whether the page is one of the app's own, on a host that its url_* page strings name: only
	 * those pages use the script bridge and get the location.
	 */
	public static boolean isOwnPage(Context context, String pageUrl) {
		String host = Uri.parse(pageUrl).getHost();
		for (int id : new int[] { R.string.url_freepage, R.string.url_search_branch, R.string.url_search_machine, R.string.url_search_newmachinebranch, R.string.url_stuff_vote, R.string.url_niconana }) {
			if (host != null && host.equalsIgnoreCase(Uri.parse(context.getString(id)).getHost())) {
				return true;
			}
		}
		return false;
	}

}
