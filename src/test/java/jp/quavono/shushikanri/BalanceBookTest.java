/*
 * Robolectric tests for the balance book: ShushiKanriActivity's calendar, month and year totals,
 * and news of a tapped day, plus the input, detail and news activities it starts. Each test
 * inserts funds rows first, then calls open, which sets controller and book; the cell, tap, swipe,
 * month and news helpers all read book, so they only work after open. Offsets in months and days
 * are counted from today, which is fixed when the test instance is built. Expected totals are
 * refund minus bet, shown with a sign.
 */
package jp.quavono.shushikanri;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.quavono.R;
import jp.quavono.TestSupport;
import jp.quavono.normal2d.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The balance book: calendar and totals, record entry, detail by year or month, news of the day. */
@RunWith(RobolectricTestRunner.class)
public class BalanceBookTest extends TestSupport {

	/**
	 * The same form as funds.date and the date extra the input screen receives.
	 */
	private final SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
	private final Calendar today = Calendar.getInstance();
	/**
	 * Set by open; the helpers below fail with a null book if called before it.
	 */
	private ActivityController<ShushiKanriActivity> controller;
	private ShushiKanriActivity book;

	@Before
	public void setUp() throws Exception {
		TestSupport.registerMasterData();
	}

	/** A funds row months away from today's month, on day 1. */
	private void record(int months, int bet, int refund) {
		// The day is set to 1, so every relative record lands on day 1 of its month and cell(1) of
		// that month carries the dot.
		Calendar c = (Calendar) today.clone();
		c.set(Calendar.DATE, 1);
		c.add(Calendar.MONTH, months);
		record(ymd.format(c.getTime()), bet, refund);
	}

	private void record(String date, int bet, int refund) {
		// Only date, bet and refund vary; branch and machine are fixed, and memo and modified are
		// empty.
		TestSupport.exec("insert into funds (date, branch_name, machine_name, bet, refund, memo, modified) values('"
				+ date + "','新宿東口店','海物語'," + bet + "," + refund + ",'','')");
	}

	/** Opens the balance book as its tab does, from the main screen. */
	private void openFromTab() throws Exception {
		// The main screen may start other activities first, so started intents are drained until
		// ShushiKanriActivity's; if none comes, intent becomes null and the loop throws.
		MainActivity main = TestSupport.startMain().get();
		tapTile(main, "BALANCE_TABLE");
		Intent intent;
		do {
			intent = shadowOf(main).getNextStartedActivity();
		} while (!intent.getComponent().getClassName().equals(ShushiKanriActivity.class.getName()));
		open(intent);
	}

	/** Starts the balance book as the BALANCE_TABLE branch does. */
	private void open(Intent intent) throws Exception {
		// setup runs create through resume, and settle lets the first load finish.
		controller = Robolectric.buildActivity(ShushiKanriActivity.class, intent).setup();
		book = controller.get();
		TestSupport.settle(300);
	}

	private View find(Activity a, int id) {
		return a.findViewById(id);
	}

	private void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** The grid cell of this day of the shown month. */
	private View cell(int day) {
		// Only date views tagged "true" count, so a neighbouring month's day with the same number
		// in the grid is skipped; a day that is not found throws.
		GridView grid = (GridView) book.findViewById(R.id.calendarMain);
		for (int i = 0; i < grid.getChildCount(); i++) {
			TextView date = (TextView) grid.getChildAt(i).findViewById(R.id.calendar_date);
			if (date.getText().toString().equals("" + day) && "true".equals(date.getTag())) {
				return grid.getChildAt(i);
			}
		}
		throw new AssertionError("no cell " + day);
	}

	/** Taps a day of the shown month, as the user taps a grid cell. */
	private void tap(int day) {
		GridView grid = (GridView) book.findViewById(R.id.calendarMain);
		View cell = cell(day);
		// The adapter position is the child index plus the first visible position; the id is 0.
		grid.performItemClick(cell, grid.indexOfChild(cell) + grid.getFirstVisiblePosition(), 0);
		idle();
	}

