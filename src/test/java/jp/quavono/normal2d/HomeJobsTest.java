/*
 * Robolectric UI tests that load the master data before each test, start MainActivity through
 * TestSupport, then tap views as a user does. Each test checks the Intent a tap starts, the log
 * rows and flags it writes, and what the screen shows. Favourite branches and other edits are
 * written into the database with SQL before the activity starts, so the screens read the changed
 * data. Helpers walk the view tree: they find the pager page for a branch, flatten visible text,
 * read which indicator dot is current, and list news rows with their NEW marks.
 */
package jp.quavono.normal2d;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import jp.quavono.ChirashiActivity;
import jp.quavono.ContentActivity;
import jp.quavono.NewsFragment;
import jp.quavono.R;
import jp.quavono.TestSupport;
import jp.quavono.WebActivity;
import jp.quavono.db.D_information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home, flyer home, information pages, the flyer viewer and the news tab, as the user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends TestSupport {

	/**
	 * Prefix of every URL the screens are expected to build.
	 */
	private static final String BASE = "http://127.0.0.1:18080/";

	@Before
	public void setUp() throws Exception {
		TestSupport.registerMasterData();
	}

	/**
	 * The last column gets the call position, so favourites(3, 1) stores branch 3 at 0 and branch
	 * 1 at 1; the new-machine URL below lists them in that order.
	 */
	private static void favourites(int... ids) {
		for (int i = 0; i < ids.length; i++) {
			TestSupport.exec("insert into favorite_branch values(" + ids[i] + ",'','',1," + i + ")");
		}
	}

	/** Taps the view as the user does and returns the screen it starts. */
	private static Intent tap(MainActivity main, View v) {
		v.performClick();
		// Lets work posted by the click run before the started screen is read. When nothing was
		// started, getNextStartedActivity gives null, which one test relies on.
		idle();
		return shadowOf(main).getNextStartedActivity();
	}

	/** The page of the shown pager that belongs to the branch (the pager keeps three pages built). */
	private static View page(MainActivity main, int branch) {
		Fragment tab = shown(main);
		for (Fragment f : tab.getChildFragmentManager().getFragments()) {
			// Pages are matched by the branch of the D_information stored in each child fragment's
			// arguments.
			if (((D_information) f.getArguments().getSerializable("d_information")).getBranch() == branch) {
				// The page view is the first child of the fragment's informationLayout.
				return ((ViewGroup) f.getView().findViewById(R.id.informationLayout)).getChildAt(0);
			}
		}
		// A branch whose page is not among those built fails here, so calling page alone asserts
		// that the page exists.
		throw new AssertionError("no page for branch " + branch);
	}

	private static String texts(View v) {
		// Each TextView contributes its text plus "|", so a group holding TextViews "A" and "B"
		// gives "A|B|". Views that are neither TextView nor ViewGroup add nothing.
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	private static int currentDot(View tab) {
		LinearLayout dots = (LinearLayout) tab.findViewById(R.id.informationPosition);
		for (int i = 0; i < dots.getChildCount(); i++) {
			// The current dot is the first one whose drawable was made from dot_bule; the method
			// returns -1 when no dot is.
			if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.dot_bule) {
				return i;
			}
		}
		return -1;
	}

	/** The news rows as "title" or "title NEW", one a line. */
	private static String news(View tab) {
		LinearLayout rows = (LinearLayout) tab.findViewById(R.id.newsLayout);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++) {
			sb.append(((TextView) rows.getChildAt(i).findViewById(R.id.news_title)).getText())
					.append(rows.getChildAt(i).findViewById(R.id.news_new).getVisibility() == View.VISIBLE ? " NEW\n" : "\n");
		}
		return sb.toString();
	}

	@Test
	public void homeShowsFavouriteInformationTilesAndNews() throws Exception {
		favourites(1, 3);
		MainActivity main = TestSupport.startMain().get();
		View home = shown(main).getView();
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewPagerInformation);
		// One dot per favourite branch with information, two here.
		assertEquals(2, ((LinearLayout) home.findViewById(R.id.informationPosition)).getChildCount());
		// The pager starts at item 50000 with dot 0 current. After five seconds of main-looper
		// time it has moved one item on and the dot has followed.
		assertEquals(50000, pager.getCurrentItem());
		assertEquals(0, currentDot(home));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(50001, pager.getCurrentItem());
		assertEquals(1, currentDot(home));

		// 18 tiles (every tab but HOME); tile i selects tab_menu row i, NEWS (2) carries the badge
		assertEquals(null, home.findViewById(0));
		for (int i = 1; i < 19; i++) {
			assertTrue(home.findViewById(i) != null);
		}
		final View news = home.findViewById(2);
		// Waits until the tile's background image has loaded before reading the badge beside it.
		TestSupport.waitUntil(() -> news.getBackground().getCurrent() instanceof BitmapDrawable);
		// The badge is the second child of the tile's parent.
		TextView badge = (TextView) ((ViewGroup) news.getParent()).getChildAt(1);
		assertEquals("3", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());

		assertEquals("本日新台入替 NEW\n週末イベント開催 NEW\n営業時間変更のお知らせ NEW\n", news(home));
	}

	@Test
	public void homeTileSelectsItsTab() throws Exception {
		MainActivity main = TestSupport.startMain().get();
		tap(main, shown(main).getView().findViewById(2));
		// Tile 2 switches the shown tab to news, and the tab switch is logged with tab id 3 in
		// tab_memu_log.
		assertTrue(shown(main) instanceof NewsFragment);
		assertEquals("3", column("select tab_id from tab_memu_log order by rowid desc").get(0));
	}

	@Test
	public void homeWithoutFavouritesNamesTheMyPageTab() throws Exception {
		View home = shown(TestSupport.startMain().get()).getView();
		// With no favourites the pager is hidden and a hint naming the My Page tab is shown
		// instead.
		assertEquals(View.GONE, home.findViewById(R.id.viewPagerInformation).getVisibility());
		TextView hint = (TextView) home.findViewById(R.id.informationNoBranch);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertTrue(hint.getText().toString().contains("「マイページ」"));
	}

	@Test
	public void informationTapOpensFlyerWebOrBranchContent() throws Exception {
		favourites(1, 2, 4);
		MainActivity main = TestSupport.startMain().get();

		// Favourites 1, 2 and 4 each lead somewhere different: branch 1 opens the flyer viewer
		// with its image and branch id.
		Intent flyer = tap(main, page(main, 1));
		assertEquals(ChirashiActivity.class.getName(), flyer.getComponent().getClassName());
		assertEquals("data/image/flyer1.png", flyer.getStringExtra("image"));
		assertEquals(1, flyer.getIntExtra("branchId", 0));
		assertEquals("1", column("select group_concat(branch) from branch_log").get(0));

		// Branch 2 opens the web screen on the new-machine search for that branch.
		Intent web = tap(main, page(main, 2));
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(BASE + "page/search_newmachinebranch?db=quavono&br=2", web.getStringExtra("url"));

		Intent content = tap(main, page(main, 4));
		assertEquals(ContentActivity.class.getName(), content.getComponent().getClassName());
		// Branch 4 opens the content screen, which is built from the Intent so its rendered text
		// can be read.
		String shownText = texts(Robolectric.buildActivity(ContentActivity.class, content).setup().get().findViewById(R.id.mainLayout));
		assertTrue(shownText, shownText.startsWith("クアボノ池袋北口店|東京都豊島区東池袋1-0-4\n03-0000-0004\n\n営業時間 10:00〜22:45"));
		// Every tap logged its branch, giving 1 then 1,2,4.
		assertEquals("1,2,4", column("select group_concat(branch) from branch_log").get(0));
	}

	@Test
	public void flyerHomeShowsCurrentFlyersAndOpensThem() throws Exception {
		MainActivity main = TestSupport.startMain().get();
		tap(main, shown(main).getView().findViewById(1));
		View flyerHome = shown(main).getView();
		assertTrue(shown(main) instanceof FlyerHomeFragment);
		// On the flyer home the tiles are numbered differently from home: there is a tile with id
		// 0 and none with id 1.
		assertEquals(2, ((LinearLayout) flyerHome.findViewById(R.id.informationPosition)).getChildCount());
		assertEquals(null, flyerHome.findViewById(1));
		assertTrue(flyerHome.findViewById(0) != null);
		TextView badge = (TextView) ((ViewGroup) flyerHome.findViewById(2).getParent()).getChildAt(1);
		assertEquals("3", badge.getText().toString());

		assertEquals(BASE + "page/search_newmachinebranch?db=quavono&br=2", tap(main, page(main, 2)).getStringExtra("url"));
		// On the flyer home, branch 1's page opens that branch's content screen, whereas the same
		// branch opened the flyer viewer from home.
		Intent content = tap(main, page(main, 1));
		assertEquals(ContentActivity.class.getName(), content.getComponent().getClassName());
		assertEquals("クアボノ新宿東口店", content.getStringExtra("title"));
	}

	@Test
	public void homeNewsTapMarksReadOnceThenOpensContentOrFreePage() throws Exception {
		MainActivity main = TestSupport.startMain().get();
		View row = ((ViewGroup) shown(main).getView().findViewById(R.id.newsLayout)).getChildAt(0).findViewById(R.id.news_item);
		Intent content = tap(main, row);
		assertEquals(ContentActivity.class.getName(), content.getComponent().getClassName());
		assertTrue(content.getStringExtra("content").endsWith(" 00:00:00<br><p>新宿東口店に新台が入りました。朝9時から営業しています。</p>"));
		// The first tap clears is_new and hides the NEW mark. The second tap adds no news_log row,
		// so the log still reads "1".
		assertEquals("0", column("select is_new from news where id=1").get(0));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.news_new).getVisibility());
		tap(main, row);
		assertEquals("1", column("select group_concat(news_id) from news_log").get(0));

		Intent web = tap(main, ((ViewGroup) shown(main).getView().findViewById(R.id.newsLayout)).getChildAt(1).findViewById(R.id.news_item));
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		// The second news row opens the free page with its id instead of a content screen.
		assertEquals(BASE + "page/freepage?db=quavono&id=2", web.getStringExtra("url"));
		assertEquals("1,2", column("select group_concat(news_id) from news_log").get(0));
	}

	@Test
	public void newMachineButtonOpensTheFavouriteBranches() throws Exception {
		favourites(3, 1);
		MainActivity main = TestSupport.startMain().get();
		Intent web = tap(main, shown(main).getView().findViewById(R.id.btnNewMachineBranch));
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		// Branches keep their favourite order and the comma is URL-encoded as %2C.
		assertEquals(BASE + "page/search_newmachinebranch?db=quavono&br=3%2C1", web.getStringExtra("url"));
	}

	@Test
	public void flyerViewerShowsTheFlyerWithItsLinkButtons() throws Exception {
		// Gives flyer 1 a second link button pointing to a market URI.
		TestSupport.exec("update flyer set link_button2_url='market://details?id=jp.example' where id=1");
		favourites(1);
		MainActivity main = TestSupport.startMain().get();
		ChirashiActivity chirashi = Robolectric.buildActivity(ChirashiActivity.class, tap(main, page(main, 1))).setup().get();
		WebView flyer = (WebView) ((ViewGroup) chirashi.findViewById(R.id.mainLayout)).getChildAt(0);
		assertEquals(BASE + "data/image/flyer1.png", shadowOf(flyer).getLastLoadedUrl());
		// When link buttons are present, the web button is hidden.
		assertEquals(View.GONE, chirashi.findViewById(R.id.chirashi_btn_web).getVisibility());
		TextView link1 = (TextView) chirashi.findViewById(R.id.chirashi_btn_link1);
		TextView link2 = (TextView) chirashi.findViewById(R.id.chirashi_btn_link2);
		assertEquals("新台情報", link1.getText().toString());
		assertEquals("公式サイト", link2.getText().toString());

		link1.performClick();
		Intent web = shadowOf(chirashi).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(BASE + "page/search_newmachinebranch?db=quavono&br=1", web.getStringExtra("url"));
		link2.performClick();
		Intent store = shadowOf(chirashi).getNextStartedActivity();
		// A market URI is handed to the system with ACTION_VIEW instead of the in-app web screen.
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=jp.example", store.getDataString());

		chirashi.findViewById(R.id.web_btn_close).performClick();
		// The close button finishes the viewer.
		assertTrue(chirashi.isFinishing());
	}

	@Test
	public void flyerViewerWithoutLinksOffersTheWebButton() throws Exception {
		// Branch 3's flyer has no links, so only the web button is offered.
		favourites(3);
		MainActivity main = TestSupport.startMain().get();
		Intent flyer = tap(main, page(main, 3));
		ChirashiActivity chirashi = Robolectric.buildActivity(ChirashiActivity.class, flyer).setup().get();
		assertEquals(View.GONE, chirashi.findViewById(R.id.chirashi_btn_link1).getVisibility());
		chirashi.findViewById(R.id.chirashi_btn_web).performClick();
		Intent content = shadowOf(chirashi).getNextStartedActivity();
		assertEquals(ContentActivity.class.getName(), content.getComponent().getClassName());
		// Without a url extra, the web button opens the branch's content screen.
		assertEquals("クアボノ池袋東口店", content.getStringExtra("title"));

		// the information's url, when there is one, opens on the web button
		chirashi = Robolectric.buildActivity(ChirashiActivity.class, flyer.putExtra("url", BASE + "page/freepage")).setup().get();
		chirashi.findViewById(R.id.chirashi_btn_web).performClick();
		assertEquals(BASE + "page/freepage", shadowOf(chirashi).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void newsTabShowsNoNewsThenRefreshesWhenNewsArrive() throws Exception {
		TestSupport.exec("delete from news");
		// Selects tab index 2 through the saved preference before the activity is built.
		prefs().edit().putInt("selectedMainIndex", 2).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Called by hand, as the test's activity gets no real window focus.
		main.onWindowFocusChanged(true);
		final View tab = shown(main).getView();
		// With no news stored, the no-news notice shows at first.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.noNews).getVisibility());
		// Three rows appear again without any user action, and the notice is then hidden.
		TestSupport.waitUntil(() -> ((ViewGroup) tab.findViewById(R.id.newsLayout)).getChildCount() == 3);
		assertEquals(View.GONE, tab.findViewById(R.id.noNews).getVisibility());
		assertEquals("本日新台入替 NEW\n週末イベント開催 NEW\n営業時間変更のお知らせ NEW\n", news(tab));
		// The news tab fills the main layout's full width.
		assertEquals(main.findViewById(R.id.mainLayout).getWidth(), tab.getWidth());
	}

	@Test
	public void newsTabTapMarksReadAndOpensTheFreePage() throws Exception {
		MainActivity main = TestSupport.startMain().get();
		// Selects the news tab directly, then idles so it is shown before the rows are read.
		main.getTabPagerAdapter().setSelectedTabIndex(2);
		idle();
		View row = ((ViewGroup) shown(main).getView().findViewById(R.id.newsLayout)).getChildAt(1).findViewById(R.id.news_item);
		Intent web = tap(main, row);
		assertEquals(BASE + "page/freepage?db=quavono&id=2", web.getStringExtra("url"));
		assertEquals("0", column("select is_new from news where id=2").get(0));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.news_new).getVisibility());
		// A second tap adds no second news_log row.
		tap(main, row);
		assertEquals("2", column("select group_concat(news_id) from news_log").get(0));
	}

	@Test
	public void flyerHomeShowsOnlyTheRowsCurrentNow() throws Exception {
		// Row 1 ended a minute ago, row 3 starts in an hour and row 4 is current. Only the master
		// row for branch 2 and row 4 remain, hence two dots.
		TestSupport.exec("update flyer_home set enddate=datetime('now','localtime','-1 minute') where id=1",
				"insert into flyer_home values(3,3,'data/image/flyer_home1.png','',datetime('now','localtime','+1 hour'),'2099-12-31 23:59:59','')",
				"insert into flyer_home values(4,4,'data/image/flyer_home1.png','',datetime('now','localtime','-1 hour'),datetime('now','localtime','+1 hour'),'')");
		MainActivity main = TestSupport.startMain().get();
		tap(main, shown(main).getView().findViewById(1));
		assertEquals(2, ((LinearLayout) shown(main).getView().findViewById(R.id.informationPosition)).getChildCount());
		page(main, 2);
		page(main, 4);
	}

	@Test
	public void flyerHomeShowsAFlyerOfABranchNoLongerListed() throws Exception {
		// Branch 99 is not in the branch table, yet its current flyer still gets a page, making
		// three dots.
		TestSupport.exec("insert into flyer_home values(5,99,'data/image/flyer_home1.png','',datetime('now','localtime','-1 hour'),'2099-12-31 23:59:59','')");
		MainActivity main = TestSupport.startMain().get();
		tap(main, shown(main).getView().findViewById(1));
		assertEquals(3, ((LinearLayout) shown(main).getView().findViewById(R.id.informationPosition)).getChildCount());
		// Tapping that page starts no screen.
		assertEquals(null, tap(main, page(main, 99)));
	}

	@Test
	public void flyerHomeWithoutANewsTabTakesTheNewsDownload() throws Exception {
		// With the NEWS tab removed, the test selects the flyer home tab by its index.
		TestSupport.exec("delete from tab_menu where url='NEWS'");
		prefs().edit().putInt("selectedMainIndex", tabIndex("FLYER_HOME")).commit();
		MainActivity main = TestSupport.startMain().get();
		// Waits until the GCMReceived preference reads false (it counts as true when absent) while
		// the flyer home stays shown.
		TestSupport.waitUntil(() -> !prefs().getBoolean("GCMReceived", true));
		assertTrue(shown(main) instanceof FlyerHomeFragment);
	}

	@Test
	public void newsShowWhileNotEndedAndAreNewForThreeDaysUntilRead() throws Exception {
		// Row 3 is marked read, row 4 ended a minute ago, row 5 is dated at the very end of four
		// days ago and row 6 at the start of three days ago.
		TestSupport.exec("update news set is_new=0 where id=3",
				"insert into news values(4,1,'ended','',date('now','localtime','-1 day'),datetime('now','localtime','-1 minute'),'',1,'')",
				"insert into news values(5,1,'four days','',date('now','localtime','-4 days')||' 23:59:59','2099-12-31 23:59:59','',1,'')",
				"insert into news values(6,1,'three days','',date('now','localtime','-3 days')||' 00:00:00','2099-12-31 23:59:59','',1,'')");
		for (int i = 7; i < 15; i++) {
			// Row i is dated i + 3 days back; for example row 7 is 10 days old and row 14 is 17.
			TestSupport.exec("insert into news values(" + i + ",1,'old " + i + "','',date('now','localtime','-" + (i + 3) + " days'),'2099-12-31 23:59:59','',1,'')");
		}
		View home = shown(TestSupport.startMain().get()).getView();
		// The ended row is left out, row 6 is still NEW but row 5 is not, and the list stops at
		// ten rows, so rows 12 to 14 are cut.
		assertEquals("本日新台入替 NEW\n週末イベント開催 NEW\n営業時間変更のお知らせ\nthree days NEW\nfour days\n"
				+ "old 7\nold 8\nold 9\nold 10\nold 11\n", news(home));
		TextView badge = (TextView) ((ViewGroup) home.findViewById(2).getParent()).getChildAt(1);
		// The badge equals the three rows shown as NEW.
		assertEquals("3", badge.getText().toString());
	}
}
