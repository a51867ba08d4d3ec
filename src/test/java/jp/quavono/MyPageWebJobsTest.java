/*
 * Robolectric tests that drive the main screen, my page, the web screens, the content screen and
 * bookmarks through taps and WebView callbacks. Each test then checks the database, shared
 * preferences, started activities and services, toasts, and the posts the server at BASE recorded.
 * setUp fixes the terminal id, loads master data and stores one favourite area and two favourite
 * branches, so every test starts from that state. The row, name and ticked helpers read list rows
 * by child position, so they depend on the row layouts' child order. Checks of background work
 * poll with waitUntil or drain with awaitTasks before asserting.
 */
package jp.quavono;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import jp.quavono.normal2d.MainActivity;
import jp.quavono.shushikanri.NewsActivity;
import jp.quavono.util.GeofenceService;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My page, web pages, content pages and bookmarks, as the user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class MyPageWebJobsTest extends TestSupport {

	/**
	 * Pages load from a loopback server, and the tests compare exact urls built on this prefix.
	 */
	private static final String BASE = "http://127.0.0.1:18080/";
	private static final int AREAS = R.id.favoriteAreaListLayout;
	private static final int BRANCHES = R.id.favoriteBranchListLayout;
	/**
	 * Set as the Android id. It reappears in the terminal query parameter, in the device line and
	 * as the key under which the server records posts.
	 */
	private static final String TERMINAL = "mypage-terminal";

	private Context context;
	private ShadowApplication app;
	private MainActivity main;

	/** The survey left 新宿エリア with both its branches as favourites. */
	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		app = shadowOf(RuntimeEnvironment.getApplication());
		setAndroidId(TERMINAL);
		TestSupport.registerMasterData();
		// Both branch rows store empty name and url and notify 1, sorted 0 and 1. The branch names
		// the tests read on my page therefore do not come from these columns.
		TestSupport.exec("insert into favorite_area values(1,'新宿エリア','',1,1)",
				"insert into favorite_branch values(1,'','',1,0)", "insert into favorite_branch values(2,'','',1,1)");
	}

	/**
	 * Returns the ids as strings in ascending order, the form the asList comparisons below expect.
	 */
	private static List<String> ids(String table) {
		return column("select id from " + table + " order by id");
	}

	/** Starts the main screen and taps the home tile of the tab with this url. */
	private Fragment openTab(String url) throws Exception {
		main = TestSupport.startMain().get();
		return tapTile(main, url);
	}

	/** Starts the main screen and opens my page with the header setting button. */
	private View openMyPage() throws Exception {
		main = TestSupport.startMain().get();
		main.findViewById(R.id.header_btn_setting).performClick();
		idle();
		return shown(main).getView();
	}

	/** The i-th row of a list on the page. */
	private static ViewGroup row(View page, int list, int i) {
		// Rows are the direct children of the list layout, indexed from 0 in display order.
		return (ViewGroup) ((ViewGroup) page.findViewById(list)).getChildAt(i);
	}

	private static String name(ViewGroup row) {
		// In select modes a row starts with a tick image and its name is child 1; otherwise the
		// name is child 0.
		return ((TextView) row.getChildAt(row.getChildAt(0) instanceof TextView ? 0 : 1)).getText().toString();
	}

	private static boolean ticked(ViewGroup row) {
		// A row counts as ticked when its first child's image was created from the checked
		// checkbox drawable.
		return shadowOf(((ImageView) row.getChildAt(0)).getDrawable()).getCreatedFromResId() == R.drawable.checkbox_on_background;
	}

	/** Clears the favourite-area stamp, runs the change and checks that it stamped the time. */
	private void assertStamps(Runnable change) {
		SharedPreferences sp = prefs();
		// Blanking the stamp first means an earlier value cannot satisfy the pattern; the pattern
		// wants a yyyy-MM-dd HH:mm:ss value written by this change.
		sp.edit().putString("registeredFavoriteAreaTime", "").commit();
		change.run();
		assertTrue(sp.getString("registeredFavoriteAreaTime", "").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void favouriteAreasShowTheirSwitchToggleAndDeleteStampingTheTime() throws Exception {
		TestSupport.exec("insert into favorite_area values(2,'池袋エリア','',0,2)");
		final View page = openMyPage();
		assertEquals("新宿エリア", name(row(page, AREAS, 0)));
		// Row 1 is the second area, inserted with notify 0, so its switch starts off. One tap
		// makes notify 1 on both rows.
		final ToggleButton notify = (ToggleButton) row(page, AREAS, 1).getChildAt(1);
		assertFalse(notify.isChecked());
		assertStamps(() -> notify.performClick());
		assertEquals(asList("1", "1"), column("select notify from favorite_area order by id"));

		// Child 2 of an area row is its delete button. Removing area 1 leaves area 2 as the only
		// row.
		assertStamps(() -> row(page, AREAS, 0).getChildAt(2).performClick());
		assertEquals(asList("2"), ids("favorite_area"));
		assertEquals("池袋エリア", name(row(page, AREAS, 0)));
	}

	@Test
	public void areaSelectModeAddsTheAreaWithItsBranchesAndUntickingRemovesTheArea() throws Exception {
		final View page = openMyPage();
		// Area select mode shows every area with a tick box as child 0. Area 1 is a favourite;
		// area 2 is listed but is not a favourite.
		page.findViewById(R.id.mypage_btn_show_area).performClick();
		assertTrue(ticked(row(page, AREAS, 0)));
		assertFalse(ticked(row(page, AREAS, 1)));

		// Ticking area 2 adds the area and its two branches, ids 3 and 4, after the existing 1 and
		// 2.
		assertStamps(() -> row(page, AREAS, 1).getChildAt(0).performClick());
		assertEquals(asList("1", "2"), ids("favorite_area"));
		assertEquals(asList("1", "2", "3", "4"), ids("favorite_branch"));
		assertEquals("クアボノ池袋北口店", name(row(page, BRANCHES, 3)));

		// Unticking removes the area but keeps its branches, so four favourite branches remain.
		assertStamps(() -> row(page, AREAS, 1).getChildAt(0).performClick());
		assertEquals(asList("1"), ids("favorite_area"));
		assertEquals(4, ids("favorite_branch").size());
	}

	@Test
	public void favouriteBranchesShowTheirSwitchToggleAndDeleteUntilOneIsLeft() throws Exception {
		View page = openMyPage();
		assertEquals("クアボノ新宿東口店", name(row(page, BRANCHES, 0)));
		// Both branches were inserted with notify 1, so the second row's switch starts on. One tap
		// clears only that row.
		ToggleButton notify = (ToggleButton) row(page, BRANCHES, 1).getChildAt(1);
		assertTrue(notify.isChecked());
		notify.performClick();
		assertEquals(asList("1", "0"), column("select notify from favorite_branch order by id"));

		// Deleting branch 1 moves branch 2 up to row 0.
		row(page, BRANCHES, 0).getChildAt(2).performClick();
		assertEquals("クアボノ新宿三丁目店", name(row(page, BRANCHES, 0)));
		// the last area and the last branch have no delete
		for (int list : new int[] {AREAS, BRANCHES}) {
			// With one area and one branch left, the delete is invisible. A click still reaches it
			// but deletes nothing, as the id checks below show.
			View delete = row(page, list, 0).getChildAt(2);
			assertEquals(View.INVISIBLE, delete.getVisibility());
			delete.performClick();
		}
		assertEquals(asList("1"), ids("favorite_area"));
		assertEquals(asList("2"), ids("favorite_branch"));
	}

	@Test
	public void selectAllInAreaTicksEveryBranchAndSingleTicksKeepTheAreaInStep() throws Exception {
		View page = openMyPage();
		// Branch select mode lists each area as a select-all row followed by its branches.
		page.findViewById(R.id.mypage_btn_show_branch).performClick();
		// rows: area 1 (select all), its two branches, area 2 (select all), its two branches
		assertEquals("池袋エリア（すべて選択）", name(row(page, BRANCHES, 3)));
		// Area 1's select-all is ticked because both its branches are favourites; area 2's is not.
		assertTrue(ticked(row(page, BRANCHES, 0)));
		assertFalse(ticked(row(page, BRANCHES, 3)));

		// Selecting all of area 2 adds branches 3 and 4 and ticks both their rows.
		row(page, BRANCHES, 3).getChildAt(0).performClick();
		assertEquals(asList("1", "2", "3", "4"), ids("favorite_branch"));
		assertTrue(ticked(row(page, BRANCHES, 4)) && ticked(row(page, BRANCHES, 5)));

		// Row 4 is branch 3. Unticking it removes id 3 and unticks area 2's select-all, and
		// ticking it again re-ticks the select-all. The area tick therefore follows whether all
		// its branches are ticked.
		row(page, BRANCHES, 4).getChildAt(0).performClick();
		assertEquals(asList("1", "2", "4"), ids("favorite_branch"));
		assertFalse(ticked(row(page, BRANCHES, 3)));
		row(page, BRANCHES, 4).getChildAt(0).performClick();
		assertTrue(ticked(row(page, BRANCHES, 3)));

		// Unticking area 1's select-all removes branches 1 and 2 together and clears both their
		// rows.
		row(page, BRANCHES, 0).getChildAt(0).performClick();
		assertEquals(asList("3", "4"), ids("favorite_branch"));
		assertFalse(ticked(row(page, BRANCHES, 1)) || ticked(row(page, BRANCHES, 2)));
	}

	@Test
	public void tappingABranchNameLogsItAndOpensItsFlyerPageOrContent() throws Exception {
		// Adding branch 4 gives three rows. Tapping each name opens a different screen per branch,
		// as the expected class names show.
		TestSupport.exec("insert into favorite_branch values(4,'','',1,2)");
		View page = openMyPage();
		String[] opens = {ChirashiActivity.class.getName(), WebActivity.class.getName(), ContentActivity.class.getName()};
		for (int i = 0; i < 3; i++) {
			row(page, BRANCHES, i).getChildAt(0).performClick();
			assertEquals(opens[i], app.getNextStartedActivity().getComponent().getClassName());
		}
		// Each tap also logs the branch id in branch_log, in tap order.
		assertEquals(asList("1", "2", "4"), column("select branch from branch_log"));
	}

	@Test
	public void leavingMyPagePostsTheFavourites() throws Exception {
		openMyPage();
		// Going home from my page triggers the post. The wait is needed because the post is not
		// yet recorded when the click returns.
		main.findViewById(R.id.btn_home).performClick();
		TestSupport.waitUntil(() -> !server.received("send_favorite", TERMINAL).isEmpty());
		Map<String, String> sent = server.received("send_favorite", TERMINAL).get(0);
		assertEquals("1", sent.get("area"));
		// Favourite ids are sent comma-separated: one area and two branches.
		assertEquals("1,2", sent.get("branch"));
	}

	@Test
	public void gpsPushSwitchStopsOrStartsGeofencingAndTheDeviceLineShows() throws Exception {
		View page = openMyPage();
		assertEquals(View.VISIBLE, page.findViewById(R.id.gpsPushLayout).getVisibility());
		ToggleButton gps = (ToggleButton) row(page, R.id.gpsPushListLayout, 0).getChildAt(1);
		assertTrue(gps.isChecked());
		// Clearing earlier starts lets the started-service check below see only what the switch
		// caused.
		app.clearStartedServices();

		gps.performClick();
		// Each getBoolean default is the opposite of the expected value, so the assert proves the
		// key was written.
		assertFalse(prefs().getBoolean("gps_push", true));
		assertEquals(GeofenceService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		gps.performClick();
		assertTrue(prefs().getBoolean("gps_push", false));
		assertEquals(GeofenceService.class.getName(), app.getNextStartedService().getComponent().getClassName());

		String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		// The device line joins the terminal id and the package's versionName, which is read here
		// rather than hard-coded.
		assertEquals("端末ID：" + TERMINAL + " v" + version, ((TextView) page.findViewById(R.id.androidid)).getText().toString());
	}

	@Test
	public void gpsPushSwitchIsHiddenWithoutAGpsPushTab() throws Exception {
		// Without a GPS_PUSH tab in tab_menu the whole switch section is GONE, not merely
		// invisible.
		TestSupport.exec("delete from tab_menu where url='GPS_PUSH'");
		assertEquals(View.GONE, openMyPage().findViewById(R.id.gpsPushLayout).getVisibility());
	}

	/** WebView reports that the page started and finished loading. */
	private static void loaded(WebView webView, String url) {
		// Robolectric does not load pages, so the test calls the client's start and finish hooks
		// itself, as a real WebView would after a load.
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, url, null);
		client.onPageFinished(webView, url);
		idle();
	}

	@Test
	public void webTabLoadsItsUrlAndTheBookmarkButtonSavesThePageOnce() throws Exception {
		// The url carries empty kw and ar parameters, and the tab must load it exactly as given.
		String url = BASE + "page/search_machine?db=quavono&pt=0&mt=-1&kw=&ar=";
		View tab = openTab(url).getView();
		WebView webView = (WebView) tab.findViewById(R.id.webView);
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());

		loaded(webView, url);
		View add = tab.findViewById(R.id.web_btn_favorite_add);
		assertEquals(View.VISIBLE, add.getVisibility());
		// Two taps on the same page give one toast and one saved row; the second tap has no
		// effect.
		add.performClick();
		add.performClick();
		assertEquals("ブックマークに追加しました", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		// Even after the same page loads again, a further tap still leaves a single bookmark row
		// for the url.
		loaded(webView, url);
		add.performClick();
		assertEquals(asList(url), column("select url from bookmark"));
	}

	private static WebActivity startWeb(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", url);
		return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
	}

	/** The balance book's news page for this url. */
	private static NewsActivity news(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class).putExtra("title", "").putExtra("url", url);
		return Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
	}

	private static WebView webViewOf(Activity web) {
		// The web screens place their WebView as the first child of mainLayout.
		return (WebView) ((ViewGroup) web.findViewById(R.id.mainLayout)).getChildAt(0);
	}

	@Test
	public void webActivityAppendsTheTerminalGoesBackAndForwardAndCloses() throws Exception {
		WebActivity web = startWeb("https://app-portal.example/top?x=1");
		WebView webView = webViewOf(web);
		// The terminal parameter is appended with "&" because the url already has a query.
		assertEquals("https://app-portal.example/top?x=1&terminal=" + TERMINAL, shadowOf(webView).getLastLoadedUrl());

		// the user has followed two links
		shadowOf(webView).pushEntryToHistory("https://app-portal.example/a");
		shadowOf(webView).pushEntryToHistory("https://app-portal.example/b");
		// The back button and the back key each call goBack, giving two calls; the forward button
		// gives the one goForward.
		web.findViewById(R.id.web_btn_backward).performClick();
		web.findViewById(R.id.web_btn_forward).performClick();
		// onKeyDown returns true, so the back key is consumed by the page history.
		assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(2, shadowOf(webView).getGoBackInvocations());
		assertEquals(1, shadowOf(webView).getGoForwardInvocations());

		web.findViewById(R.id.web_btn_close).performClick();
		assertTrue(web.isFinishing());
	}

	/** Hands the link to the page's WebViewClient as WebView does; returns what it started. */
	private Intent follow(WebView webView, String url, boolean handled) {
		// The url serves as the assert message, so a failure names the link. Handled true means
		// the client kept the link out of the WebView.
		assertEquals(url, handled, shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
		return app.getNextStartedActivity();
	}

	private void assertRoutes(WebView webView, String storePage) {
		app.clearNextStartedActivities();
		// mailto links start a SENDTO intent; tel links keep their url as the intent data.
		assertEquals(Intent.ACTION_SENDTO, follow(webView, "mailto:info@example.com", true).getAction());
		assertEquals("tel:0300000001", follow(webView, "tel:0300000001", true).getDataString());
		for (String view : new String[] {"http://www.youtube.com/watch?v=abc", "market://details?id=a.b", "line://msg/text/hi"}) {
			Intent started = follow(webView, view, true);
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(view, started.getDataString());
		}
		// intent: urls are parsed into their target: the scheme and path form the data, and
		// package becomes the target package.
		Intent parsed = follow(webView, "intent://scan/#Intent;scheme=zxing;package=com.example.reader;end", true);
		assertEquals("zxing://scan/", parsed.getDataString());
		assertEquals("com.example.reader", parsed.getPackage());
		// A link to another page on the app's server is not handled, so the WebView loads it
		// itself and nothing is started.
		assertNull(follow(webView, BASE + "page/niconana?db=quavono", false));

		// no app for the intent: its store page opens; no app for a scheme: a toast says so
		app.checkActivities(true);
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.example.store";
		store.activityInfo.name = "Store";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(storePage + "com.example.reader")), store);
		// The same intent link now falls back to the store page, built from storePage plus the
		// package name.
		assertEquals(storePage + "com.example.reader", follow(webView, "intent://scan/#Intent;scheme=zxing;package=com.example.reader;end", true).getDataString());
		// An unresolvable scheme is still reported as handled, but it starts nothing and shows a
		// toast.
		assertNull(follow(webView, "unknown://x", true));
		assertEquals("このリンクを開けるアプリがありません", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webTabWebActivityAndNewsPageRouteLinksByScheme() throws Exception {
		WebView webView = (WebView) openTab("STUFF_VOTE").getView().findViewById(R.id.webView);
		assertEquals(BASE + "page/stuff_vote?db=quavono", shadowOf(webView).getLastLoadedUrl());
		// The tab builds a web store address, while WebActivity and the news page use the market
		// scheme, so each check passes its own prefix.
		assertRoutes(webView, "https://play.google.com/store/apps/details?id=");
		// Turned off again so the next screen starts up and its plain routes are not refused.
		app.checkActivities(false);
		assertRoutes(webViewOf(startWeb(BASE + "page/stuff_vote?db=quavono")), "market://details?id=");
		app.checkActivities(false);
		assertRoutes(webViewOf(news(BASE + "page/stuff_vote?db=quavono")), "market://details?id=");
	}

	/** Whether the page's chrome client lets this origin have the location. */
	private static boolean located(WebView webView, String origin) {
		final boolean[] granted = { false };
		// The callback records the allow flag; granted stays false if the client never calls back.
		shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> granted[0] = allow);
		return granted[0];
	}

	/** The app's own page opens a link through the script bridge and gets the location; a page it links to elsewhere does neither. */
	private void assertOnlyOwnPages(WebView webView, Consumer<String> open) {
		String elsewhere = "https://www.example.com/";
		app.clearNextStartedActivities();
		// While the app's own page is shown, open starts a view intent for the link and the page
		// origin gets the location.
		open.accept(elsewhere);
		assertEquals(elsewhere, app.getNextStartedActivity().getDataString());
		assertTrue(located(webView, BASE));
		// Once the WebView reports a page elsewhere, the same calls start nothing and the location
		// is denied.
		loaded(webView, elsewhere);
		open.accept(elsewhere);
		assertNull(app.getNextStartedActivity());
		assertFalse(located(webView, elsewhere));
	}

	@Test
	public void onlyTheAppsOwnPagesUseTheScriptBridgeAndGetTheLocation() throws Exception {
		WebActivity web = startWeb(BASE + "page/freepage?db=quavono&id=1");
		// The three screens are checked with the same steps through their own open methods.
		assertOnlyOwnPages(webViewOf(web), web::open);
		WebFragment tab = (WebFragment) openTab("STUFF_VOTE");
		assertOnlyOwnPages((WebView) tab.getView().findViewById(R.id.webView), tab::open);
		NewsActivity news = news(BASE + "page/freepage?db=quavono&id=2");
		assertOnlyOwnPages(webViewOf(news), news::open);
	}

	@Test
	public void bridgeOpensALinkItselfAfterItOpenedTheMap() throws Exception {
		WebActivity web = startWeb(BASE + "page/freepage?db=quavono&id=1");
		web.start(35.69f, 139.70f);
		assertEquals("com.google.android.apps.maps", app.getNextStartedActivity().getComponent().getPackageName());
		// After start has launched the map app for the coordinates, open still sends the link as
		// an implicit view intent with no component set.
		web.open("https://www.example.com/");
		Intent opened = app.getNextStartedActivity();
		assertEquals("https://www.example.com/", opened.getDataString());
		assertNull(opened.getComponent());
	}

	@Test
	public void returningToAWebPageKeepsItsWebView() throws Exception {
		for (Class<? extends Activity> screen : asList(WebActivity.class, NewsActivity.class)) {
			Intent intent = new Intent(context, screen).putExtra("title", "").putExtra("url", BASE + "page/freepage?db=quavono&id=1");
			ActivityController<? extends Activity> page = Robolectric.buildActivity(screen, intent).setup();
			WebView webView = webViewOf(page.get());
			// A full pause-to-resume cycle must keep the same WebView instance, so the page is not
			// rebuilt.
			page.pause().stop().restart().start().resume();
			assertSame(screen.getName(), webView, webViewOf(page.get()));
		}
	}

	@Test
	public void pdfLinkIsDownloadedFromTheServerAndHandedToAViewer() throws Exception {
		WebView webView = webViewOf(startWeb(BASE + "page/freepage?db=quavono&id=1"));
		// The client takes over a pdf link, fetches it from the server and saves it to a file. The
		// test waits for the viewer to start.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, BASE + "data/doc.pdf"));
		TestSupport.waitUntil(() -> app.peekNextStartedActivity() != null);
		Intent viewer = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " application/pdf file", viewer.getAction() + " " + viewer.getType() + " " + viewer.getData().getScheme());
		// The saved file must match the server's copy byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/doc.pdf")), Files.readAllBytes(new File(viewer.getData().getPath()).toPath()));
	}

	@Test
	public void pdfCutOffPartwayOpensNoViewer() throws Exception {
		// Listens on a free loopback port with a backlog of 1. The thread below serves a single
		// cut-off response.
		final ServerSocket cut = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket s = cut.accept()) {
				// Reads the request once before answering; its contents are not checked.
				s.getInputStream().read(new byte[8192]);
				// the first part of the file, then the connection drops
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n9\r\n%PDF-1.4\n\r\n".getBytes("US-ASCII"));
			} catch (IOException e) {
				// A socket error is rethrown on this thread only, so it does not by itself fail
				// the test.
				throw new RuntimeException(e);
			}
		}).start();
		WebView webView = webViewOf(startWeb(BASE + "page/freepage?db=quavono&id=1"));
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1:" + cut.getLocalPort() + "/doc.pdf"));
		// awaitTasks lets the download finish or fail before the server socket closes and the
		// check runs.
		TestSupport.awaitTasks();
		cut.close();
		// The chunked body never sends its closing zero-size chunk, so it is incomplete and no
		// viewer may be started.
		assertNull(app.getNextStartedActivity());
	}

	/** The page shows the title, then the image loaded from the server, then the HTML content. */
	private static void assertContent(View page, String title, String html) throws Exception {
		final LinearLayout body = (LinearLayout) page.findViewById(R.id.mainLayout);
		assertEquals(title, ((TextView) body.getChildAt(0)).getText().toString());
		// The body is compared with Html.fromHtml's rendering, so tags become plain text and line
		// breaks.
		assertEquals(Html.fromHtml(html).toString(), ((TextView) body.getChildAt(2)).getText().toString());
		TestSupport.waitUntil(() -> ((ImageView) body.getChildAt(1)).getDrawable() != null);
		// The image must come from the server, not the noimage placeholder. The waitUntil above
		// allows for the asynchronous load.
		assertTrue(shadowOf(((ImageView) body.getChildAt(1)).getDrawable()).getCreatedFromResId() != R.raw.noimage);
	}

	@Test
	public void contentTabAndContentActivityShowTheirTitleImageAndHtml() throws Exception {
		// Here the tile with an empty url opens the content tab.
		assertContent(openTab("").getView(), "遊技のルール", "<p>遊技は18歳以上の方に限ります。</p><p>のめり込みに注意しましょう。</p>");

		String html = "東京都豊島区東池袋1-0-4<br>03-0000-0004<br><br><p>営業時間 10:00〜22:45</p>";
		Intent intent = new Intent(context, ContentActivity.class).putExtra("title", "クアボノ池袋北口店")
				.putExtra("image", "data/image/branch4.png").putExtra("content", html);
		ContentActivity content = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
		// The activity's decor view serves as the root that the helper searches.
		assertContent(content.getWindow().getDecorView(), "クアボノ池袋北口店", html);
		content.findViewById(R.id.web_btn_close).performClick();
		assertTrue(content.isFinishing());
	}

	@Test
	public void bookmarksOpenInWebActivityAndDeleteOnlyAfterYes() throws Exception {
		TestSupport.exec("insert into bookmark(title,url) values('スタッフ投票','" + BASE + "page/stuff_vote?db=quavono')",
				"insert into bookmark(title,url) values('ニコナナ','" + BASE + "page/niconana?db=quavono')");
		View list = openTab("BOOKMARK").getView();
		assertEquals("スタッフ投票", name(row(list, R.id.bookmarkListLayout, 0)));
		row(list, R.id.bookmarkListLayout, 1).getChildAt(0).performClick();
		Intent opened = app.getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(BASE + "page/niconana?db=quavono", opened.getStringExtra("url"));

		// The negative answer runs first and must keep the bookmark; only the positive one removes
		// it.
		for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
			row(list, R.id.bookmarkListLayout, 0).getChildAt(1).performClick();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("このブックマークを削除しますか？", shadowOf(ask).getMessage().toString());
			ask.getButton(button).performClick();
			idle();
		}
		assertEquals(asList("ニコナナ"), column("select title from bookmark"));
		// The row leaves the on-screen list at once, not only the table.
		assertEquals(1, ((ViewGroup) list.findViewById(R.id.bookmarkListLayout)).getChildCount());
		assertEquals("ニコナナ", name(row(list, R.id.bookmarkListLayout, 0)));
	}
}
