/*
 * Drives GPS push and Firebase push end to end under Robolectric, with the test standing in for
 * Google Play services and Firebase. GeofenceService is built by hand from the intent the app
 * started, and its geofences are read back from the GeofencingClient stub. Geofence entries are
 * sent through the same PendingIntent, push intents are handed to MyFirebaseMessagingService, and
 * the resulting notifications, started activities, shown fragments and database rows are checked.
 * Each test starts from master data registered in setUp, and most helpers call idle() so that
 * posted work has run before anything is asserted.
 */
package jp.quavono.util;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.quavono.AlertDialogActivity;
import jp.quavono.GPSPushFragment;
import jp.quavono.NewsFragment;
import jp.quavono.NotificationDialogFragment;
import jp.quavono.R;
import jp.quavono.TestSupport;
import jp.quavono.WebActivity;
import jp.quavono.normal2d.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** GPS push, geofences and push messages; the test plays Google Play services and Firebase. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest extends TestSupport {

	/**
	 * The Robolectric application of the current test, which setUp sets before any test method
	 * runs.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Loads the master rows, such as the gps_push branches with their positions, messages and
		// urls, before each test.
		TestSupport.registerMasterData();
	}

	@Test
	public void mainScreenAsksForLocationThenGeofencesEachGpsPushBranch() throws Exception {
		MainActivity a = TestSupport.startMain().get();
		ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(asked.requestedPermissions));
		// Nothing may start GeofenceService before the location permission is granted.
		assertNull(shadowOf(app).getNextStartedService());

		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GeofenceService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records startService, so the test builds and starts the service itself
		// from the recorded intent.
		Robolectric.buildService(GeofenceService.class, started).create().startCommand(0, 1);
		idle();
		// Only branches 1 and 3 of the master data become geofences, and they keep the order in
		// which they were added.
		assertEquals(Arrays.asList("1", "3"), registered());
		// On each branch's position, with its range
		Geofence first = GeofencingClient.getRegisteredGeofences().get(geofencePendingIntent()).get(0);
		Geofence second = GeofencingClient.getRegisteredGeofences().get(geofencePendingIntent()).get(1);
		// The radius is a float, so 200 is printed as "200.0"; latitude and longitude are doubles
		// joined with commas.
		assertEquals("35.6905,139.7005,200.0", first.getLatitude() + "," + first.getLongitude() + "," + first.getRadius());
		assertEquals("35.729,139.711,300.0", second.getLatitude() + "," + second.getLongitude() + "," + second.getRadius());
	}

	@Test
	public void switchingGpsPushOffOnMyPageLeavesNoGeofence() throws Exception {
		// Granting before start lets MainActivity start GeofenceService at once, without a
		// permission request.
		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity a = TestSupport.startMain().get();
		ServiceController<GeofenceService> service =
				Robolectric.buildService(GeofenceService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		idle();
		assertEquals(2, registered().size());

		a.findViewById(R.id.header_btn_setting).performClick();
		idle();
		View page = shown(a).getView();
		((ViewGroup) ((ViewGroup) page.findViewById(R.id.gpsPushListLayout)).getChildAt(0)).getChildAt(1).performClick();
		assertEquals(GeofenceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Robolectric records stopService but never destroys the service, so destroy() is called
		// to run its teardown.
		service.destroy();
		idle();
		// Null rather than an empty list: the stub drops the whole entry for the PendingIntent
		// once the geofences are removed.
		assertNull(registered());
	}

	@Test
	public void enteringABranchNotifiesAndTheTapOpensItsPageOnTheGpsPushTab() throws Exception {
		registerGeofences();
		enter("3");
		Notification n = notification();
		// The notification text is the branch's gps_push message, taken unchanged.
		assertEquals(column("select message from gps_push where branch=3").get(0), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		MainActivity a = open(n);
		assertTrue(shown(a) instanceof GPSPushFragment);
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		// The page is the branch's gps_push url, opened in WebActivity on top of the GPS push tab.
		assertEquals(column("select url from gps_push where branch=3").get(0), web.getStringExtra("url"));
	}

	@Test
	public void aBranchIsNotifiedOncePerDay() throws Exception {
		registerGeofences();
		enter("1");
		assertTrue(notification() != null);
		// Clears the notification so that the next check only sees what the following entry posts.
		nm().cancelAll();
		enter("1");
		// A second entry into branch 1 on the same day posts nothing.
		assertNull(notification());
		enter("3");
		// The limit is per branch: branch 3 still notifies.
		assertTrue(notification() != null);
		nm().cancelAll();
		// Moving branch 1's modified time back one day lets it notify again, so
		// gps_push_branch.modified controls the daily limit.
		TestSupport.exec("update gps_push_branch set modified=datetime('now','localtime','-1 day') where branch=1");
		enter("1");
		assertTrue(notification() != null);
	}

	@Test
	public void gpsPushTabListsTodaysMessagesOrNoNews() throws Exception {
		// Opens the main screen directly on the GPS push tab.
		prefs().edit().putInt("selectedMainIndex", tabIndex("GPS_PUSH")).commit();
		assertEquals(View.VISIBLE, shown(TestSupport.startMain().get()).getView().findViewById(R.id.noNews).getVisibility());

		TestSupport.exec("insert into gps_push_branch values(3,datetime('now','localtime'))",
				"insert into gps_push_branch values(1,datetime('now','localtime','-1 day'))");
		MainActivity a = TestSupport.startMain().get();
		LinearLayout list = (LinearLayout) shown(a).getView().findViewById(R.id.newsLayout);
		assertEquals(1, list.getChildCount());
		TextView content = (TextView) list.getChildAt(0).findViewById(R.id.news_content);
		// The message is shown as HTML, so it is compared with the text Html.fromHtml gives.
		assertEquals(Html.fromHtml(column("select message from gps_push where branch=3").get(0)).toString(), content.getText().toString());
		list.getChildAt(0).findViewById(R.id.news_item).performClick();
		assertEquals(column("select url from gps_push where branch=3").get(0), shadowOf(a).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void aNewTokenIsPostedAndKeptAfterOk() throws Exception {
		deliver(new Intent().putExtra(FirebaseMessagingService.EXTRA_TOKEN, "token-1"));
		// The token is posted in the background, so the test waits until registration_id is kept
		// in preferences.
		TestSupport.waitUntil(() -> "token-1".equals(prefs().getString("registration_id", null)));
		Map<String, String> sent = server.received("registration", terminal).get(0);
		assertEquals(app.getString(R.string.app_id), sent.get("db"));
		// The registration names the app database, os "0", the token and the terminal id, and the
		// terminal id is then kept as android_id.
		assertEquals("0", sent.get("os"));
		assertEquals("token-1", sent.get("reg"));
		assertEquals(terminal, prefs().getString("android_id", null));
	}

	@Test
	public void aPushGivesANotificationAndADialogThatOpensTheMainScreen() throws Exception {
		deliver(push(7, 2));
		Notification n = notification();
		assertEquals("新台入替のお知らせ", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The notification goes to the app's own channel.
		assertEquals(app.getString(R.string.notification_channel_id), n.getChannelId());

		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(AlertDialogActivity.class.getName(), shown.getComponent().getClassName());
		AlertDialogActivity d = Robolectric.buildActivity(AlertDialogActivity.class, shown).setup().get();
		NotificationDialogFragment dialog = (NotificationDialogFragment) d.getSupportFragmentManager().findFragmentByTag("NotificationDialog");
		assertEquals("新台入替のお知らせ", ((TextView) dialog.getView().findViewById(R.id.notification_title)).getText().toString());
		dialog.getView().findViewById(R.id.notification_btn_open).performClick();
		Intent main = shadowOf(d).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The string extras of the push reach MainActivity as int extras, together with the NEWS
		// flag.
		assertTrue(main.getBooleanExtra("NEWS", false));
		assertEquals(7, main.getIntExtra("id", 0));
		assertEquals(2, main.getIntExtra("freePageId", 0));
		// Opening the dialog also finishes its host activity.
		assertTrue(d.isFinishing());
	}

	@Test
	public void thePushDialogStaysOneWhenTheScreenTurnsOffAndOn() throws Exception {
		deliver(push(7, 2));
		AlertDialogActivity d = Robolectric.buildActivity(AlertDialogActivity.class, shadowOf(app).getNextStartedActivity())
				.setup().pause().stop().restart().start().resume().get();
		// One fragment after restart means the dialog was restored, not shown again.
		assertEquals(1, d.getSupportFragmentManager().getFragments().size());
	}

	@Test
	public void aPushNeedsAnIdAboveZeroNotLastShownWhileLocked() throws Exception {
		// A push with id 0 is ignored: no notification and no dialog.
		deliver(push(0, 0));
		assertNull(notification());
		assertNull(shadowOf(app).getNextStartedActivity());

		KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		shadowOf(keyguard).setinRestrictedInputMode(true);
		// While locked, id 5 is shown once and a repeat of the same id is dropped.
		assertShown(push(5, 0), true);
		assertShown(push(5, 0), false);
		// 画面ロック中でなければ push_id は保存されず、同じ id がもう一度出る
		shadowOf(keyguard).setinRestrictedInputMode(false);
		assertShown(push(6, 0), true);
		assertShown(push(6, 0), true);
	}

	@Test
	public void openingAPushLogsItShowsNewsOpensTheFreePageAndMarksItRead() throws Exception {
		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		deliver(push(2, 2));
		MainActivity a = open(notification());
		// Opening the notification logs the push id in push_log.
		assertEquals(Arrays.asList("2"), column("select news_id from push_log"));
		assertTrue(shown(a) instanceof NewsFragment);
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		// The free page url is url_freepage with the app id as db and 2 as id.
		assertEquals(app.getString(R.string.url_freepage) + "?db=" + app.getString(R.string.app_id) + "&id=2", web.getStringExtra("url"));
		// Marking the news as read happens in the background, so the test waits for is_new to
		// become 0.
		TestSupport.waitUntil(() -> column("select is_new from news where id=2").equals(Arrays.asList("0")));
		assertEquals(Arrays.asList("2"), column("select news_id from news_log"));
	}

	private void assertShown(Intent push, boolean shown) throws Exception {
		// Clears the earlier notification and recorded activities so that the result reflects only
		// this push.
		nm().cancelAll();
		shadowOf(app).clearNextStartedActivities();
		deliver(push);
		assertEquals(shown, notification() != null);
		// A push that is shown must both post a notification and start the dialog activity; a push
		// that is not shown must do neither.
		assertEquals(shown, shadowOf(app).getNextStartedActivity() != null);
	}

	private static Intent push(int id, int freePageId) {
		// Every extra is a String, as in a data message, so the ids are turned into text here.
		return new Intent().putExtra("type", "NEWS").putExtra("id", "" + id).putExtra("title", "新台入替のお知らせ")
				.putExtra("content", "<p>本日入替</p>").putExtra("freePageId", "" + freePageId)
				.putExtra("thumbnail", "").putExtra("publishdate", "2024/04/01");
	}

	/** Firebase hands an intent to the app's messaging service. */
	private static void deliver(Intent intent) {
		Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
		// Runs the work the service posted to the main looper before the caller asserts.
		idle();
	}

	private void registerGeofences() {
		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		// Needs no intent: the service is started the way MainActivity would start it.
		Robolectric.buildService(GeofenceService.class).create().startCommand(0, 1);
		idle();
	}

	/** Play services reports entering the registered geofences of these branches. */
	private void enter(String... branches) throws Exception {
		// Fails fast when the test names a branch that was never registered as a geofence.
		assertTrue(registered().containsAll(Arrays.asList(branches)));
		// Uses the extras that the GeofencingEvent stub reads: an enter transition, the branch ids
		// and a location.
		Intent event = new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
				.putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, branches)
				.putExtra(GeofencingEvent.EXTRA_LOCATION, new Location("fused"));
		// Sent through an equal PendingIntent, so it reaches whatever the app registered for
		// GeofenceNotificationReceiver.
		geofencePendingIntent().send(app, 0, event);
		idle();
	}

	/** The user taps the notification: MainActivity starts with its intent and gets the focus. */
	private MainActivity open(Notification n) throws Exception {
		// Clears the recorded activities so that the next one recorded is the activity started by
		// the tap.
		shadowOf(app).clearNextStartedActivities();
		n.contentIntent.send();
		Intent intent = shadowOf(app).getNextStartedActivity();
		MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true).get();
		TestSupport.settle(300);
		return a;
	}

	private PendingIntent geofencePendingIntent() {
		// Request code 0 and an intent to GeofenceNotificationReceiver: it matches the app's
		// PendingIntent only if the app builds its own the same way, so the registry lookup
		// depends on this.
		return PendingIntent.getBroadcast(app, 0, new Intent(app, GeofenceNotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private List<String> registered() {
		// The lookup succeeds because PendingIntents with the same request code and matching
		// intents are equal.
		List<Geofence> geofences = GeofencingClient.getRegisteredGeofences().get(geofencePendingIntent());
		if (geofences == null) {
			// No entry at all for the PendingIntent; the tests read this as no geofences.
			return null;
		}
		List<String> ids = new ArrayList<String>();
		for (Geofence geofence : geofences) {
			ids.add(geofence.getRequestId());
		}
		return ids;
	}

	private NotificationManager nm() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Notification notification() {
		// The app posts its notification under R.string.app_name as the id; null here means
		// nothing was notified.
		return shadowOf(nm()).getNotification(R.string.app_name);
	}
}
