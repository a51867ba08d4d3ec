package jp.quavono;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import jp.quavono.db.DBHelper;
import jp.quavono.db.UpdateController;
import jp.quavono.normal2d.MainActivity;
import stubs.server.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the backend stand-in on the port the url_* strings name, running while a
 * test class that extends this one runs, waiting for the app's background tasks, the master
 * data registered the way StartActivity registers it, and the small steps the tests share.
 */
public class TestSupport {

	public static final int PORT = 18080;

	protected static BackendStandIn server;

	@BeforeClass
	public static void startStandIn() {
		server = startServer();
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop();
	}

	private static int terminals = 0;
	/** This test's ANDROID_ID, its own, so what the stand-in received is this test's. */
	protected String terminal;

	/** A device has an ANDROID_ID, which Robolectric lacks; a test may give another. */
	@Before
	public void setUpDevice() {
		terminal = "terminal-" + (++terminals);
		setAndroidId(terminal);
	}

	/**
	 * Lets the background tasks a test left running finish, and the tasks they start in turn (a
	 * data check starts the download, the download the file fetches), so that none reports into
	 * the next test.
	 */
	@After
	public void finishTasks() throws Exception {
		for (int i = 0; i < 4; i++) {
			awaitTasks();
		}
	}

	/** Waits until the background tasks queued so far have run and reported back. */
	public static void awaitTasks() throws Exception {
		final boolean[] done = { false };
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				done[0] = true;
			}
		}.execute();
		waitUntil(() -> done[0]);
	}

	public static BackendStandIn startServer() {
		return BackendStandIn.start(PORT);
	}

	/** Runs the main looper until the condition holds; background tasks run on their own threads. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
		}
	}

	/** Lets background tasks finish for a while, then runs what they posted. */
	public static void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(20);
		}
		idle();
	}

	/** Runs what is queued on the main looper now. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	/** The master data as the running stand-in serves it. */
	public static String masterJson() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		return get(context.getString(R.string.url_getdata_json) + "?db=" + context.getString(R.string.app_id));
	}

	/** Parses and registers the served master data, as StartActivity does after a download. */
	public static void registerMasterData() throws Exception {
		UpdateController controller = new UpdateController(RuntimeEnvironment.getApplication());
		controller.parseJson(masterJson());
		controller.registerDb();
	}

	/** Runs SQL on the app's database, e.g. to set favourites as the survey would. */
	public static void exec(String... sql) {
		SQLiteDatabase db = db();
		for (String s : sql) {
			db.execSQL(s);
		}
		db.close();
	}

	/** The app's database, for writing. */
	public static SQLiteDatabase db() {
		return new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	/** The first column of the query's rows. */
	public static List<String> column(String sql) {
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.rawQuery(sql, null);
		List<String> values = new ArrayList<String>();
		while (c.moveToNext()) {
			values.add(c.getString(0));
		}
		c.close();
		db.close();
		return values;
	}

	/** How many rows the query gives. */
	public static int count(String sql) {
		return column(sql).size();
	}

	/** The app's default preferences. */
	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Gives the device this ANDROID_ID, which the app sends as its terminal. */
	public static void setAndroidId(String id) {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
	}

	/** Starts the main screen as StartActivity hands over to it, and lets it show its first tab. */
	public static ActivityController<MainActivity> startMain() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.windowFocusChanged(true);
		settle(300);
		return controller;
	}

	/** The screen in the main screen's main layout. */
	public static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
	}

	/** The place of the tab with this url in the tab menu, which is also the view id of its home tile. */
	public static int tabIndex(String url) {
		return column("select url from tab_menu where id>0 order by sort").indexOf(url);
	}

	/** Taps the home tile of the tab with this url and returns the screen shown then. */
	public static Fragment tapTile(MainActivity main, String url) {
		shown(main).getView().findViewById(tabIndex(url)).performClick();
		idle();
		return shown(main);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The message of the latest alert dialog, null if none was shown. */
	public static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	public static void grant(String... permissions) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}

	/** Answers the activity's pending permission request as the system's permission dialog does; returns the permissions asked for. */
	public static String[] answerPermissions(Activity activity, boolean grant) {
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
		String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] results = new int[names.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (grant) {
			grant(names);
		}
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		idle();
		return names;
	}
}
