/*
 * Shows today's GPS push messages as a tappable list. On view creation it inflates the layout and
 * calls showList, which clears the list container, refills the shared array through getFromDb and
 * inflates one row per record showing only its message rendered as HTML. Each row is tagged with
 * its position, so the click handler can find its record, open WebActivity with that record's URL,
 * then refresh the host activity's tab pager adapter.
 */
package jp.quavono;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import jp.quavono.db.DBHelper;
import jp.quavono.db.D_gps_push;
import jp.quavono.normal2d.MainActivity;

import org.apache.commons.lang.math.NumberUtils;

/**
 * GPSプッシュの画面を作成します。
 */
public class GPSPushFragment extends Fragment {

	private View view;
	private LinearLayout newsLayout;
	/**
	 * Stays 0 when the fragment has no arguments bundle, and becomes -1 when the bundle lacks
	 * "index".
	 */
	private int selectedIndex;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * Replaced on every showList call; the click handlers index into whichever array is current.
	 */
	private D_gps_push[] d_gps_push;

	/* (非 Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup vp, Bundle si) {
		if (getArguments() != null) {
			this.selectedIndex = getArguments().getInt("index", -1);
		}
		this.view = getActivity().getLayoutInflater().inflate(R.layout.fragment_news, null);
		this.newsLayout = (LinearLayout) this.view.findViewById(R.id.newsLayout);
		this.showList();
		return this.view;
	}

	/**
	 * データベースからデータを取得します。
	 */
	private void getFromDb() {
		DBHelper dbh = new DBHelper(this.getActivity());
		SQLiteDatabase db = dbh.getWritableDatabase();

		db.beginTransaction();
		D_gps_push d_outline = new D_gps_push();
		// Keeps branch rows whose modified time falls on today's local date, from 00:00:00 to
		// 23:59:59, newest first, and appends two constant 0 columns after the gps_push columns.
		String sql = "select gps_push.*, 0, 0 from gps_push_branch " +
				"left join gps_push on gps_push_branch.branch = gps_push.branch " +
				"where datetime(gps_push_branch.`modified`)>=strftime('%Y-%m-%d 00:00:00', datetime('now','localtime')) " +
				"and datetime(gps_push_branch.`modified`)<=strftime('%Y-%m-%d 23:59:59', datetime('now','localtime')) " +
				"order by gps_push_branch.`modified` desc";
		this.d_gps_push = d_outline.getFromDb(db, sql);
		db.endTransaction();
		db.close();
	}
	
	/**
	 * 本日分のGPSプッシュの一覧を表示します。
	 */
	public void showList() {
		// Clearing first keeps child positions aligned with array indexes for the getChildAt
		// lookup below.
		this.newsLayout.removeAllViewsInLayout();
		this.getFromDb();
		if (this.d_gps_push.length == 0) {
			((TextView) this.view.findViewById(R.id.noNews)).setVisibility(View.VISIBLE);
			return;
		}
		((TextView) this.view.findViewById(R.id.noNews)).setVisibility(View.GONE);
		if (this.d_gps_push != null) {
			for (int i = 0; i < this.d_gps_push.length; i++) {
				this.getActivity().getLayoutInflater().inflate(R.layout.include_news, this.newsLayout);
				// Relies on each inflation appending exactly one child, so child i is row i.
				View v = this.newsLayout.getChildAt(i);
				((TextView) v.findViewById(R.id.news_date)).setVisibility(View.GONE);
				((TextView) v.findViewById(R.id.news_new)).setVisibility(View.GONE);
				((TextView) v.findViewById(R.id.news_title)).setVisibility(View.GONE);
				((TextView) v.findViewById(R.id.news_content)).setVisibility(View.VISIBLE);
				((TextView) v.findViewById(R.id.news_content)).setText(Html.fromHtml(this.d_gps_push[i].getMessage()));
				LinearLayout item = (LinearLayout) v.findViewById(R.id.news_item);
				item.setBackgroundColor(Color.argb(0xff, 0xf0, 0xf0, 0xf0));
				// The tag encodes the position, for example "news_item_3", which the click handler
				// parses back to 3.
				item.setTag("news_item_" + i);
				item.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// タグから一覧上の位置を取得する
						int i = NumberUtils.toInt(((String) v.getTag()).replaceAll("news_item_",  ""), -1);
						if (i == -1) {
							return;
						}
						// Rows whose URL is null or empty do nothing when tapped.
						if (GPSPushFragment.this.d_gps_push[i].getUrl() != null && GPSPushFragment.this.d_gps_push[i].getUrl().length() > 0) {
							Intent intent = new Intent(GPSPushFragment.this.getActivity(), WebActivity.class);
							intent.putExtra("url", GPSPushFragment.this.d_gps_push[i].getUrl());
							// The cast on the next line requires the host activity to be
							// MainActivity.
							GPSPushFragment.this.startActivity(intent);
							((MainActivity) GPSPushFragment.this.getActivity()).getTabPagerAdapter().notifyDataSetChanged();
						}
					}
				});
			}
		}
	}
}
