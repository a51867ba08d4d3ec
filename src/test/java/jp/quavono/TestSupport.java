package jp.quavono;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import jp.quavono.db.DBHelper;
import jp.quavono.db.UpdateController;
import jp.quavono.normal2d.MainActivity;
import stubs.server.BackendStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the backend stand-in on the port the url_* strings name, running while a
 * test class that extends this one runs, waiting for the app's background tasks, and the master
 * data registered the way StartActivity registers it.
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

	public static BackendStandIn startServer() {
		return BackendStandIn.start(PORT);
	}

	/** Runs the main looper until the condition holds; background tasks run on their own threads. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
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
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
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
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		for (String s : sql) {
			db.execSQL(s);
		}
		db.close();
	}

	/** Starts the main screen as StartActivity hands over to it, and lets it show its first tab. */
	public static ActivityController<MainActivity> startMain() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.windowFocusChanged(true);
		settle(300);
		return controller;
	}
}
