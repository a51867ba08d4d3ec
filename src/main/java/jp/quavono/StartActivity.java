/*
 * Runs the launch screen: it shows a configured loading logo, asks a server whether this app
 * version may run, syncs local data when the server's last-update stamp differs from the stored
 * one, and then shows either a questionnaire or an opening sequence before handing over to
 * MainActivity. Control moves through callbacks: the version reply starts a GetDataTask chain
 * whose onSuccess steps go check, download, image, and whose success and failure paths all end in
 * endOfCheck. endOfCheck uses the registeredEnquete preference to choose between the questionnaire
 * (setEnqueteData, then onClick) and nextAction. nextAction picks an opening row and sets the
 * flagEnd fields, and onAnimationEnd works through them as a small state machine: logo, then each
 * slide, then the cached movie, then endOfStartActivity. The database is opened and closed around
 * each read or write, while SharedPreferences carry stamps and flags between launches.
 */
package jp.quavono;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.quavono.db.DBHelper;
import jp.quavono.db.D_area;
import jp.quavono.db.D_branch;
import jp.quavono.db.D_enquete;
import jp.quavono.db.D_favorite;
import jp.quavono.db.D_opening;
import jp.quavono.db.D_setting;
import jp.quavono.db.DataClearCallback;
import jp.quavono.db.DataClearTask;
import jp.quavono.db.GetDataCallback;
import jp.quavono.db.GetDataTask;
import jp.quavono.db.UpdateController;
import jp.quavono.normal2d.MainActivity;
import jp.quavono.util.OriginalUtil;
import jp.quavono.util.SimpleHttpCallback;
import jp.quavono.util.SimpleHttpTask;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * Implements AnimationListener for the logo, slide, video and questionnaire fades, OnClickListener
 * only for the answer button, GetDataCallback for the sync chain and SurfaceHolder.Callback for
 * movie playback.
 */
