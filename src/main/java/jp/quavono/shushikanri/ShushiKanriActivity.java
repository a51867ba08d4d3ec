/*
 * Shows a month calendar of money records with month and year totals of refund minus bet, plus
 * news for a tapped day. onCreate prepares the database helper, preferences, screen density,
 * today's date and the animations. On each normal resume, createView applies colours from the
 * settings table, builds the layout and wires the listeners. After a long enough stop, the screen
 * instead hands over to StartActivity. Buttons and horizontal swipes move calMonth, and every move
 * rebuilds the grid and the month total through refreshCalendar. Tapping a day sets calSelected,
 * fetches that day's news and enables the input button for today or earlier.
 */
package jp.quavono.shushikanri;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Calendar;

import jp.quavono.R;
import jp.quavono.StartActivity;
import jp.quavono.db.DBHelper;
import jp.quavono.db.D_branch;
import jp.quavono.db.D_funds;
import jp.quavono.db.D_news;
import jp.quavono.db.D_setting;
import jp.quavono.db.GetDataCallback;
import jp.quavono.db.GetDataTask;
import jp.quavono.util.ExpandableHeightGridView;
import jp.quavono.util.Values;

import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handlers share calMonth (the shown month), calSelected (the tapped day) and calYear (the
 * year whose total is shown), and they rely on createView having assigned every view field and the
 * adapter first.
 */
public class ShushiKanriActivity extends FragmentActivity implements View.OnClickListener, View.OnTouchListener {
	private final String TAG = "ShushiKanriActivity";
	/**
	 * Only the touch handler checks this flag; the other Log.d calls always run.
	 */
	private final boolean DEBUG = true;

	// データベースアクセスクラス
	private DBHelper dbHelper;
	// プリファレンス
	private SharedPreferences sp;
	// 前回の終了から、規定時間経過後の呼び出しかどうか
	private boolean normalResume = false;
	// グリッド用アダプタ
	private CalendarAdapter adapter;

	// カレンダー
	private ExpandableHeightGridView calendarMain;
	// カレンダーに表示される年/月
	private TextView lblYYYYMM;
	// カレンダー表示用に使用
	private Calendar calMonth;
	// 現在の日付、時刻を保持しておく
	private Calendar calNow;
	// スワイプ判別のしきい値
	public static final int THRESHOLD = 200;
	// カレンダーを左右にスワイプさせる時の判定用
	private float startX = 0;
	// 解像度に関する情報を取得
	private DisplayMetrics dispMetrics;

	// カレンダー用の曜日ラベル
	public static final String[] weekLabel = { "日", "月", "火", "水", "木", "金", "土", "日" };

	// 集計
	// frequently used decimal formatter
	private DecimalFormat df = new DecimalFormat("00");
	// 月別表示用
	private TextView lblMonth;
	private TextView btnDetailMonth;
	private TextView lblFundsMonth;
	// 年間合計表示用
	private Calendar calYear;
	private TextView btnDetailYear;
	private TextView lblFundsYear;
	private TextView btnClose;
	private TextView btnSelectYear;
	/**
	 * Holds the labels of the last year dialog, and the dialog's click handler indexes into it, so
	 * it must not be replaced while the dialog is open.
	 */
	private CharSequence[] yearItems;

	// カレンダーの更新や入出金履歴確認ボタン
	private TextView btnInput;
	private ImageView btnCalendarPrev;
	private ImageView btnCalendarNext;
	private Animation prevAnim;
	private Animation nextAnim;
	private GradientDrawable drawableBtnInput;
	/**
	 * Stays null until a day is tapped; btnInput is only enabled after such a tap, so onClick
	 * reads it only once it is set.
	 */
	private Calendar calSelected;
	private TextView lblNews;
	private LinearLayout newsLayout;
	/**
	 * Replaced by each news reply that is accepted, and the item click listeners index into it by
	 * the number stored in each item's tag.
	 */
	private D_news[] d_news;

	/**
	 * Fallback colours, each kept whenever the matching setting comes back with length 0.
	 */
	private String shushiBackgroundColor1 = "#333399";
	private String shushiTextColor1 = "#ffffff";
	private String shushiBackgroundColor2 = "#ff0066";
	private String shushiTextColor2 = "#ffffff";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// タイトルバー非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// DB接続開始
		dbHelper = new DBHelper(this);
		// プリファレンス
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		// 呼び出し処理のおかしさチェック用
		normalResume = true;

