/*
 * Runs the main screen: it builds a side menu, header buttons, a six-tabs-per-page pager and a
 * scrolling news ticker from rows in the local SQLite database and from values in the setting
 * table, then sends taps to web pages, content pages, the gallery or another tab. On resume it
 * either rebuilds the whole view through createView or, if it was stopped for longer than
 * Values.stopTimeForRestart seconds, shows StartActivity and finishes. News is downloaded by
 * GetDataTask, started from onWindowFocusChanged and again by the GcmCheck handler once the
 * "GCMReceived" preference is true; onSuccess merges the JSON into the news table, recounts the
 * new items and restarts the ticker. Usage logs are uploaded on every pause, and createView clears
 * only the log tables whose upload reported success. The "selectedMainIndex" preference holds the
 * current tab index that createView, onKeyDown, onClick and onWindowFocusChanged all read.
 */
package jp.quavono.normal2d;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import jp.quavono.ContentActivity;
import jp.quavono.R;
import jp.quavono.StartActivity;
import jp.quavono.TabFragmentAdapter;
import jp.quavono.WebActivity;
import jp.quavono.camera.ImageViewActivity;
import jp.quavono.db.DBHelper;
import jp.quavono.db.D_branch;
import jp.quavono.db.D_favorite;
import jp.quavono.db.D_information;
import jp.quavono.db.D_news;
import jp.quavono.db.D_setting;
import jp.quavono.db.D_side_menu;
import jp.quavono.db.D_tab_menu;
import jp.quavono.db.GetDataCallback;
import jp.quavono.db.GetDataTask;
import jp.quavono.sidemenu.MenuAdapter;
import jp.quavono.sidemenu.ScrollerLinearLayout;
import jp.quavono.util.CustomViewPager;
import jp.quavono.util.GeofenceService;
import jp.quavono.util.OriginalUtil;
import jp.quavono.util.SimpleHttpCallback;
import jp.quavono.util.SimpleHttpTask;
import jp.quavono.util.Values;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the ticker text, the root layout and the home button, as the
 * listener for the ticker animations, and as the GetDataCallback that receives the news download
 * result.
 */
public class MainActivity extends FragmentActivity implements OnClickListener, AnimationListener, GetDataCallback {
	/**
	 * Holds this activity so that GcmCheck can pass it back to GetDataTask as both the context and
	 * the callback.
	 */
	private Context context;
    /**
     * createView sets this to false before anything reads it and hands the value to
     * TabFragmentAdapter.
     */
    boolean wideInformation = true;

	/**
	 * Recreated on every normal resume and dropped in onStop; it polls the "GCMReceived"
	 * preference and starts a download once that preference is true.
	 */
	private GcmCheck gcmCheck;

	// Image loader
	private ImageLoader imageLoader;
	/**
	 * Caches on disk, decodes to RGB_565 and shows R.raw.noimage when loading fails; the top
	 * banner is loaded with these options.
	 */
	private DisplayImageOptions options;
	/**
	 * Prefix for banner paths from the setting table, which are only loaded when they start with
	 * "data/".
	 */
	private String baseUrl;

	/**
	 * Holds one title per tab_menu row, so its length is the tab count that decides how many page
	 * dots are drawn, at six tabs per page.
	 */
	private String[] pageTitle = null;
	/**
	 * Default shared preferences, used as a store for flags and indexes that must outlive a single
	 * createView or a single activity instance.
	 */
	private SharedPreferences sp;
	/**
	 * dispWidth is the shorter screen side and dispHeight the longer one, so both stay the same in
	 * either orientation; width drives the ticker slide-in and height drives the news panel slide.
	 */
	private int dispWidth, dispHeight;
	private String iconTabBlank = "";
	/**
	 * Drawables for the page-position dots: white marks the page being shown, dark gray marks
	 * every other page.
	 */
	private final int ID_TAB_DOT_DEFAULT = R.drawable.dot_darkgray, ID_TAB_DOT_CURRENT = R.drawable.dot_white;

	// Animation
	private int currentMarquee = 0, marqueeBoundSize = 30;
	private boolean bounding = true;

	// Marquee
	private TextView marqueeText, marqueeLabel;
	private RelativeLayout marqueeLayout;
	/**
	 * onAnimationEnd compares the ended animation with marqueeIn to tell the slide-in phase from
	 * the slide-out phase.
	 */
	private TranslateAnimation marqueeOut, marqueeIn, marqueeBound;

	// item
	private D_news[] d_news;
	/**
	 * Side menu rows in `sort` order; a list position is used directly as an index into this
	 * array.
	 */
	private D_side_menu[] d_side_menu;
	/**
	 * Tab rows with a positive id in `sort` order; tab i sits on pager page i/6, and createView
	 * reads element 0, so at least one row is required.
	 */
	private D_tab_menu[] d_tab_menu;
	private TabFragmentAdapter tabPagerAdapter;

	// widget
	private RelativeLayout mainLayout;
    /**
     * Its clicks go to onClick, which selects the home tab.
     */
    private TextView  btnHome;

	// sound
	private SoundPool sound;
	/**
	 * Holds -1 when no swipe sound file was found, and the page-change listener plays the sound
	 * only when this is not -1.
	 */
	private int soundId;

	// activity code
	private final int ACTIVITY_CODE_GALLERY = 11, ACTIVITY_CODE_IMAGEVIEW = 12;

	/**
	 * Request code that onRequestPermissionsResult matches to tell the location request apart from
	 * any other request.
	 */
	private final int PERMISSIONS_REQUEST_LOCATION = 121;

	/**
	 * normalResume is set by onCreate and cleared by onRestart after a long stop; newsStart and
	 * geofenceStart come from intent extras and are consumed by createView; isPermissionsResult
	 * makes the next onResume skip createView.
	 */
	private boolean normalResume = false, newsStart = false, geofenceStart = false, isPermissionsResult = false;
	/**
	 * Empty means there is no geofence page to open.
	 */
	private String geofenceUrl = "";
	/**
	 * Zero means "none"; onNewIntent and createView fill a field only while it is zero, so the
	 * first nonzero value stays until code in this class clears it.
	 */
	private int newsId = 0, freePageId = 0, notificationId = 0;
	/**
	 * Set by createView and cleared by the first onWindowFocusChanged after it, so the focus-time
	 * work runs once per rebuilt view.
	 */
	private boolean onCreated = false;

	// Variables for horizontal scroller
	private CustomViewPager viewPagerTab;
	/**
	 * Its scroll() is called by the side header button and again after every side menu choice.
	 */
	private ScrollerLinearLayout scrollMainLayout;

