/*
 * Runs the start-up flow under Robolectric: TermsActivity's agree and dissent buttons, then
 * StartActivity's version check, data check and download, first-run survey and opening. It checks
 * prefs, cache files, database rows, dialogs, toasts and what the local server receives. Each test
 * sets a fresh ANDROID_ID in setUp so server.received can pick out that test's posts, and
 * restorePosts undoes any failPosts a test set. Asynchronous steps are awaited with advanceUntil,
 * which moves the main looper's clock, or with TestSupport.waitUntil.
 */
package jp.quavono;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.quavono.normal2d.MainActivity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start-screen jobs: terms, version check, data check and download, first-run survey, opening. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest extends TestSupport {

	/**
	 * Static, because JUnit makes a new instance per test; the count therefore rises across tests
	 * and gives each one a distinct ID.
	 */
	private static int run;
	private Application app;
	private String androidId;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// A device has an ANDROID_ID; one per test keeps what the stand-in receives apart.
		androidId = "start-test-" + (++run);
		setAndroidId(androidId);
	}

	@After
	public void restorePosts() {
		// Resets post failures after each test, so a failure set by one test does not carry into
		// the next.
		server.failPosts(0, null);
	}

	private static StartActivity start() {
		// setup() runs create, start and resume, so StartActivity's start-up work has begun when
		// this returns.
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	/** Runs the main looper and its clock (animations, delays) until the condition holds. */
	private static void advanceUntil(Callable<Boolean> condition) throws Exception {
		// The cap is wall-clock time, while each pass moves the looper's clock 100 ms; the 20 ms
		// sleep gives other threads time to post their results.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Whether the next activity the app started is cls. */
	private boolean started(Class<? extends Activity> cls) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Consumes one started intent per call; a null intent, meaning nothing was started, reads
		// as false.
		return intent != null && cls.getName().equals(intent.getComponent().getClassName());
	}

	/** A user who answered the survey, with the opening movie in the cache and the posts failing. */
	private void cacheMovieOfAnsweredUser() throws Exception {
		File movie = new File(app.getCacheDir(), "data/movie/opening.mp4");
		movie.getParentFile().mkdirs();
		// A one-byte file is enough for checks that test only existence or a non-zero length.
		new FileWriter(movie).append("x").close();
		// app_version 1 is above oldVersion, so the cache survives, and registeredEnquete skips
		// the survey; posts then answer 500 with an empty body.
		prefs().edit().putInt("app_version", 1).putBoolean("registeredEnquete", true).commit();
		server.failPosts(500, "");
	}

	/** Waits for the opening's video view, then creates its surface as the system does for a shown view. */
	private static void showMovie(StartActivity start) throws Exception {
		SurfaceView video = (SurfaceView) start.findViewById(R.id.videoView);
		advanceUntil(() -> video.getVisibility() == View.VISIBLE);
		// The fake surface holder never reports a surface by itself, so each registered callback
		// is called by hand with the view's holder.
		for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(video.getHolder());
		}
	}

	private String checkdata() throws Exception {
		// The timestamp that the data-check URL returns for this app id; tests compare lastUpdate
		// against it.
		return TestSupport.get(app.getString(R.string.url_checkdata) + "?db=" + app.getString(R.string.app_id));
	}

	@Test
	public void termsAgreeOpensTheStartScreenAndLaterStartsForwardAtOnce() throws Exception {
		TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
		// The terms screen shows the bundled privacy page from the assets.
		assertEquals("file:///android_asset/privacy.html", shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());

		terms.findViewById(R.id.termsAgreeBtn).performClick();
		// Agreeing writes start_terms at once, before the activity has finished.
		assertTrue(prefs().getBoolean("start_terms", false));
		advanceUntil(() -> terms.isFinishing());
		assertTrue(started(StartActivity.class));

		TermsActivity later = Robolectric.buildActivity(TermsActivity.class).setup().get();
		// With start_terms already true, the screen has no agree button and goes on to
		// StartActivity by itself.
		assertNull(later.findViewById(R.id.termsAgreeBtn));
		advanceUntil(() -> later.isFinishing());
		assertTrue(started(StartActivity.class));
	}

	@Test
	public void termsDissentAsksThenCloses() throws Exception {
		TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
		terms.findViewById(R.id.termsDissentBtn).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dialog_message_dissent), shadowOf(ask).getMessage().toString());
		// The negative button keeps the terms open; the positive one closes them without recording
		// agreement or starting anything.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(terms.isFinishing());

		terms.findViewById(R.id.termsDissentBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(terms.isFinishing());
		assertFalse(prefs().getBoolean("start_terms", false));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void versionCheckWipesAnOldVersionsCacheThenPostsTheVersionAndOkChecksTheData() throws Exception {
		// A new install has no app_version, which is <= oldVersion.
		File old = new File(app.getCacheDir(), "data/image/old.png");
		old.getParentFile().mkdirs();
		new FileWriter(old).append("x").close();

		start();
		// Posts are filed per ANDROID_ID, so only this test's check_version post is counted.
		TestSupport.waitUntil(() -> server.received("check_version", androidId).size() == 1);
		Map<String, String> sent = server.received("check_version", androidId).get(0);
		assertEquals(app.getString(R.string.app_id), sent.get("db"));
		assertEquals("0", sent.get("osType"));
		assertEquals("1", sent.get("appVersionCode"));
		assertEquals("1.0", sent.get("localVersionCode"));
		// The old cache file is gone and app_version is now saved as 1.
		assertFalse(old.exists());
		assertEquals(1, prefs().getInt("app_version", 0));

		// An OK answer leads to the data check, shown as a progress dialog with the check-data
		// message.
		TestSupport.waitUntil(() -> !ShadowDialog.getShownDialogs().isEmpty());
		ProgressDialog check = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals(app.getString(R.string.dialog_message_checkdata), shadowOf(check).getMessage().toString());
	}

	@Test
	public void anyOtherAnswerOrNoServerGoesStraightToTheSurvey() throws Exception {
		TestSupport.registerMasterData();
		// A version above oldVersion keeps the cache.
		prefs().edit().putInt("app_version", 1).commit();
		File kept = new File(app.getCacheDir(), "data/image/kept.png");
		kept.getParentFile().mkdirs();
		new FileWriter(kept).append("x").close();

		// A 200 answer with body NG covers any answer other than OK.
		server.failPosts(200, "NG");
		StartActivity ng = start();
		advanceUntil(() -> shown(ng, R.id.enqueteView));

		// With the server stopped, the version post cannot connect; the finally restarts it so
		// later tests still have a server.
		server.stop();
		try {
			StartActivity down = start();
			advanceUntil(() -> shown(down, R.id.enqueteView));
		} finally {
			server = TestSupport.startServer();
		}
		// Neither ran the data check nor asked for an update.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		assertEquals("", prefs().getString("lastUpdate", ""));
		assertTrue(kept.exists());
	}

	@Test
	public void dataCheckDownloadsTheDataAndItsFilesOnceThenAnUnchangedTimestampGoesOn() throws Exception {
		// A new install with no lastUpdate downloads everything before the survey shows.
		StartActivity first = start();
		advanceUntil(() -> shown(first, R.id.enqueteView));

		String[] files = {"data/sound/swipe.wav", "data/sound/menu.wav", "data/sound/alarm1.wav", "data/sound/alarm2.wav"};
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.dialog_message_getdata), shadowOf(progress).getMessage().toString());
		// Max and progress both equal the four sound files, so progress counts one per downloaded
		// file.
		assertEquals(files.length, progress.getMax());
		assertEquals(files.length, progress.getProgress());
		for (String f : files) {
			assertTrue(f, new File(app.getCacheDir(), f).length() > 0);
		}
		JSONObject data = new JSONObject(TestSupport.masterJson());
		// Each table in the master JSON has as many local rows as it has entries.
		for (Iterator<String> tables = data.keys(); tables.hasNext(); ) {
			String table = tables.next();
			assertEquals(table, data.getJSONArray(table).length(), count("select * from " + table));
		}
		// The saved lastUpdate equals the data-check timestamp, which is what lets the next start
		// skip the download.
		assertEquals(checkdata(), prefs().getString("lastUpdate", ""));

		// The next start finds the same timestamp: no download, and on to the survey.
		TestSupport.exec("delete from area where id=2");
		StartActivity second = start();
		advanceUntil(() -> shown(second, R.id.enqueteView));
		// The deleted row stays gone, which shows that no second download refilled area.
		assertEquals(0, count("select * from area where id=2"));
	}

	@Test
	public void surveyBlocksAnIncompleteAnswerThenStoresAndSendsTheFavourites() throws Exception {
		TestSupport.registerMasterData();
		// A matching lastUpdate skips the download, so the survey comes up directly.
		prefs().edit().putString("lastUpdate", checkdata()).commit();
		StartActivity start = start();
		advanceUntil(() -> shown(start, R.id.enqueteView));

		// 池袋エリア: its branches 3 and 4 (indices 2 and 3) come up ticked; untick both.
		((Spinner) start.findViewById(20000)).setSelection(1);
		// The spinner tells of its selection over the next layout passes, before a user taps on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		start.findViewById(2).performClick();
		start.findViewById(3).performClick();
		start.findViewById(R.id.btnAnswer).performClick();
		// Answering with no branch ticked turns the text view with id 10000 red, shows one toast
		// and keeps the survey open with nothing saved.
		assertEquals(Color.RED, ((TextView) start.findViewById(10000)).getCurrentTextColor());
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(shown(start, R.id.enqueteView));
		assertEquals(0, count("select id from favorite_area"));

		// Reticks index 3, which is branch 4, and clicks view 30001; the stored answers then read
		// 2 and 1 in id order.
		start.findViewById(3).performClick();
		start.findViewById(30001).performClick();
		start.findViewById(R.id.btnAnswer).performClick();
		assertEquals(asList("2", "1"), column("select selected from enquete order by id"));
		assertEquals(asList("2"), column("select id from favorite_area"));
		assertEquals(asList("4"), column("select id from favorite_branch"));
		TestSupport.waitUntil(() -> prefs().getBoolean("registeredEnquete", false));
		// The survey post maps each question id to its chosen value: question 1 got 2, question 2
		// got 1.
		Map<String, String> enquete = server.received("send_enquete", androidId).get(0);
		assertEquals("2", enquete.get("1"));
		assertEquals("1", enquete.get("2"));
		TestSupport.waitUntil(() -> server.received("send_favorite", androidId).size() == 1);
		Map<String, String> favourites = server.received("send_favorite", androidId).get(0);
		// The favourite post sends the chosen area 2 and branch 4.
		assertEquals("2", favourites.get("area"));
		assertEquals("4", favourites.get("branch"));

		StartActivity next = start();
		String answered = app.getString(R.string.toast_message_enquete_answered);
		// A later start with the survey answered shows the already-answered toast instead of the
		// survey.
		advanceUntil(() -> answered.equals(((TextView) ShadowToast.getLatestToast().getView()).getText().toString()));
		assertFalse(shown(next, R.id.enqueteView));
	}

	@Test
	public void openingPlaysTheRowOfTheFavouriteAreaElseTheDefaultThenMainActivity() throws Exception {
		TestSupport.registerMasterData();
		// The area=2 row has a logo and a movie in the cache; the default row has a logo and two slides.
		TestSupport.exec("insert into opening (logo, movie, images, url, rule, modified) values ('data/image/logo.png', 'data/movie/opening.mp4', '', '', 'area=2', '')",
				"insert into favorite_area values(2,'池袋エリア','',1,0)");
		cacheMovieOfAnsweredUser();
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Collects every player the app creates so the first one's state can be checked after the
		// opening.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Robolectric decodes no media: any source plays for a second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

		StartActivity area = start();
		// The movie then plays to its end.
		showMovie(area);
		// MainActivity is started only after the movie has played, and the player ends in
		// PLAYBACK_COMPLETED.
		advanceUntil(() -> started(MainActivity.class));
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(players.get(0)).getState());
		// The movie row added no slides to the slide layout.
		assertEquals(0, ((ViewGroup) area.findViewById(R.id.slideLayout)).getChildCount());

		// With favourite area 1, the area=2 rule no longer matches, so the default row with its
		// slides plays and no video is shown.
		TestSupport.exec("update favorite_area set id=1");
		StartActivity other = start();
		advanceUntil(() -> started(MainActivity.class));
		// The last slide stays in its layout.
		assertEquals(1, ((ViewGroup) other.findViewById(R.id.slideLayout)).getChildCount());
		assertFalse(shown(other, R.id.videoView));
	}

	@Test
	public void aMovieThePlayerCannotOpenStillEndsTheOpening() throws Exception {
		TestSupport.registerMasterData();
		// Every opening row now holds only the movie, so whichever row is picked plays it.
		TestSupport.exec("update opening set logo='', images='', movie='data/movie/opening.mp4'",
				"insert into favorite_area values(1,'新宿エリア','',1,0)");
		cacheMovieOfAnsweredUser();

		StartActivity start = start();
		// Robolectric's player knows no media unless told, so it cannot open the file.
		showMovie(start);
		// Reaching MainActivity shows that a movie the player cannot open still ends the opening
		// and moves on.
		advanceUntil(() -> started(MainActivity.class));
	}
}
