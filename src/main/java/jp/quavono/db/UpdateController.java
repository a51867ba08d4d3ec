/*
 * Syncs the app's local SQLite tables with a JSON payload from the server, and keeps a cache
 * directory of media files in step with those tables. parseJson fills one array of row objects per
 * section. For sound and movie paths not yet on disk, it also queues paired entries in downloadUrl
 * and savePath, which callers read through the two getters. registerDb must run after parseJson on
 * the same instance. It writes every section inside one transaction, using full replacement for
 * most tables and update-or-insert for information, news and enquete. It also collects cache files
 * that old rows referenced but the new rows do not, and deletes them after the writes, before the
 * transaction ends.
 */
package jp.quavono.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import jp.quavono.R;
import jp.quavono.util.OriginalUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance carries the parsed payload from parseJson to registerDb, so both calls must go to
 * the same object.
 */
public class UpdateController {
	/**
	 * Parsed rows, one array per server section, set by parseJson and read by registerDb.
	 * d_side_menu also acts as the mark of a finished parse, because registerDb writes nothing
	 * while it is null.
	 */
	private D_side_menu[] d_side_menu;
	private D_tab_menu[] d_tab_menu;
	private D_setting[] d_setting;
	private D_opening[] d_opening;
	private D_information[] d_information;
	private D_play_type[] d_play_type;
	private D_branch[] d_branch;
	private D_area[] d_area;
	private D_news[] d_news;
	private D_enquete[] d_enquete;
	private D_camera[] d_camera;
	private D_alarm[] d_alarm;
	private D_flyer[] d_flyer;
	private D_gps_push[] d_gps_push;
	private D_flyer_home[] d_flyer_home;
	
	/**
	 * Index-aligned with savePath: entry i here is the download address for the relative cache
	 * path at entry i there, e.g. base + "data/a.mp3" paired with "data/a.mp3".
	 */
	private ArrayList<String> downloadUrl;
	/**
	 * Paths relative to the cache directory, appended in the same step as the matching downloadUrl
	 * entry so the two lists keep equal length.
	 */
	private ArrayList<String> savePath;
	/**
	 * Relative cache paths collected only inside registerDb, from rows that the new payload
	 * replaced; the files are removed once the writes are done.
	 */
	private ArrayList<String> deletePath;
	/**
	 * Supplies the cache directory, the string resource for the download base, and the database
	 * helper.
	 */
	private Context context;

	/**
	 * Creates the cache directory if it is absent, since every media path in this class is
	 * resolved under it. The mkdirs result is ignored, so an existing directory is not an error.
	 */
	public UpdateController(Context con){
		context = con;
		context.getCacheDir().mkdirs();
		downloadUrl = new ArrayList<String>();
		savePath = new ArrayList<String>();
		deletePath = new ArrayList<String>();
	}
	