		// 現在の解像度を取得
		dispMetrics = new DisplayMetrics();
		// Density scales the 1dp stroke widths and the 40dp swipe distance used below.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(dispMetrics);

		// 現在の表示月用Calendarインスタンスを取得
		calNow = Calendar.getInstance();
		// calMonth is cloned from calNow and calSelected from calMonth, so all three share these
		// time fields and the later after() checks compare them by date.
		calNow.set(Calendar.HOUR, 0);
		calNow.set(Calendar.MINUTE, 0);
		calNow.set(Calendar.SECOND, 0);
		calMonth = (Calendar) calNow.clone();
		// prevAnim plays when moving to an earlier month, nextAnim when moving to a later one.
		prevAnim = AnimationUtils.loadAnimation(this, R.anim.menu_back);
		nextAnim = AnimationUtils.loadAnimation(this, R.anim.menu_general);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// true after onCreate and set false only by onRestart, so a long stop sends the user
		// through StartActivity and this activity ends.
		if (normalResume) {
			// Runs on every normal resume, so the layout and the adapter are rebuilt from
			// calMonth, which keeps the last month viewed, and the input button returns to
			// disabled.
			createView();
		} else {
			this.getWindow().getDecorView().findViewById(android.R.id.content).setVisibility(View.GONE);
			Intent goStart = new Intent(this, StartActivity.class);
			startActivity(goStart);
			// 終了させる
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		// 止めた時間を保存
		sp.edit().putLong("stopTime", System.currentTimeMillis()).commit();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		drawableBtnInput = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		// 止めてた時間の規定時間
		if (System.currentTimeMillis() - sp.getLong("stopTime", System.currentTimeMillis()) > Values.stopTimeForRestart * 1000) {
			normalResume = false;
		}
		super.onRestart();
	}