	/**
	 * Only prepares the image loader, its options, the base URL and preferences; the view itself
	 * is built in onResume, so every normal resume replaces the whole content view.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Must run before any content is set, and setContentView only happens later in createView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder().cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).showImageOnFail(R.raw.noimage).build();
        baseUrl = getResources().getString(R.string.url_getdata_base);
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        // True here so that the first onResume builds the view instead of jumping to
        // StartActivity.
        normalResume = true;
		context = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When normalResume is false the content is hidden first, so the stale screen is not shown
		// while StartActivity opens and this activity finishes.
		if(normalResume){
			// Closing the permission dialog resumes the activity; rebuilding here would set
			// onCreated again and rerun the focus-time work, including the permission check.
			if(isPermissionsResult){
				isPermissionsResult = false;
			}else{
                this.createView();
			}
			// GCM受信完了を確認してから getdnews.jsonを受信
			gcmCheck = new GcmCheck();
			// The first poll runs after one second; GcmCheck then polls every second until the
			// preference is true.
			gcmCheck.sleep(1000);
		}else{
			((ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content)).setVisibility(View.GONE);
			startActivity(new Intent(this, StartActivity.class));
			finish();
		}
	}

	@Override
	protected void onStop() {
		// onRestart compares the current time with this timestamp to decide whether the app
		// restarts from StartActivity.
		sp.edit().putLong("stopTime", System.currentTimeMillis()).commit();
		// Cancels a running download and clears the field; onSuccess and onFailure return early
		// while the field is null, so a late result is ignored.
		if (getDataTask != null)
			getDataTask.cancel(true);
		getDataTask = null;
		gcmCheck = null;
		super.onStop();
	}

	@Override
	protected void onPause() {
		// Logs are uploaded on every pause, so a row can be sent several times before createView
		// deletes its table.
		sendLog();
		super.onPause();
	}

	/**
	 * アクセスログ・開封ログ・支店ログを送信
	 */
	public void sendLog() {
		// Four independent uploads follow (tab menu, push opens, news opens, branch), each posting
		// the app id as "db" and ANDROID_ID as "terminal"; success only sets a preference flag,
		// and createView deletes the rows later, so a failed upload leaves its rows to be sent at
		// the next pause.
		String url;
		HashMap<String, String> params;

		// アクセスログを送信
		url = this.getString(R.string.url_send_log);

		params = new HashMap<String, String>();
		params.put("db", this.getString(R.string.app_id));
		params.put("terminal", Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));

		// One helper serves all four reads; the database is reopened and closed for each table.
		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase db;
		db = dbHelper.getWritableDatabase();
		// The transaction wraps reads only, so ending it without setTransactionSuccessful discards
		// nothing.
		db.beginTransaction();
		// Each row becomes one parameter, keyed by its first column as text and valued by its
		// second; a repeated id overwrites the earlier one, so rows (3,"A") then (3,"B") send
		// "3"="B".
		Cursor c = db.rawQuery("select * from `tab_memu_log`", null);
		c.moveToFirst();
		// On an empty table getCount is 0, the loop does not run and only "db" and "terminal" are
		// sent.
		for (int i = 0; i < c.getCount(); i++) {
			params.put(c.getInt(0) + "", c.getString(1));
			c.moveToNext();
		}
		c.close();
		db.endTransaction();
		db.close();

		new SimpleHttpTask(this, url, new SimpleHttpCallback() {

					@Override
					public void onSuccess(byte[] responseBody) {
						try {
							// createView reads this flag to delete tab_memu_log and then resets it
							// to false.
							sp.edit().putBoolean("logSendedTabMenu", true)
									.commit();
						} catch (Exception e) {
							Log.d("MainActvity", "sendLog onSuccess exception---"+e.getLocalizedMessage());
						}
					}

					@Override
					public void onNetworkNoConnected() {
					}

					@Override
					public void onFailure(int statusCode) {
					}
				}).execute(params);

		// プッシュメッセージ開封ログの送信
		url = this.getString(R.string.url_send_push_log);