	/**
	 * Parses the server payload into one array per table and queues media files that are not yet
	 * cached. Every section key must be present, because getJSONArray throws when one is missing.
	 * Parsing stops at the first JSONException, and d_side_menu is then cleared, so that registerDb
	 * writes nothing of an incomplete payload.
	 */
	public void parseJson(String json){
		// Null, or any text shorter than three characters such as "{}", returns at once. Every
		// array and list is left as it was, so a later registerDb acts on whatever an earlier
		// parse left.
		if(json == null || json.length() < 3){
			return;
		}
		
		// Prefix for download addresses: each queued URL is this string followed directly by a
		// relative path taken from the payload.
		String url_getdata_base = context.getResources().getString(R.string.url_getdata_base);
		
		try {
			// Text that is not a JSON object throws JSONException here and goes straight to the
			// catch, before any section is read.
			JSONObject jsonObj = new JSONObject(json);
			
			// ***** side_menu *****
			JSONArray json_side_menu = jsonObj.getJSONArray("side_menu");
			// Each array is sized from its JSON array. getInt and getString throw on a missing
			// key, so one incomplete element aborts the whole parse rather than leaving a
			// half-filled slot.
			d_side_menu = new D_side_menu[json_side_menu.length()];
			for(int i = 0; i < json_side_menu.length(); i++){
				d_side_menu[i] = new D_side_menu();
				JSONObject side_menu = json_side_menu.getJSONObject(i);
				d_side_menu[i].setId(side_menu.getInt("id"));
				d_side_menu[i].setTitle(side_menu.getString("title"));
				d_side_menu[i].setTabMenu(side_menu.getInt("tab_menu"));
				d_side_menu[i].setUrl(side_menu.getString("url"));
				d_side_menu[i].setImage(side_menu.getString("image"));
				d_side_menu[i].setText(side_menu.getString("text"));
				d_side_menu[i].setSort(side_menu.getInt("sort"));
				d_side_menu[i].setModified(side_menu.getString("modified"));
			}
			Log.d("StartActivity", ">>>OK side_menu");
			
			// ***** tab_menu *****
			JSONArray json_tab_menu = jsonObj.getJSONArray("tab_menu");
			d_tab_menu = new D_tab_menu[json_tab_menu.length()];
			for(int i = 0; i < json_tab_menu.length(); i++){
				d_tab_menu[i] = new D_tab_menu();
				JSONObject tab_menu = json_tab_menu.getJSONObject(i);
				d_tab_menu[i].setId(tab_menu.getInt("id"));
				d_tab_menu[i].setTitle(tab_menu.getString("title"));
				d_tab_menu[i].setIconDefault(tab_menu.getString("icon_default"));
				d_tab_menu[i].setIconTapped(tab_menu.getString("icon_tapped"));
				d_tab_menu[i].setIconSelected(tab_menu.getString("icon_selected"));
				d_tab_menu[i].setColorDefault(tab_menu.getString("color_default"));
				d_tab_menu[i].setColorTapped(tab_menu.getString("color_tapped"));
				d_tab_menu[i].setColorSelected(tab_menu.getString("color_selected"));
				d_tab_menu[i].setUrl(tab_menu.getString("url"));
				d_tab_menu[i].setImage(tab_menu.getString("image"));
				d_tab_menu[i].setText(tab_menu.getString("text"));
				d_tab_menu[i].setSort(tab_menu.getInt("sort"));
				d_tab_menu[i].setModified(tab_menu.getString("modified"));
			}
			Log.d("StartActivity", ">>>OK tab_menu");
			
			// ***** setting *****
			JSONArray json_setting = jsonObj.getJSONArray("setting");
			// Every setting row is kept. The download check inside the loop only looks at rows
			// whose value is a cache path.
			d_setting = new D_setting[json_setting.length()];
			for(int i = 0; i < json_setting.length(); i++){
				d_setting[i] = new D_setting();
				JSONObject setting = json_setting.getJSONObject(i);
				d_setting[i].setId(setting.getInt("id"));
				d_setting[i].setTitle(setting.getString("title"));
				d_setting[i].setValue(setting.getString("value"));
				d_setting[i].setRule(setting.getString("rule"));
				d_setting[i].setModified(setting.getString("modified"));
				
				// Only values beginning with "data/" are treated as cache files. Other values are
				// stored but never downloaded.
				if(d_setting[i].getValue().startsWith("data/")){
					File file_v = new File(context.getCacheDir().getAbsolutePath(), d_setting[i].getValue());
					// Queued only when the file is not yet cached and the path resolves inside the
					// cache directory, so a file already on disk is never fetched again.
					if(file_v.exists() == false && isInCacheDir(d_setting[i].getValue())){
						// The title must occur inside this comma-joined string. For "sound_menu"
						// indexOf returns 12, so it is queued; for a title found nowhere in it,
						// indexOf returns -1 and nothing is queued.
						if("sound_swipe,sound_menu".indexOf(d_setting[i].getTitle()) != -1){
							// Added together with savePath on the next line, keeping both lists
							// aligned by index.
							downloadUrl.add(url_getdata_base + d_setting[i].getValue());
							savePath.add(d_setting[i].getValue());
						}
					}
				}
			}
			Log.d("StartActivity", ">>>OK sound_swipe");
			
			// ***** opening *****
			JSONArray json_opening = jsonObj.getJSONArray("opening");
			// Opening rows have no id field; registerDb replaces the whole table with them.
			d_opening = new D_opening[json_opening.length()];
			for(int i = 0; i < json_opening.length(); i++){
				d_opening[i] = new D_opening();
				JSONObject opening = json_opening.getJSONObject(i);
				d_opening[i].setLogo(opening.getString("logo"));
				d_opening[i].setMovie(opening.getString("movie"));
				d_opening[i].setImages(opening.getString("images"));
				d_opening[i].setUrl(opening.getString("url"));
				d_opening[i].setRule(opening.getString("rule"));
				d_opening[i].setModified(opening.getString("modified"));
				
				// An empty movie string means there is no file, so it skips the existence check
				// and is never queued.
				if(d_opening[i].getMovie().length() > 0){
					File file_v = new File(context.getCacheDir().getAbsolutePath(), d_opening[i].getMovie());
					// Same rule as for settings: the file must be missing and its resolved path
					// must lie under the cache directory.
					if(file_v.exists() == false && isInCacheDir(d_opening[i].getMovie())){
						downloadUrl.add(url_getdata_base + d_opening[i].getMovie());
						savePath.add(d_opening[i].getMovie());
					}
				}
			}
			Log.d("StartActivity", ">>>OK opening");
			
			// ***** information *****
			JSONArray json_information = jsonObj.getJSONArray("information");
			d_information = new D_information[json_information.length()];
			for(int i = 0; i < json_information.length(); i++){
				d_information[i] = new D_information();
				JSONObject information = json_information.getJSONObject(i);
				d_information[i].setId(information.getInt("id"));
				d_information[i].setBranch(information.getInt("branch"));
				d_information[i].setTitle(information.getString("title"));
				d_information[i].setImage(information.getString("image"));
				d_information[i].setContent(information.getString("content"));
				d_information[i].setUrl(information.getString("url"));
				d_information[i].setStartdate(information.getString("startdate"));
				d_information[i].setEnddate(information.getString("enddate"));
				d_information[i].setModified(information.getString("modified"));
			}
			Log.d("StartActivity", ">>>OK information");
			
			// ***** play_type *****
			JSONArray json_play_type = jsonObj.getJSONArray("play_type");
			// play_type, area, enquete and camera elements carry only the fields read here. A
			// missing key in any of them ends the parse like any other section.
			d_play_type = new D_play_type[json_play_type.length()];
			for(int i = 0; i < json_play_type.length(); i++){
				d_play_type[i] = new D_play_type();
				JSONObject play_type = json_play_type.getJSONObject(i);
				d_play_type[i].setId(play_type.getInt("id"));
				d_play_type[i].setName(play_type.getString("name"));
				d_play_type[i].setSort(play_type.getInt("sort"));
			}
			Log.d("StartActivity", ">>>OK machine_list");
			
			// ***** branch *****
			JSONArray json_branch = jsonObj.getJSONArray("branch");
			// lat and lon are read with getDouble and later bound as doubles. The remaining
			// numeric fields are ints.
			d_branch = new D_branch[json_branch.length()];
			for(int i = 0; i < json_branch.length(); i++){
				d_branch[i] = new D_branch();
				JSONObject branch = json_branch.getJSONObject(i);
				d_branch[i].setId(branch.getInt("id"));
				d_branch[i].setName(branch.getString("name"));
				d_branch[i].setArea(branch.getInt("area"));
				d_branch[i].setLat(branch.getDouble("lat"));
				d_branch[i].setLon(branch.getDouble("lon"));
				d_branch[i].setRelation(branch.getInt("relation"));
				d_branch[i].setRelationUnit(branch.getInt("relation_unit"));
				d_branch[i].setOuterUrl(branch.getString("outer_url"));
				d_branch[i].setImage(branch.getString("image"));
				d_branch[i].setText(branch.getString("text"));
				d_branch[i].setPlace(branch.getString("place"));
				d_branch[i].setPhone(branch.getString("phone"));
				d_branch[i].setModified(branch.getString("modified"));
			}
			Log.d("StartActivity", ">>>OK branch");
			
			// ***** area *****
			JSONArray json_area = jsonObj.getJSONArray("area");
			d_area = new D_area[json_area.length()];
			for(int i = 0; i < json_area.length(); i++){
				d_area[i] = new D_area();
				JSONObject area = json_area.getJSONObject(i);
				d_area[i].setId(area.getInt("id"));
				d_area[i].setName(area.getString("name"));
				d_area[i].setSort(area.getInt("sort"));
			}
			Log.d("StartActivity", ">>>OK area");
			
			// ***** news *****
			JSONArray json_news = jsonObj.getJSONArray("news");
			d_news = new D_news[json_news.length()];
			for(int i = 0; i < json_news.length(); i++){
				d_news[i] = new D_news();
				JSONObject news = json_news.getJSONObject(i);
				d_news[i].setId(news.getInt("id"));
				d_news[i].setBranch(news.getInt("branch"));
				d_news[i].setTitle(news.getString("title"));
				d_news[i].setContent(news.getString("content"));
				d_news[i].setStartdate(news.getString("startdate"));
				d_news[i].setEnddate(news.getString("enddate"));
				d_news[i].setModified(news.getString("modified"));
				d_news[i].setFreePageUrl(news.getString("free_page_url"));
			}
			Log.d("StartActivity", ">>>OK news");
			
			// ***** enquete *****
			JSONArray json_enquete = jsonObj.getJSONArray("enquete");
			d_enquete = new D_enquete[json_enquete.length()];
			for(int i = 0; i < json_enquete.length(); i++){
				d_enquete[i] = new D_enquete();
				JSONObject enquete = json_enquete.getJSONObject(i);
				d_enquete[i].setId(enquete.getInt("id"));
				d_enquete[i].setType(enquete.getString("type"));
				d_enquete[i].setTitle(enquete.getString("title"));
				d_enquete[i].setOption(enquete.getString("option"));
				d_enquete[i].setSort(enquete.getInt("sort"));
			}
			Log.d("StartActivity", ">>>OK enquete");
			
			// ***** camera *****
			JSONArray json_camera = jsonObj.getJSONArray("camera");
			d_camera = new D_camera[json_camera.length()];
			for(int i = 0; i < json_camera.length(); i++){
				d_camera[i] = new D_camera();
				JSONObject camera = json_camera.getJSONObject(i);
				d_camera[i].setId(camera.getInt("id"));
				d_camera[i].setTitle(camera.getString("title"));
				d_camera[i].setImage(camera.getString("image"));
				d_camera[i].setSort(camera.getInt("sort"));
			}
			Log.d("StartActivity", ">>>OK camera");
			
			// ***** alarm *****
			JSONArray json_alarm = jsonObj.getJSONArray("alarm");
			// Each alarm's sound path goes through the same download rule as opening movies.
			d_alarm = new D_alarm[json_alarm.length()];
			for(int i = 0; i < json_alarm.length(); i++){
				d_alarm[i] = new D_alarm();
				JSONObject alarm = json_alarm.getJSONObject(i);
				d_alarm[i].setId(alarm.getInt("id"));
				d_alarm[i].setTitle(alarm.getString("title"));
				d_alarm[i].setSound(alarm.getString("sound"));
				d_alarm[i].setSort(alarm.getInt("sort"));
				
				// Empty sound strings are skipped, so silent alarms never produce a download
				// entry.
				if(d_alarm[i].getSound().length() > 0){
					File file_v = new File(context.getCacheDir().getAbsolutePath(), d_alarm[i].getSound());
					if(file_v.exists() == false && isInCacheDir(d_alarm[i].getSound())){
						downloadUrl.add(url_getdata_base + d_alarm[i].getSound());
						savePath.add(d_alarm[i].getSound());
					}
				}
			}
			Log.d("StartActivity", ">>>OK alarm");
			
			// ***** flyer *****
			JSONArray json_flyer = jsonObj.getJSONArray("flyer");
			d_flyer = new D_flyer[json_flyer.length()];
			for(int i = 0; i < json_flyer.length(); i++){
				d_flyer[i] = new D_flyer();
				JSONObject flyer = json_flyer.getJSONObject(i);
				d_flyer[i].setId(flyer.getInt("id"));
				d_flyer[i].setBranch(flyer.getInt("branch"));
				d_flyer[i].setImage(flyer.getString("image"));
				d_flyer[i].setStartdate(flyer.getString("startdate"));
				d_flyer[i].setEnddate(flyer.getString("enddate"));
				d_flyer[i].setModified(flyer.getString("modified"));
				d_flyer[i].setLinkButton1Title(flyer.getString("link_button1_title"));
				d_flyer[i].setLinkButton1Url(flyer.getString("link_button1_url"));
				d_flyer[i].setLinkButton2Title(flyer.getString("link_button2_title"));
				d_flyer[i].setLinkButton2Url(flyer.getString("link_button2_url"));
			}
			Log.d("StartActivity", ">>>OK flyer");
			
			// ***** gps_push *****
			JSONArray json_gps_push = jsonObj.getJSONArray("gps_push");
			// gps_push elements have no id of their own; registerDb empties the table and inserts
			// all of them.
			d_gps_push = new D_gps_push[json_gps_push.length()];
			for(int i = 0; i < json_gps_push.length(); i++){
				d_gps_push[i] = new D_gps_push();
				JSONObject gps_push = json_gps_push.getJSONObject(i);
				// The payload key is branch_id, while the row object stores the value as its
				// branch.
				d_gps_push[i].setBranch(gps_push.getInt("branch_id"));
				d_gps_push[i].setMessage(gps_push.getString("message"));
				d_gps_push[i].setUrl(gps_push.getString("url"));
				d_gps_push[i].setRange(gps_push.getInt("range"));
			}
			Log.d("StartActivity", ">>>OK gps_push");
			
			// ***** flyer_home *****
			JSONArray json_flyer_home = jsonObj.getJSONArray("flyer_home");
			d_flyer_home = new D_flyer_home[json_flyer_home.length()];
			for(int i = 0; i < json_flyer_home.length(); i++){
				d_flyer_home[i] = new D_flyer_home();
				JSONObject flyer_home = json_flyer_home.getJSONObject(i);
				d_flyer_home[i].setId(flyer_home.getInt("id"));
				d_flyer_home[i].setBranch(flyer_home.getInt("branch"));
				d_flyer_home[i].setImage(flyer_home.getString("image"));
				d_flyer_home[i].setUrl(flyer_home.getString("url"));
				d_flyer_home[i].setStartdate(flyer_home.getString("startdate"));
				d_flyer_home[i].setEnddate(flyer_home.getString("enddate"));
				d_flyer_home[i].setModified(flyer_home.getString("modified"));
			}
			Log.d("StartActivity", ">>>OK d_flyer_home");
			
		} catch (JSONException e) {
			e.printStackTrace(System.out);
			// Sections finished before the failure keep their arrays, and downloads queued so far
			// stay in the lists. Only d_side_menu is reset.
			d_side_menu = null;
		}
	}
	
