/*
 * Builds the list of notices whose end date has not passed, with the latest start date first, from
 * the local news table, one inflated row per record. onCreateView inflates the screen and calls
 * showList, which clears the container, queries the table and fills each row with its date, title
 * and a "new" mark. Each row's tag holds its index into d_news, and the click listener uses that
 * index to find the record, mark it read with a log row, and open a web or content screen. d_news
 * must stay in the same order as the rows, because the listener looks records up by that index.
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

import java.util.Calendar;

import jp.quavono.db.DBHelper;
import jp.quavono.db.D_news;
import jp.quavono.normal2d.MainActivity;

import org.apache.commons.lang.math.NumberUtils;

/**
 * お知らせの画面を作成します。
 */
public class NewsFragment extends Fragment {

	/**
	 * Root view, kept so showList can find the noNews label after onCreateView has returned.
	 */
	private View view;
	private LinearLayout newsLayout;
	/**
	 * Records in display order, so index i is row i and tag "news_item_i". showList replaces the
	 * array, and the listener reads the field at click time, so it sees the current array.
	 */
	private D_news[] d_news;

	/* (非 Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.view = getActivity().getLayoutInflater().inflate(R.layout.fragment_news, container, false);
		this.newsLayout = (LinearLayout) this.view.findViewById(R.id.newsLayout);
		this.showList();
		return this.view;
	}

	/**
	 * 終了していないお知らせの一覧を、新しい順に表示します。
	 */
	public void showList() {
		// Clearing first makes getChildAt(i) below return the row just added; without this, older
		// rows would come before it and shift every index.
		this.newsLayout.removeAllViewsInLayout();
		DBHelper dbh = new DBHelper(getActivity());
		SQLiteDatabase db = dbh.getWritableDatabase();
		db.beginTransaction();
		// The end date is compared with local time through SQLite datetime(). The order is the
		// text order of startdate, so it is newest first only while dates share one fixed-width
		// format.
		this.d_news = new D_news().getFromDb(db,
				"select * from news "
			+ "where datetime(`enddate`)>datetime('now','localtime') order by `startdate` desc");
		db.endTransaction();
		db.close();

		((TextView) this.view.findViewById(R.id.noNews)).setVisibility(this.d_news.length == 0 ? View.VISIBLE : View.GONE);

		for (int i = 0; i < this.d_news.length; i++) {
			// inflate(int, ViewGroup) attaches the row to newsLayout and returns newsLayout rather
			// than the row, which is why the row is fetched by child index.
			getActivity().getLayoutInflater().inflate(R.layout.include_news, this.newsLayout);
			// 空にしてから1行ずつ追加しているので、i番目の子が今追加した行
			View v = this.newsLayout.getChildAt(i);

			((TextView) v.findViewById(R.id.news_date)).setText(this.d_news[i].getStartdate());
			((TextView) v.findViewById(R.id.news_date)).setTextSize(14.0f);
			((TextView) v.findViewById(R.id.news_title)).setText(Html.fromHtml(this.d_news[i].getTitle()));

			// Days are counted from 0:00 of the start day, and integer division truncates. For
			// example, 36 hours after that midnight gives 36/24 = 1. A start day still in the
			// future gives a negative count.
			Calendar currentCal = Calendar.getInstance();
			Calendar startCal = Calendar.getInstance();
			// startdate is cut at fixed positions: 0-4 year, 5-7 month and 8-10 day. One is
			// subtracted from the month because Calendar months count from 0.
			startCal.set(
					Integer.valueOf(this.d_news[i].getStartdate().substring(0, 4)),   // yyyy/mm/dd  hh:mm:ss  のstartdateを分割
					Integer.valueOf(this.d_news[i].getStartdate().substring(5, 7)) - 1,
					Integer.valueOf(this.d_news[i].getStartdate().substring(8, 10)),
					0, 0, 0);
			// 開始日0時からの経過日数
			long days = (currentCal.getTimeInMillis() - startCal.getTimeInMillis()) / (24 * 60 * 60 * 1000);
			// If the newsMark resource is 3, day counts up to 3, including negative ones, pass.
			// The mark is shown only when this passes and the record is still unread.
			boolean forceNew = days <= getResources().getInteger(R.integer.newsMark);
			((TextView) v.findViewById(R.id.news_new)).setVisibility(this.d_news[i].getIsNew() == 1 && forceNew ? View.VISIBLE : View.INVISIBLE);

			// サブコンテンツは表示しない
			((TextView) v.findViewById(R.id.news_content)).setVisibility(View.GONE);

			LinearLayout item = (LinearLayout) v.findViewById(R.id.news_item);
			item.setBackgroundColor(Color.argb(0xff, 0xf0, 0xf0, 0xf0));
			// タグに一覧上の位置を持たせる
			item.setTag("news_item_" + i);
			// The listener is given the clicked view, so it reads the index back from the tag
			// instead of capturing i.
			item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A tag of "news_item_3" becomes "3" and then 3. Text that cannot be parsed
					// gives the default -1, and the click is ignored.
					int index = NumberUtils.toInt(((String) v.getTag()).replaceAll("news_item_", ""), -1);
					if (index == -1) {
						return;
					}
					D_news news = NewsFragment.this.d_news[index];
					// 初めて開いたときだけ既読にして、閲覧ログを残す
					if (news.getIsNew() == 1) {
						DBHelper dbh = new DBHelper(getActivity());
						SQLiteDatabase db = dbh.getWritableDatabase();
						db.beginTransaction();
						// The update and the log insert commit together because the transaction is
						// marked successful. The insert has no column list, so it depends on
						// news_log having exactly the two columns news_id and date.
						db.execSQL("update `news` set is_new=0 where id=?", new Object[] { news.getId() });
						db.execSQL("insert into `news_log` values(?,datetime('now','localtime'))", new Object[] { news.getId() });
						db.setTransactionSuccessful();
						db.endTransaction();
						db.close();
						// The in-memory record is updated as well, so a second click on this row
						// does not log again before the list is reloaded.
						news.setIsNew(0);
						((TextView) v.findViewById(R.id.news_new)).setVisibility(View.INVISIBLE);
					}
					// フリーページがあればWeb画面、なければ本文をコンテンツ画面で開く
					if (news.getFreePageUrl().length() != 0) {
						Intent intent = new Intent(getActivity(), WebActivity.class);
						intent.putExtra("url", news.getFreePageUrl());
						startActivity(intent);
					} else {
						// With no free page, the body opens in ContentActivity. The start date and
						// an HTML line break come before the body, and the image extra is left
						// empty.
						Intent intent = new Intent(getActivity(), ContentActivity.class);
						intent.putExtra("title", news.getTitle());
						intent.putExtra("image", "");
						intent.putExtra("content", news.getStartdate() + "<br>" + news.getContent());
						startActivity(intent);
					}
					// タブ側の表示を更新
					((MainActivity) getActivity()).getTabPagerAdapter().notifyDataSetChanged();
				}
			});
		}
	}
}
