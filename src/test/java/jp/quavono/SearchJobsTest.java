/*
 * Drives the branch search, machine search and nearby-map tabs of MainActivity under Robolectric.
 * It checks the activities each action starts, the URLs they carry, the rows written to branch_log
 * and the map's markers. Each test starts from setUp's master data, two favourite areas and two
 * favourite branches, with gps_push off, then opens a tab through tapTile and acts on its views.
 * Location fixes are fed to the shadow LocationManager by fix, and the main looper's clock is
 * moved forward so delayed work runs. openNearby captures the map through getMapAsync, and markers
 * and titles read it back, so openNearby must run before either.
 */
package jp.quavono;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.quavono.normal2d.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Branch search, machine search and the nearby map, reached from their tabs. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest extends TestSupport {

	/**
	 * Prefix of every expected web-search URL; the tests compare whole strings, so host, port and
	 * trailing slash must match exactly.
	 */
	private static final String PAGE = "http://127.0.0.1:18080/page/";

	/**
	 * Kept beside main so a test can drive the activity's lifecycle, as
	 * gpsSearchOfAClosedMainScreenStartsNothing does when it destroys the screen mid-search.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	/**
	 * Set only by the map-ready callback in openNearby; it stays null until a test opens the
	 * nearby tab, so markers and titles need openNearby first.
	 */
	private GoogleMap map;

	@Before
	public void setUp() throws Exception {
		// Master data goes in before the favourite rows and before the activity starts, so the
		// screens find complete tables when they are built.
		TestSupport.registerMasterData();
		// 池袋 then 新宿 as favourite areas; 三丁目店 (outer url) then 東口店 (no url) as favourite branches
		TestSupport.exec("insert into favorite_area values(2,'池袋エリア','',1,0)",
				"insert into favorite_area values(1,'新宿エリア','',1,1)",
				"insert into favorite_branch values(2,'クアボノ新宿三丁目店','',1,0)",
				"insert into favorite_branch values(1,'クアボノ新宿東口店','',1,1)");
		// GPS push switched off, so the main screen itself asks for no location permission
		prefs().edit().putBoolean("gps_push", false).commit();
		// Started only after the prefs commit, so MainActivity already reads gps_push as false
		// when it is first created.
		controller = TestSupport.startMain();
		main = controller.get();
	}

	/**
	 * Clicks the view and then runs the main looper, so work posted by the click (intents,
	 * dialogs, database writes) has run before the test asserts.
	 */
	private void click(Fragment f, int id) {
		f.getView().findViewById(id).performClick();
		idle();
	}

	/** The two-argument form: Robolectric's setSelection(int) calls the listener once more itself. */
	private void select(Fragment f, int id, int position) {
		((Spinner) f.getView().findViewById(id)).setSelection(position, false);
		idle();
	}

	/**
	 * Pops the next intent started from main, fails unless it targets the given activity, and
	 * returns its url extra. Each call consumes one intent, so calls must follow the order in
	 * which the activities were started.
	 */
	private String nextUrl(Class<?> activity) {
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra("url");
	}

	private void fix(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// Stamps the location with the current time, as a provider would for a fresh reading.
		location.setTime(System.currentTimeMillis());
		// Hands the location to the listeners registered with the shadow LocationManager, then
		// runs the looper so their callbacks have finished.
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	@Test
	public void branchRowOpensFlyerWebPageOrContent() {
		Fragment f = tapTile(main, "SEARCH_BRANCH");
		View list = f.getView().findViewById(R.id.searchLayout);

		// Tags are branch ids. Branch 1 has a flyer image and opens ChirashiActivity, branch 2
		// opens its web page, and branch 4 opens a content screen titled with its name.
		list.findViewWithTag("1").performClick();
		Intent flyer = shadowOf(main).getNextStartedActivity();
		assertEquals(ChirashiActivity.class.getName(), flyer.getComponent().getClassName());
		assertEquals("data/image/flyer1.png", flyer.getStringExtra("image"));
		list.findViewWithTag("2").performClick();
		assertEquals(PAGE + "search_newmachinebranch?db=quavono&br=2", nextUrl(WebActivity.class));
		list.findViewWithTag("4").performClick();
		Intent content = shadowOf(main).getNextStartedActivity();
		assertEquals("クアボノ池袋北口店", content.getStringExtra("title"));
		// One branch_log row per tap, three in all, whichever screen each tap opened.
		assertEquals(3, count("select * from branch_log"));
	}

	@Test
	public void searchButtonOpensChosenBranchOrWebSearch() {
		Fragment f = tapTile(main, "SEARCH_BRANCH");
		// Area position 2 picks area 2 and list position 2 picks branch 4, so the search button
		// opens that branch directly and logs it.
		select(f, R.id.searchBranchArea, 2);
		select(f, R.id.searchBranchList, 2);
		click(f, R.id.btn_search_branch);
		assertEquals("クアボノ池袋北口店", shadowOf(main).getNextStartedActivity().getStringExtra("title"));
		assertEquals(1, count("select * from branch_log where branch=4"));

		// List position 0 means no branch is chosen, so the button falls back to the web search.
		// It sends play type 2, the still-selected area 2 and an empty keyword.
		select(f, R.id.searchBranchList, 0);
		select(f, R.id.searchBranchPlayType, 2);
		click(f, R.id.btn_search_branch);
		assertEquals(PAGE + "search_branch?db=quavono&pt=2&ar=2&kw=", nextUrl(WebActivity.class));

		// Area position 0 sends ar=0. The keyword is URL-encoded in UTF-8, with its space written
		// as a plus sign.
		select(f, R.id.searchBranchArea, 0);
		((EditText) f.getView().findViewById(R.id.searchBranchKeyword)).setText("東口 店");
		click(f, R.id.btn_search_branch);
		assertEquals(PAGE + "search_branch?db=quavono&pt=2&ar=0&kw=%E6%9D%B1%E5%8F%A3+%E5%BA%97", nextUrl(WebActivity.class));
	}

	@Test
	public void gpsButtonAsksPermissionThenSearchesAroundTheFix() {
		Fragment f = tapTile(main, "SEARCH_BRANCH");
		click(f, R.id.btn_search_gps);
		// The first tap asks for fine location; granting it lets the search go on to wait for a
		// position.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, answerPermissions(main, true)[0]);
		fix(35.6905, 139.7005);
		// Moves the looper clock ten seconds forward so any delayed work from the location wait
		// has run before the URL is read; latlng carries the position exactly as given.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(PAGE + "search_branch?db=quavono&latlng=35.6905,139.7005", nextUrl(WebActivity.class));
	}

	@Test
	public void gpsButtonRefusedOrWithoutFixGivesItsDialog() {
		Fragment f = tapTile(main, "SEARCH_BRANCH");
		click(f, R.id.btn_search_gps);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, answerPermissions(main, false)[0]);
		// A refused request ends with the permission dialog and no search.
		assertEquals(main.getString(R.string.dialog_message_permission), dialogMessage());
		// once refused, the next tap explains first, and its OK asks again
		ShadowAlertDialog.reset();
		shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
		click(f, R.id.btn_search_gps);
		assertEquals(main.getString(R.string.dialog_message_permission), dialogMessage());
		assertNull(shadowOf(main).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Refusing again leaves the permission unset; grant below then stands for the user
		// allowing it in the settings.
		answerPermissions(main, false);

		// allowed in the settings, but no fix and no last known location
		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		click(f, R.id.btn_search_gps);
		// Ten seconds with no position runs out the wait, giving the cannot-get-location dialog
		// instead of a search.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(main.getString(R.string.dialog_message_cannot_get_location), dialogMessage());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void gpsSearchTappedTwiceStopsItsLocationUpdatesAfterTheSearch() {
		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		Fragment f = tapTile(main, "SEARCH_BRANCH");
		click(f, R.id.btn_search_gps);
		// A second tap while the first still waits; the test then requires a single search and no
		// location listener left afterwards.
		click(f, R.id.btn_search_gps);
		fix(35.6905, 139.7005);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(PAGE + "search_branch?db=quavono&latlng=35.6905,139.7005", nextUrl(WebActivity.class));
		// An empty list shows that every listener registered by the two taps was removed once the
		// position arrived.
		assertTrue(shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void gpsSearchOfAClosedMainScreenStartsNothing() {
		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		click(tapTile(main, "SEARCH_BRANCH"), R.id.btn_search_gps);
		// Destroys the activity while the search waits; the ten seconds that follow must start no
		// activity.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void gpsPermissionRequestCancelledGivesItsDialog() {
		click(tapTile(main, "SEARCH_BRANCH"), R.id.btn_search_gps);
		// In the shadow, the permission request appears as a started activity; answering it with
		// RESULT_CANCELED models a request dismissed without an answer.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(main.getString(R.string.dialog_message_permission), dialogMessage());
	}

	@Test
	public void machineSearchSendsFavouriteOrAllAreas() {
		Fragment f = tapTile(main, "SEARCH_MACHINE");
		select(f, R.id.searchMachinePlayType, 2);
		select(f, R.id.searchMachineType, 2);
		((EditText) f.getView().findViewById(R.id.searchMachineKeyword)).setText("海");
		click(f, R.id.btn_search_machine_area);
		// ar lists the favourite area ids in the order of favorite_area's last column (area 2 has
		// 0, area 1 has 1), comma-joined and encoded as %2C. Type position 2 is sent as mt=1. The
		// all-areas button sends the same query with an empty ar.
		assertEquals(PAGE + "search_machine?db=quavono&pt=2&mt=1&kw=%E6%B5%B7&ar=2%2C1", nextUrl(WebActivity.class));
		click(f, R.id.btn_search_machine_all);
		assertEquals(PAGE + "search_machine?db=quavono&pt=2&mt=1&kw=%E6%B5%B7&ar=", nextUrl(WebActivity.class));
	}

	/**
	 * Opens the nearby tab and registers a map-ready callback that stores the map. The idle
	 * afterwards lets that callback run, so map is set when this returns.
	 */
	private Fragment openNearby() {
		Fragment f = tapTile(main, "NEAR_BY");
		SupportMapFragment mapFragment = (SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.nearbyMapLayout);
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
			}
		});
		idle();
		return f;
	}

	/**
	 * Marker titles in the map's marker order, so indices line up with map.getMarkers().
	 */
	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (Marker m : map.getMarkers()) {
			titles.add(m.getTitle());
		}
		return titles;
	}

	/**
	 * Condition for TestSupport.waitUntil that holds once the map shows exactly n markers. It
	 * reads the map on each call, so markers added after background loads are seen.
	 */
	private Callable<Boolean> markers(final int n) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return map.getMarkers().size() == n;
			}
		};
	}

	@Test
	public void nearbyMapPlacesBranchesAndPlacesAroundTheFix() throws Exception {
		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		openNearby();
		assertTrue(map.isMyLocationEnabled());
		// Before any position, only the two favourite branches are on the map.
		assertEquals(2, map.getMarkers().size());
		fix(35.6905, 139.7005);
		// Six markers: the two branches plus four numbered places found around the position.
		TestSupport.waitUntil(markers(6));
		assertEquals(35.6905, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals("[クアボノ新宿三丁目店, クアボノ新宿東口店, 1. 喫茶こもれび, 2. 洋食キッチン はなまる, 3. カフェ・ソレイユ, 4. そば処 しんじゅく庵]",
				titles().toString());
		// Icons follow each place's type: index 2 is a cafe and index 3 a restaurant.
		assertEquals(R.drawable.ic_map_cafe, map.getMarkers().get(2).getIcon().getResourceId());
		assertEquals(R.drawable.ic_map_restaurant, map.getMarkers().get(3).getIcon().getResourceId());
		// 0.3 km: the same places; 4.5 km: the places there, numbered on
		fix(35.6930, 139.7005);
		// A move of 0.0025 degrees of latitude, about 0.3 km, loads nothing new, so after half a
		// second the count is still six.
		TestSupport.settle(500);
		assertEquals(6, map.getMarkers().size());
		// About 4.5 km away (0.0395 degrees north, 0.0115 east), four more places arrive.
		// Numbering continues from 5 rather than restarting.
		fix(35.7300, 139.7120);
		TestSupport.waitUntil(markers(10));
		assertEquals("5. 珈琲館 いけふくろう", map.getMarkers().get(6).getTitle());
	}

	@Test
	public void nearbySpinnerMovesCameraAndInfoWindowsOpenTheirPages() throws Exception {
		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		Fragment f = openNearby();
		fix(35.6905, 139.7005);
		TestSupport.waitUntil(markers(6));
		// Spinner position 1 centres the camera on 35.693 and loads places there, taking the count
		// from six to ten; position 0 returns the camera to the position.
		select(f, R.id.nearbySpinner, 1);
		assertEquals(35.693, map.getCameraPosition().target.latitude, 1e-9);
		TestSupport.waitUntil(markers(10));
		select(f, R.id.nearbySpinner, 0);
		assertEquals(35.6905, map.getCameraPosition().target.latitude, 1e-9);

		GoogleMap.OnInfoWindowClickListener tap = map.getOnInfoWindowClickListener();
		// Branch markers open as in the branch list: branch 2 opens its web page and branch 1 its
		// content screen. Place marker 4, the third place, opens the detail URL with reference
		// place-3.
		tap.onInfoWindowClick(map.getMarkers().get(0));
		assertEquals(PAGE + "search_newmachinebranch?db=quavono&br=2", nextUrl(WebActivity.class));
		tap.onInfoWindowClick(map.getMarkers().get(1));
		assertEquals("クアボノ新宿東口店", shadowOf(main).getNextStartedActivity().getStringExtra("title"));
		tap.onInfoWindowClick(map.getMarkers().get(4));
		assertEquals("http://127.0.0.1:18080/places/detail?key=stand-in-places-key&reference=place-3", nextUrl(WebActivity.class));
	}

	@Test
	public void nearbyOffersLocationSettingsAndAsksPermission() throws Exception {
		// network location only
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		openNearby();
		// Captured before the permission dialog appears, since getLatestAlertDialog would then
		// return that newer dialog.
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.dialog_message_not_locationservice), shadowOf(settings).getMessage().toString());
		// the permission request
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, answerPermissions(main, false)[0]);
		assertEquals(main.getString(R.string.dialog_message_permission), dialogMessage());
		// With permission refused, the branches still show but no places are added.
		assertEquals(2, map.getMarkers().size());
		settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The settings dialog's OK opens the system location-source settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void nearbyGrantedPermissionFindsThePlacesAroundTheFix() throws Exception {
		openNearby();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, answerPermissions(main, true)[0]);
		// Granting from the nearby screen turns on the my-location layer at once.
		assertTrue(map.isMyLocationEnabled());
		fix(35.6905, 139.7005);
		TestSupport.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return titles().contains("1. 喫茶こもれび");
			}
		});
	}

	@Test
	public void nearbyAsksAgainForAPermissionRefusedBefore() throws Exception {
		shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
		openNearby();
		// With a rationale due, the explanation dialog comes first, and its OK sends the request.
		assertEquals(main.getString(R.string.dialog_message_permission), dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		answerPermissions(main, true);
		assertTrue(map.isMyLocationEnabled());
	}

	@Test
	public void nearbyPlaceWithoutVicinityKeepsTheNumbersAndReferencesInStep() throws Exception {
		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		NearbySearchFragment f = (NearbySearchFragment) openNearby();
		fix(35.6905, 139.7005);
		TestSupport.waitUntil(markers(6));
		// Feeds a result straight to the fragment: the first place has no vicinity, the second has
		// one. With six markers already at indices 0 to 5, the first place takes index 6 and
		// number 5. So the second is index 7, titled "6." and opening place-b.
		f.onGetDataSuccess("{\"results\": ["
				+ "{\"geometry\": {\"location\": {\"lat\": 35.6912, \"lng\": 139.7001}}, \"name\": \"喫茶 みどり\", \"types\": [\"cafe\"], \"reference\": \"place-a\"},"
				+ "{\"geometry\": {\"location\": {\"lat\": 35.6901, \"lng\": 139.7011}}, \"name\": \"食堂 あおば\", \"vicinity\": \"新宿区新宿3-0-31\", \"types\": [\"restaurant\"], \"reference\": \"place-b\"}"
				+ "], \"status\": \"OK\"}");
		assertEquals("6. 食堂 あおば", map.getMarkers().get(7).getTitle());
		map.getOnInfoWindowClickListener().onInfoWindowClick(map.getMarkers().get(7));
		assertEquals("http://127.0.0.1:18080/places/detail?key=stand-in-places-key&reference=place-b", nextUrl(WebActivity.class));
	}
}