@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class StartActivity extends Activity implements AnimationListener,
		OnClickListener, GetDataCallback, Callback {

	private ImageView imgLogo, imgSlide;
	private Bitmap bmpLogo, bmpSlide;
	/**
	 * Each phase has its own animation instance so onAnimationEnd can tell phases apart by
	 * identity; animVideoEnd is only loaded when a cached movie exists.
	 */
	private Animation animLogoStart, animLogoEnd, animSlideStart, animSlideEnd, animVideoEnd;
	private AlphaAnimation animEnqueteEnd;
	/**
	 * A flagEnd field is true when that phase has nothing left to play; nextAction and checkSlide
	 * set it false to queue the phase, and onAnimationEnd sets it back once the phase starts.
	 */
	private boolean noError, flagEndLogo = true, flagEndSlide = true,
			flagEndVideo = true;
	private RelativeLayout logoLayout, slideLayout;
	private SharedPreferences sp;
	private DBHelper dbHelper;
	private GetDataTask getDataTask;
	private ProgressDialog mProgressDialog;
	private UpdateController updateCtl;
	/**
	 * One entry per file to download, set true as each image task reports back; its length is the
	 * count that ends the download phase.
	 */
	private boolean[] downloadSuccess;
	private DisplayMetrics dispMetrics;
	/**
	 * Reloaded by setEnqueteData, nextAction and sendEnquete, so its contents are whatever the
	 * last of these read.
	 */
	private D_enquete[] d_enquete;
	private LinearLayout branchSelectBlockLayout;
	private D_area[] d_area;
	private D_branch[] d_branch;
	/**
	 * Both arrays are sized to all branches, but only entries of the chosen area get an image
	 * view; other slots stay null and their flag stays false.
	 */
	private ImageView[] btnSelectBranch;
	private boolean[] branchSelected;
	private Button btnAnswer;
	/**
	 * Stays -1 until onClick reads the area question, then holds the chosen area's id, not its
	 * list position.
	 */
	private int selectedAreaId = -1;
	private D_opening d_opening;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * slideImage holds the opening's comma-split image paths; lastUpdate keeps the server stamp
	 * from the check step until registerDb succeeds and it can be saved.
	 */
	private String imageUrl, slideImage[], lastUpdate;
	/**
	 * Next slideImage position to show; checkSlide increments it on every call, whether or not a
	 * slide was found.
	 */
	private int slideIndex = 0;
	/**
	 * Created in nextAction only when the opening movie exists in the cache directory, and
	 * released in onDestroy.
	 */
	private MediaPlayer mediaPlayer;
	private SurfaceView videoView;

	private static final String SENDER_ID = "YOUR_SENDER_ID";
    private String registrationId;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView; Android rejects window feature requests once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_start);

		imageLoader = ImageLoader.getInstance();
		// Images are cached on disk, decoded as RGB_565 (two bytes per pixel instead of four for
		// ARGB_8888) and replaced by R.raw.noimage when loading fails.
		options = new DisplayImageOptions.Builder().cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).showImageOnFail(R.raw.noimage).build();
		// Base URL; logo and slide values are relative paths appended to it.
		imageUrl = getResources().getString(R.string.url_getdata_image);

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		// These per-session preferences are reset on every launch, including registeredFavorite,
		// which the favorite upload in sendEnquete sets again on success.
		sp.edit().putInt("selectedMainIndex", 0).commit();
		sp.edit().putString("lat", "").commit();
		sp.edit().putString("lng", "").commit();
		sp.edit().putBoolean("registeredFavorite", false).commit();

		dbHelper = new DBHelper(this);
		
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    	// Cancels any shown notification whose id is R.string.app_name, so opening the app clears
    	// it.
    	nm.cancel(R.string.app_name);

		dispMetrics = new DisplayMetrics();
		// Screen density turns dp into pixels later, e.g. 5 dp at density 3.0 gives 15 px of
		// padding.
		this.getWindowManager().getDefaultDisplay().getMetrics(dispMetrics);

		animLogoStart = AnimationUtils.loadAnimation(this, R.anim.logo_start);
		animLogoStart.setAnimationListener(this);

		animLogoEnd = AnimationUtils.loadAnimation(this, R.anim.logo_end);
		animLogoEnd.setAnimationListener(this);

		logoLayout = (RelativeLayout) findViewById(R.id.logoLayout);

		// The slide phase reuses the logo animation resources but as separate instances, so their
		// ends are not mistaken for the logo's.
		animSlideStart = AnimationUtils.loadAnimation(this, R.anim.logo_start);
		animSlideStart.setAnimationListener(this);

		animSlideEnd = AnimationUtils.loadAnimation(this, R.anim.logo_end);
		animSlideEnd.setAnimationListener(this);

		slideLayout = (RelativeLayout) findViewById(R.id.slideLayout);

		noError = false;

		String logoUrl = "";
		// Read-only access; the transaction is ended without being marked successful, so nothing
		// is committed.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		// Sorting by rule descending places rows with an empty rule after the "area=" rows.
		D_setting[] setting = new D_setting().getFromDb(db,
				"select * from `setting` order by `rule` desc");
		D_favorite[] fArea = new D_favorite().getFromDb(db,
				"select * from `favorite_area` order by `id` desc");
		// Picks the loading background: each empty-rule row sets a default that later empty-rule
		// rows overwrite, while an "area=" row listing the newest favorite area's id wins and
		// stops the loop. For rule "area=3,7" and favorite id 7, substring(5) and split give
		// ["3","7"], which contains "7".
		for (int i = 0; i < setting.length; i++) {
			Log.d("-----", "------------------------"
					+ setting[i].getTitle() + "     "
					+ setting[i].getValue() + "     " + setting[i].getRule());
			if (setting[i].getTitle().equals("loading_background")
					&& setting[i].getValue().length() > 0) {
				if (setting[i].getRule().length() == 0) {
					logoUrl = setting[i].getValue();
				}
				// fArea is sorted by id descending, so fArea[0] is the favorite area with the
				// highest id; with no favorite area, area rules are never tried.
				if (setting[i].getRule().startsWith("area=") && fArea != null
						&& fArea.length >= 1) {
					if (ArrayUtils.contains(setting[i].getRule()
							.substring(5).split(","), fArea[0].getId() + "")) {
						logoUrl = setting[i].getValue();
						break;
					}
				}
			}
		}
		db.endTransaction();
		db.close();

		// Only values starting with "data/" are shown; with no matching setting logoUrl stays
		// empty and no logo view is added.
		if (logoUrl.startsWith("data/")) {
			imgLogo = new ImageView(this);
			imgLogo.setAdjustViewBounds(true);
			imgLogo.setScaleType(ScaleType.FIT_XY);
			imageLoader.displayImage(imageUrl + logoUrl, imgLogo, options);
			logoLayout.addView(imgLogo, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		logoLayout.setVisibility(RelativeLayout.VISIBLE);

		// 旧バージョンの場合
		if (sp.getInt("app_version", 0) <= getResources().getInteger(R.integer.oldVersion)) {
			DataClearTask task = new DataClearTask(this, new DataClearCallback() {
				@Override
				public void onSuccess(String result) {
					checkVersion();
				}
			});
			task.execute();
		} else {
			checkVersion();
		}
	}

	/**
	 * Reports this install's version to the server and acts on a one-word reply: OK starts the
	 * data check, NG sends the user to the store, ERR or a network or HTTP failure goes straight
	 * to endOfCheck.
	 */
	private void checkVersion() {
		//アプリのバーション取得
		PackageManager packageManager = getPackageManager();
		String localCode = "";
		int app_version = 0;
		try {
			// If the package lookup fails, version 0 and an empty name are sent and nothing is
			// stored.
			app_version = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
			localCode = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
			sp.edit().putInt("app_version", app_version).commit();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		String uri = getString(R.string.url_check_version);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("db", getString(R.string.app_id));
		params.put("osType", "0");
		// ANDROID_ID identifies the device to the server here and in both uploads of sendEnquete.
		params.put("terminal", Secure.getString(getContentResolver(), Secure.ANDROID_ID));
		params.put("appVersionCode", String.valueOf(app_version));
		params.put("localVersionCode", localCode);
		SimpleHttpTask task = new SimpleHttpTask(this, uri, new SimpleHttpCallback() {
			@Override
			public void onSuccess(byte[] result) {
				// Line breaks are stripped before comparing, so "OK\r\n" matches "OK"; a reply
				// that is none of the three words starts nothing.
				if ("OK".equals(new String(result).replaceAll("\n","").replaceAll("\r",""))) {
					// Keeps the screen on through the download; endOfStartActivity clears the
					// flag.
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					// The activity is both context and GetDataCallback, so the stamp arrives in
					// onSuccess with action "check".
					getDataTask = new GetDataTask(StartActivity.this, StartActivity.this);
					getDataTask.setAction("check");
					getDataTask.execute(
							getResources().getString(R.string.url_checkdata)
									+ "?db="
									+ getResources().getString(R.string.app_id));
				} else if ("NG".equals(new String(result).replaceAll("\n","").replaceAll("\r",""))) {
					new AlertDialog.Builder(StartActivity.this)
					.setMessage(R.string.dialog_message_check_version)
					.setInverseBackgroundForced(true)
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Opens this package's store page and closes the launch screen, so an
							// NG reply never reaches the data check.
							final Intent _Intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
							startActivity(_Intent);
							finish();
						}
					}).show();
				} else if ("ERR".equals(new String(result).replaceAll("\n","").replaceAll("\r",""))) {
					noError = false;
					endOfCheck();
				}
			}
			@Override
			public void onNetworkNoConnected() {
				Log.d("StartActivity", "onNetworkNoConnected");
				noError = false;
				endOfCheck();
			}
			@Override
			public void onFailure(int statusCode) {
				Log.d("StartActivity", "onFailure");
				noError = false;
				endOfCheck();
			}
		});
		task.execute(params);
	}

	/**
	 * Reached after the check, the sync or a failure. If a questionnaire answer was already
	 * uploaded (registeredEnquete, set by OnSuccessCallback), the logo is removed, a short toast
	 * says so and nextAction(true) starts the opening at once; otherwise the questionnaire is
	 * built and faded in.
	 */
	private void endOfCheck() {
		if (sp.getBoolean("registeredEnquete", false)) {
			logoLayout.removeView(imgLogo);
			logoLayout.setVisibility(RelativeLayout.GONE);
			TextView errorView = new TextView(this);
			errorView.setText(getResources().getString(R.string.toast_message_enquete_answered));
			Toast errorToast = new Toast(this);
			errorToast.setView(errorView);
			errorToast.setDuration(Toast.LENGTH_SHORT);
			errorToast.setGravity(Gravity.BOTTOM, 0, 0);
			errorToast.show();
			nextAction(true);
		} else {
			ScrollView eView = (ScrollView) findViewById(R.id.enqueteView);
			AlphaAnimation animation = new AlphaAnimation(0.0f, 255.0f);
			animation.setDuration(500);
			// The questions are built before the view is made visible, so it fades in already
			// filled.
			setEnqueteData();
			eView.setVisibility(RelativeLayout.VISIBLE);
			eView.startAnimation(animation);
		}
	}

	@Override
	protected void onDestroy() {
		// Releasing frees the player's native resources; the reference is cleared so later code
		// finds no released player.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (getDataTask != null) {
			getDataTask = null;
		}
		if (updateCtl != null) {
			updateCtl = null;
		}
		super.onDestroy();
	}

	// アニメーションイベント
	@Override
	public void onAnimationEnd(Animation animation) {
		// Drives the opening: the start half of the logo or a slide chains to its end half and
		// returns, while every other end falls through to pick the next phase. Order is the logo
		// once, then slides one by one, then the video, then leaving.
		if (animation == animVideoEnd) {
			
		} else if (animation == animEnqueteEnd) {
			TextView eView = (TextView) findViewById(R.id.textEnqueteEnd);
			eView.setVisibility(RelativeLayout.GONE);
		} else if (animation == animLogoStart) {
			// Returning here keeps the phase checks below from running while the logo is still
			// fading out.
			imgLogo.startAnimation(animLogoEnd);
			return;
		} else if (animation == animLogoEnd) {
			logoLayout.setVisibility(RelativeLayout.GONE);
		} else if (animation == animSlideStart) {
			imgSlide.startAnimation(animSlideEnd);
			return;
		} else if (animation == animSlideEnd) {
			slideLayout.setVisibility(RelativeLayout.GONE);
		}
		// flagEndLogo is set true as soon as the logo starts, so it plays only once.
		if (!flagEndLogo) {
			logoLayout.setVisibility(RelativeLayout.VISIBLE);
			imgLogo.startAnimation(animLogoStart);
			flagEndLogo = true;
		} else {
			// checkSlide advances slideIndex each time; with three slides this branch runs after
			// each slide's end fade until the fourth call finds none.
			checkSlide();
			if (!flagEndSlide) {
				slideLayout.setVisibility(RelativeLayout.VISIBLE);
				imgSlide.startAnimation(animSlideStart);
			} else if (!flagEndVideo) {
				// Showing the SurfaceView lets its surface be created, and surfaceCreated starts
				// playback; the movie's completion runs animVideoEnd, which ends here with every
				// flag true.
				videoView.setVisibility(RelativeLayout.VISIBLE);
				flagEndVideo = true;
			} else {
				// Nothing is queued, so the launch screen hands over.
				endOfStartActivity();
			}
		}
	}

	/**
	 * Clears keep-screen-on and, 100 ms later, starts MainActivity and finishes so Back does not
	 * return to the launch screen.
	 */
	private void endOfStartActivity() {
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Handler hdl = new Handler();
        hdl.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(StartActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }, 100);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	/**
	 * Runs the sync in three steps keyed by action. "check" returns the server's last-update
	 * stamp; equal to the stored one, nothing is downloaded. "download" returns JSON that
	 * UpdateController turns into file URLs and save paths; with none, the data is registered at
	 * once, otherwise one "image" task per file runs with its index. The stamp is saved only when
	 * registerDb returns true, so a failed registration repeats the download on the next launch.
	 */
	@Override
	public void onSuccess(String action, int index, String result) {
		if (action.equals("check")) {
			// Held until registration succeeds; saving it now would skip the download next time
			// even if this sync fails.
			lastUpdate = result;
			if (sp.getString("lastUpdate", "").equals(result)) {
				noError = true;
				endOfCheck();
			} else {
				getDataTask = new GetDataTask(this, this);
				getDataTask.setAction("download");
				getDataTask.execute(getResources().getString(R.string.url_getdata_json)
								+ "?db="
								+ getResources().getString(R.string.app_id));
			}
		} else if (action.equals("download")) {
			updateCtl = new UpdateController(this);
			updateCtl.parseJson(result);
			if (updateCtl.getDownloadUrl().size() == 0) {
				noError = true;
				if (updateCtl.registerDb()) {
					sp.edit().putString("lastUpdate", lastUpdate).commit();
				}
				endOfCheck();
			} else {
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage(getResources().getString(
						R.string.dialog_message_getdata));
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setMax(updateCtl.getDownloadUrl().size());
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				// Sized to the file count, e.g. five files give five flags and a dialog maximum of
				// 5.
				downloadSuccess = new boolean[updateCtl.getDownloadUrl().size()];
				for (int i = 0; i < updateCtl.getDownloadUrl().size(); i++) {
					// This local task shadows the field; each one carries its index so its result
					// marks the right flag.
					GetDataTask getDataTask = new GetDataTask(this, this);
					getDataTask.setAction("image");
					getDataTask.setIndex(i);
					getDataTask.execute(updateCtl.getDownloadUrl().get(i),
							updateCtl.getSavePath().get(i));
				}
			}
		} else if (action.equals("image")) {
			int progress = 0;
			// Progress is recounted from the flags rather than incremented, so a repeated report
			// for the same index cannot push it past the file count. With five files and reports
			// for 0, 2 and 4, progress is 3.
			downloadSuccess[index] = true;
			for (int i = 0; i < downloadSuccess.length; i++) {
				if (downloadSuccess[i]) {
					progress++;
				}
			}
			if (mProgressDialog != null) {
				mProgressDialog.setProgress(progress);
			}
			// Only the report that completes the set registers the data and moves on.
			if (progress == downloadSuccess.length) {
				noError = true;
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (updateCtl.registerDb()) {
					sp.edit().putString("lastUpdate", lastUpdate).commit();
				}
				endOfCheck();
			}
		}
	}

	@Override
	public void onFailure(int index) {
		noError = false;

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		endOfCheck();
	}

	/**
	 * アンケートのセットアップ
	 */
	private void setEnqueteData() {
		// Areas and questions come sorted by sort, branches by area.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		d_enquete = new D_enquete().getFromDb(db,
				"select * from enquete order by `sort`");
		d_area = new D_area().getFromDb(db,
				"select * from area order by `sort`");
		d_branch = new D_branch().getFromDb(db,
				"select * from branch order by `area`");
		db.endTransaction();
		db.close();

		// With no questions the view is emptied and the dialog's only button closes the app.
		if (d_enquete.length == 0) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			ScrollView eView = (ScrollView) findViewById(R.id.enqueteView);
			eView.removeAllViewsInLayout();
			AlertDialog.Builder dlg = new AlertDialog.Builder(this)
					.setMessage(R.string.dialog_message_geterror)
					.setInverseBackgroundForced(true)
					.setNegativeButton(R.string.dialog_btn_end,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							});
			dlg.show();
		} else {
			LinearLayout mainLayout = (LinearLayout) findViewById(R.id.enqueteMainLayout);

			// Each question inflates its fragment into mainLayout and then renames the new views:
			// label to 10000+i, option widget to 20000+i. findViewById returns the first match, so
			// the rename must happen before the next inflate, or the next question would find this
			// label again. onClick reads answers back through these ids.
			for (int i = 0; i < d_enquete.length; i++) {
				ArrayList<String> options = new ArrayList<String>();
				String[] option;
				// "TABLE_AREA" fills the choices from the area table in sort order, so a choice
				// position equals a d_area index; other questions split their options on tabs,
				// e.g. "Yes\tNo" gives two choices.
				if (d_enquete[i].getOption().equals("TABLE_AREA")) {
					for (int j = 0; j < d_area.length; j++) {
						options.add(d_area[j].getName());
					}
				} else {
					option = d_enquete[i].getOption().split("\t");
					for (int j = 0; j < option.length; j++) {
						options.add(option[j]);
					}
				}
				if (d_enquete[i].getType().equals("select")) {
					getLayoutInflater().inflate(
							R.layout.fragment_enquete_spinner, mainLayout);

					TextView label = (TextView) findViewById(R.id.enquete_label);
					label.setText(d_enquete[i].getTitle());
					label.setId(10000 + i);
					label.setTextColor(Color.WHITE);
					label.setPadding((int) (5 * dispMetrics.density),
							(int) (5 * dispMetrics.density),
							(int) (5 * dispMetrics.density),
							(int) (5 * dispMetrics.density));
					OriginalUtil
							.setBackground(
									label,
									getResources()
											.getDrawable(
													R.drawable.background_btn_enquete_send));

					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							this, android.R.layout.simple_spinner_item, options);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					Spinner optionSpinner = (Spinner) findViewById(R.id.enquete_option);
					optionSpinner.setAdapter(adapter);
					optionSpinner.setId(20000 + i);
					// The area question also gets a branch heading, a note and the container that
					// holds the branch checkboxes.
					if (d_enquete[i].getOption().equals("TABLE_AREA")) {
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
						params.bottomMargin = (int) (5 * dispMetrics.density);
						TextView tmpTextView = new TextView(this);
						tmpTextView.setText(getResources().getString(
								R.string.enquete_branch));
						tmpTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
						tmpTextView.setTextColor(Color.WHITE);
						tmpTextView
								.setPadding(
										(int) (5 * dispMetrics.density),
										(int) (5 * dispMetrics.density),
										(int) (5 * dispMetrics.density),
										(int) (5 * dispMetrics.density));
						OriginalUtil
								.setBackground(
										tmpTextView,
										getResources()
												.getDrawable(
														R.drawable.background_btn_enquete_send));
						mainLayout.addView(tmpTextView, params);
						tmpTextView = new TextView(this);
						tmpTextView
								.setText(getResources().getString(
										R.string.enquete_notes));
						tmpTextView.setTextColor(Color.LTGRAY);
						tmpTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
						mainLayout.addView(tmpTextView, params);
						branchSelectBlockLayout = new LinearLayout(this);
						branchSelectBlockLayout.setOrientation(LinearLayout.VERTICAL);
						LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
						params2.bottomMargin = (int) (30 * dispMetrics.density);
						mainLayout.addView(branchSelectBlockLayout, params2);

						// Each area choice rebuilds the branch rows: every branch of the chosen
						// area gets a checkbox image that starts checked, and branches of other
						// areas stay unchecked and are not shown.
						optionSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
								branchSelectBlockLayout.removeAllViewsInLayout();

								RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
								params2.leftMargin = 20;
								params2.rightMargin = 10;
								params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
								params2.addRule(RelativeLayout.CENTER_VERTICAL);
								RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
								params3.rightMargin = 10;
								params3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
								params3.addRule(RelativeLayout.CENTER_VERTICAL);

								// New arrays on every selection, so branch choices made under a
								// previous area are dropped.
								btnSelectBranch = new ImageView[d_branch.length];
								branchSelected = new boolean[d_branch.length];
								for (int i = 0; i < d_branch.length; i++) {
									branchSelected[i] = false;
									// A branch's area is compared with the area's id, using
									// position only to look up d_area.
									if (d_branch[i].getArea() == d_area[position].getId()) {
										btnSelectBranch[i] = new ImageView(getApplicationContext());
										btnSelectBranch[i].setImageResource(android.R.drawable.checkbox_on_background);
										// The view id is the branch's index in d_branch, which the
										// click handler uses to find its flag.
										btnSelectBranch[i].setId(i);

										RelativeLayout relativeLayout = new RelativeLayout(getApplicationContext());
										relativeLayout.addView(btnSelectBranch[i], params2);

										TextView text = new TextView(getApplicationContext());
										text.setPadding(0, 0, (int)(30 * dispMetrics.density), 0);
										text.setText(getResources().getString(R.string.etc_dot) + d_branch[i].getName());
										text.setTextColor(Color.argb(255, 32, 32, 32));
										text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
										relativeLayout.addView(text);

										branchSelectBlockLayout.addView(relativeLayout);

										branchSelected[i] = true;
										btnSelectBranch[i].setOnClickListener(new View.OnClickListener(){
											@Override
											public void onClick(View view) {
												Log.d("========", "====================" + view.getId());
												int index = -1;
												for (int i = 0; i < d_branch.length; i++) {
													if (view == btnSelectBranch[i] || view.getId() == i) {
														index = i;
														break;
													}
												}
												if (index != -1) {
													// Flips the flag and swaps the image between the
													// checked and unchecked boxes to match.
													branchSelected[index] = !branchSelected[index];
													btnSelectBranch[index].setImageResource(branchSelected[index]
															? android.R.drawable.checkbox_on_background
															: android.R.drawable.checkbox_off_background);
												}
											}
										});
									}
								}
							}
							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});

						optionSpinner.setSelection(0);
					}
				} else if (d_enquete[i].getType().equals("radio")) {
					getLayoutInflater().inflate(R.layout.fragment_enquete_radio,
							mainLayout);

					TextView label = (TextView) findViewById(R.id.enquete_label);
					label.setText(d_enquete[i].getTitle());
					label.setId(10000 + i);
					label.setTextColor(Color.WHITE);
					label.setPadding((int) (5 * dispMetrics.density),
							(int) (5 * dispMetrics.density),
							(int) (5 * dispMetrics.density),
							(int) (5 * dispMetrics.density));
					OriginalUtil
							.setBackground(
									label,
									getResources()
											.getDrawable(
													R.drawable.background_btn_enquete_send));

					RadioGroup optionGroup = (RadioGroup) findViewById(R.id.enquete_option);
					// Radio ids restart at 30000 in each group, so in onClick the checked id minus
					// 30000 is option index j; the first option starts checked, so a radio
					// question is never unanswered.
					for (int j = 0; j < options.size(); j++) {
						RadioButton radio;
						radio = new RadioButton(this);
						radio.setText(options.get(j));
						radio.setId(30000 + j);
						if (j == 0) {
							radio.setChecked(true);
						}
						optionGroup.addView(radio);
					}
					optionGroup.setId(20000 + i);
				}
			}

			// Only wired when there are questions; onClick acts on this button alone.
			btnAnswer = (Button) findViewById(R.id.btnAnswer);
			btnAnswer.setOnClickListener(this);
		}
	}

	/**
	 * アンケートの送信ボタン押下時
	 */
	@Override
	public void onClick(View view) {
		// Every other view is ignored.
		if (view == btnAnswer) {
			boolean isComplete = true;
			String areaName = "";
			int areaId = 0, selectedIndex, areaSort = 0;
			boolean setFavoriteArea = false;
			// Reads each answer back by id: a spinner gives its position, a radio group its
			// checked id minus 30000; any other type keeps -1 and is marked missing.
			for (int i = 0; i < d_enquete.length; i++) {
				selectedIndex = -1;
				if (d_enquete[i].getType().equals("select")) {
					selectedIndex = ((Spinner) findViewById(i + 20000)).getSelectedItemPosition();
				} else if (d_enquete[i].getType().equals("radio")) {
					selectedIndex = ((RadioGroup) findViewById(i + 20000)).getCheckedRadioButtonId() - 30000;
				}
				if (d_enquete[i].getOption().equals("TABLE_AREA")) {
					// If the second area (index 1) has id 12, areaId and selectedAreaId become 12,
					// with its name and sort kept for the favorite row.
					areaId = selectedAreaId = d_area[selectedIndex].getId();
					areaName = d_area[selectedIndex].getName();
					areaSort = d_area[selectedIndex].getSort();
					// the area question stores the area id instead of the list position
					selectedIndex = selectedAreaId;
					boolean branchChecked = false;
					// Unless at least one branch box is checked, the area answer counts as
					// missing.
					for (int j = 0; j < branchSelected.length; j++) {
						if (branchSelected[j]) {
							branchChecked = true;
							break;
						}
					}
					if (!branchChecked) {
						selectedIndex = -1;
					}
					setFavoriteArea = true;
				}
				TextView label = (TextView) findViewById(i + 10000);
				// A red label marks an unanswered question; white clears a red mark left by an
				// earlier attempt.
				if (selectedIndex == -1) {
					label.setTextColor(Color.RED);
					isComplete = false;
				} else {
					label.setTextColor(Color.WHITE);
					d_enquete[i].setSelected(selectedIndex);
				}
			}

			if (isComplete) {
				// アンケートの結果更新
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				// Compiled once and rebound for each question.
				SQLiteStatement stmt = db.compileStatement("update enquete set `selected`=? where `id`=?");
				for (int i = 0; i < d_enquete.length; i++) {
					stmt.bindLong(1, d_enquete[i].getSelected());
					stmt.bindLong(2, d_enquete[i].getId());
					OriginalUtil.executeUpdate(stmt);
				}

				if (setFavoriteArea) {
					// favorite_area is replaced by the single chosen area, with notify 1 and the
					// area's sort; names go through escapeSql because the statement is built by
					// concatenation.
					db.execSQL("delete from `favorite_area`");
					db.execSQL("insert into `favorite_area` values("
							+ areaId
							+ ",'"
							+ StringEscapeUtils.escapeSql(areaName)
							+ "','',1," + areaSort + ")");

					// favorite_branch is replaced by the checked branches, in d_branch order with
					// sort 0, 1, 2 and so on.
					db.execSQL("delete from `favorite_branch`");

					int branchSort = 0;
					for (int i = 0; i < d_branch.length; i++) {
						if (branchSelected[i]) {
							db.execSQL("insert into `favorite_branch` values ("
									+ d_branch[i].getId()
									+ ",'"
									+ StringEscapeUtils.escapeSql(d_branch[i]
											.getName())
									+ "','"
									+ StringEscapeUtils.escapeSql(d_branch[i]
											.getOuterUrl()) + "',1," + branchSort
									+ ")");
							branchSort++;
						}
					}
				}

				// Marking success makes the answer updates and favorite replacements commit
				// together; without it endTransaction would roll them all back.
				db.setTransactionSuccessful();
				db.endTransaction();
				stmt.close();
				db.close();

				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				sp.edit().putString("registeredFavoriteAreaTime",
						format.format(new Date())).commit();

				ScrollView eView = (ScrollView) findViewById(R.id.enqueteView);
				eView.setVisibility(RelativeLayout.GONE);
				TextView tView = (TextView) findViewById(R.id.textEnqueteEnd);
				tView.setVisibility(TextView.VISIBLE);
				animEnqueteEnd = new AlphaAnimation(255.0f, 0.0f);
				animEnqueteEnd.setDuration(1000);
				animEnqueteEnd.setAnimationListener(this);

				// Both uploads run in the background; their callbacks only set preference flags.
				sendEnquete();

				logoLayout.removeView(imgLogo);
				logoLayout.setVisibility(RelativeLayout.GONE);
				
				// restart false only prepares the opening; it starts when animEnqueteEnd finishes
				// and onAnimationEnd falls through to the phase checks.
				nextAction(false);
				
				tView.startAnimation(animEnqueteEnd);
			} else {
				// Shown when any question is unanswered; the red labels show which.
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.toast_enquete, null);
				Toast mToast = new Toast(this);
				mToast.setView(layout);
				mToast.show();
			}
		}
	}
	
	/**
	 * Chooses and prepares the opening for the newest favorite area. restart true (from
	 * endOfCheck) starts the first phase at once; false (from onClick) leaves that to the
	 * questionnaire's fade-out.
	 */
	private void nextAction(boolean restart) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		D_favorite[] fArea = new D_favorite().getFromDb(db,
				"select * from `favorite_area` order by `id` desc");
		D_opening[] opening = new D_opening().getFromDb(db,
				"select * from opening order by `rule` desc");
		//アンケートがあるかどうか
		d_enquete = new D_enquete().getFromDb(db,
				"select * from enquete order by `sort`");
		db.endTransaction();
		db.close();
		boolean enqueteAreaCheck = false;
		for (int i = 0; i < d_enquete.length; i++) {
			if (d_enquete[i].getOption().equals("TABLE_AREA")) {
				enqueteAreaCheck = true;
				break;
			}
		}
		Log.d("===", "============ " + fArea.length + " " + opening.length);
		//アンケートでエリア情報が必要か？
		if (enqueteAreaCheck) {
			// An area-based questionnaire with no stored favorite area is shown again instead of
			// the opening.
			if (fArea.length == 0) {
				ScrollView eView = (ScrollView) findViewById(R.id.enqueteView);
				AlphaAnimation animation = new AlphaAnimation(0.0f, 255.0f);
				animation.setDuration(500);
				setEnqueteData();
				eView.setVisibility(RelativeLayout.VISIBLE);
				eView.startAnimation(animation);
				return;
			}
		}
		// Same rule choice as the loading background: with rules sorted descending, a matching
		// "area=" row wins and stops, otherwise the last empty-rule row is used; with no match
		// d_opening stays null and only the exit phase runs.
		for (int i = 0; i < opening.length; i++) {
			if (opening[i].getRule().length() == 0) {
				d_opening = opening[i];
			} else if (opening[i].getRule().startsWith("area=")) {
				if (fArea.length >= 1 && ArrayUtils.contains(opening[i].getRule()
						.substring(5).split(","), fArea[0].getId() + "")) {
					d_opening = opening[i];
					break;
				}
			}
		}
		if (d_opening != null) {
			if (d_opening.getLogo().length() > 0) {
				imgLogo = new ImageView(this);
				imgLogo.setAdjustViewBounds(true);
				imgLogo.setScaleType(ScaleType.FIT_XY);
				imageLoader.displayImage(imageUrl + d_opening.getLogo(), imgLogo, options);
				logoLayout.addView(imgLogo, new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				// Queues the logo phase.
				flagEndLogo = false;
			}
			if (d_opening.getImages().length() > 0) {
				// Split on commas, e.g. "a.jpg,b.jpg" gives two slides starting at index 0.
				slideImage = d_opening.getImages().split("[,]");
				slideIndex = 0;
			}
			if (d_opening.getMovie().length() > 0) {
				File tmpFile = new File(getCacheDir(), d_opening.getMovie());
				// The movie plays only if it is already in the cache directory; otherwise the
				// video phase stays done.
				if (tmpFile.exists()) {
					mediaPlayer = new MediaPlayer();
					videoView = (SurfaceView) findViewById(R.id.videoView);
					videoView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
					videoView.getHolder().setKeepScreenOn(true);
					videoView.getHolder().addCallback(this);

					animVideoEnd = AnimationUtils.loadAnimation(this, R.anim.logo_end);
					animVideoEnd.setAnimationListener(this);
					flagEndVideo = false;
				}
			}
		}
		// Same phase choice as the end of onAnimationEnd, used when nothing is fading out to
		// trigger it.
		if (restart) {
			if (!flagEndLogo) {
				logoLayout.setVisibility(RelativeLayout.VISIBLE);
				imgLogo.startAnimation(animLogoStart);
				flagEndLogo = true;
			} else {
				checkSlide();
				if (!flagEndSlide) {
					slideLayout.setVisibility(RelativeLayout.VISIBLE);
					imgSlide.startAnimation(animSlideStart);
				} else if (!flagEndVideo) {
					videoView.setVisibility(RelativeLayout.VISIBLE);
					flagEndVideo = true;
				} else {
					endOfStartActivity();
				}
			}
		}
	}
	
	/**
	 * Queues the slide at slideIndex if one exists and is non-empty, and always advances the
	 * index. An empty entry or the end of the array marks slides done, so for "a.jpg,,b.jpg" only
	 * a.jpg is shown.
	 */
	private void checkSlide() {
		if (slideImage != null) {
			if (slideImage.length > slideIndex) {
				if (slideImage[slideIndex].length() > 0) {
					imgSlide = new ImageView(this);
					imgSlide.setAdjustViewBounds(true);
					imgSlide.setScaleType(ScaleType.FIT_XY);
					imageLoader.displayImage(imageUrl + slideImage[slideIndex], imgSlide, options);
					// Drops the previous slide's view before adding the new one.
					slideLayout.removeAllViews();
					slideLayout.addView(imgSlide, new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT));

					flagEndSlide = false;
				} else {
					flagEndSlide = true;
				}
			} else {
				flagEndSlide = true;
			}
		} else {
			flagEndSlide = true;
		}
		slideIndex++;
	}

	/**
	 * アンケート送信処理
	 */
	private void sendEnquete() {
		// Rereads answers and all four favorite lists sorted by sort, so the upload matches what
		// onClick just committed.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		d_enquete = new D_enquete().getFromDb(db,
				"select * from enquete order by `sort`");
		D_favorite[] fArea = new D_favorite().getFromDb(db,
				"select * from `favorite_area` order by `sort`");
		D_favorite[] fBranch = new D_favorite().getFromDb(db,
				"select * from `favorite_branch` order by `sort`");
		D_favorite[] fMachine = new D_favorite().getFromDb(db,
				"select * from `favorite_machine` order by `sort`");
		D_favorite[] fUnit = new D_favorite().getFromDb(db,
				"select * from `favorite_unit` order by `sort`");
		db.endTransaction();
		db.close();

		// --アンケートセット
		String uri = getString(R.string.url_send_enquete);
		HashMap<String, String> params = new HashMap<String, String>();
		SimpleHttpCallback uCallback = new OnSuccessCallback();
		params.put("db", getString(R.string.app_id));
		params.put("id", Secure.getString(getContentResolver(),
				Secure.ANDROID_ID));
		// Each answer is sent under its question id, e.g. question 3 with selected 12 adds "3"
		// mapped to "12".
		for (int i = 0; i < d_enquete.length; i++) {
			params.put(d_enquete[i].getId() + "", d_enquete[i].getSelected()
					+ "");
		}
		SimpleHttpTask throwTask = new SimpleHttpTask(this, uri, uCallback);
		throwTask.execute(params);

		// --各種お気に入りセット
		uri = getString(R.string.url_send_favorite);
		params = new HashMap<String, String>();
		uCallback = new SimpleHttpCallback() {
			@Override
			public void onSuccess(byte[] result) {
				// Success sets the registeredFavorite flag, so MainActivity does not send them again.
				sp.edit().putBoolean("registeredFavorite", true).commit();
			}
			@Override
			public void onNetworkNoConnected() {
			}
			@Override
			public void onFailure(int statusCode) {
			}
		};
		params.put("db", getString(R.string.app_id));
		params.put("id", Secure.getString(getContentResolver(),
				Secure.ANDROID_ID));

		// Each list joins ids with commas and collects ids with notify 1 separately: areas 4 and 9
		// with notify only on 9 give area "4,9" and push_area "9". Empty lists send empty strings.
		String favoriteIds = "";
		String pushIds = "";
		for (int i = 0; i < fArea.length; i++) {
			favoriteIds += (favoriteIds.length() == 0 ? "" : ",")
					+ fArea[i].getId();
			if (fArea[i].getNotify() == 1) {
				pushIds += (pushIds.length() == 0 ? "" : ",")
						+ fArea[i].getId();
			}
		}
		params.put("area", favoriteIds);
		params.put("push_area", pushIds);

		favoriteIds = "";
		pushIds = "";
		for (int i = 0; i < fBranch.length; i++) {
			favoriteIds += (favoriteIds.length() == 0 ? "" : ",")
					+ fBranch[i].getId();
			if (fBranch[i].getNotify() == 1) {
				pushIds += (pushIds.length() == 0 ? "" : ",")
						+ fBranch[i].getId();
			}
		}
		params.put("branch", favoriteIds);
		params.put("push_branch", pushIds);

		favoriteIds = "";
		pushIds = "";
		for (int i = 0; i < fMachine.length; i++) {
			favoriteIds += (favoriteIds.length() == 0 ? "" : ",")
					+ fMachine[i].getId();
			if (fMachine[i].getNotify() == 1) {
				pushIds += (pushIds.length() == 0 ? "" : ",")
						+ fMachine[i].getId();
			}
		}
		params.put("machine", favoriteIds);
		params.put("push_machine", pushIds);

		favoriteIds = "";
		pushIds = "";
		for (int i = 0; i < fUnit.length; i++) {
			favoriteIds += (favoriteIds.length() == 0 ? "" : ",")
					+ fUnit[i].getId();
			if (fUnit[i].getNotify() == 1) {
				pushIds += (pushIds.length() == 0 ? "" : ",") + fUnit[i].getId();
			}
		}
		params.put("unit", favoriteIds);
		params.put("push_unit", pushIds);
		throwTask = new SimpleHttpTask(this, uri, uCallback);
		throwTask.execute(params);
	}

	/**
	 * Marks the questionnaire as uploaded; endOfCheck reads the flag on later launches to skip the
	 * questions. Network and HTTP failures leave it unset, so the questionnaire returns next time.
	 */
	private class OnSuccessCallback implements SimpleHttpCallback{
		@Override
		public void onSuccess(byte[] result) {
			sp.edit().putBoolean("registeredEnquete", true).commit();
		}
		@Override
		public void onNetworkNoConnected() {
		}
		@Override
		public void onFailure(int statusCode) {
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("StartActivity", "surfaceCreated");
		try {
			FileInputStream fis = new FileInputStream(new File(getCacheDir(), d_opening
					.getMovie()).getAbsolutePath());
			mediaPlayer.reset();
			mediaPlayer.setDataSource(fis.getFD());
			fis.close();
			mediaPlayer.setDisplay(videoView.getHolder());
			mediaPlayer.prepare();
			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mediaPlayer.start();
				}
			});
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// The fade-out reaches onAnimationEnd with every flag already true, which
					// leaves the launch screen.
					videoView.startAnimation(animVideoEnd);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// A movie that cannot be played ends like a finished one, so the sequence goes on.
			videoView.startAnimation(animVideoEnd);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}
}