	/**
	 * Resolves both paths with getCanonicalPath, which removes "." and ".." segments and follows
	 * symbolic links, then accepts the name only when the result lies strictly below the cache
	 * directory.
	 */
	private boolean isInCacheDir(String name){
		try{
			String base = context.getCacheDir().getCanonicalPath();
			String target = new File(context.getCacheDir(), name).getCanonicalPath();
			// The trailing separator is required. For example, "data/a.mp3" becomes
			// <cache>/data/a.mp3 and passes, "../x" becomes a sibling of the cache directory and
			// fails, and "." resolves to the directory itself and fails.
			return target.startsWith(base + File.separator);
		}catch(IOException e){
			// A path that cannot be resolved is treated as outside the cache directory, so nothing
			// is downloaded to it or deleted from it.
			return false;
		}
	}
	
	/**
	 * Returns the field itself rather than a copy; its entries pair by index with getSavePath.
	 */
	public ArrayList<String> getDownloadUrl(){
		return downloadUrl;
	}
	
	/**
	 * Relative paths under the cache directory, paired by index with getDownloadUrl; the caller
	 * decides when to download.
	 */
	public ArrayList<String> getSavePath(){
		return savePath;
	}
	
	/**
	 * Writes everything parsed by parseJson in a single transaction, then deletes cached files
	 * that the new data no longer references. Returns false only when a SQLiteException is caught.
	 * If parseJson never filled d_side_menu, or stopped at an error, nothing is written, no commit
	 * is marked, and true is still returned.
	 */
	public boolean registerDb(){
		Log.d("StartActivity", "-------------------------------------registerDb");
		
		// 登録成功フラグ
		boolean flg = true;
		
		DBHelper helper = new DBHelper(context);
		// Opened outside the try, so a failure to open the database propagates to the caller
		// instead of producing false. The local flag above stays true unless a SQLiteException is
		// caught inside the try.
		SQLiteDatabase writableDb = helper.getWritableDatabase();
		// Holds the last compiled statement. It stays null when nothing is written, and the commit
		// check further down depends on that.
		SQLiteStatement statement = null;
		
		// 一括トランザクション開始
		writableDb.beginTransaction();
		// Every delete, insert and update below belongs to the single transaction begun just
		// above. Either all sections change together, or none do when the transaction ends without
		// being marked successful.
		try{
			// Without a finished parse this empty branch is taken, statement stays null, and the
			// commit is never marked.
			if(d_side_menu == null){
			}else{
				// ***** side_menu *****
				writableDb.execSQL("delete from `side_menu`");
				// Full replacement: the table was emptied just above, so rows missing from the
				// payload disappear. Values are bound by position, so the eight placeholders must
				// match the table's own column order.
				statement = writableDb.compileStatement("insert or replace into side_menu values(?,?,?,?,?,?,?,?)");
				for(int i = 0; i < d_side_menu.length; i++){
					statement.bindLong(1, d_side_menu[i].getId());
					statement.bindString(2, d_side_menu[i].getTitle());
					statement.bindLong(3, d_side_menu[i].getTabMenu());
					statement.bindString(4, d_side_menu[i].getUrl());
					statement.bindString(5, d_side_menu[i].getImage());
					statement.bindString(6, d_side_menu[i].getText());
					statement.bindLong(7, d_side_menu[i].getSort());
					statement.bindString(8, d_side_menu[i].getModified());
					statement.executeInsert();
				}
				
				// ***** tab_menu *****
				writableDb.execSQL("delete from `tab_menu`");
				// Names its columns explicitly, so the bind indexes below follow this list rather
				// than the table layout.
				statement = writableDb.compileStatement(
						"insert or replace into tab_menu (" 
						+ "`id`,"
						+ "`title`,"
						+ "`icon_default`,"
						+ "`icon_tapped`,"
						+ "`icon_selected`,"
						+ "`color_default`,"
						+ "`color_tapped`,"
						+ "`color_selected`,"
						+ "`url`,"
						+ "`image`,"
						+ "`text`,"
						+ "`sort`,"
						+ "`modified`"
						+ ") values("
						+ "?,"
						+ "?,"
						+ "?,"
						+ "?,"
						+ "?,"
						+ "?,"
						+ "?,"
						+ "?,"
						+ "?,"
						+ "?,"
						+ "?,"
						+ "?,"
						+ "?)");
				for(int i = 0; i < d_tab_menu.length; i++){
					statement.bindLong(1, d_tab_menu[i].getId());
					statement.bindString(2, d_tab_menu[i].getTitle());
					statement.bindString(3, d_tab_menu[i].getIconDefault());
					statement.bindString(4, d_tab_menu[i].getIconTapped());
					statement.bindString(5, d_tab_menu[i].getIconSelected());
					statement.bindString(6, d_tab_menu[i].getColorDefault());
					statement.bindString(7, d_tab_menu[i].getColorTapped());
					statement.bindString(8, d_tab_menu[i].getColorSelected());
					statement.bindString(9, d_tab_menu[i].getUrl());
					statement.bindString(10, d_tab_menu[i].getImage());
					statement.bindString(11, d_tab_menu[i].getText());
					statement.bindLong(12, d_tab_menu[i].getSort());
					statement.bindString(13, d_tab_menu[i].getModified());
					statement.executeInsert();
				}
				
				// ***** setting *****
				D_setting[] tmp_sound_swipe = new D_setting().getFromDb(writableDb, "select * from setting where `title`='sound_swipe' and length(`value`)>0");
				// Both previous sound values are read while the old rows still exist.
				// length(value)>0 drops rows with an empty value, so an empty path is never
				// compared or queued.
				D_setting[] tmp_sound_menu = new D_setting().getFromDb(writableDb, "select * from setting where `title`='sound_menu' and length(`value`)>0");
				// Must come after the two reads above; after this delete the old sound values
				// could no longer be found.
				writableDb.execSQL("delete from `setting`");
				statement = writableDb.compileStatement("insert or replace into setting (" + "`id`,`title`,`value`,`rule`,`modified`" + ") values(" + "?,?,?,?,?" + ")");
				// Each new row is checked against the old sound of the same title before it is
				// inserted.
				for(int i = 0; i < d_setting.length; i++){
					// 効果音が変更されたかどうかのチェック
					// ＞今回取得したvalueと前回までのvalueが異なる場合
					if(d_setting[i].getTitle().equals("sound_swipe") && tmp_sound_swipe.length > 0){
						// Only the first stored row for the title is compared. If old
						// "data/s1.mp3" becomes "data/s2.mp3", then "data/s1.mp3" is queued for
						// deletion, while an unchanged value queues nothing. If the payload has no
						// row with this title, this test never runs and the old file stays.
						if(tmp_sound_swipe[0].getValue().equals(d_setting[i].getValue()) == false){
							deletePath.add(tmp_sound_swipe[0].getValue());
						}
					}
					// Same comparison for the menu sound, using its own stored row.
					if(d_setting[i].getTitle().equals("sound_menu") && tmp_sound_menu.length > 0){
						if(tmp_sound_menu[0].getValue().equals(d_setting[i].getValue()) == false){
							deletePath.add(tmp_sound_menu[0].getValue());
						}
					}
					statement.bindLong(1, d_setting[i].getId());
					statement.bindString(2, d_setting[i].getTitle());
					statement.bindString(3, d_setting[i].getValue());
					statement.bindString(4, d_setting[i].getRule());
					statement.bindString(5, d_setting[i].getModified());
					statement.executeInsert();
				}
				
				// ***** opening *****
				D_opening[] tmp_opening = new D_opening().getFromDb(writableDb, "select * from opening");
				// Old rows were read before the delete so their movies can be compared with the
				// new ones. Every old movie starts marked for deletion, and the loop clears the
				// mark when any new row names the same movie. Example: old a.mp4 and b.mp4 with
				// new a.mp4 leaves only b.mp4 marked.
				boolean[] tmp_opening_flg = new boolean[tmp_opening.length];
				Arrays.fill(tmp_opening_flg, true);
				
				// Emptied only after the old movies were loaded above.
				writableDb.execSQL("delete from `opening`");
				statement = writableDb.compileStatement("insert or replace into opening (" + "`logo`,`movie`,`images`,`url`,`rule`,`modified`" + ") values(" + "?,?,?,?,?,?" + ")");
				for(int i = 0; i < d_opening.length; i++){
					// No break: every old row whose movie matches is unmarked, duplicates
					// included.
					for(int j = 0; j < tmp_opening.length; j++){
						// 既存値のmovieと一致した場合には削除フラグを立てない
						if(tmp_opening[j].getMovie().equals(d_opening[i].getMovie())){
							tmp_opening_flg[j] = false;
						}
					}
					statement.bindString(1, d_opening[i].getLogo());
					statement.bindString(2, d_opening[i].getMovie());
					statement.bindString(3, d_opening[i].getImages());
					statement.bindString(4, d_opening[i].getUrl());
					statement.bindString(5, d_opening[i].getRule());
					statement.bindString(6, d_opening[i].getModified());
					statement.executeInsert();
				}
				// Movies still marked belong to no new row and are queued for removal from the
				// cache.
				for(int i = 0; i < tmp_opening.length; i++){
					if(tmp_opening_flg[i] == true){
						deletePath.add(tmp_opening[i].getMovie());
					}
				}

				// ***** information *****
				SQLiteStatement statement_update = writableDb.compileStatement("update information set " + "`branch`=?," + "`title`=?," + "`image`=?," + "`content`=?," + "`url`=?," + "`startdate`=?," + "`enddate`=?," + "`modified`=?,is_new=0" + " where `id`=?");
				// information is kept row by row instead of being replaced. The update resets
				// is_new to 0 for ids already stored, while inserted rows take whatever default
				// the table gives is_new.
				SQLiteStatement statement_insert = writableDb.compileStatement("insert into information (" + "`id`,`branch`,`title`,`image`,`content`,`url`,`startdate`,`enddate`,`modified`" + ") values(" + "?,?,?,?,?,?,?,?,?" + ")");
				
				// Loaded once before any write, so the matching below compares against the table
				// as it stood at the start.
				D_information[] tmp_information = new D_information().getFromDb(writableDb, "select * from information");
				// Starts all false; an entry turns true when its stored id appears in the payload,
				// and rows still false are deleted after the loop.
				boolean[] tmp_information_flg = new boolean[tmp_information.length];
				
				// Example: stored ids 1, 2 and 3 with payload ids 2 and 4 update 2, insert 4, then
				// delete 1 and 3.
				for(int i = 0; i < d_information.length; i++){
					boolean flg_update = false;
					for(int j = 0; j < tmp_information.length; j++){
						// Matching is by id alone and stops at the first hit; nothing else decides
						// between update and insert.
						if(tmp_information[j].getId() == d_information[i].getId()){
							tmp_information_flg[j] = true;
							flg_update = true;
							break;
						}
					}
					if(flg_update == true){
						statement_update.bindLong(1, d_information[i].getBranch());
						statement_update.bindString(2, d_information[i].getTitle());
						statement_update.bindString(3, d_information[i].getImage());
						statement_update.bindString(4, d_information[i].getContent());
						statement_update.bindString(5, d_information[i].getUrl());
						statement_update.bindString(6, d_information[i].getStartdate());
						statement_update.bindString(7, d_information[i].getEnddate());
						statement_update.bindString(8, d_information[i].getModified());
						statement_update.bindLong(9, d_information[i].getId());
						// The same compiled update is rebound for every matching row, so every
						// placeholder is set again each time.
						OriginalUtil.executeUpdate(statement_update);
					}else{
						statement_insert.bindLong(1, d_information[i].getId());
						statement_insert.bindLong(2, d_information[i].getBranch());
						statement_insert.bindString(3, d_information[i].getTitle());
						statement_insert.bindString(4, d_information[i].getImage());
						statement_insert.bindString(5, d_information[i].getContent());
						statement_insert.bindString(6, d_information[i].getUrl());
						statement_insert.bindString(7, d_information[i].getStartdate());
						statement_insert.bindString(8, d_information[i].getEnddate());
						statement_insert.bindString(9, d_information[i].getModified());
						statement_insert.executeInsert();
					}
				}
				// Runs after all new rows are written, so an id that was just inserted is never in
				// tmp_information and cannot be removed here.
				for(int i = 0; i < tmp_information.length; i++){
					if(tmp_information_flg[i] == false){
						// The id is an int, so the concatenated SQL always contains a plain
						// number.
						writableDb.execSQL("delete from `information` where id=" + tmp_information[i].getId());
					}
				}

				// ***** play_type *****
				writableDb.execSQL("delete from `play_type`");
				// Bound by position, so the three values must follow the table's column order.
				statement = writableDb.compileStatement("insert or replace into play_type values(?,?,?)");
				for(int i = 0; i < d_play_type.length; i++){
					statement.bindLong(1, d_play_type[i].getId());
					statement.bindString(2, d_play_type[i].getName());
					statement.bindLong(3, d_play_type[i].getSort());
					statement.executeInsert();
				}
				
				// ***** area *****
				D_area[] tmp_area = new D_area().getFromDb(writableDb, "select * from area");
				// Old area ids are kept only to find areas that vanished from the payload. A flag
				// becomes true when its id is still present.
				boolean[] tmp_area_flg = new boolean[tmp_area.length];
				
				// The area table is replaced outright; the loaded ids above are the only record of
				// the old contents.
				writableDb.execSQL("delete from `area`");
				statement = writableDb.compileStatement("insert or replace into area(`id`,`name`,`sort`) values(?,?,?)");
				for(int i = 0; i < d_area.length; i++){
					for(int j = 0; j < tmp_area.length; j++){
						if(tmp_area[j].getId() == d_area[i].getId()){
							tmp_area_flg[j] = true;
							break;
						}
					}
					statement.bindLong(1, d_area[i].getId());
					statement.bindString(2, d_area[i].getName());
					statement.bindLong(3, d_area[i].getSort());
					statement.executeInsert();
				}
				// Each area id missing from the new payload loses its favorite_area row as well.
				// The area table itself was already emptied and refilled above.
				for(int i = 0; i < tmp_area.length; i++){
					if(tmp_area_flg[i] == false){
						writableDb.execSQL("delete from `favorite_area` where id=" + tmp_area[i].getId());
					}
				}

				// ***** branch *****
				D_branch[] tmp_branch = new D_branch().getFromDb(writableDb, "select * from branch");
				// Same scheme as area: flags mark stored branch ids that the payload still
				// contains.
				boolean[] tmp_branch_flg = new boolean[tmp_branch.length];
				
				writableDb.execSQL("delete from `branch`");
				statement = writableDb.compileStatement("insert or replace into branch (" + "`id`,`name`,`area`,`lat`,`lon`,`relation`,`relation_unit`,`outer_url`,`image`,`text`,`place`,`phone`,`modified`" + ") values(" + "?,?,?,?,?,?,?,?,?,?,?,?,?" + ")");
				for(int i = 0; i < d_branch.length; i++){
					for(int j = 0; j < tmp_branch.length; j++){
						if(tmp_branch[j].getId() == d_branch[i].getId()){
							tmp_branch_flg[j] = true;
							break;
						}
					}
					statement.bindLong(1, d_branch[i].getId());
					statement.bindString(2, d_branch[i].getName());
					statement.bindLong(3, d_branch[i].getArea());
					statement.bindDouble(4, d_branch[i].getLat());
					statement.bindDouble(5, d_branch[i].getLon());
					statement.bindLong(6, d_branch[i].getRelation());
					statement.bindLong(7, d_branch[i].getRelationUnit());
					statement.bindString(8, d_branch[i].getOuterUrl());
					statement.bindString(9, d_branch[i].getImage());
					statement.bindString(10, d_branch[i].getText());
					statement.bindString(11, d_branch[i].getPlace());
					statement.bindString(12, d_branch[i].getPhone());
					statement.bindString(13, d_branch[i].getModified());
					statement.executeInsert();
				}
				// Branch ids absent from the payload have their favorite_branch row deleted. All
				// other favorites are left untouched.
				for(int i = 0; i < tmp_branch.length; i++){
					if(tmp_branch_flg[i] == false){
						writableDb.execSQL("delete from `favorite_branch` where id=" + tmp_branch[i].getId());
					}
				}

				// ***** news *****
				statement_update = writableDb.compileStatement("update news set " + "`branch`=?," + "`title`=?," + "`content`=?," + "`startdate`=?," + "`enddate`=?," + "`modified`=?," + "`free_page_url`=? where `id`=?");
				// news follows the update-or-insert pattern of information but keeps no flags.
				// Stored rows missing from the payload stay in the table, and is_new is not set
				// here.
				statement_insert = writableDb.compileStatement("insert or replace into news (" + "`id`,`branch`,`title`,`content`,`startdate`,`enddate`,`modified`,`free_page_url`" + ") values(" + "?,?,?,?,?,?,?,?" + ")");
				
				// Read once before the loop; the check below only decides whether an id was
				// already stored.
				D_news[] tmp_news = new D_news().getFromDb(writableDb, "select * from news");
				// Example: stored ids 5 and 6 with payload ids 6 and 7 update 6 and insert 7, and
				// 5 remains.
				for(int i = 0; i < d_news.length; i++){
					boolean flg_update = false;
					for(int j = 0; j < tmp_news.length; j++){
						if(tmp_news[j].getId() == d_news[i].getId()){
							flg_update = true;
							break;
						}
					}
					if(flg_update == true){
						statement_update.bindLong(1, d_news[i].getBranch());
						statement_update.bindString(2, d_news[i].getTitle());
						statement_update.bindString(3, d_news[i].getContent());
						statement_update.bindString(4, d_news[i].getStartdate());
						statement_update.bindString(5, d_news[i].getEnddate());
						statement_update.bindString(6, d_news[i].getModified());
						statement_update.bindString(7, d_news[i].getFreePageUrl());
						statement_update.bindLong(8, d_news[i].getId());
						OriginalUtil.executeUpdate(statement_update);
					}else{
						statement_insert.bindLong(1, d_news[i].getId());
						statement_insert.bindLong(2, d_news[i].getBranch());
						statement_insert.bindString(3, d_news[i].getTitle());
						statement_insert.bindString(4, d_news[i].getContent());
						statement_insert.bindString(5, d_news[i].getStartdate());
						statement_insert.bindString(6, d_news[i].getEnddate());
						statement_insert.bindString(7, d_news[i].getModified());
						statement_insert.bindString(8, d_news[i].getFreePageUrl());
						statement_insert.executeInsert();
					}
				}

				// ***** enquete *****
				statement_update = writableDb.compileStatement("update enquete set " + "`type`=?," + "`title`=?," + "`option`=?," + "`sort`=? where `id`=?");
				// enquete works like news: known ids are updated, new ids inserted, and stored
				// rows absent from the payload remain.
				statement_insert = writableDb.compileStatement("insert or replace into enquete (" + "`id`,`type`,`title`,`option`,`sort`" + ") values(" + "?,?,?,?,?" + ")");
				
				D_enquete[] tmp_enquete = new D_enquete().getFromDb(writableDb, "select * from enquete");
				for(int i = 0; i < d_enquete.length; i++){
					boolean flg_update = false;
					for(int j = 0; j < tmp_enquete.length; j++){
						if(tmp_enquete[j].getId() == d_enquete[i].getId()){
							flg_update = true;
							break;
						}
					}
					if(flg_update == true){
						statement_update.bindString(1, d_enquete[i].getType());
						statement_update.bindString(2, d_enquete[i].getTitle());
						statement_update.bindString(3, d_enquete[i].getOption());
						statement_update.bindLong(4, d_enquete[i].getSort());
						statement_update.bindLong(5, d_enquete[i].getId());
						OriginalUtil.executeUpdate(statement_update);
					}else{
						statement_insert.bindLong(1, d_enquete[i].getId());
						statement_insert.bindString(2, d_enquete[i].getType());
						statement_insert.bindString(3, d_enquete[i].getTitle());
						statement_insert.bindString(4, d_enquete[i].getOption());
						statement_insert.bindLong(5, d_enquete[i].getSort());
						statement_insert.executeInsert();
					}
				}

				// ***** camera *****
				writableDb.execSQL("delete from `camera`");
				// Full replacement of camera rows, with columns named explicitly.
				statement = writableDb.compileStatement("insert or replace into camera (" + "`id`,`title`,`image`,`sort`" + ") values(" + "?,?,?,?" + ")");
				for(int i = 0; i < d_camera.length; i++){
					statement.bindLong(1, d_camera[i].getId());
					statement.bindString(2, d_camera[i].getTitle());
					statement.bindString(3, d_camera[i].getImage());
					statement.bindLong(4, d_camera[i].getSort());
					statement.executeInsert();
				}
				
				// ***** alarm *****
				D_alarm[] tmp_alarm = new D_alarm().getFromDb(writableDb, "select * from alarm");
				// Same marking scheme as opening, keyed on the sound path rather than the movie.
				boolean[] tmp_alarm_flg = new boolean[tmp_alarm.length];
				// Every old sound starts marked and is unmarked when any new alarm uses the same
				// path.
				Arrays.fill(tmp_alarm_flg, true);
				
				// Emptied only after the old sounds were loaded above.
				writableDb.execSQL("delete from `alarm`");
				statement = writableDb.compileStatement("insert or replace into alarm (" + "`id`,`title`,`sound`,`sort`" + ") values(" + "?,?,?,?" + ")");
				for(int i = 0; i < d_alarm.length; i++){
					// 既存値のアラーム音と一致した場合には削除フラグを立てない
					for(int j = 0; j < tmp_alarm.length; j++){
						// No break, so duplicate old paths are all unmarked together.
						if(tmp_alarm[j].getSound().equals(d_alarm[i].getSound())){
							tmp_alarm_flg[j] = false;
						}
						// Logs each old sound with its current flag after every comparison, so a
						// path can appear several times in the log.
						Log.d("StartActivity", "tmp_alarm = " + tmp_alarm[j].getSound() + " " + tmp_alarm_flg[j]);
					}
					
					statement.bindLong(1, d_alarm[i].getId());
					statement.bindString(2, d_alarm[i].getTitle());
					statement.bindString(3, d_alarm[i].getSound());
					statement.bindLong(4, d_alarm[i].getSort());
					statement.executeInsert();
				}
				// Old sounds that no new alarm uses are queued for deletion after the loop. For
				// example, old bell.mp3 and chime.mp3 with only chime.mp3 kept queues bell.mp3.
				for(int i = 0; i < tmp_alarm.length; i++){
					if(tmp_alarm_flg[i] == true){
						deletePath.add(tmp_alarm[i].getSound());
					}
				}

				// ***** flyer *****
				writableDb.execSQL("delete from `flyer`");
				// branch is bound first and id second, matching the order of this column list.
				statement = writableDb.compileStatement("insert or replace into flyer (" + "`branch`,`id`,`image`,`startdate`,`enddate`,`modified`,`link_button1_title`,`link_button1_url`,`link_button2_title`,`link_button2_url`" + ") values(" + "?,?,?,?,?,?,?,?,?,?" + ")");
				for(int i = 0; i < d_flyer.length; i++){
					statement.bindLong(1, d_flyer[i].getBranch());
					statement.bindLong(2, d_flyer[i].getId());
					statement.bindString(3, d_flyer[i].getImage());
					statement.bindString(4, d_flyer[i].getStartdate());
					statement.bindString(5, d_flyer[i].getEnddate());
					statement.bindString(6, d_flyer[i].getModified());
					statement.bindString(7, d_flyer[i].getLinkButton1Title());
					statement.bindString(8, d_flyer[i].getLinkButton1Url());
					statement.bindString(9, d_flyer[i].getLinkButton2Title());
					statement.bindString(10, d_flyer[i].getLinkButton2Url());
					statement.executeInsert();
				}

				// ***** gps_push *****
				writableDb.execSQL("delete from `gps_push`");
				// gps_push has no id column in this list; after the delete, every payload row is
				// inserted.
				statement = writableDb.compileStatement("insert or replace into gps_push (" + "`branch`,`message`,`url`,`range`" + ") values(" + "?,?,?,?" + ")");
				for(int i = 0; i < d_gps_push.length; i++){
					statement.bindLong(1, d_gps_push[i].getBranch());
					statement.bindString(2, d_gps_push[i].getMessage());
					statement.bindString(3, d_gps_push[i].getUrl());
					statement.bindLong(4, d_gps_push[i].getRange());
					statement.executeInsert();
				}

				// ***** flyer_home *****
				writableDb.execSQL("delete from `flyer_home`");
				// Last section, so its statement is the one still held when the commit check runs.
				statement = writableDb.compileStatement("insert or replace into flyer_home (" + "`id`,`branch`,`image`,`url`,`startdate`,`enddate`,`modified`" + ") values(" + "?,?,?,?,?,?,?" + ")");
				for(int i = 0; i < d_flyer_home.length; i++){
					statement.bindLong(1, d_flyer_home[i].getId());
					statement.bindLong(2, d_flyer_home[i].getBranch());
					statement.bindString(3, d_flyer_home[i].getImage());
					statement.bindString(4, d_flyer_home[i].getUrl());
					statement.bindString(5, d_flyer_home[i].getStartdate());
					statement.bindString(6, d_flyer_home[i].getEnddate());
					statement.bindString(7, d_flyer_home[i].getModified());
					statement.executeInsert();
				}
			}
			// トランザクション成功時処理
			if(statement != null){
				// statement is non-null only once the sections above have been written, so the
				// commit is marked only for a finished parse.
				writableDb.setTransactionSuccessful();
				statement.close();
				Log.d("StartActivity", "-------------------------------------registered successful");
			}
			
			// 不要ファイルの削除
			if(deletePath != null && deletePath.size() > 0){
				// Runs inside the try, after the writes and before the transaction ends, so a
				// SQLiteException thrown earlier skips every deletion.
				for(int i = 0; i < deletePath.size(); i++){
					File deleteFile = new File(context.getCacheDir(), deletePath.get(i));
					// Each path is checked again against the cache directory and for existence, so
					// nothing outside the cache is removed.
					if(isInCacheDir(deletePath.get(i)) && deleteFile.exists()){
						// The result of delete is only logged, so a file that stays on disk does
						// not change the return value.
						boolean delFlg = deleteFile.delete();
						Log.d("StartActivity", "deleteFile = " + deleteFile.getName() + " " + delFlg);
					}
				}
			}
			
		}catch(SQLiteException e){
			e.printStackTrace(System.out);
			// After a caught SQLiteException the transaction was never marked successful, so
			// ending it rolls back every change made in this call.
			flg = false;
		}finally{
			// トランザクション終了
			writableDb.endTransaction();
			// The endTransaction call just above commits only when setTransactionSuccessful ran,
			// and otherwise rolls back. Both it and this close run whether the try finished or
			// threw.
			writableDb.close();
		}
		
		// トランザクション外の処理
		Log.d("StartActivity", "-------------------------------------registerDb end");
		
		// false only when a SQLiteException was caught inside the try.
		return flg;
	}

}
