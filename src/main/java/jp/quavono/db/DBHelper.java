package jp.quavono.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's one database and creates every table on first use. Column order matters: the
 * D_* classes read "select *" by position and several inserts give no column list.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "quavono.db";
	private static final int DB_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tables filled from the server data
		db.execSQL("create table setting (id INTEGER PRIMARY KEY, title TEXT, value TEXT, rule TEXT, modified TEXT)");
		db.execSQL("create table side_menu (id INTEGER PRIMARY KEY, title TEXT, tab_menu INTEGER, url TEXT, image TEXT, text TEXT, sort INTEGER, modified TEXT)");
		db.execSQL("create table tab_menu (id INTEGER PRIMARY KEY, title TEXT, icon_default TEXT, icon_tapped TEXT, icon_selected TEXT, color_default TEXT, color_tapped TEXT, color_selected TEXT, url TEXT, image TEXT, text TEXT, sort INTEGER, modified TEXT)");
		db.execSQL("create table opening (id INTEGER PRIMARY KEY AUTOINCREMENT, logo TEXT, movie TEXT, images TEXT, url TEXT, rule TEXT, modified TEXT)");
		db.execSQL("create table information (id INTEGER PRIMARY KEY, branch INTEGER, title TEXT, image TEXT, content TEXT, url TEXT, startdate TEXT, enddate TEXT, modified TEXT, is_new INTEGER DEFAULT 1)");
		db.execSQL("create table play_type (id INTEGER PRIMARY KEY, name TEXT, sort INTEGER)");
		db.execSQL("create table area (id INTEGER PRIMARY KEY, name TEXT, sort INTEGER)");
		db.execSQL("create table branch (id INTEGER PRIMARY KEY, name TEXT, area INTEGER, lat REAL, lon REAL, relation INTEGER, relation_unit INTEGER, outer_url TEXT, image TEXT, text TEXT, place TEXT, phone TEXT, modified TEXT)");
		// is_new is kept locally: new rows are unread until opened.
		db.execSQL("create table news (id INTEGER PRIMARY KEY, branch INTEGER, title TEXT, content TEXT, startdate TEXT, enddate TEXT, modified TEXT, is_new INTEGER DEFAULT 1, free_page_url TEXT)");
		// selected is the local answer; the server never sends it.
		db.execSQL("create table enquete (id INTEGER PRIMARY KEY, type TEXT, title TEXT, option TEXT, sort INTEGER, selected INTEGER DEFAULT 0)");
		db.execSQL("create table camera (id INTEGER PRIMARY KEY, title TEXT, image TEXT, sort INTEGER)");
		db.execSQL("create table alarm (id INTEGER PRIMARY KEY, title TEXT, sound TEXT, sort INTEGER)");
		db.execSQL("create table flyer (branch INTEGER, id INTEGER PRIMARY KEY, image TEXT, startdate TEXT, enddate TEXT, modified TEXT, link_button1_title TEXT, link_button1_url TEXT, link_button2_title TEXT, link_button2_url TEXT)");
		// Readers append two columns to gps_push.*, so the table has exactly these four.
		db.execSQL("create table gps_push (branch INTEGER, message TEXT, url TEXT, `range` INTEGER)");
		db.execSQL("create table flyer_home (id INTEGER PRIMARY KEY, branch INTEGER, image TEXT, url TEXT, startdate TEXT, enddate TEXT, modified TEXT)");

		// Tables the user fills on this device
		db.execSQL("create table favorite_area (id INTEGER PRIMARY KEY, name TEXT, url TEXT, notify INTEGER, sort INTEGER)");
		db.execSQL("create table favorite_branch (id INTEGER PRIMARY KEY, name TEXT, url TEXT, notify INTEGER, sort INTEGER)");
		db.execSQL("create table favorite_machine (id INTEGER PRIMARY KEY, name TEXT, url TEXT, notify INTEGER, sort INTEGER)");
		db.execSQL("create table favorite_unit (id INTEGER PRIMARY KEY, name TEXT, url TEXT, notify INTEGER, sort INTEGER)");
		db.execSQL("create table bookmark (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT)");
		// type is the date string ("" for weekly), Sunday comes after Saturday.
		db.execSQL("create table alarm_data (id INTEGER PRIMARY KEY, hour INTEGER, min INTEGER, type TEXT, date_mon INTEGER, date_tue INTEGER, date_wed INTEGER, date_thu INTEGER, date_fri INTEGER, date_sat INTEGER, date_sun INTEGER, flag1 INTEGER, flag2 INTEGER, sound TEXT)");
		db.execSQL("create table funds (date TEXT, id INTEGER PRIMARY KEY AUTOINCREMENT, branch_name TEXT, machine_name TEXT, bet INTEGER, refund INTEGER, memo TEXT, modified TEXT)");
		db.execSQL("create table gps_push_branch (branch INTEGER PRIMARY KEY, modified TEXT)");

		// Logs waiting to be sent; duplicate rows are expected, so no key
		db.execSQL("create table tab_memu_log (tab_id INTEGER, date TEXT)");
		db.execSQL("create table push_log (news_id INTEGER, date TEXT)");
		db.execSQL("create table news_log (news_id INTEGER, date TEXT)");
		db.execSQL("create table branch_log (branch INTEGER, date TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}

}