		params = new HashMap<String, String>();
		params.put("db", this.getString(R.string.app_id));
		params.put("terminal", Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));

		db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		c = db.rawQuery("select * from `push_log`", null);
		c.moveToFirst();
		// Ids and times are built as two parallel comma lists, so rows (5, t1) and (9, t2) give
		// newsIds "5,9" and clickedDates "t1,t2".
		String newsIds = "";
		String clickedDates = "";
		for (int i = 0; i < c.getCount(); i++) {
			// The comma is added only once the string is non-empty, so there is no leading comma.
			newsIds += (newsIds.length() > 0 ? "," : "") + c.getInt(0);
			clickedDates += (clickedDates.length() > 0 ? "," : "")
					+ c.getString(1).substring(0, 19).replaceAll("-", "/");
			c.moveToNext();
		}
		c.close();
		db.endTransaction();
		db.close();
		params.put("newsIds", newsIds);
		params.put("clickedDates", clickedDates);

		new SimpleHttpTask(this, url, new SimpleHttpCallback() {

					@Override
					public void onSuccess(byte[] responseBody) {
						try {
							sp.edit().putBoolean("logSendedPush", true)
									.commit();
						} catch (Exception e) {
							Log.d("MainActvity", "sendLog onSuccess exception---"+e.getLocalizedMessage());
						}
					}

					@Override
					public void onNetworkNoConnected() {
					}

					@Override
					public void onFailure(int statusCode) {
					}
				}).execute(params);

        // お知らせ開封ログの送信

        String news_url = this.getString(R.string.url_send_news_log);

        // Same format as the push-open upload, with news_log as the source and logSendedNews as
        // the success flag.
        HashMap<String, String> params_news = new HashMap<String, String>();
        params_news.put("db", this.getString(R.string.app_id));
        params_news.put("terminal", Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));

        db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        Cursor news_cursor = db.rawQuery("select * from `news_log`", null);
        news_cursor.moveToFirst();
        String news_ids = "";
        String news_clickedDates = "";
        // substring(0, 19) keeps the "YYYY-MM-DD HH:MM:SS" part that datetime('now','localtime')
        // produces, and replaceAll turns it into "YYYY/MM/DD HH:MM:SS".
        for (int i = 0; i < news_cursor.getCount(); i++) {
            news_ids += (news_ids.length() > 0 ? "," : "") + news_cursor.getInt(0);
            news_clickedDates += (news_clickedDates.length() > 0 ? "," : "")+ news_cursor.getString(1).substring(0, 19).replaceAll("-", "/");
            news_cursor.moveToNext();
        }
        news_cursor.close();
        db.endTransaction();
        db.close();
        params_news.put("newsIds", news_ids);
        params_news.put("clickedDates", news_clickedDates);

        new SimpleHttpTask(this, news_url, new SimpleHttpCallback() {

                    @Override
                    public void onSuccess(byte[] responseBody) {
                        try {
                            sp.edit().putBoolean("logSendedNews", true).commit();
                        } catch (Exception e) {
                            Log.d("MainActvity", "sendLog onSuccess exception---"+e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onNetworkNoConnected() {
                    }

                    @Override
                    public void onFailure(int statusCode) {
                    }
                }).execute(params_news);


        // 支店ログの送信
		url = this.getString(R.string.url_send_branch_log);

		// Same format again, but the two comma lists are posted under "branch" and "date".
		params = new HashMap<String, String>();
		params.put("db", this.getString(R.string.app_id));
		params.put("terminal", Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));

		db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		c = db.rawQuery("select * from `branch_log`", null);
		c.moveToFirst();
		String branches = "";
		String dates = "";
		for (int i = 0; i < c.getCount(); i++) {
			branches += (branches.length() > 0 ? "," : "") + c.getInt(0);
			dates += (dates.length() > 0 ? "," : "") + c.getString(1).substring(0,19).replaceAll("-", "/");
			c.moveToNext();
		}
		c.close();
		db.endTransaction();
		db.close();
		params.put("branch", branches);
		params.put("date", dates);

		new SimpleHttpTask(this, url, new SimpleHttpCallback() {

					@Override
					public void onSuccess(byte[] responseBody) {
						try {
							sp.edit().putBoolean("logSendedBranch", true)
									.commit();
						} catch (Exception e) {
							Log.d("MainActvity", "sendLog onSuccess exception---"+e.getLocalizedMessage());
						}
					}

					@Override
					public void onNetworkNoConnected() {
					}

					@Override
					public void onFailure(int statusCode) {
					}
				}).execute(params);
	}

	@Override
	protected void onRestart() {
		// Elapsed milliseconds are compared with the seconds limit times 1000; a missing stopTime
		// defaults to now, giving zero elapsed time and a normal resume.
		if (System.currentTimeMillis()
				- sp.getLong("stopTime", System.currentTimeMillis()) > Values.stopTimeForRestart * 1000)
			normalResume = false;

		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {

        // Each value is taken from the new intent only if nothing is pending, so a notification
        // that has not been handled yet is not replaced by a later one.
        newsStart = newsStart ? newsStart : intent.getBooleanExtra("NEWS",
				false);
        newsId = newsId == 0 ? intent.getIntExtra("id",0) : newsId;
        freePageId = freePageId == 0 ? intent.getIntExtra("freePageId",0) : freePageId;
        notificationId = notificationId == 0 ? intent.getIntExtra("notificationId",0) : notificationId;
		geofenceStart = geofenceStart ? geofenceStart : intent.getBooleanExtra("GEOFENCE", false);
        // Keeps a pending URL; otherwise takes the extra, using "" when the extra is absent.
        geofenceUrl = geofenceUrl.length() > 0 ? geofenceUrl : intent.getStringExtra("GEOFENCE_URL") != null ? intent.getStringExtra("GEOFENCE_URL") : "";
        // setIntent is not called, so the new extras survive only in these fields for createView
        // to use.
        super.onNewIntent(intent);
	}

    /**
     * Rebuilds the whole screen from the database: it reads settings and menu rows, clears
     * uploaded logs, handles a pending push or geofence launch, records the shown tab, then wires
     * the side menu, header, banner, pager, dots, swipe sound and back-home bar.
     */
    private void createView() {
        Intent intent = getIntent();
        wideInformation = false;

        // Replaces the content on every call, so every view lookup and listener below is set up
        // again.
        setContentView(R.layout.normal2d_activity_main);

        onCreated = true;

        // NEWSからの飛び込みか
        newsStart = newsStart ? newsStart : intent.getBooleanExtra("NEWS", false);
        newsId = newsId == 0 ? intent.getIntExtra("id",0) : newsId;
        freePageId = freePageId == 0 ? intent.getIntExtra("freePageId",0) : freePageId;
        notificationId = notificationId == 0 ? intent.getIntExtra("notificationId",0) : notificationId;
        geofenceStart = geofenceStart ? geofenceStart : intent.getBooleanExtra("GEOFENCE", false);
        geofenceUrl = geofenceUrl.length() > 0 ? geofenceUrl : intent.getStringExtra("GEOFENCE_URL") != null ? intent.getStringExtra("GEOFENCE_URL") : "";

        // DB読み込み
        final DBHelper dbHelper = new DBHelper(this);
        // Settings and all three row lists are read inside one transaction that only reads, so
        // ending it without marking success has no effect.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        final D_setting setting = new D_setting(db);
        final String sound_swipe = setting.getValue("sound_swipe");
        final String BACKGROUND_COLOR = setting.getValue("color/background_main_solid");
        String BANNER_TOP = setting.getValue("banner_top_android");
        // The Android-specific banner wins when it is non-empty; otherwise the general banner
        // setting is used.
        BANNER_TOP = BANNER_TOP.length() == 0
                ? setting.getValue("banner_top") : BANNER_TOP;
        final String SIDE_MENU_COLOR = setting.getValue("color/background_side_solid");
        // The WHERE clause is chosen from R.array.newsScroll at index R.integer.newsScrollType;
        // onAnimationRepeat and onSuccess build the same query, so a change must be made in all
        // three.
        String query = "select * from news "+ getResources().getStringArray(R.array.newsScroll)[getResources().getInteger(R.integer.newsScrollType)] + " order by `startdate` desc";
        D_news dNews = new D_news();
        d_news = dNews.getFromDb(db, query);
        query = "select * from side_menu order by `sort`";
        D_side_menu dSideMenu = new D_side_menu();
        d_side_menu = dSideMenu.getFromDb(db, query);
        // Only rows with a positive id become tabs, and `sort` decides the tab order.
        query = "select * from tab_menu where `id`>0 order by `sort`";
        D_tab_menu dTabMenu = new D_tab_menu();
        d_tab_menu = dTabMenu.getFromDb(db, query);

        pageTitle = new String[d_tab_menu.length];
        for (int i = 0; i < d_tab_menu.length; i++) {
            pageTitle[i] = d_tab_menu[i].getTitle();
        }
        // Reads element 0, so this line needs at least one tab row.
        iconTabBlank = d_tab_menu[0].getIconBlank();
        db.endTransaction();
        db.close();

        int selectedTabMenuId = 0;

        // Reset to false first so that a menu without an "ALARM" tab clears a value left from an
        // earlier build.
        sp.edit().putBoolean("alarm_busy", false).commit();
        for (int i = 0; i < d_tab_menu.length; i++) {
            if (d_tab_menu[i].getUrl().equals("ALARM")) {
                sp.edit().putBoolean("alarm_busy", true).commit();
                break;
            }
        }

        // Same rule for "GPS_PUSH"; onWindowFocusChanged and onRequestPermissionsResult start the
        // geofence service only while this is true.
        sp.edit().putBoolean("gps_push_busy", false).commit();
        for (int i = 0; i < d_tab_menu.length; i++) {
            if (d_tab_menu[i].getUrl().equals("GPS_PUSH")) {
                sp.edit().putBoolean("gps_push_busy", true).commit();
                break;
            }
        }

        // 送信済みログの削除
        sp.edit().remove("logSended").commit();
        // A log table is emptied only if its last upload succeeded, and that upload flag is then
        // reset; all deletions share one transaction that is marked successful.
        db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        if (sp.getBoolean("logSendedTabMenu", false)) {
            db.execSQL("delete from `tab_memu_log`");
            sp.edit().putBoolean("logSendedTabMenu", false).commit();
        }
        if (sp.getBoolean("logSendedPush", false)) {
            db.execSQL("delete from `push_log`");
            sp.edit().putBoolean("logSendedPush", false).commit();
        }
        if (sp.getBoolean("logSendedNews", false)) {
            db.execSQL("delete from `news_log`");
            sp.edit().putBoolean("logSendedNews", false).commit();
        }
        if (sp.getBoolean("logSendedBranch", false)) {
            db.execSQL("delete from `branch_log`");
            sp.edit().putBoolean("logSendedBranch", false).commit();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();


        //Push通知から起動時はここで通知を消す
        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            // Cancels the notification posted under the id R.string.app_name.
            nm.cancel(R.string.app_name);
        }


        // PUSH通知から起動
        if (newsStart) {
            // プッシュメッセージ開封ログの記録

            db = dbHelper.getWritableDatabase();
            // Records that this pushed news item was opened; newsId is joined straight into the
            // SQL as an int.
            db.beginTransaction();
            db.execSQL("insert into `push_log` values(" + newsId + ",datetime('now','localtime'))");
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();

            // TabMenuID> NEWS
            for (int i = 0; i < d_tab_menu.length; i++) {
                if (d_tab_menu[i].getUrl().equals("NEWS")) {
                    selectedTabMenuId = i;
                    sp.edit().putInt("selectedMainIndex", selectedTabMenuId).commit();
                    break;
                }
            }

            // フリーページ
            if (freePageId != 0) {
                // Builds a URL of the form url_freepage + "?db=" + app id + "&id=" + freePageId,
                // so freePageId 7 ends in "&id=7".
                Intent webViewIntent = new Intent(this, WebActivity.class);
                webViewIntent.putExtra(
                        "url",
                        getString(R.string.url_freepage) + "?db="+ getString(R.string.app_id) + "&id="+ freePageId);
                startActivity(webViewIntent);
            } else{
                // newsId is kept only alongside a free page; updateNews later needs both to be
                // nonzero to log the open and mark the item read.
                newsId = 0;
            }
            // Clearing both the field and the intent extra stops a later createView from the same
            // intent from handling the push again.
            newsStart = false;
            intent.putExtra("NEWS", false);
        }

        // geofenceからの通知
        if (geofenceStart) {
            // TabMenuID>GEOFENCE
            for (int i = 0; i < d_tab_menu.length; i++) {
                // Selects the first tab whose URL is "GPS_PUSH"; if there is none, the stored
                // index stays as it was.
                if (d_tab_menu[i].getUrl().equals("GPS_PUSH")) {
                    selectedTabMenuId = i;
                    sp.edit().putInt("selectedMainIndex", selectedTabMenuId).commit();
                    break;
                }
            }
            geofenceStart = false;
            intent.putExtra("GEOFENCE", false);
            intent.putExtra("GEOFENCE_URL", "");
            Log.d("Geofence", "url=" + geofenceUrl);
            // A WebActivity opens only when the notification carried a non-empty URL.
            if (geofenceUrl != null && geofenceUrl.length() > 0) {
                Intent webViewIntent = new Intent(this, WebActivity.class);
                webViewIntent.putExtra("url", geofenceUrl);
                startActivity(webViewIntent);
            }
        }

        // タブメニューログの記録
        db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        // Logs the tab that will be shown, using the stored index (default 0) after any push or
        // geofence redirect above.
        db.execSQL("insert into `tab_memu_log` values(" + d_tab_menu[sp.getInt("selectedMainIndex", 0)].getId() + ",datetime('now','localtime'))");
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        // Side Menu Setting
        // Horizontal Scroller
        scrollMainLayout = (ScrollerLinearLayout) findViewById(R.id.scrollMainLayout);

        // Scroll Menu
        ArrayList<String> menu = new ArrayList<String>();
        // Titles are added in array order, so a list position maps straight back to d_side_menu.
        for (int i = 0; i < d_side_menu.length; i++) {
            menu.add(d_side_menu[i].getTitle());
        }

        ListView sideMenuList = (ListView) findViewById(R.id.sideMenuList);
        // An empty color setting keeps the list's layout background.
        if (SIDE_MENU_COLOR.length() > 0) {
            sideMenuList.setBackgroundColor(Color.parseColor(SIDE_MENU_COLOR));
        }
        sideMenuList.setFadingEdgeLength(0);
        // The activity is also passed as the adapter's click listener.
        MenuAdapter adapter = new MenuAdapter(this, menu, this);
        sideMenuList.setAdapter(adapter);
        sideMenuList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        // A tab link other than -1 is matched against tab ids; the match is logged
                        // and shown on page index/6, so tab 8 opens page 1, and if no id matches,
                        // tab 0 is selected.
                        if (d_side_menu[position].getTabMenu() != -1) {
                            int selectIndex = 0;
                            for (int i = 0; i < d_tab_menu.length; i++) {
                                if (d_tab_menu[i].getId() == d_side_menu[position].getTabMenu()) {
                                    selectIndex = i;
                                    final DBHelper dbHelperSideMenu = new DBHelper(MainActivity.this);
                                    SQLiteDatabase db = dbHelperSideMenu.getWritableDatabase();
                                    db.beginTransaction();
                                    db.execSQL("insert into `tab_memu_log` values(" + d_tab_menu[i].getId() + ",datetime('now','localtime'))");
                                    db.setTransactionSuccessful();
                                    db.endTransaction();
                                    db.close();
                                    break;
                                }
                            }
                            tabPagerAdapter.setSelectedTabIndex(selectIndex);
                            viewPagerTab.setCurrentItem(selectIndex/6);
                            viewPagerTab.getAdapter().notifyDataSetChanged();

                        } else if (d_side_menu[position].getUrl().length() == 0) {
                            // A row with no URL opens its own title, image and text in
                            // ContentActivity; a row with a URL opens it in WebActivity.
                            Intent intent = new Intent(getApplication(),
                                    ContentActivity.class);
                            intent.putExtra("title", d_side_menu[position].getTitle());
                            intent.putExtra("image", d_side_menu[position].getImage());
                            intent.putExtra("content", d_side_menu[position].getText());
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getApplication(),
                                    WebActivity.class);
                            intent.putExtra("url",
                                    d_side_menu[position].getUrl());
                            startActivity(intent);
                        }

                        // Runs after every menu choice, including a tab switch.
                        scrollMainLayout.scroll();
                    }

                });


        // wideのときHeader透明
        if(wideInformation) {
            findViewById(R.id.headerMainLayout).setBackgroundColor(Color.argb(32, 0, 0, 0));
            findViewById(R.id.headerMainLayout).setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    return;
                }});
        }

        // Header
        final Button headerBtnSide = (Button) findViewById(R.id.header_btn_side);
        // Calls the same scroll() that runs after a side menu choice.
        headerBtnSide.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                scrollMainLayout.scroll();
            }
        });
        final Button headerBtnSetting = (Button) findViewById(R.id.header_btn_setting);
        headerBtnSetting.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Selects the "MY_PAGE" tab (tab 0 if none), logs it and shows the back-home bar;
                // unlike the side menu, it does not move the pager to that tab's page.
                int selectIndex = 0;
                // TAB MY_PAGE
                for (int i = 0; i < d_tab_menu.length; i++) {
                    if (d_tab_menu[i].getUrl().equals("MY_PAGE")) {
                        selectIndex = i;
                        final DBHelper dbHelperHeaderMenu = new DBHelper(MainActivity.this);
                        SQLiteDatabase db = dbHelperHeaderMenu.getWritableDatabase();
                        db.beginTransaction();
                        db.execSQL("insert into `tab_memu_log` values(" + d_tab_menu[i].getId() + ",datetime('now','localtime'))");
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        db.close();
                        break;
                    }
                }

                showSubHeader(true);
                ((TabFragmentAdapter) viewPagerTab.getAdapter()).setSelectedTabIndex(selectIndex);
                viewPagerTab.getAdapter().notifyDataSetChanged();

            }
        });

        // The display size is read once so the ticker and the news panel can slide across a whole
        // screen side.
        Display defaultDisplay = ((WindowManager) getSystemService(Service.WINDOW_SERVICE))
                .getDefaultDisplay();

        Point size = new Point();
        OriginalUtil.overrideGetSize(defaultDisplay, size);
        dispWidth = size.x < size.y ? size.x : size.y;
        dispHeight = size.x < size.y ? size.y : size.x;

        // Marquee
        marqueeText = (TextView) findViewById(R.id.marqueeText);
        // Taps on the ticker text go to onClick, which opens the current news item.
        marqueeText.setOnClickListener(this);

        // Background
        if (BACKGROUND_COLOR.length() > 0) {
            ((RelativeLayout) findViewById(R.id.rootLayout)).setBackgroundColor(Color.parseColor(BACKGROUND_COLOR));
        }
        ((RelativeLayout) findViewById(R.id.rootLayout)).setOnClickListener(this);

        // Image
        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        // Only paths starting with "data/" are fetched, from baseUrl; any other value leaves the
        // header image as the layout defines it.
        if (BANNER_TOP.startsWith("data/")) {
            final ImageView headerText = (ImageView) findViewById(R.id.header_text);
            imageLoader.loadImage(baseUrl + BANNER_TOP, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    Display display = ((WindowManager) getSystemService(Service.WINDOW_SERVICE)).getDefaultDisplay();
                    Point size = new Point();
                    OriginalUtil.overrideGetSize(display, size);

                    // The banner is scaled to the shorter screen side with its aspect ratio kept:
                    // a 720x240 image on a 1080-wide side gives 1080*240/720 = 360 px of height.
                    int width = (size.x < size.y) ? size.x : size.y;

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerText.getLayoutParams();
                    params.height = width * loadedImage.getHeight() / loadedImage.getWidth();
                    headerText.setImageBitmap(loadedImage);
                    headerText.setLayoutParams(params);
                }
            });
        }

        // ViewPager
        viewPagerTab = (CustomViewPager) findViewById(R.id.viewPagerTab);
        // setTabMenu returns 0, so this is the height given to both the pager and the adapter.
        int viewPagerHeight = setTabMenu();
        viewPagerTab.getLayoutParams().height = viewPagerHeight;
        tabPagerAdapter = new TabFragmentAdapter(this, viewPagerTab, viewPagerHeight);
        tabPagerAdapter.setWideInformation(wideInformation);
        viewPagerTab.setAdapter(tabPagerAdapter);
        final LinearLayout tabPosition = (LinearLayout) findViewById(R.id.tabPosition);
        // Pages are the tab count divided by six, rounded up: 12 tabs give 2 dots and 13 tabs give
        // 3.
        final int tabPositionCount = this.pageTitle.length / 6 + (this.pageTitle.length % 6 == 0 ? 0 : 1);
        for (int i = 0; i < tabPositionCount; i++) {
            // Each inflation appends one dot, so child i of tabPosition is the dot for page i; dot
            // 0 keeps its layout image and the rest start gray.
            getLayoutInflater().inflate(R.layout.fragment_tab_position,
                    tabPosition);
            if (i != 0) {
                ((ImageView) tabPosition.getChildAt(i))
                        .setImageResource(ID_TAB_DOT_DEFAULT);
            }
        }

        viewPagerTab
                .addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int state) {
					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int position) {
						// Only the dot whose index equals the selected page turns white.
						for (int i = 0; i < tabPositionCount; i++) {
							ImageView imageView = ((ImageView) tabPosition
									.getChildAt(i));
							if (i == position) {
								imageView.setImageResource(ID_TAB_DOT_CURRENT);
							} else {
								imageView.setImageResource(ID_TAB_DOT_DEFAULT);
							}
						}

						// スワイプ音
						if (soundId != -1) {
                            // Full volume on both channels, no loop, normal rate.
                            sound.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
						}
					}

				});

        // sound
        sound = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // The sound file is looked up by its setting name inside the cache directory; an empty
        // name or a missing file leaves soundId at -1.
        if (sound_swipe.length() > 0
                && new File(this.getCacheDir(), sound_swipe).exists()) {
            soundId = sound.load(new File(this.getCacheDir(),
                    sound_swipe).getAbsolutePath(), 0);
        } else {
            soundId = -1;
        }

        // Shows the page that holds the stored tab: tab 7 is on page 1.
        viewPagerTab.setCurrentItem((sp.getInt("selectedMainIndex", 0) / 6));

        // お気に入りを送信
        if (!sp.getBoolean("registeredFavorite", true)) {
            // The flag defaults to true, so favorites are sent only when it is stored as false;
            // sendFavorite's success handler sets it back to true.
            sendFavorite();
        }

        // The back-home bar is hidden only while the stored tab's URL is "HOME" or "FLYER_HOME".
        if (
                !(d_tab_menu[sp.getInt("selectedMainIndex", 0)].getUrl().equals("HOME"))
                && !(d_tab_menu[sp.getInt("selectedMainIndex", 0)].getUrl().equals("FLYER_HOME"))) {
            findViewById(R.id.backHomeLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.backHomeLayout).setVisibility(View.GONE);
        }

        btnHome = (TextView) findViewById(R.id.btn_home);
        // The home icon is tinted with text_button_enable; SRC_ATOP keeps the icon's shape and
        // replaces its colors.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_home_backward);
        drawable.setColorFilter(getResources().getColor(R.color.text_button_enable), PorterDuff.Mode.SRC_ATOP);
        btnHome.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        btnHome.setOnClickListener(this);
    }

    /**
     * Shows or hides the back-home bar; createView and the settings button call it.
     */
    public void showSubHeader(boolean show){
        if(show){
            findViewById(R.id.backHomeLayout).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.backHomeLayout).setVisibility(View.GONE);
        }
    }


	@Override
	public void onClick(View v) {
		// currentMarquee is the item the ticker is showing; an item with a free page URL opens it,
		// and any other item opens the news panel with that item's date, title and HTML content.
		if (v == marqueeText && d_news != null && d_news.length > 0) {
			if (d_news[currentMarquee].getFreePageUrl().length() != 0) {
				Intent intent = new Intent(this, WebActivity.class);
				intent.putExtra("url", d_news[currentMarquee].getFreePageUrl());
				startActivity(intent);
			} else {
				// Gives the panel its own click listener, so taps on the panel are handled by the
				// panel.
				final LinearLayout pushLayout = (LinearLayout) findViewById(R.id.pushLayout);
				pushLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						return;
					}
				});

				// アニメーション
				TranslateAnimation newsInAnimation = new TranslateAnimation(0,
						0, dispHeight, 0);
				// The panel slides up from one full screen height below over 400 ms; closing
				// slides it down over 200 ms.
				newsInAnimation.setDuration(400);
				newsInAnimation.setStartOffset(0);
				newsInAnimation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						// Made visible at the start, so it can be seen while it slides in.
						pushLayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
				pushLayout.startAnimation(newsInAnimation);

				// アニメーション
				final TranslateAnimation newsOutAnimation = new TranslateAnimation(
						0, 0, 0, dispHeight);
				newsOutAnimation.setDuration(200);
				newsOutAnimation.setStartOffset(0);
				newsOutAnimation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Hidden only after the slide-out ends, so the exit animation stays
						// visible.
						pushLayout.setVisibility(View.GONE);
					}
				});

				TextView pushHeaderBtnClose = (TextView) findViewById(R.id.push_header_btn_close);
				pushHeaderBtnClose.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						pushLayout.startAnimation(newsOutAnimation);
					}
				});

				TextView push_date = (TextView) findViewById(R.id.push_date);
				push_date.setText(d_news[currentMarquee].getStartdate());

				TextView push_title = (TextView) findViewById(R.id.push_title);
				push_title.setText(d_news[currentMarquee].getTitle());

				TextView push_content = (TextView) findViewById(R.id.push_content);
				push_content.setText(Html.fromHtml(d_news[currentMarquee]
						.getContent()));
			}
		}
        // Selects the first "HOME" or "FLYER_HOME" tab (tab 0 if none) in the adapter; the pager
        // page is not changed here.
        if (v == btnHome){
            int selectIndex = 0;
            for(int i = 0; i < d_tab_menu.length; i++) {
                if(d_tab_menu[i].getUrl().equals("HOME") || d_tab_menu[i].getUrl().equals("FLYER_HOME")){
                    selectIndex = i;
                    break;
                }
            }
            tabPagerAdapter.setSelectedTabIndex(selectIndex);
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the home tab, Back asks whether to finish the app; on any other tab it returns to the
		// home tab (tab 0 if there is none) and to that tab's page.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {

			if (d_tab_menu[sp.getInt("selectedMainIndex", 0)].getUrl().equals("HOME") || d_tab_menu[sp.getInt("selectedMainIndex", 0)].getUrl().equals("FLYER_HOME")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.dialog_message_end));
                builder.setPositiveButton(getResources().getString(
                        R.string.dialog_btn_end),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // アプリ終了
                                MainActivity.this.finish();
                            }
                        }).setNegativeButton(
                        getResources().getString(R.string.dialog_btn_cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.create().show();
            } else {
                // The loop leaves i equal to the tab count when nothing matches, which the check
                // below turns into 0.
                int i = 0;
                for (i = 0; i < d_tab_menu.length; i++) {
                    if(d_tab_menu[i].getUrl().equals("HOME") || d_tab_menu[i].getUrl().equals("FLYER_HOME")){
                        break;
                    }
                }
                // HOMEタブが無ければ先頭へ
                if (i >= d_tab_menu.length) {
                    i = 0;
                }

                tabPagerAdapter.setSelectedTabIndex(i);
                // Page i/6 holds tab i.
                viewPagerTab.setCurrentItem(i/6);
                viewPagerTab.getAdapter().notifyDataSetChanged();
            }
        }

		// Returns false for every key.
		return false;
	}

    public TabFragmentAdapter getTabPagerAdapter() {
        return this.tabPagerAdapter;
    }

    private void startMarquee() {
        // Requires a non-empty d_news. A list reloaded shorter than currentMarquee starts again
        // from the first title, as onAnimationEnd wraps.
        if (currentMarquee > d_news.length - 1) {
            currentMarquee = 0;
        }
        marqueeText.setText(Html.fromHtml(d_news[currentMarquee].getTitle()));

        // The title enters from the right edge over 800 ms with an accelerate interpolator; when
        // it ends, onAnimationEnd starts endMarquee.
        marqueeIn = new TranslateAnimation(dispWidth, 0, 0, 0);
        marqueeIn.setDuration(800);
        marqueeIn.setStartOffset(0);
        marqueeText.startAnimation(marqueeIn);
        marqueeIn.setAnimationListener(this);
        marqueeIn.setInterpolator(this, android.R.anim.accelerate_interpolator);
    }

    private void endMarquee() {
        // Pixel width of the title as the text paint draws it.
        int textLenght = (int) marqueeText.getPaint().measureText(marqueeText.getText().toString());

        // Moves left by the label width plus the text width, so with a 200 px label and 500 px of
        // text the slide is -700 px; it waits 1 s and then takes 3 s.
        marqueeOut = new TranslateAnimation(0, -marqueeLabel.getWidth()- textLenght, 0, 0);
        marqueeOut.setDuration(3000);
        marqueeOut.setStartOffset(1000);
        marqueeText.startAnimation(marqueeOut);
        marqueeOut.setAnimationListener(this);
    }

	@Override
	public void onAnimationEnd(Animation animation) {
		// The ticker cycles: the slide-in end starts the slide-out, and the slide-out end moves to
		// the next item, wrapping to 0 after the last, and slides it in.
		if (animation == marqueeIn) {
			endMarquee();
		} else {
			currentMarquee++;
			if (currentMarquee > d_news.length - 1) {
				currentMarquee = 0;
			}

            marqueeBoundSize = 30;

			startMarquee();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
        // Reloads d_news with the same query as createView and onSuccess.
        final DBHelper dbHelper = new DBHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        String query = "select * from news "+ getResources().getStringArray(R.array.newsScroll)[getResources().getInteger(R.integer.newsScrollType)] + " order by `startdate` desc";
        D_news dNews = new D_news();
        d_news = dNews.getFromDb(db, query);
        db.endTransaction();
        db.close();
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// 画面アクセス時にService起動
        Log.d("MainActivity", "onWindowFocusChanged");
		super.onWindowFocusChanged(hasFocus);
		// Runs once per createView: it starts the news download, stores the main area size,
		// applies the stored tab and starts or stops the geofence service.
		if (onCreated) {
			// GCM登録 true(受信済み)でセット。MainActivityでOKないとき再受信
			sp.edit().putBoolean("GCMReceived", true).commit();

			// newsの取得
			getDataTask = new GetDataTask(this, this);
			// Posts db, terminal and dt, where dt is "registeredFavoriteAreaTime" (or a default
			// from the code) URL-encoded, so a space becomes "+" and ":" becomes "%3A".
			getDataTask.setAction("download");
			try {
				getDataTask.execute(getResources().getString(
						R.string.url_getdnews_json)
						+ "?db="
						+ getResources().getString(R.string.app_id)
						+ "&terminal="
						+ Settings.Secure.getString(getContentResolver(),
								Settings.Secure.ANDROID_ID) + "&dt="
						+ URLEncoder.encode(sp.getString("registeredFavoriteAreaTime",
                                "1999-01-01 00:00:00"), "UTF-8"));
			} catch (Resources.NotFoundException e1) {
				e1.printStackTrace();
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			// Looked up again because createView replaced the content view.
			marqueeLayout = (RelativeLayout) findViewById(R.id.marqueeLayout);
			marqueeLabel = (TextView) findViewById(R.id.marqueeLabel);
			marqueeText = (TextView) findViewById(R.id.marqueeText);

			// Cleared so that later focus changes do not repeat the download or the permission
			// check.
			onCreated = false;

			// 各ページのサイズを記録する
			Log.d("MainActivity", "onWindowFocusChanged--------"+mainLayout.getMeasuredHeight());
			// Size is stored only once the layout has been measured; a height of 0 leaves the
			// earlier stored size.
			if(mainLayout.getMeasuredHeight() > 0){
				sp.edit().putInt("mainWidth", mainLayout.getMeasuredWidth()).commit();
				sp.edit().putInt("mainHeight", mainLayout.getMeasuredHeight()).commit();
			}

			// Applies the tab chosen by createView, including any push or geofence redirect, to
			// the adapter.
			tabPagerAdapter
					.setSelectedTabIndex(sp.getInt("selectedMainIndex", 0));
			tabPagerAdapter.notifyDataSetChanged();

			// The geofence service runs only while "gps_push" (default true) is set and a
			// "GPS_PUSH" tab exists; without fine location permission it asks for it, unless a
			// rationale should be shown, in which case nothing happens here.
			if (sp.getBoolean("gps_push", true)
					&& sp.getBoolean("gps_push_busy", false)) {
				// Permission チェック
				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// 許可が取れていないのでリクエスト
					if (!ActivityCompat.shouldShowRequestPermissionRationale(
							this, Manifest.permission.ACCESS_FINE_LOCATION))
						ActivityCompat.requestPermissions(this,
								new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
								PERMISSIONS_REQUEST_LOCATION);
				} else {
					// Permission取得成功
					startService(new Intent(this, GeofenceService.class));
				}
			} else {
				// Stops the service whenever either condition is false.
				stopService(new Intent(this, GeofenceService.class));
			}

		}
	}
	/**
	 * Non-null from the focus-time download until onStop; onSuccess and onFailure ignore results
	 * while it is null.
	 */
	private GetDataTask getDataTask;

	/**
	 * Processes a response only while "GCMReceived" is true and clears it first, so when both the
	 * focus-time task and the GcmCheck task respond, only the first response is applied.
	 */
	@Override
	public void onSuccess(String url, int statusCode, String responseString) {
		// GCM登録 true ?

		if(sp.getBoolean("GCMReceived", false)){
			// 一度登録したらもう登録しない
			sp.edit().putBoolean("GCMReceived", false).commit();
			// The flag has already been cleared when this check drops a result that arrives after
			// onStop.
			if(getDataTask==null) return;
			updateNews(responseString);

			// お知らせ表示更新
			final DBHelper dbHelper = new DBHelper(MainActivity.this);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			String query = "select * from news "
					+ getResources()
							.getStringArray(R.array.newsScroll)[getResources().getInteger(
							R.integer.newsScrollType)] + " order by `startdate` desc";
			D_news dNews = new D_news();
			d_news = dNews.getFromDb(db, query);
			db.endTransaction();
			db.close();
			// The ticker starts only when at least one news row matches the ticker query.
			if (d_news.length > 0) {
				startMarquee();
			}

			// IsNew再設定
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			// Counts new items: rows whose enddate is still ahead, whose is_new is 1 and whose
			// startdate is no more than R.integer.newsMark days back.
			query = "select * from news "
					+ "where datetime(`enddate`)>datetime('now','localtime') order by `startdate`";
			dNews = new D_news();
			D_news[] dnews = dNews.getFromDb(db, query);
			db.endTransaction();
			db.close();

			int newsCount = 0;
			Calendar now = null;

			for (int i = 0; i < dnews.length; i++) {
				now = Calendar.getInstance();
				// startdate is read as "YYYY-MM-DD" through fixed substrings and set to that day
				// at 00:00:00, with the month reduced by 1 because Calendar months start at 0.
				Calendar cal = Calendar.getInstance();
				boolean isRecent = false;

				// 最新お知らせか判断
				cal.set(Integer.valueOf(dnews[i].getStartdate().substring(0, 4)), Integer.valueOf(dnews[i].getStartdate().substring(5, 7)) - 1, Integer.valueOf(dnews[i].getStartdate().substring(8, 10)), Integer.valueOf("00"), Integer.valueOf("00"), Integer.valueOf("00"));

				// 日を比較
				long diff = (now.getTimeInMillis() - cal.getTimeInMillis()) / (24 * 60 * 60 * 1000);
                // Whole days since that midnight, rounded down: a start three days ago gives 3,
                // and a start later today or in the future gives 0 or less, which counts as
                // recent.
                if (diff <= getResources().getInteger(R.integer.newsMark)) {
                    isRecent = true;
                }

                if (dnews[i].getIsNew() == 1 && isRecent) {
                    newsCount++;
                }
			}

			// The adapter is refreshed before the news tab and home tab updates, and the home tab
			// receives the count.
			tabPagerAdapter.notifyDataSetChanged();
			tabPagerAdapter.updateIfNewsSelected();
			tabPagerAdapter.updateIfHomeSelected(newsCount);
		}else{
			return;
		}
	}

	@Override
	public void onFailure(int statusCode) {
		// A failure that arrives after onStop is ignored; otherwise the ticker runs on the rows
		// already loaded.
		if(getDataTask==null) return;
		Log.d("MainActivity", "-------------------------------------news registered falure");

		if (d_news.length > 0) {
			startMarquee();
		}
	}

	public void updateNews(String responseString) {
		// Anything shorter than 3 characters, such as "" or "[]", cannot hold a news object, so
		// the DB is left untouched. If the JSON array or any of its items cannot be parsed, dnews
		// is null and the DB update below is skipped.
		if (responseString == null || responseString.length() < 3) {
			return;
		}

		// JSON解析
		D_news[] dnews = null;
		// Every item needs all eight keys; one missing or mistyped key throws, leaves dnews null
		// and writes nothing to the database.
		try {
			JSONArray jsonArray = new JSONArray(responseString);
			dnews = new D_news[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				dnews[i] = new D_news();
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				dnews[i].setId(jsonObject.getInt("id"));
				dnews[i].setBranch(jsonObject.getInt("branch"));
				dnews[i].setTitle(jsonObject.getString("title"));
				dnews[i].setContent(jsonObject.getString("content"));
				dnews[i].setStartdate(jsonObject.getString("startdate"));
				dnews[i].setEnddate(jsonObject.getString("enddate"));
                dnews[i].setModified(jsonObject.getString("modified"));
                dnews[i].setFreePageUrl(jsonObject.getString("free_page_url"));
            }
		} catch (JSONException e) {
			e.printStackTrace(System.out);
			dnews = null;
		}

		// DB更新
		if (dnews != null) {
			final DBHelper dbHelper = new DBHelper(this);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				// Both statements are compiled once and rebound for each item; the bind positions
				// follow the column order written in each SQL string.
				SQLiteStatement updateSql = db.compileStatement("update news set `branch`=?,`title`=?,`content`=?,`startdate`=?,`enddate`=?,`modified`=?,`free_page_url`=? where `id`=?");
				SQLiteStatement insertSql = db.compileStatement("insert or replace into news (`id`,`branch`,`title`,`content`,`startdate`,`enddate`,`modified`,`free_page_url`) values(?,?,?,?,?,?,?,?)");

				// Existing ids are read once before the loop, so a repeated id inside one response
				// takes the insert-or-replace path each time and the last copy wins.
				boolean exists = false;
				D_news[] existDnews = new D_news().getFromDb(db,
						"select * from news");

				// 受信したお知らせの件数分ループ
				for (int i = 0; i < dnews.length; i++) {
					// 既存のお知らせに同じidがあるか確認
					exists = false;
                    for (int j = 0; j < existDnews.length; j++) {
                        if (existDnews[j].getId() == dnews[i].getId()) {
                            exists = true;
                            break;
                        }
                    }
					// An update rewrites only the listed columns, so a stored is_new value
					// survives a refresh; an unknown id is inserted with all eight columns.
					if (exists) {
						// newsが既に存在しているなら、修正
						updateSql.bindLong(1, dnews[i].getBranch());
						updateSql.bindString(2, dnews[i].getTitle());
						updateSql.bindString(3, dnews[i].getContent());
						updateSql.bindString(4, dnews[i].getStartdate());
						updateSql.bindString(5, dnews[i].getEnddate());
						updateSql.bindString(6, dnews[i].getModified());
                        updateSql.bindString(7, dnews[i].getFreePageUrl());
                        updateSql.bindLong(8, dnews[i].getId());

						OriginalUtil.executeUpdate(updateSql);
					} else {
						// newsが存在しない場合は追加
						insertSql.bindLong(1, dnews[i].getId());
						insertSql.bindLong(2, dnews[i].getBranch());
						insertSql.bindString(3, dnews[i].getTitle());
						insertSql.bindString(4, dnews[i].getContent());
						insertSql.bindString(5, dnews[i].getStartdate());
						insertSql.bindString(6, dnews[i].getEnddate());
						insertSql.bindString(7, dnews[i].getModified());
                        insertSql.bindString(8, dnews[i].getFreePageUrl());

						insertSql.executeInsert();
					}
				}

				// Success is marked only after every item has been written; an SQLiteException
				// skips it, and endTransaction in finally then rolls the whole batch back.
				db.setTransactionSuccessful();
				updateSql.close();
				insertSql.close();

				Log.d("MainActivity",
						"-------------------------------------news registered successful");
			} catch (SQLiteException e) {
				e.printStackTrace(System.out);
				Log.d("MainActivity",
						"-------------------------------------news registered error");
			} finally {
				db.endTransaction();
			}

			// お知らせ開封ログの記録と既読化
			if (newsId != 0 && freePageId != 0) {
                // Runs only after a push that opened a free page; the open is logged only if the
                // item is not already marked read (is_new=0), then the item is marked read and
                // both ids reset to 0.
                D_news[] dNewsArray = new D_news().getFromDb(db, "select * from news where id=" + newsId + " and is_new=0;");
                if (dNewsArray.length == 0) {
                    db.beginTransaction();
                    db.execSQL("insert into `news_log` values(" + newsId + ",datetime('now','localtime'))");
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }

                db.beginTransaction();
                db.execSQL("update `news` set is_new=0 where id=" + newsId);
                db.setTransactionSuccessful();
                db.endTransaction();

                newsId = 0;
                freePageId = 0;
            }

            // 表示期間より古いお知らせを削除
            db.beginTransaction();
            try {
                // The age limit is an SQL expression from R.array.newsList at index
                // R.integer.newsListType; an SQLException is logged and the delete is rolled back.
                SQLiteStatement deleteNewsSql = db.compileStatement("delete from news where date(`startdate`)<" + getResources().getStringArray(R.array.newsList)[getResources().getInteger(R.integer.newsListType)] + ";");
                deleteNewsSql.execute();
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                Log.d("MainActivity", "delete from news error " + e.getMessage());
            } finally {
                db.endTransaction();
            }

            // One close serves the update, the read marking and the delete, all done on the same
            // open database.
            db.close();
		}
	}

	/**
	 * An item with a URL opens it in WebActivity; any other item shows its branch's name, image,
	 * and place, phone and text joined with HTML line breaks, and both activities are started on
	 * behalf of the fragment with request code 0.
	 */
	public void callInformationDetailActivity(Fragment fragment,
			D_information dInformation) {
		if (dInformation.getUrl().length() > 0) {
			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtra("url", dInformation.getUrl());

			startActivityFromFragment(fragment, intent, 0);
		} else {
			final DBHelper dbHelper = new DBHelper(MainActivity.this);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();

			Log.d("MainActivity", "=========================================" + dInformation.getBranch());

			// Without a branch row for this id there is nothing to show.
			D_branch[] branchs = new D_branch().getFromDb(db, "select * from branch where id="+ dInformation.getBranch());

			// The branch lookup is the only work in this transaction, and it only reads.
			db.endTransaction();
			db.close();
			if (branchs.length == 0) {
				return;
			}

			Intent intent = new Intent(this, ContentActivity.class);
			intent.putExtra("title", branchs[0].getName());
			intent.putExtra("image", branchs[0].getImage());
			intent.putExtra("content", branchs[0].getPlace() + "<br>"
					+ branchs[0].getPhone() + "<br><br>" + branchs[0].getText());

			startActivityFromFragment(fragment, intent, 0);

		}
	}

	/**
	 * Opens the system picker for images; the result comes back to onActivityResult under
	 * ACTIVITY_CODE_GALLERY.
	 */
	public void callGalleryActivity() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);

		// インテントの起動
		startActivityForResult(intent, ACTIVITY_CODE_GALLERY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A picked image is passed to ImageViewActivity as its URI string; when that activity
		// returns, with any result, the gallery opens again, so the loop ends only when the picker
		// is cancelled.
		if (requestCode == ACTIVITY_CODE_GALLERY && resultCode == RESULT_OK && data != null) {
			Intent intent = new Intent(this,
					ImageViewActivity.class);
			intent.putExtra("path", data.getData().toString());
			startActivityForResult(intent, ACTIVITY_CODE_IMAGEVIEW);
		} else if (requestCode == ACTIVITY_CODE_IMAGEVIEW) {
			callGalleryActivity();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Tells the resume that follows this dialog not to rebuild the view.
		this.isPermissionsResult = true;

		switch (requestCode) {
		case PERMISSIONS_REQUEST_LOCATION:

			// Permission取得成功
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// When location is granted, the service starts only if geofence push is still
				// enabled and a "GPS_PUSH" tab exists; a denial shows an explanation dialog and
				// nothing else.
				if (sp.getBoolean("gps_push", true)
						&& sp.getBoolean("gps_push_busy", false))
					startService(new Intent(this, GeofenceService.class));

				return;
			} else {
				// Permission取得失敗
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setMessage(getString(R.string.dialog_message_permission))
						.setPositiveButton(android.R.string.ok, null).create();
				dialog.show();
			}
		}
	}

	public void sendFavorite() {
		final DBHelper dbHelper = new DBHelper(MainActivity.this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();

		// All four favorite tables are read in `sort` order inside one read-only transaction.
		D_favorite[] dFavoriteArea = new D_favorite().getFromDb(db, "select * from `favorite_area` order by `sort`");
		D_favorite[] dFavoriteBranch = new D_favorite().getFromDb(db, "select * from `favorite_branch` order by `sort`");
		D_favorite[] dFavoriteMachine = new D_favorite().getFromDb(db, "select * from `favorite_machine` order by `sort`");
		D_favorite[] dFavoriteUnit = new D_favorite().getFromDb(db, "select * from `favorite_unit` order by `sort`");

		db.endTransaction();
		db.close();

		// URL
		String url = getString(R.string.url_send_favorite);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("db", getString(R.string.app_id));
		// This upload sends ANDROID_ID under "id", not "terminal" as sendLog does.
		params.put("id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

		String area = "";
		String pushArea = "";
		// Each kind sends every id and, separately, the ids with notify == 1: areas 4 (notify 1)
		// and 9 (notify 0) give area "4,9" and push_area "4".
		for (int i = 0; i < dFavoriteArea.length; i++) {
			area += (area.length() == 0 ? "" : ",") + dFavoriteArea[i].getId();
			if (dFavoriteArea[i].getNotify() == 1) {
				pushArea += (pushArea.length() == 0 ? "" : ",")	+ dFavoriteArea[i].getId();
			}
		}
		params.put("area", area);
		params.put("push_area", pushArea);

		String branch = "";
		String pushBranch = "";
		for (int i = 0; i < dFavoriteBranch.length; i++) {
			branch += (branch.length() == 0 ? "" : ",") + dFavoriteBranch[i].getId();
			if (dFavoriteBranch[i].getNotify() == 1) {
				pushBranch += (pushBranch.length() == 0 ? "" : ",")	+ dFavoriteBranch[i].getId();
			}
		}
		params.put("branch", branch);
		params.put("push_branch", pushBranch);

		String machine = "";
		String pushMachine = "";
		for (int i = 0; i < dFavoriteMachine.length; i++) {
			machine += (machine.length() == 0 ? "" : ",") + dFavoriteMachine[i].getId();
			if (dFavoriteMachine[i].getNotify() == 1) {
				pushMachine += (pushMachine.length() == 0 ? "" : ",") + dFavoriteMachine[i].getId();
			}
		}
		params.put("machine", machine);
		params.put("push_machine", pushMachine);

		String unit = "";
		String pushUnit = "";
		for (int i = 0; i < dFavoriteUnit.length; i++) {
			unit += (unit.length() == 0 ? "" : ",") + dFavoriteUnit[i].getId();
			if (dFavoriteUnit[i].getNotify() == 1) {
				pushUnit += (pushUnit.length() == 0 ? "" : ",") + dFavoriteUnit[i].getId();
			}
		}
		params.put("unit", unit);
		params.put("push_unit", pushUnit);

		new SimpleHttpTask(this, url, new SimpleHttpCallback() {

					@Override
					public void onSuccess(byte[] responseBody) {
						// Only success sets the flag back to true; a failure or no network leaves
						// it unchanged.
						if (sp != null) {
							sp.edit().putBoolean("registeredFavorite", true).commit();
						}
					}

					@Override
					public void onNetworkNoConnected() {
					}

					@Override
					public void onFailure(int statusCode) {
					}
				}).execute(params);
	}

	/**
	 * Supplies the pager height that createView applies to the pager and the adapter; it returns
	 * 0.
	 */
	private int setTabMenu() {
		return 0;
	}

	/**
	 * Runs on the thread that created it in onResume, and polls with message 0 until "GCMReceived"
	 * is true, then starts a news download.
	 */
	private class GcmCheck extends Handler {

		@Override
		public void handleMessage(Message msg) {

			if (sp.getBoolean("GCMReceived", false)) {
				// The task is held only in a local, not in the getDataTask field, so its result is
				// applied only while the field set by onWindowFocusChanged is non-null.
				GetDataTask getDataTask = new GetDataTask((MainActivity)context, (MainActivity)context);
				getDataTask.setAction("download");
				try {
					getDataTask.execute(getResources().getString(R.string.url_getdnews_json)
									+ "?db="
									+ getResources().getString(R.string.app_id)
									+ "&terminal="
									+ Settings.Secure.getString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID)
									+ "&dt="
									+ URLEncoder.encode(sp.getString("registeredFavoriteAreaTime","1999-01-01 00:00:00"), "UTF-8"));
				} catch (Resources.NotFoundException e1) {
					e1.printStackTrace();
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			} else{
				// Polls again one second later.
				sendEmptyMessageDelayed(0, 1000);
			}
		}

		public void sleep(long delayMills) {
			// Removes any pending poll first, so only one poll is ever queued.
			removeMessages(0);
			sendEmptyMessageDelayed(0, delayMills);
		}
	}
}
