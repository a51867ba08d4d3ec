/*
 * Robolectric tests that hand a master-data JSON payload to UpdateController and check what ends
 * up in the SQLite tables. Every registration goes through register, which builds a new controller
 * and calls parseJson before registerDb. Rows are then read back through TestSupport's db() with
 * the D_ row classes and compared field by field with the JSON. Most tests register the master
 * data, then register an edited copy in the same test, and assert which rows or files were deleted
 * and which stayed.
 */
package jp.quavono.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.Iterator;

import jp.quavono.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpdateControllerTest extends TestSupport {

	private Context context;
	private JSONObject data;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Parsed anew before every test, and tests edit only copies made through toString, so this
		// stays equal to masterJson and can serve as the expected values.
		data = new JSONObject(TestSupport.masterJson());
	}

	/**
	 * A new controller per call. Any result of parseJson is ignored, so a bad payload shows only
	 * in what registerDb returns or writes.
	 */
	private boolean register(JSONObject json) {
		UpdateController controller = new UpdateController(context);
		controller.parseJson(json.toString());
		return controller.registerDb();
	}

	/** Each JSON field equals what the row class's getter of the same name gives. */
	private void assertRows(String section, Object[] rows) throws Exception {
		JSONArray expected = data.getJSONArray(section);
		// Rows are matched to JSON entries by index, so callers must read rows in the JSON's
		// order; every caller orders by id, except gps_push, which is ordered by rowid.
		assertEquals(section, expected.length(), rows.length);
		for (int i = 0; i < rows.length; i++) {
			JSONObject row = expected.getJSONObject(i);
			for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
				String key = keys.next();
				StringBuilder getter = new StringBuilder("get");
				// Turns the key into a getter name: branch_id is first renamed to branch, then
				// each underscore part is capitalised and joined. For example "branch_id" gives
				// getBranch and "link_button2_url" gives getLinkButton2Url.
				for (String part : key.replace("branch_id", "branch").split("_")) {
					getter.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
				}
				// A key with no matching public getter throws here and fails the test.
				Object value = rows[i].getClass().getMethod(getter.toString()).invoke(rows[i]);
				// Compared as text, so a JSON number 3 matches an int getter returning 3, and a
				// null getter result compares as "null".
				assertEquals(section + "." + key, row.getString(key), String.valueOf(value));
			}
		}
	}

	@Test
	public void masterDataFillsEveryTable() throws Exception {
		// registerDb must report success before any table is read.
		assertTrue(register(data));

		SQLiteDatabase db = db();
		assertRows("side_menu", new D_side_menu().getFromDb(db, "select * from side_menu order by id"));
		assertRows("tab_menu", new D_tab_menu().getFromDb(db, "select * from tab_menu order by id"));
		assertRows("setting", new D_setting().getFromDb(db, "select * from setting order by id"));
		assertRows("opening", new D_opening().getFromDb(db, "select * from opening order by id"));
		assertRows("information", new D_information().getFromDb(db, "select * from information order by id"));
		assertRows("play_type", new D_play_type().getFromDb(db, "select * from play_type order by id"));
		assertRows("branch", new D_branch().getFromDb(db, "select * from branch order by id"));
		assertRows("area", new D_area().getFromDb(db, "select * from area order by id"));
		assertRows("news", new D_news().getFromDb(db, "select * from news order by id"));
		assertRows("enquete", new D_enquete().getFromDb(db, "select * from enquete order by id"));
		assertRows("camera", new D_camera().getFromDb(db, "select * from camera order by id"));
		assertRows("alarm", new D_alarm().getFromDb(db, "select * from alarm order by id"));
		assertRows("flyer", new D_flyer().getFromDb(db, "select * from flyer order by id"));
		// gps_push.* is followed by two constant 0 columns and ordered by rowid rather than id.
		assertRows("gps_push", new D_gps_push().getFromDb(db, "select gps_push.*, 0, 0 from gps_push order by rowid"));
		// flyer_home is read by name only, as FlyerHomeFragment reads it.
		JSONArray flyerHome = data.getJSONArray("flyer_home");
		Cursor c = db.rawQuery("select id, branch, image, url, startdate, enddate from flyer_home order by id", null);
		assertEquals(flyerHome.length(), c.getCount());
		while (c.moveToNext()) {
			// The cursor position indexes the JSON array, which holds because the query orders by
			// id.
			JSONObject row = flyerHome.getJSONObject(c.getPosition());
			assertEquals(row.getInt("id"), c.getInt(0));
			assertEquals(row.getInt("branch"), c.getInt(1));
			assertEquals(row.getString("image"), c.getString(2));
			assertEquals(row.getString("url"), c.getString(3));
			assertEquals(row.getString("startdate"), c.getString(4));
			assertEquals(row.getString("enddate"), c.getString(5));
		}
		c.close();
		db.close();
	}

	@Test
	public void missingInformationIsDeletedWhileNewsAndEnqueteStay() throws Exception {
		register(data);
		// Deep copy via toString, so removing entries here leaves data intact for the expected
		// counts below.
		JSONObject next = new JSONObject(data.toString());
		next.getJSONArray("information").remove(0);
		next.put("news", new JSONArray());
		next.put("enquete", new JSONArray());
		// The payload drops the first information row and sends news and enquete as empty arrays.
		assertTrue(register(next));

		SQLiteDatabase db = db();
		int firstInformation = data.getJSONArray("information").getJSONObject(0).getInt("id");
		assertEquals(0, new D_information().getFromDb(db, "select * from information where id=" + firstInformation).length);
		assertEquals(data.getJSONArray("information").length() - 1, new D_information().getFromDb(db, "select * from information").length);
		// Empty news and enquete sections leave the stored rows in place, unlike the information
		// row missing from its section.
		assertEquals(data.getJSONArray("news").length(), new D_news().getFromDb(db, "select * from news").length);
		assertEquals(data.getJSONArray("enquete").length(), new D_enquete().getFromDb(db, "select * from enquete").length);
		db.close();
	}

	@Test
	public void favouritesOfVanishedAreasAndBranchesAreDeleted() throws Exception {
		register(data);
		SQLiteDatabase db = db();
		// Favourites with ids 1 and 2 for areas, and 1 and 4 for branches.
		db.execSQL("insert into favorite_area values(1,'a','',1,1)");
		db.execSQL("insert into favorite_area values(2,'b','',1,2)");
		db.execSQL("insert into favorite_branch values(1,'a','',1,1)");
		db.execSQL("insert into favorite_branch values(4,'d','',1,2)");
		db.close();

		JSONObject next = new JSONObject(data.toString());
		// The assertions below expect area index 1 and branch index 3 to be the entries for ids 2
		// and 4, so only favourite id 1 survives in each table.
		next.getJSONArray("area").remove(1);
		next.getJSONArray("branch").remove(3);
		assertTrue(register(next));

		db = db();
		D_favorite[] areas = new D_favorite().getFromDb(db, "select * from favorite_area");
		D_favorite[] branches = new D_favorite().getFromDb(db, "select * from favorite_branch");
		db.close();
		assertEquals(1, areas.length);
		assertEquals(1, areas[0].getId());
		assertEquals(1, branches.length);
		assertEquals(1, branches[0].getId());
	}

	@Test
	public void soundNoLongerNamedIsDeletedButNothingOutsideTheCache() throws Exception {
		JSONObject first = new JSONObject(data.toString());
		JSONObject alarm = first.getJSONArray("alarm").getJSONObject(0);
		alarm.put("sound", "data/sound/old.wav");
		// The second alarm names a path that climbs out of the cache directory.
		first.getJSONArray("alarm").getJSONObject(1).put("sound", "../outside.wav");
		register(first);

		File old = new File(context.getCacheDir(), "data/sound/old.wav");
		old.getParentFile().mkdirs();
		new FileWriter(old).append("x").close();
		// Where "../outside.wav" resolves to when taken relative to the cache directory.
		File outside = new File(context.getCacheDir().getParentFile(), "outside.wav");
		new FileWriter(outside).append("x").close();

		// The master data names neither sound, so both count as no longer named, yet only the file
		// inside the cache is removed.
		assertTrue(register(data));
		assertFalse(old.exists());
		assertTrue(outside.exists());
	}

	@Test
	public void payloadUnderThreeCharactersWritesNothing() throws Exception {
		register(data);
		UpdateController controller = new UpdateController(context);
		// "{}" is two characters, under the three the test name calls for.
		controller.parseJson("{}");
		// registerDb still reports success although no table changes.
		assertTrue(controller.registerDb());

		SQLiteDatabase db = db();
		assertEquals(data.getJSONArray("branch").length(), new D_branch().getFromDb(db, "select * from branch").length);
		assertEquals(data.getJSONArray("tab_menu").length(), new D_tab_menu().getFromDb(db, "select * from tab_menu").length);
		db.close();
	}

	@Test
	public void payloadMissingASectionWritesNothing() throws Exception {
		register(data);
		JSONObject next = new JSONObject(data.toString());
		next.getJSONArray("branch").remove(0);
		// The payload drops a branch but also lacks the flyer_home section, so the branch removal
		// must not be applied.
		next.remove("flyer_home");
		register(next);
		assertEquals(data.getJSONArray("branch").length(), count("select * from branch"));
	}
}