	private void createView() {
		SQLiteDatabase db;

		// カラー調整を取得
		db = dbHelper.getWritableDatabase();
		db.beginTransaction();

		D_setting d_setting = new D_setting(db);
		// Each key is read twice, once to test it and once to use it; a non-empty value must be a
		// colour string Color.parseColor accepts, such as #rrggbb, or the parse calls below throw
		// IllegalArgumentException.
		shushiBackgroundColor1 = d_setting.getValue("color/balance_table_background_first").length() > 0 ?
				d_setting.getValue("color/balance_table_background_first") : shushiBackgroundColor1;
		shushiBackgroundColor2 = d_setting.getValue("color/balance_table_background_second").length() > 0 ?
				d_setting.getValue("color/balance_table_background_second") : shushiBackgroundColor2;
		shushiTextColor1 = d_setting.getValue("color/balance_table_text_first").length() > 0 ?
				d_setting.getValue("color/balance_table_text_first") : shushiTextColor1;
		shushiTextColor2 = d_setting.getValue("color/balance_table_text_second").length() > 0 ?
				d_setting.getValue("color/balance_table_text_second") : shushiTextColor2;
		db.endTransaction();
		db.close();

		// レイアウトの設定
		setContentView(R.layout.activity_shushi_main);

		// 閉じる
		btnClose = (TextView) findViewById(R.id.shushi_btn_close);
		btnClose.setTextColor(Color.parseColor(shushiTextColor2));
		// The cast requires the button background in the layout to be a shape drawable; the stroke
		// is 1dp, e.g. 2 px at density 2.0.
		GradientDrawable drawableCloseButton = (GradientDrawable) btnClose.getBackground();
		drawableCloseButton.setStroke((int) (1.0f * dispMetrics.density), Color.parseColor(shushiBackgroundColor2));
		drawableCloseButton.setColor(Color.parseColor(shushiBackgroundColor2));
		btnClose.setOnClickListener(this);

		// 一年の集計期間
		btnDetailYear = (TextView) findViewById(R.id.shushi_btn_detail_year);
		btnDetailYear.setTextColor(Color.parseColor(shushiTextColor1));
		GradientDrawable drawable = (GradientDrawable) btnDetailYear.getBackground();
		drawable.setStroke((int) (1.0f * dispMetrics.density), Color.parseColor(shushiBackgroundColor1));
		drawable.setColor(Color.parseColor(shushiBackgroundColor1));
		btnDetailYear.setOnClickListener(this);

		// 一年の集計金額
		lblFundsYear = (TextView) findViewById(R.id.shushi_funds_year);
		// The year total swaps the scheme: its text uses background colour 1 and its fill uses
		// text colour 1.
		lblFundsYear.setTextColor(Color.parseColor(shushiBackgroundColor1));
		drawable = (GradientDrawable) lblFundsYear.getBackground();
		drawable.setStroke((int) (1.0f * dispMetrics.density), Color.parseColor(shushiBackgroundColor1));
		drawable.setColor(Color.parseColor(shushiTextColor1));

		// 年選択ダイアログ
		btnSelectYear = (TextView) findViewById(R.id.shushi_btn_select_year);
		btnSelectYear.setTextColor(Color.parseColor(shushiTextColor1));
		drawable = (GradientDrawable) btnSelectYear.getBackground();
		drawable.setStroke((int) (1.0f * dispMetrics.density), Color.parseColor(shushiBackgroundColor1));
		drawable.setColor(Color.parseColor(shushiBackgroundColor1));
		btnSelectYear.setOnClickListener(this);

		// カレンダーコントロールを設定
		RelativeLayout monthBar = (RelativeLayout) findViewById(R.id.shushiMonthLayout);
		monthBar.setBackgroundColor(Color.parseColor(shushiBackgroundColor1));
		lblYYYYMM = (TextView) findViewById(R.id.shushi_label_yyyymm);
		lblYYYYMM.setTextColor(Color.parseColor(shushiTextColor1));
		// Calendar.MONTH counts from 0, so 1 is added, and index 0 shows as 1.
		lblYYYYMM.setText(getString(R.string.label_shushi_yyyymm, calMonth.get(Calendar.YEAR), calMonth.get(Calendar.MONTH) + 1));
		TextView lblMonthTitle = (TextView) findViewById(R.id.shushi_label_month);
		lblMonthTitle.setTextColor(Color.parseColor(shushiTextColor1));
		btnDetailMonth = (TextView) findViewById(R.id.shushi_btn_detail_month);
		drawable = (GradientDrawable) btnDetailMonth.getBackground();
		drawable.setStroke((int) (1.0f * dispMetrics.density), Color.parseColor(shushiBackgroundColor1));
		// The month detail button and the month total use a white fill instead of the theme
		// colour.
		drawable.setColor(Color.WHITE);
		btnDetailMonth.setOnClickListener(this);
		lblFundsMonth = (TextView) findViewById(R.id.shushi_funds_month);
		drawable = (GradientDrawable) lblFundsMonth.getBackground();
		drawable.setStroke((int) (1.0f * dispMetrics.density), Color.parseColor(shushiBackgroundColor1));
		drawable.setColor(Color.WHITE);
		lblMonth = (TextView) findViewById(R.id.shushi_select_month);
		lblMonth.setText(getString(R.string.label_shushi_yyyymm, calMonth.get(Calendar.YEAR), calMonth.get(Calendar.MONTH) + 1));

		btnCalendarPrev = (ImageView) findViewById(R.id.shushi_calendar_prev);
		btnCalendarPrev.setOnClickListener(this);
		btnCalendarNext = (ImageView) findViewById(R.id.shushi_calendar_next);
		btnCalendarNext.setOnClickListener(this);

		calendarMain = (ExpandableHeightGridView) findViewById(R.id.calendarMain);
		calendarMain.setExpanded(true);
		// カレンダーの日付をクリックした時の対応記載
		calendarMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView txtDate = (TextView) view.findViewById(R.id.calendar_date);
				if (txtDate instanceof TextView) {
					// Cells with blank text or the tag "false" are ignored; any cell with text
					// must carry a non-null tag, or equals would be called on null.
					if (!txtDate.getText().equals("") && !txtDate.getTag().equals("false")) {
						calSelected = (Calendar) calMonth.clone();
						int year = calSelected.get(Calendar.YEAR);
						int month = calSelected.get(Calendar.MONTH) + 1;
						int day = NumberUtils.toInt(txtDate.getText().toString());
						Log.d(TAG, year + "/" + month + "/" + day);
						// The month was raised by one for the log line and is lowered again
						// because set takes a zero-based month, e.g. tapping 15 while month index
						// 2 is shown gives set(year, 2, 15).
						calSelected.set(year, month - 1, day);
						// setNewsList reads calSelected, so it must run after the date is set;
						// refreshCalendar then redraws the highlight and recomputes the month
						// total.
						setNewsList();
						adapter.setSelectedDate(calSelected);
						refreshCalendar();
						// A day equal to calNow is not after it and stays enabled; a future day
						// dims the button to alpha 40 of 255 and disables it.
						if (!calSelected.after(calNow)) {
							drawableBtnInput.setAlpha(255);
							btnInput.setEnabled(true);
						} else {
							drawableBtnInput.setAlpha(40);
							btnInput.setEnabled(false);
						}
					}
				}
			}
		});
		// スワイプで左右移動した際の処理を登録
		calendarMain.setOnTouchListener(this);

		// カレンダーの表示をセット
		setCalendar(calMonth);
		// The year total starts from the shown month's year; adding the int to "" turns it into
		// the string the query needs.
		setFundsTotalYear("" + calMonth.get(Calendar.YEAR));
		setFundsTotalMonth("" + calMonth.get(Calendar.YEAR),  df.format(calMonth.get(Calendar.MONTH) + 1));
		// calYear becomes the first day of the shown year, so the year detail screen receives a
		// date ending in -01-01.
		calYear = (Calendar) calMonth.clone();
		calYear.set(Calendar.MONTH, Calendar.JANUARY);
		calYear.set(Calendar.DATE, 1);

		btnInput = (TextView) findViewById(R.id.shushi_btn_input);
		btnInput.setTextColor(Color.parseColor(shushiTextColor2));
		drawableBtnInput = (GradientDrawable) btnInput.getBackground();
		drawableBtnInput.setStroke((int) (1.0f * dispMetrics.density), Color.parseColor(shushiBackgroundColor2));
		drawableBtnInput.setColor(Color.parseColor(shushiBackgroundColor2));
		drawableBtnInput.setAlpha(40);
		btnInput.setOnClickListener(this);
		// The input button starts disabled on every resume, even though calSelected survives, so a
		// day has to be tapped again.
		btnInput.setEnabled(false);

		// お知らせ
		lblNews = (TextView) findViewById(R.id.shushi_label_news);
		lblNews.setText("");
		newsLayout = (LinearLayout) findViewById(R.id.newsLayout);
	}

	/**
	 * The checks are independent ifs, but a view matches at most one of them; after finish the
	 * remaining checks simply do not match.
	 */
	@Override
	public void onClick(View view) {
		// 閉じる
		if (view == btnClose)
			finish();
		// 前月
		if (view == btnCalendarPrev) {
			// Calendar.add carries into the year, and it clamps the day, e.g. day 31 moving into a
			// 30-day month becomes 30; that day is kept for later moves and sent with the month
			// detail intent.
			calMonth.add(Calendar.MONTH, -1);
			lblYYYYMM.setText(getString(R.string.label_shushi_yyyymm, calMonth.get(Calendar.YEAR), calMonth.get(Calendar.MONTH) + 1));
			lblMonth.setText(getString(R.string.label_shushi_yyyymm, calMonth.get(Calendar.YEAR), calMonth.get(Calendar.MONTH) + 1));
			// Only the month total is recomputed here, through refreshCalendar; the year total
			// stays tied to calYear.
			adapter.setChangeMonth(calMonth);
			calendarMain.startAnimation(prevAnim);
			refreshCalendar();
		}
		// 翌月
		if (view == btnCalendarNext) {
			calMonth.add(Calendar.MONTH, 1);
			lblYYYYMM.setText(getString(R.string.label_shushi_yyyymm, calMonth.get(Calendar.YEAR), calMonth.get(Calendar.MONTH) + 1));
			lblMonth.setText(getString(R.string.label_shushi_yyyymm, calMonth.get(Calendar.YEAR), calMonth.get(Calendar.MONTH) + 1));
			adapter.setChangeMonth(calMonth);
			calendarMain.startAnimation(nextAnim);
			refreshCalendar();
		}
		// 入出金を入力
		if (view == btnInput) {
			Intent intent = new Intent(this, ShushiInputActivity.class);
			// The "00" formatter pads month and day, so month 3, day 5 becomes -03-05.
			intent.putExtra("date", calSelected.get(Calendar.YEAR) + "-" + df.format(calSelected.get(Calendar.MONTH) + 1) + "-" + df.format(calSelected.get(Calendar.DATE)));
			startActivity(intent);
		}
		// 入出金を詳細表示
		if (view == btnDetailYear) {
			Intent intent = new Intent(this, ShushiDetailActivity.class);
			intent.putExtra("date", calYear.get(Calendar.YEAR) + "-" + df.format(calYear.get(Calendar.MONTH) + 1) + "-" + df.format(calYear.get(Calendar.DATE)));
			intent.putExtra("type", "year");
			startActivity(intent);
		}
		// 入出金を詳細表示
		if (view == btnDetailMonth) {
			Intent intent = new Intent(this, ShushiDetailActivity.class);
			// Sends calMonth's current day of month, not day 1, along with type "month".
			intent.putExtra("date", calMonth.get(Calendar.YEAR) + "-" + df.format(calMonth.get(Calendar.MONTH) + 1) + "-" + df.format(calMonth.get(Calendar.DATE)));
			intent.putExtra("type", "month");
			startActivity(intent);
		}
		// 集計年の選択
		if (view == btnSelectYear) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			// Lists one row per year that has records, newest first; each row's getDate() value
			// becomes a dialog label.
			D_funds[] d_funds = new D_funds().getFunds(db, "select strftime('%Y', `date`) as `year`, sum(`bet`), sum(`refund`) from `funds` group by `year` order by `date` desc;");
			db.endTransaction();
			db.close();

			// With no records the array is empty and the dialog shows no entries.
			yearItems = new CharSequence[d_funds.length];
			for (int i = 0; i < d_funds.length; i++) {
				yearItems[i] = d_funds[i].getDate();
			}

			new AlertDialog.Builder(ShushiKanriActivity.this).setItems(yearItems,
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Each label must parse as an integer or valueOf throws; picking a year
					// changes only calYear and the year total, not the calendar month.
					int year = Integer.valueOf(yearItems[which].toString());
					calYear.set(Calendar.YEAR, year);
					setFundsTotalYear(yearItems[which].toString());
				}
			}).setInverseBackgroundForced(true).show();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		final int action = ev.getAction();
		// ACTION_MASK strips the pointer index bits, so multi-touch codes reduce to their base
		// action.
		switch (action & MotionEvent.ACTION_MASK) {
		// 画面を押下
		case MotionEvent.ACTION_DOWN:
			if (DEBUG)
				Log.d(TAG, "MotionEvent.ACTION_DOWN");
			// 押下された位置を覚えておく
			startX = ev.getX();
			break;

			// 画面から話したタイミング
		case MotionEvent.ACTION_UP:
			if (DEBUG)
				Log.d(TAG, "MotionEvent.ACTION_UP");
			// 右へスライドした場合
			if (startX < ev.getX() && (ev.getX() - startX) >= dispMetrics.density * 40) {
				// 前月
				calMonth.add(Calendar.MONTH, -1);
				lblYYYYMM.setText(getString(R.string.label_shushi_yyyymm, calMonth.get(Calendar.YEAR), calMonth.get(Calendar.MONTH) + 1));
				lblMonth.setText(getString(R.string.label_shushi_yyyymm, calMonth.get(Calendar.YEAR), calMonth.get(Calendar.MONTH) + 1));
				adapter.setChangeMonth(calMonth);
				calendarMain.startAnimation(prevAnim);
				refreshCalendar();
			}

			// 左へスライドした場合
			if (startX > ev.getX() && (startX - ev.getX()) >= dispMetrics.density * 40) {
				// 翌月
				calMonth.add(Calendar.MONTH, 1);
				lblYYYYMM.setText(getString(R.string.label_shushi_yyyymm, calMonth.get(Calendar.YEAR), calMonth.get(Calendar.MONTH) + 1));
				lblMonth.setText(getString(R.string.label_shushi_yyyymm, calMonth.get(Calendar.YEAR), calMonth.get(Calendar.MONTH) + 1));
				adapter.setChangeMonth(calMonth);
				calendarMain.startAnimation(nextAnim);
				refreshCalendar();
			}
			// Cleared after each release; the next ACTION_DOWN sets it again before it is used.
			startX = 0;
			break;
		}
		// Returning false leaves the event to the grid, so taps on days still reach the item click
		// listener.
		return false;
	}

	private void setCalendar(Calendar cal) {
		adapter = new CalendarAdapter(this, cal);
		calendarMain.setAdapter(adapter);
	}

	// カレンダーの更新
	private void refreshCalendar() {
		// The adapter's days are rebuilt before the grid is told the data changed, then the month
		// total is queried for calMonth.
		adapter.refreshDays();
		adapter.notifyDataSetChanged();
		setFundsTotalMonth("" + calMonth.get(Calendar.YEAR),  df.format(calMonth.get(Calendar.MONTH) + 1));
	}

	// 集計対象期間のお知らせを取得/表示
	private void setNewsList() {
		// DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so subtracting 1 gives indexes 0 to 6
		// of weekLabel, and its eighth entry is never used here.
		lblNews.setText(getString(R.string.label_shushi_news,
				calSelected.get(Calendar.MONTH) + 1,
				calSelected.get(Calendar.DATE),
				weekLabel[calSelected.get(Calendar.DAY_OF_WEEK) - 1]));

		// Removes the old items without requesting a layout pass; the invalidate at the end
		// redraws the area.
		newsLayout.removeAllViewsInLayout();

		// For a future day only the header is shown and no request is made, so the list stays
		// empty.
		if (!calSelected.after(calNow)) {
			// A reply for a date tapped before the current one is dropped, so only the selected
			// date's news fill the emptied layout.
			final Calendar requested = calSelected;
			// お知らせデータの取得
			GetDataTask getNewsTask = new GetDataTask(this, new GetDataCallback() {
				public void onSuccess(String method, int code, String content) {
					if (requested != calSelected)
						return;
					d_news = null;
					JSONArray jArray;
					try {
						jArray = new JSONArray(content);
						// Any missing field or wrong type throws JSONException from the getters
						// below, and the whole list is discarded.
						d_news = new D_news[jArray.length()];

						for (int data = 0; data < jArray.length(); data++) {
							d_news[data] = new D_news();
							JSONObject jObject = jArray.getJSONObject(data);
							d_news[data].setId(jObject.getInt("id"));
							d_news[data].setBranch(jObject.getInt("branch"));
							d_news[data].setTitle(jObject.getString("title"));
							d_news[data].setContent(jObject.getString("content"));
							d_news[data].setStartdate(jObject.getString("startdate"));
							d_news[data].setEnddate(jObject.getString("enddate"));
							d_news[data].setModified(jObject.getString("modified"));
							d_news[data].setModified(jObject.getString("modified"));
							d_news[data].setFreePageUrl(jObject.getString("free_page_url"));
						}
					} catch (JSONException e1) {
						e1.printStackTrace(System.out);
						d_news = null;
					}
					// d_news is null when the content is not a JSON array or an item lacks a field,
					// and then nothing is shown.
					if (d_news == null)
						return;

					// お知らせを表示する
					for (int news = 0; news < d_news.length; news++) {
						Log.d(TAG, d_news[news].getStartdate() + ":" + d_news[news].getTitle() + " " + d_news[news].getBranch());
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						db.beginTransaction();
						D_branch branch = new D_branch();
						// Each item opens its own connection to find its branch; the first match's
						// name follows the start date, and no match leaves it blank.
						D_branch[] branchs = branch.getFromDb(db, "select * from `branch` where `id` = " +
								d_news[news].getBranch() + " order by `area`,`id`");
						db.endTransaction();
						db.close();

						// Inflating with newsLayout as root attaches one child each time, so
						// getChildAt(news) finds the item just added only because the layout was
						// emptied before the request.
						getLayoutInflater().inflate(R.layout.include_news, newsLayout);
						View newsView = newsLayout.getChildAt(news);
						RelativeLayout border = (RelativeLayout) newsView.findViewById(R.id.news_border);
						border.setBackgroundColor(Color.parseColor(shushiTextColor1));
						TextView txtNewsDate = (TextView) newsView.findViewById(R.id.news_date);
						txtNewsDate.setText(d_news[news].getStartdate() + "　" + (branchs.length == 0 ? "" : branchs[0].getName()));
						txtNewsDate.setTextSize(14);
						txtNewsDate.setTextColor(Color.parseColor(shushiTextColor1));
						TextView txtNewsTitle = (TextView) newsView.findViewById(R.id.news_title);
						txtNewsTitle.setText(d_news[news].getTitle());
						txtNewsTitle.setTextColor(Color.parseColor(shushiTextColor1));
						TextView txtNewNews = (TextView) newsView.findViewById(R.id.news_new);
						txtNewNews.setVisibility(View.INVISIBLE);
						TextView txtNewsContent = (TextView) newsView.findViewById(R.id.news_content);
						txtNewsContent.setVisibility(View.GONE);
						LinearLayout item = (LinearLayout) newsView.findViewById(R.id.news_item);
						item.setBackgroundColor(Color.parseColor(shushiBackgroundColor1));
						// The item's index is stored in its tag; the click handler strips the
						// prefix and parses it back, with -1 when parsing fails.
						item.setTag("news_item_" + news);
						item.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								int newsIndex = NumberUtils.toInt(((String) view.getTag()).replaceAll("news_item_", ""), -1);
								if (newsIndex == -1)
									return;
								Intent goNews = new Intent(ShushiKanriActivity.this, NewsActivity.class);
								goNews.putExtra("title", d_news[newsIndex].getStartdate() + "\n" + d_news[newsIndex].getTitle());
								goNews.putExtra("content", d_news[newsIndex].getContent());
								goNews.putExtra("url", d_news[newsIndex].getFreePageUrl());
								startActivity(goNews);
							}
						});
					}
				}

				// On failure nothing is drawn and the list under the header stays empty.
				public void onFailure(int code) {
				}
			});
			getNewsTask.setAction("download");

			try {
				// The request carries the app id, the device's ANDROID_ID, mode=1 and the tapped
				// day as yyyy-MM-dd; digits and hyphens pass through URL encoding unchanged.
				getNewsTask.execute(new String[] {
						this.getResources().getString(R.string.url_getdnews_json) + "?db="
								+ this.getResources().getString(R.string.app_id)
								+ "&terminal=" + Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID)
								+ "&mode=1"
								+ "&dt=" + URLEncoder.encode(calSelected.get(Calendar.YEAR) + "-" +
										df.format(calSelected.get(Calendar.MONTH) + 1) + "-" + df.format(calSelected.get(Calendar.DATE)), "UTF-8")
				});
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		newsLayout.invalidate();
	}

	// 集計年からの期間集計データを取得
	private void setFundsTotalYear(String yearFrom) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();

		D_funds fundsFrom = new D_funds();

		// Sums bet and refund over the rows whose year equals yearFrom; with no rows the array is
		// empty and the total stays 0.
		D_funds[] d_funds = fundsFrom.getFunds(db, "select strftime('%Y', `date`) as `year`, sum(`bet`), sum(`refund`) from `funds` where strftime('%Y', `date`) = '" + yearFrom + "' group by `year` order by `date`;");
		db.endTransaction();
		db.close();

		// Refund minus bet; a positive result gets "+", a negative one relies on its own minus
		// sign, and zero or no data shows "±0", e.g. refund 1500 and bet 2000 give "-500".
		String funds_value = "±";
		int funds = 0;
		if ((d_funds != null) && (d_funds.length > 0)) {
			funds = d_funds[0].getRefund() - d_funds[0].getBet();
			if (funds > 0)
				funds_value = "+";
			else if (funds < 0)
				funds_value = "";
		}

		lblFundsYear.setText(funds_value + funds);
		// The year button always shows the year that was just totalled.
		btnSelectYear.setText(getString(R.string.btn_shushi_select_year, yearFrom));
	}

	// 該当月の集計データを取得
	private void setFundsTotalMonth(String year, String month) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();

		D_funds fundsFrom = new D_funds();

		// The LIKE pattern expects dates stored as text starting with the year and a two-digit
		// month, e.g. YYYY-03-%, which is why the month is passed through the "00" formatter.
		D_funds[] d_funds = fundsFrom.getFunds(db, "select strftime('%m', `date`) as `month`, sum(`bet`), sum(`refund`) from `funds` where `date` like '" + year + "-" + month + "-%' group by `month` order by `date`;");
		db.endTransaction();
		db.close();

		String funds_value = "±";
		int funds = 0;
		if ((d_funds != null) && (d_funds.length > 0)) {
			funds = d_funds[0].getRefund() - d_funds[0].getBet();
			if (funds > 0)
				funds_value = "+";
			else if (funds < 0)
				funds_value = "";
		}

		// Uses the same sign rule as the year total, so a month with no rows shows "±0".
		lblFundsMonth.setText(funds_value + funds);
	}
}
