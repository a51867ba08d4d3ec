/*
 * Robolectric tests that drive MainActivity from its HOME screen and check what the user sees and
 * what gets stored or posted. The tests cover tile keywords and the fragment or activity each one
 * opens, the back key and the exit dialog, the side menu, the news marquee and badge, log and
 * favourite posts, and the restart after a long stop. Each test starts from the master data
 * registered in setUp and uses the server field inherited from TestSupport. The choose, back,
 * toggleSideMenu and drawAfter helpers turn user actions into key events, clicks and looper time,
 * and each leaves the main looper idle before the test asserts.
 */
package jp.quavono.normal2d;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.quavono.BookmarkFragment;
import jp.quavono.ChirashiActivity;
import jp.quavono.ContentActivity;
import jp.quavono.ContentFragment;
import jp.quavono.GPSPushFragment;
import jp.quavono.MyPageFragment;
import jp.quavono.NearbySearchFragment;
import jp.quavono.NewsFragment;
import jp.quavono.QRCodeFragment;
import jp.quavono.R;
import jp.quavono.SearchBranchFragment;
import jp.quavono.SearchMachineFragment;
import jp.quavono.StartActivity;
import jp.quavono.TabFragment;
import jp.quavono.TestSupport;
import jp.quavono.WebActivity;
import jp.quavono.alarm.AlarmFragment;
import jp.quavono.camera.CameraFrameFragment;
import jp.quavono.shushikanri.NewsActivity;
import jp.quavono.shushikanri.ShushiDetailActivity;
import jp.quavono.shushikanri.ShushiKanriActivity;
import jp.quavono.util.Values;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends TestSupport {

	/**
	 * Used for string resources and for the shadow package manager whose camera features decide
	 * whether camera tiles open.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The tab_menu, side_menu and news queries in every test read rows registered here.
		TestSupport.registerMasterData();
	}

	@After
	public void restorePosts() {
		// Resets any post failure a test set with failPosts(500, ""), so that it does not carry
		// into the next test.
		server.failPosts(0, null);
	}

	@Test
	public void homeFillsTheMainLayoutAndTheBackKeyLeadsHome() throws Exception {
		// Starting the main screen already logs one HOME row, with tab_id 1.
		MainActivity a = TestSupport.startMain().get();
		assertTrue(shown(a) instanceof HomeFragment);
		assertEquals(1, count("select * from tab_memu_log where tab_id=1"));

		choose(a, "SEARCH_BRANCH");
		assertTrue(shown(a) instanceof SearchBranchFragment);
		back(a);
		assertTrue(shown(a) instanceof HomeFragment);

		// A back press while HOME is shown does not leave at once; it asks with the end dialog,
		// and only its positive button finishes.
		back(a);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dialog_message_end), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click's handler run before isFinishing is read.
		idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void everyKeywordOpensItsScreen() throws Exception {
		// Both features are set before start, because the CAMERA and QR_READER tiles need them to
		// open their fragments instead of the not-used dialog that
		// cameraTabsWithoutACameraSayTheyCannotBeUsed expects.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
		MainActivity a = TestSupport.startMain().get();
		// Each row pairs a tile keyword with the fragment class it must open; choose also checks
		// that each tap adds exactly one tab log row, and it uses the keyword as the message if
		// that check fails.
		Object[][] screens = {
				{ "FLYER_HOME", FlyerHomeFragment.class }, { "NEWS", NewsFragment.class },
				{ "SEARCH_BRANCH", SearchBranchFragment.class }, { "SEARCH_MACHINE", SearchMachineFragment.class },
				{ "NEAR_BY", NearbySearchFragment.class }, { "MY_PAGE", MyPageFragment.class },
				{ "CAMERA", CameraFrameFragment.class }, { "ALARM", AlarmFragment.class },
				{ "QR_READER", QRCodeFragment.class }, { "GPS_PUSH", GPSPushFragment.class },
				{ "BOOKMARK", BookmarkFragment.class } };
		for (Object[] row : screens) {
			assertEquals((String) row[0], row[1], choose(a, (String) row[0]).getClass());
		}
		// STUFF_VOTE and NICONANA open a web fragment whose url is the resource url followed by
		// "?db=" and the app id.
		String db = "?db=" + app.getString(R.string.app_id);
		assertEquals(app.getString(R.string.url_stuff_vote) + db, choose(a, "STUFF_VOTE").getArguments().getString("url"));
		assertEquals(app.getString(R.string.url_niconana) + db, choose(a, "NICONANA").getArguments().getString("url"));
		// A tab_menu url that starts with http is passed on unchanged, and an empty url opens
		// ContentFragment with that row's title.
		String web = column("select url from tab_menu where url like 'http%'").get(0);
		assertEquals(web, choose(a, web).getArguments().getString("url"));
		String title = column("select title from tab_menu where id>0 and url=''").get(0);
		Fragment content = choose(a, "");
		assertTrue(content instanceof ContentFragment);
		assertEquals(title, content.getArguments().getString("title"));

		back(a);
		// Drops intents started earlier, so the next getNextStartedActivity returns the one that
		// BALANCE_TABLE starts.
		shadowOf(a).clearNextStartedActivities();
		// BALANCE_TABLE leaves HOME shown and starts ShushiKanriActivity as a separate activity.
		assertTrue(choose(a, "BALANCE_TABLE") instanceof HomeFragment);
		assertEquals(ShushiKanriActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// MENU_SLIDE_RIGHT and MENU_SLIDE_LEFT move the tab pager from page 0 to 1 and back, and
		// HOME stays the shown fragment.
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewPagerTab);
		choose(a, "MENU_SLIDE_RIGHT");
		assertEquals(1, pager.getCurrentItem());
		assertTrue(choose(a, "MENU_SLIDE_LEFT") instanceof HomeFragment);
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void cameraTabsWithoutACameraSayTheyCannotBeUsed() throws Exception {
		MainActivity a = TestSupport.startMain().get();
		// No camera feature is set here, so CAMERA keeps HOME shown and raises the not-used
		// dialog.
		assertTrue(choose(a, "CAMERA") instanceof HomeFragment);
		assertEquals(app.getString(R.string.dialog_message_not_used), dialogMessage());
		// Cleared so that the dialog read next is the one QR_READER raises; QR_READER also needs
		// autofocus, so the camera feature alone is not enough.
		ShadowAlertDialog.reset();
		// a camera without autofocus
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		assertTrue(choose(a, "QR_READER") instanceof HomeFragment);
		assertEquals(app.getString(R.string.dialog_message_not_used), dialogMessage());
	}

	@Test
	public void tabPagesKeepTheirTitlesWhenTheMainScreenIsRebuilt() throws Exception {
		ActivityController<MainActivity> c = TestSupport.startMain();
		// After the pause and resume, each TabFragment's pageTitle array must still equal the
		// titles of the tab_menu rows with id>0, in sort order.
		c.pause().resume();
		idle();
		List<String> titles = column("select title from tab_menu where id>0 order by sort");
		for (Fragment f : c.get().getSupportFragmentManager().getFragments()) {
			if (f instanceof TabFragment) {
				assertEquals(titles, Arrays.asList(f.getArguments().getStringArray("pageTitle")));
			}
		}
	}

	@Test
	public void sideMenuSlidesOpenAndItsRowsLeadOn() throws Exception {
		MainActivity a = TestSupport.startMain().get();
		// The main layout scrolls to a negative x while the side menu is open, and back to 0 when
		// it closes.
		View main = a.findViewById(R.id.scrollMainLayout);
		a.findViewById(R.id.header_btn_setting).performClick();
		assertTrue(shown(a) instanceof MyPageFragment);

		toggleSideMenu(a);
		assertTrue(main.getScrollX() < 0);
		toggleSideMenu(a);
		assertEquals(0, main.getScrollX());

		// a row tied to the HOME tab
		toggleSideMenu(a);
		// Row 0 is tied to HOME, so choosing it adds one tab_id=1 log row and closes the menu
		// (scroll x back to 0).
		int logs = count("select * from tab_memu_log where tab_id=1");
		chooseSideRow(a, 0);
		assertTrue(shown(a) instanceof HomeFragment);
		assertEquals(logs + 1, count("select * from tab_memu_log where tab_id=1"));
		assertEquals(0, main.getScrollX());

		// List positions follow side_menu sort order: row 1 opens ContentActivity with its title,
		// and row 2 opens WebActivity with its url.
		List<String> titles = column("select title from side_menu order by sort");
		toggleSideMenu(a);
		chooseSideRow(a, 1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ContentActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(titles.get(1), next.getStringExtra("title"));

		toggleSideMenu(a);
		chooseSideRow(a, 2);
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(column("select url from side_menu order by sort").get(2), next.getStringExtra("url"));
	}

	@Test
	public void newsArriveOnFocusAndFeedMarqueeAndBadge() throws Exception {
		// The title of id 1 is changed and id 3 is deleted, so a count of 3 and the restored first
		// title show that the reply fetched on start overwrote the stored news.
		TestSupport.exec("update news set title='古い題名' where id=1", "delete from news where id=3");
		MainActivity a = TestSupport.startMain().get();
		TestSupport.waitUntil(() -> count("select * from news") == 3);
		List<String> titles = column("select title from news order by id");
		assertEquals("本日新台入替", titles.get(0));

		// The marquee shows the plain text of each HTML title; the loop polls every 100 ms, at
		// most 200 times (20 s), until three distinct texts have been seen.
		Set<String> expected = new HashSet<String>();
		for (String title : titles) {
			expected.add(Html.fromHtml(title).toString());
		}
		TextView marquee = (TextView) a.findViewById(R.id.marqueeText);
		Set<String> seen = new HashSet<String>();
		for (int i = 0; i < 200 && seen.size() < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			seen.add(marquee.getText().toString());
		}
		assertEquals(expected, seen);

		// the badge on HOME's NEWS tile
		int news = tabIndex("NEWS");
		View tile = shown(a).getView().findViewById(news);
		assertEquals("3", ((TextView) ((ViewGroup) tile.getParent()).getChildAt(1)).getText().toString());
	}

	@Test
	public void newsTabListRefreshesWhenNewsArrive() throws Exception {
		TestSupport.exec("delete from news where id=3");
		int news = tabIndex("NEWS");
		// selectedMainIndex makes the screen open on the NEWS tab, whose newsLayout must hold one
		// child per stored news once the reply arrives.
		prefs().edit().putInt("selectedMainIndex", news).commit();
		MainActivity a = TestSupport.startMain().get();
		TestSupport.waitUntil(() -> count("select * from news") == 3);
		assertEquals(3, ((LinearLayout) shown(a).getView().findViewById(R.id.newsLayout)).getChildCount());
	}

	@Test
	public void withTheServerDownTheMarqueeRunsFromStoredNews() throws Exception {
		TestSupport.exec("update news set title='保存済みのお知らせ' where id=1");
		// With no server, the marquee must fall back to the title stored in the news table;
		// finally starts a new server for later tests.
		server.stop();
		try {
			MainActivity a = TestSupport.startMain().get();
			final TextView marquee = (TextView) a.findViewById(R.id.marqueeText);
			TestSupport.waitUntil(() -> marquee.getText().toString().equals("保存済みのお知らせ"));
		} finally {
			server = TestSupport.startServer();
		}
	}

	@Test
	public void aNewsReplyWithAnItemLackingAFieldLeavesTheNewsAsTheyWere() throws Exception {
		MainActivity a = TestSupport.startMain().get();
		// The template takes an id and trailing fields; item 8 lacks free_page_url and item 9 has
		// it. Because one item lacks a field, updateNews stores neither item.
		String item = "{\"id\":%d,\"branch\":1,\"title\":\"題\",\"content\":\"本文\",\"startdate\":\"2024-04-01 00:00:00\","
				+ "\"enddate\":\"2099-12-31 23:59:59\",\"modified\":\"2024-04-01 00:00:00\"%s}";
		a.updateNews("[" + String.format(item, 8, "") + "," + String.format(item, 9, ",\"free_page_url\":\"\"") + "]");
		assertEquals(0, count("select * from news where id in (8,9)"));
	}

	@Test
	public void theMarqueeGoesOnWhenFewerNewsAreLeftOnResume() throws Exception {
		ActivityController<MainActivity> c = TestSupport.startMain();
		// Titles are taken newest start first; the loop waits at most 200 × 50 ms for the marquee
		// to reach the third one.
		List<String> titles = column("select title from news order by startdate desc");
		TextView marquee = (TextView) c.get().findViewById(R.id.marqueeText);
		for (int i = 0; i < 200 && !marquee.getText().toString().equals(titles.get(2)); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertEquals(titles.get(2), marquee.getText().toString());
		c.pause().stop();
		// two of the news end while the app is away, and it comes back offline
		TestSupport.exec("update news set enddate=datetime('now','localtime','-1 minute') where title<>'" + titles.get(0) + "'");
		server.stop();
		try {
			c.restart().resume().windowFocusChanged(true);
			final TextView shown = (TextView) c.get().findViewById(R.id.marqueeText);
			TestSupport.waitUntil(() -> shown.getText().toString().equals(titles.get(0)));
		} finally {
			server = TestSupport.startServer();
		}
	}

	@Test
	public void marqueeTapOpensTheFreePageOrTheDetailPanel() throws Exception {
		MainActivity a = TestSupport.startMain().get();
		// News id 2 has a free_page_url, so tapping its title opens WebActivity with that url.
		List<String> pages = column("select free_page_url from news where id=2");
		tapMarqueeOn(a, "週末イベント開催");
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(pages.get(0), next.getStringExtra("url"));

		// News id 1 has no page, so the tap opens the pushLayout panel with its start date, its
		// title and its content as plain text; the close button hides it again.
		tapMarqueeOn(a, "本日新台入替");
		View panel = a.findViewById(R.id.pushLayout);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(column("select startdate from news where id=1").get(0), text(a, R.id.push_date));
		assertEquals("本日新台入替", text(a, R.id.push_title));
		assertEquals(Html.fromHtml(column("select content from news where id=1").get(0)).toString(), text(a, R.id.push_content));
		a.findViewById(R.id.push_header_btn_close).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void logsArePostedOnPauseAndEmptiedAfterOk() throws Exception {
		// addLogs adds one row to each of four logs; the extra branch_log row 12 with a fixed time
		// checks that branch rows are joined into one post.
		addLogs();
		TestSupport.exec("insert into branch_log values(12,'2026-12-17 10:05:00')");
		ActivityController<MainActivity> c = TestSupport.startMain();
		c.pause();
		// Waits for the posts started by the pause.
		awaitTasks();
		// send_log keys are tab ids: 5 from addLogs and 1 from the start.
		assertTrue(received("send_log").containsKey("5"));
		assertTrue(received("send_log").containsKey("1"));
		assertEquals("2", received("send_push_log").get("newsIds"));
		assertEquals("3", received("send_news_log").get("newsIds"));
		// every branch-log row in one post, in row order
		assertEquals(1, server.received("send_branch_log", terminal).size());
		assertEquals("4,12", received("send_branch_log").get("branch"));
		String dates = received("send_branch_log").get("date");
		// The date field joins each row's time as yyyy/MM/dd HH:mm:ss with commas, in the same
		// order as the branch field: row 4's current time first, then row 12's fixed time.
		assertTrue(dates, dates.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d,2026/12/17 10:05:00"));

		c.resume();
		// After a successful send, the push, news and branch logs are all empty.
		assertEquals(0, count("select * from push_log") + count("select * from news_log") + count("select * from branch_log"));
		// only the rebuilt screen's own tab log is left
		assertEquals(Arrays.asList("1"), column("select tab_id from tab_memu_log"));
	}

	@Test
	public void logsAreKeptWhenTheSendFails() throws Exception {
		// Every post answers 500 with an empty body, so nothing is deleted: the three log rows and
		// the tab_id 5 row are still there after resume.
		server.failPosts(500, "");
		addLogs();
		ActivityController<MainActivity> c = TestSupport.startMain();
		c.pause();
		awaitTasks();
		c.resume();
		assertEquals(3, count("select * from push_log") + count("select * from news_log") + count("select * from branch_log"));
		assertEquals(1, count("select * from tab_memu_log where tab_id=5"));
	}

	@Test
	public void favouritesArePostedWithTheirNotifySubsets() throws Exception {
		// As the expected values show, the fourth column marks notification and the last orders
		// the rows: branch 3 (order 1) is posted before branch 1 (order 2), and only the rows
		// flagged 1 go into push_area and push_branch.
		TestSupport.exec("insert into favorite_area values(1,'新宿エリア','',1,1)",
				"insert into favorite_area values(2,'池袋エリア','',0,2)",
				"insert into favorite_branch values(3,'クアボノ池袋東口店','',0,1)",
				"insert into favorite_branch values(1,'クアボノ新宿東口店','',1,2)");
		// With registeredFavorite false, starting the main screen posts the favourites; machine
		// and push_unit are empty because no such rows exist.
		prefs().edit().putBoolean("registeredFavorite", false).commit();
		TestSupport.startMain();
		TestSupport.waitUntil(() -> server.received("send_favorite", terminal).size() > 0);
		Map<String, String> sent = received("send_favorite");
		assertEquals("1,2", sent.get("area"));
		assertEquals("1", sent.get("push_area"));
		assertEquals("3,1", sent.get("branch"));
		assertEquals("1", sent.get("push_branch"));
		assertEquals("", sent.get("machine"));
		assertEquals("", sent.get("push_unit"));
	}

	@Test
	public void aLongStopRestartsTheMainScreenAndClosesTheOthers() throws Exception {
		ActivityController<MainActivity> main = TestSupport.startMain();
		// After a long stop the main screen finishes and starts StartActivity; each other activity
		// below only has to finish.
		stopLong(main);
		assertTrue(main.get().isFinishing());
		assertEquals(StartActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

		// Each intent carries the extras its activity reads during setup.
		Intent[] others = {
				new Intent(app, ContentActivity.class).putExtra("title", "題").putExtra("image", "").putExtra("content", "本文"),
				new Intent(app, WebActivity.class).putExtra("url", app.getString(R.string.url_niconana)),
				new Intent(app, ChirashiActivity.class).putExtra("image", "data/image/flyer1.png").putExtra("url", "").putExtra("branchId", 1),
				new Intent(app, NewsActivity.class).putExtra("title", "題").putExtra("content", "本文"),
				new Intent(app, ShushiDetailActivity.class).putExtra("date", "2024-04-01").putExtra("type", "month") };
		for (Intent intent : others) {
			@SuppressWarnings("unchecked")
			Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<Activity> c = Robolectric.buildActivity(type, intent).setup();
			stopLong(c);
			assertTrue(type.getName(), c.get().isFinishing());
		}
	}

	private void stopLong(ActivityController<? extends Activity> c) throws Exception {
		c.pause().stop();
		// Written between stop and restart, so the restart sees a stop one second longer than
		// Values.stopTimeForRestart; for example, a limit of 60 would give a stopTime 61000 ms
		// ago.
		prefs().edit().putLong("stopTime", System.currentTimeMillis() - (Values.stopTimeForRestart + 1) * 1000L).commit();
		c.restart().resume();
		// Gives the restart's work 100 ms to run before the finishing checks.
		TestSupport.settle(100);
	}

	private void addLogs() {
		TestSupport.exec("insert into tab_memu_log values(5,datetime('now','localtime'))",
				"insert into push_log values(2,datetime('now','localtime'))",
				"insert into news_log values(3,datetime('now','localtime'))",
				"insert into branch_log values(4,datetime('now','localtime'))");
	}

	/** Taps the tile of that url on HOME (going back to HOME first), which logs one tab row. */
	private Fragment choose(MainActivity a, String url) throws Exception {
		// Tiles are on HOME, so any other shown screen is left first; then the count of
		// tab_memu_log rows before and after the tap must differ by exactly one.
		if (!(shown(a) instanceof HomeFragment)) {
			back(a);
		}
		int logs = count("select * from tab_memu_log");
		Fragment screen = tapTile(a, url);
		assertEquals(url, logs + 1, count("select * from tab_memu_log"));
		return screen;
	}

	private static void back(MainActivity a) {
		// Sends a whole key press, down then up; idle runs the work it posts.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** Taps the side button, then draws the screen once the slide is over (Robolectric draws nothing itself). */
	private static void toggleSideMenu(MainActivity a) {
		a.findViewById(R.id.header_btn_side).performClick();
		drawAfter(a, 400);
	}

	private static void chooseSideRow(MainActivity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.sideMenuList);
		// The clicked child is the row at that list position, and the position also serves as the
		// item id.
		list.performItemClick(list.getChildAt(position), position, position);
		drawAfter(a, 400);
	}

	private static void drawAfter(MainActivity a, long millis) {
		// Runs the main looper for the given time, then draws the decor view into a bitmap of its
		// own size, so drawing that depends on the finished slide takes place.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		View decor = a.getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static void tapMarqueeOn(MainActivity a, String title) {
		TextView marquee = (TextView) a.findViewById(R.id.marqueeText);
		// Polls up to 200 × 50 ms until the marquee shows the title; the click happens even if it
		// never does, and the caller's asserts then fail.
		for (int i = 0; i < 200 && !marquee.getText().toString().equals(title); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		marquee.performClick();
	}

	private Map<String, String> received(String endpoint) {
		// The newest post to the endpoint; get throws if nothing was posted.
		List<Map<String, String>> list = server.received(endpoint, terminal);
		return list.get(list.size() - 1);
	}
}