	private void swipe(float fromX, float toX) {
		View grid = book.findViewById(R.id.calendarMain);
		long t = SystemClock.uptimeMillis();
		// Sends a down at fromX and an up 100 ms later at toX, both at y 50, through the grid's
		// touch handling.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 50, 0));
		idle();
	}

	private String month(int months) {
		Calendar c = (Calendar) today.clone();
		c.set(Calendar.DATE, 1);
		c.add(Calendar.MONTH, months);
		// The label resource takes the year and the month counted from 1.
		return book.getString(R.string.label_shushi_yyyymm, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
	}

	private LinearLayout news() {
		return (LinearLayout) book.findViewById(R.id.newsLayout);
	}

	@Test
	public void tabShowsMonthWithMarksAndTodaysNews() throws Exception {
		record(0, 1000, 1500);
		openFromTab();
		int day = today.get(Calendar.DATE);
		assertEquals(month(0), text(book, R.id.shushi_label_yyyymm));
		// Today's news marker appears once the news have been fetched, while a day three days away
		// (day 1 if today is past the 3rd, else today + 3) has none.
		TestSupport.waitUntil(() -> cell(day).findViewById(R.id.calendar_news).getVisibility() == View.VISIBLE);
		// the stand-in's news start today, yesterday and the day before
		assertEquals(View.INVISIBLE, cell(day > 3 ? 1 : day + 3).findViewById(R.id.calendar_news).getVisibility());
		// The day-1 record of this month puts a dot on cell 1 and none on cell 2; today's date is
		// bold, and input stays disabled until a day is tapped.
		assertEquals(View.VISIBLE, cell(1).findViewById(R.id.calendar_dot).getVisibility());
		assertEquals(View.INVISIBLE, cell(2).findViewById(R.id.calendar_dot).getVisibility());
		assertEquals(Typeface.BOLD, ((TextView) cell(day).findViewById(R.id.calendar_date)).getTypeface().getStyle());
		assertFalse(find(book, R.id.shushi_btn_input).isEnabled());

		tap(day);
		assertTrue(find(book, R.id.shushi_btn_input).isEnabled());
		// Today has one news item, whose date line ends with the branch name.
		TestSupport.waitUntil(() -> news().getChildCount() == 1);
		assertEquals("本日新台入替", ((TextView) news().findViewById(R.id.news_title)).getText().toString());
		assertTrue(((TextView) news().findViewById(R.id.news_date)).getText().toString().endsWith("クアボノ新宿東口店"));
	}

	@Test
	public void monthsChangeByButtonAndSwipe() throws Exception {
		record(-1, 2000, 500);
		// Opened without extras, the book shows the current month.
		open(new Intent(RuntimeEnvironment.getApplication(), ShushiKanriActivity.class));
		click(book, R.id.shushi_calendar_prev);
		assertEquals(month(-1), text(book, R.id.shushi_label_yyyymm));
		assertEquals(month(-1), text(book, R.id.shushi_select_month));
		assertEquals(View.VISIBLE, cell(1).findViewById(R.id.calendar_dot).getVisibility());
		// One month back holds a refund of 500 against a bet of 2000: 500 − 2000 = −1500.
		assertEquals("-1500", text(book, R.id.shushi_funds_month));
		click(book, R.id.shushi_calendar_next);
		assertEquals(month(0), text(book, R.id.shushi_label_yyyymm));
		// a swipe of at least 40dp to the right goes back a month, to the left forward; a shorter one does nothing
		swipe(10, 200);
		assertEquals(month(-1), text(book, R.id.shushi_label_yyyymm));
		// A 20 px move is below the threshold, so the month stays.
		swipe(200, 180);
		assertEquals(month(-1), text(book, R.id.shushi_label_yyyymm));
		// Two swipes to the left go from one month back to one month ahead.
		swipe(200, 10);
		swipe(200, 10);
		assertEquals(month(1), text(book, R.id.shushi_label_yyyymm));
	}

	@Test
	public void totalsShowSignOfRefundMinusBetAndYearsHaveRecords() throws Exception {
		record(0, 1000, 1500);
		record(0, 200, 0);
		record(-1, 2000, 500);
		record(-2, 300, 300);
		record("2001-05-05", 100, 200);
		record("2002-05-05", 200, 100);
		record("2003-05-05", 100, 100);
		open(new Intent(RuntimeEnvironment.getApplication(), ShushiKanriActivity.class));
		// This month: (1500 − 1000) + (0 − 200) = +300; two months back, 300 − 300 gives zero,
		// shown as ±0, and three months back, with no rows, shows ±0 too.
		assertEquals("+300", text(book, R.id.shushi_funds_month));
		click(book, R.id.shushi_calendar_prev);
		assertEquals("-1500", text(book, R.id.shushi_funds_month));
		click(book, R.id.shushi_calendar_prev);
		assertEquals("±0", text(book, R.id.shushi_funds_month));
		click(book, R.id.shushi_calendar_prev);
		assertEquals("±0", text(book, R.id.shushi_funds_month));

		click(book, R.id.shushi_btn_select_year);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Years that have records are listed newest first, so the current year is item 0 and the
		// three older years fill the last three places.
		CharSequence[] years = shadowOf(dialog).getItems();
		int n = years.length;
		assertEquals("2001", years[n - 1]);
		assertEquals("2002", years[n - 2]);
		assertEquals("2003", years[n - 3]);
		assertEquals("" + today.get(Calendar.YEAR), years[0]);
		// Item n−3 has bet 100 and refund 100 (±0), item n−2 bet 200 and refund 100 (−100), and
		// item n−1 bet 100 and refund 200 (+100).
		String[] totals = { "±0", "-100", "+100" };
		for (int i = 0; i < 3; i++) {
			shadowOf(dialog).clickOnItem(n - 3 + i);
			idle();
			assertEquals(totals[i], text(book, R.id.shushi_funds_year));
			// The year button then shows the chosen year followed by 年.
			assertEquals(years[n - 3 + i] + "年", text(book, R.id.shushi_btn_select_year));
		}
	}

	@Test
	public void onlyDatesUpToTodayTakeInputAndNews() throws Exception {
		open(new Intent(RuntimeEnvironment.getApplication(), ShushiKanriActivity.class));
		// Today takes input and shows its one news item.
		tap(today.get(Calendar.DATE));
		assertTrue(find(book, R.id.shushi_btn_input).isEnabled());
		TestSupport.waitUntil(() -> news().getChildCount() == 1);
		click(book, R.id.shushi_calendar_next);
		tap(1);
		assertFalse(find(book, R.id.shushi_btn_input).isEnabled());
		// A future day gives a disabled input button and, after settling, no news.
		TestSupport.settle(500);
		assertEquals(0, news().getChildCount());
		// replaceFirst strips the leading year and 年 from the month label, so the news label must
		// begin with the month text followed by day 1 and an opening parenthesis.
		assertTrue(text(book, R.id.shushi_label_news).startsWith(month(1).replaceFirst("^\\d+年", "") + "1日("));
	}

	@Test
	public void inputSavesRecordShownOnReturn() throws Exception {
		open(new Intent(RuntimeEnvironment.getApplication(), ShushiKanriActivity.class));
		int day = today.get(Calendar.DATE);
		tap(day);
		click(book, R.id.shushi_btn_input);
		Intent intent = shadowOf(book).getNextStartedActivity();
		// The input screen gets the tapped date in yyyy-MM-dd form.
		assertEquals(ymd.format(today.getTime()), intent.getStringExtra("date"));
		ShushiInputActivity input = Robolectric.buildActivity(ShushiInputActivity.class, intent).setup().get();
		((EditText) find(input, R.id.shushi_input_branch)).setText("新宿東口店");
		((EditText) find(input, R.id.shushi_input_machine)).setText("海物語");
		((EditText) find(input, R.id.shushi_input_bet)).setText("1000");
		((EditText) find(input, R.id.shushi_input_refund)).setText("1500");
		// Valid numbers are saved and the input screen finishes.
		click(input, R.id.shushi_input_btn_save);
		assertTrue(input.isFinishing());

		// A full stop and restart runs the book's resume path, which must reload: today's dot
		// appears and both totals show 1500 − 1000 = +500.
		controller.pause().stop().restart().start().resume();
		TestSupport.settle(300);
		assertEquals(View.VISIBLE, cell(day).findViewById(R.id.calendar_dot).getVisibility());
		assertEquals("+500", text(book, R.id.shushi_funds_month));
		assertEquals("+500", text(book, R.id.shushi_funds_year));
	}

	@Test
	public void inputRefusesAmountThatIsNotANumber() throws Exception {
		// A bet that is not a number is refused with a toast: the screen stays open and no funds
		// row is written.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShushiInputActivity.class).putExtra("date", "2024-05-05");
		ShushiInputActivity input = Robolectric.buildActivity(ShushiInputActivity.class, intent).setup().get();
		((EditText) find(input, R.id.shushi_input_bet)).setText("千円");
		((EditText) find(input, R.id.shushi_input_refund)).setText("1500");
		click(input, R.id.shushi_input_btn_save);
		assertFalse(input.isFinishing());
		assertEquals(input.getString(R.string.toast_message_shushi_input_amount), ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("select * from funds"));
	}

	@Test
	public void yearDetailOpensMonthWithEachRecord() throws Exception {
		// Day 02 is inserted before day 01: day 01 is 1500 − 1000 = +500 and day 02 is 500 − 800 =
		// −300, so the total is +200.
		String ym = new SimpleDateFormat("yyyy-MM-").format(today.getTime());
		record(ym + "02", 800, 500);
		record(ym + "01", 1000, 1500);
		open(new Intent(RuntimeEnvironment.getApplication(), ShushiKanriActivity.class));
		click(book, R.id.shushi_btn_detail_year);
		ShushiDetailActivity year = Robolectric.buildActivity(ShushiDetailActivity.class, shadowOf(book).getNextStartedActivity()).setup().get();
		assertEquals("+200", text(year, R.id.shushi_detail_funds_total));
		ViewGroup rows = (ViewGroup) find(year, R.id.mainLayout);
		// There are twelve rows, one per month, and the row index equals Calendar.MONTH counted
		// from 0, so its label is m + 1.
		assertEquals(12, rows.getChildCount());
		int m = today.get(Calendar.MONTH);
		View row = rows.getChildAt(m);
		assertEquals((m + 1) + "月", ((TextView) row.findViewById(R.id.detail_month)).getText().toString());
		assertEquals("+200", ((TextView) row.findViewById(R.id.detial_funds_month)).getText().toString());
		// a month without records opens nothing
		rows.getChildAt((m + 6) % 12).findViewById(R.id.detial_btn_month).performClick();
		assertEquals(null, shadowOf(year).getNextStartedActivity());

		row.findViewById(R.id.detial_btn_month).performClick();
		Intent intent = shadowOf(year).getNextStartedActivity();
		assertEquals("month", intent.getStringExtra("type"));
		ShushiDetailActivity month = Robolectric.buildActivity(ShushiDetailActivity.class, intent).setup().get();
		assertEquals(month(0), text(month, R.id.shushi_label_detail_date));
		rows = (ViewGroup) find(month, R.id.mainLayout);
		// Rows come in date order even though day 02 was inserted first: +500, then −300, labelled
		// MM/01 and MM/02.
		assertEquals(2, rows.getChildCount());
		String[] amounts = { "+500", "-300" };
		for (int i = 0; i < 2; i++) {
			assertEquals(ym.substring(5, 7) + "/0" + (i + 1), ((TextView) rows.getChildAt(i).findViewById(R.id.detail_date)).getText().toString());
			assertEquals("新宿東口店\n海物語", ((TextView) rows.getChildAt(i).findViewById(R.id.detial_branch_machine)).getText().toString());
			assertEquals(amounts[i], ((TextView) rows.getChildAt(i).findViewById(R.id.detial_funds)).getText().toString());
		}
	}

	@Test
	public void dayNewsOpensAsTitleAndContentOrAsItsPage() throws Exception {
		open(new Intent(RuntimeEnvironment.getApplication(), ShushiKanriActivity.class));
		tap(today.get(Calendar.DATE));
		TestSupport.waitUntil(() -> news().getChildCount() == 1);
		news().findViewById(R.id.news_item).performClick();
		NewsActivity page = Robolectric.buildActivity(NewsActivity.class, shadowOf(book).getNextStartedActivity()).setup().get();
		// The news page holds the date and title text, ending in a newline and the title, and the
		// content text below it.
		ViewGroup shown = (ViewGroup) ((ViewGroup) ((ViewGroup) find(page, R.id.mainLayout)).getChildAt(0)).getChildAt(0);
		assertTrue(((TextView) shown.getChildAt(0)).getText().toString().endsWith("\n本日新台入替"));
		assertEquals("新宿東口店に新台が入りました。朝9時から営業しています。", ((TextView) shown.getChildAt(1)).getText().toString().trim());

		// yesterday's news has a page
		Calendar yesterday = (Calendar) today.clone();
		yesterday.add(Calendar.DATE, -1);
		// On the 1st, yesterday lies in the previous month, so the calendar steps back before the
		// tap.
		if (yesterday.get(Calendar.MONTH) != today.get(Calendar.MONTH)) {
			click(book, R.id.shushi_calendar_prev);
		}
		tap(yesterday.get(Calendar.DATE));
		TestSupport.waitUntil(() -> news().getChildCount() == 1);
		news().findViewById(R.id.news_item).performClick();
		page = Robolectric.buildActivity(NewsActivity.class, shadowOf(book).getNextStartedActivity()).setup().get();
		// Yesterday's news has a page, so NewsActivity shows a WebView loading that page's url
		// instead of text.
		WebView web = (WebView) ((ViewGroup) find(page, R.id.mainLayout)).getChildAt(0);
		assertEquals("http://127.0.0.1:18080/page/freepage?db=quavono&id=2", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void dayTappedBeforeTheLastDaysNewsArriveShowsOnlyItsOwn() throws Exception {
		open(new Intent(RuntimeEnvironment.getApplication(), ShushiKanriActivity.class));
		int day = today.get(Calendar.DATE);
		// today, then at once the day before (today again on the 1st), before today's news arrive
		GridView grid = (GridView) book.findViewById(R.id.calendarMain);
		// Both taps happen before the first day's news arrive; Math.max taps today twice on the
		// 1st. Only the last tapped day's news may be shown.
		for (int d : new int[] { day, Math.max(day - 1, 1) }) {
			View cell = cell(d);
			grid.performItemClick(cell, grid.indexOfChild(cell) + grid.getFirstVisiblePosition(), 0);
		}
		TestSupport.awaitTasks();
		assertEquals(1, news().getChildCount());
		assertEquals(day > 1 ? "週末イベント開催" : "本日新台入替", ((TextView) news().findViewById(R.id.news_title)).getText().toString());
	}

	@Test
	public void dayNewsWithAnItemLackingAFieldShowNothing() throws Exception {
		// the stand-in serves two news for today, the first without its content
		File data = new File(RuntimeEnvironment.getApplication().getCacheDir(), "stand-in");
		// The JSON is written under the cache dir, and the server is restarted with stub.data
		// pointing there; the property is cleared once the server has started. Item 8 has no
		// content and item 9 has an empty one, so the day must show nothing. finally restarts the
		// server without the property.
		data.mkdirs();
		String at = ymd.format(today.getTime()) + " 10:00:00";
		String item = "\"branch\":1,\"title\":\"新台入替\",\"startdate\":\"" + at + "\",\"enddate\":\"" + at + "\",\"modified\":\"" + at + "\",\"free_page_url\":\"\"";
		Files.write(new File(data, "getdata.json").toPath(),
				("{\"news\":[{\"id\":8," + item + "},{\"id\":9,\"content\":\"\"," + item + "}]}").getBytes("UTF-8"));
		server.stop();
		System.setProperty("stub.data", data.getPath());
		server = startServer();
		System.clearProperty("stub.data");
		try {
			open(new Intent(RuntimeEnvironment.getApplication(), ShushiKanriActivity.class));
			tap(today.get(Calendar.DATE));
			TestSupport.awaitTasks();
			assertEquals(0, news().getChildCount());
		} finally {
			server.stop();
			server = startServer();
		}
	}
}
