/*
 * Shows either a web page in a WebView or a plain title-and-HTML text view, chosen by the "url"
 * extra of the launching intent, under a footer of close, back and forward buttons coloured from
 * settings stored in the database. onCreate marks a normal start, and onResume builds the screen
 * once through createView, which calls openUrl when a URL is given. onStop records the stop time,
 * and onRestart compares it so that a long stop makes the next onResume close the screen instead.
 * openUrl configures the WebView, sends each link by scheme to another app, a PDF download task or
 * the WebView itself, and exposes this activity to page scripts as "appweb". Each bridge method at
 * the end acts only while pageUrl, updated at every page start, passes OriginalUtil.isOwnPage, and
 * checkHistory dims or restores the back and forward buttons as the history changes.
 */
package jp.quavono.shushikanri;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URISyntaxException;
import java.security.Security;

import jp.quavono.R;
import jp.quavono.WebActivity;
import jp.quavono.db.DBHelper;
import jp.quavono.db.D_setting;
import jp.quavono.util.OriginalUtil;
import jp.quavono.util.PdfDownloadCallback;
import jp.quavono.util.PdfDownloadTask;
import jp.quavono.util.Values;

/**
 * Webブラウザ画面.
 */


public class NewsActivity extends Activity implements View.OnClickListener {

	/**
	 * Last intent built by the bridge methods start, open and next; openUrl resets it to an empty
	 * Intent, while createView reads the launch intent through its own local variable.
	 */
	private Intent intent = null;

	/**
	 * Null until openUrl creates it, and it stays null when the screen shows plain text; onResume
	 * reads null as "view not built yet".
	 */
	private WebView webView = null;
	/**
	 * Written on the UI thread in openUrl and onPageStarted but read by the bridge methods, which
	 * WebView calls on a different thread, so volatile makes each check see the latest page.
	 */
	private volatile String pageUrl = "";	//表示中のページ（ブリッジの判定用）

	/**
	 * Footer buttons are TextViews drawn as rounded pills; the favourite button is always hidden.
	 */
	private TextView btnBackward = null;
	private TextView btnForward = null;
	private TextView btnClose = null;
	private TextView btnFavorite = null;

	/**
	 * Spinner made afresh in onPageStarted together with each dialog and hidden again in
	 * onPageFinished.
	 */
	private ProgressBar pBar = null;

	private Vibrator vib = null;

	/**
	 * Loading dialog; when it is null or no longer showing, the next page start may show a new
	 * one.
	 */
	private ProgressDialog pDialog = null;

	/**
	 * Holds "stopTime", written in onStop and read in onRestart, and "cacheDir", used to build the
	 * path of a downloaded PDF.
	 */
	private SharedPreferences sp = null;
	/**
	 * True after onCreate; onRestart sets it false after a long stop, and onResume then closes the
	 * screen instead of showing it.
	 */
	private boolean normalResume = false;

	/**
	 * Filled in createView; its density scales the 1-unit stroke and 30-unit corner radius of
	 * every button background.
	 */
	private DisplayMetrics dispMetrics = null;
	/**
	 * Hex colour strings passed to Color.parseColor; createView replaces each one with its setting
	 * when that setting is non-empty. Background 1 paints the footer, background 2 fills and
	 * strokes the buttons, and text 2 colours the button labels and icons.
	 */
	private String  shushiBackgroundColor1 = "#333399";
	private String  shushiTextColor1 = "#ffffff";
	private String  shushiBackgroundColor2 = "#ff0066";
	private String  shushiTextColor2 = "#ffffff";



    /*************************************************************************
     * 画面を初期化
     *
     * 1.サービスからバイブレータを取得
     * 2.共有設定を取得
     ************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, which only runs later in createView during the first
		// onResume.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		vib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Lets the first onResume build the view; only onRestart can turn it off.
		normalResume = true;
	}


    /*************************************************************************
     * 画面表示する
     ************************************************************************/

	@Override
	protected void onResume() {
		super.onResume();

		if(normalResume) {
			if(webView == null) createView();	//WebViewは最初の表示時にだけ作る
		} else {
			// The content is hidden before finish so the old page does not show while the activity
			// closes.
			ViewGroup mContentView = (ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content);
			mContentView.setVisibility(View.GONE);
			finish();
		}
	}


    /*************************************************************************
     * 停止時刻を保存する
     ************************************************************************/

	@Override
	protected void onStop() {
		// commit writes synchronously, so the time is stored before the activity stops and
		// onRestart can read it back.
		sp.edit().putLong("stopTime", System.currentTimeMillis()).commit();
		super.onStop();
	}


    /*************************************************************************
     * 停止時間が長い場合は画面を閉じるようにする
     ************************************************************************/

	@Override
	protected void onRestart() {
		// The limit is in seconds and the clock in milliseconds, hence the factor of 1000. With a
		// 300-second limit, a restart 301 s after the stop gives 301000 > 300000, so normalResume
		// turns false. A missing key defaults to the current time, giving 0 elapsed.
		if(System.currentTimeMillis() - sp.getLong("stopTime", System.currentTimeMillis()) > Values.stopTimeForRestart * 1000) normalResume = false;
		super.onRestart();
	}


    /*************************************************************************
     * ウィンドウを表示
     ************************************************************************/

    private void createView()
	{
		// The database is opened only to read the four colour settings into fields, and it is
		// closed again before any view is built.
		DBHelper mDbHelper = new DBHelper(this);
		//データーベースを開く
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		//トランザクションを開始
		db.beginTransaction();
		//設定情報を参照
		D_setting ds = new D_setting(db);
		// Each setting is read twice, once to test and once to use. An empty value keeps the
		// current default, so an empty first background stays "#333399". Any non-empty value must
		// be a colour string that Color.parseColor accepts, or the later calls throw
		// IllegalArgumentException.
		shushiBackgroundColor1 = (ds.getValue("color/balance_table_background_first").length()>0)
								?  ds.getValue("color/balance_table_background_first") :shushiBackgroundColor1;//深い藍色
		shushiBackgroundColor2 = (ds.getValue("color/balance_table_background_second").length()>0)
								?  ds.getValue("color/balance_table_background_second") :shushiBackgroundColor2;//ローズ色
		shushiTextColor1 =  (ds.getValue("color/balance_table_text_first").length()>0)
								? ds.getValue("color/balance_table_text_first") :shushiTextColor1;//白色
		shushiTextColor2=  (ds.getValue("color/balance_table_text_second").length()>0)
								? ds.getValue("color/balance_table_text_second") :shushiTextColor2;//白色

		// endTransaction runs without setTransactionSuccessful, so nothing is committed; only
		// reads happened inside the transaction.
		db.endTransaction();
		db.close();

		setContentView(R.layout.activity_web);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    	OriginalUtil.overrideGetSize(wm.getDefaultDisplay(), new Point());
		// Density converts the fixed sizes to pixels: at density 2.0 the stroke is 2 px and the
		// corner radius 60 px.
		dispMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dispMetrics);

		// This local hides the field of the same name, so the bridge's intent field is untouched
		// here.
		final Intent intent = getIntent();

		// May be null; only the text branch reads it, and that branch calls title.length() on it,
		// so it must be non-null there.
		final String title = intent.getStringExtra("title");

		//×ボタンのクリックイベント
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.webFooterLayout);
		rl.setBackgroundColor(Color.parseColor(shushiBackgroundColor1));

        btnClose=(TextView)findViewById(R.id.web_btn_close);
        btnClose.setTextColor(Color.parseColor(shushiTextColor2));
		// Close button: a pill filled and stroked in background colour 2 with text in text colour
		// 2.
		GradientDrawable ndr5 = new GradientDrawable();	// Create a new GradientDrawable
		ndr5.setStroke((int)(1 * dispMetrics.density), Color.parseColor(shushiBackgroundColor2)); 			// Set border width&color
		ndr5.setCornerRadius(30 * dispMetrics.density); 							// Set corner radius
		ndr5.setColor(Color.parseColor(shushiBackgroundColor2)); 								// Set background color

		OriginalUtil.setBackground(btnClose, ndr5);
		btnClose.setOnClickListener(this);

		//戻るボタンのクリックイベント
		btnBackward=(TextView)findViewById(R.id.web_btn_backward);
		btnBackward.setTextColor(Color.parseColor(shushiTextColor2));

		// The icon is tinted with SRC_ATOP so its shape keeps its alpha but takes the text colour;
		// it sits to the left of the label.
		Drawable btnBackwardDrawable = getResources().getDrawable(R.drawable.ic_browser_backward);
		btnBackwardDrawable.setColorFilter(Color.parseColor(shushiTextColor2), PorterDuff.Mode.SRC_ATOP);
		this.btnBackward.setCompoundDrawablesWithIntrinsicBounds(btnBackwardDrawable, null, null, null);

		GradientDrawable ndr1 = new GradientDrawable();	// Create a new GradientDrawable
		ndr1.setStroke((int)(1 * dispMetrics.density), Color.parseColor(shushiBackgroundColor2)); 			// Set border width&color
		ndr1.setCornerRadius(30 * dispMetrics.density); 							// Set corner radius
		ndr1.setColor(Color.parseColor(shushiBackgroundColor2)); 								// Set background color
		OriginalUtil.setBackground(btnBackward, ndr1);
		if(btnBackward!=null) btnBackward.setOnClickListener(this);

		//進むボタンのクリックイベント
		btnForward=(TextView)findViewById(R.id.web_btn_forward);
		btnForward.setTextColor(Color.parseColor(shushiTextColor2));

		// Same tinting as the back icon, but placed on the right of the label.
		Drawable btnForwardDrawable = getResources().getDrawable(R.drawable.ic_browser_forward);
		btnForwardDrawable.setColorFilter(Color.parseColor(shushiTextColor2), PorterDuff.Mode.SRC_ATOP);
		this.btnForward.setCompoundDrawablesWithIntrinsicBounds(null, null, btnForwardDrawable, null);

		GradientDrawable ndr2 = new GradientDrawable();	// Create a new GradientDrawable
		ndr2.setStroke((int)(1 * dispMetrics.density), Color.parseColor(shushiBackgroundColor2)); 			// Set border width&color
		ndr2.setCornerRadius(30 * dispMetrics.density); 							// Set corner radius
		ndr2.setColor(Color.parseColor(shushiBackgroundColor2)); 								// Set background color
		OriginalUtil.setBackground(btnForward, ndr2);
		if(btnForward!=null) btnForward.setOnClickListener(this);

		//お気に入りボタンのクリックイベント
		btnFavorite=(TextView)findViewById(R.id.web_btn_favorite_add);
		// Hidden on this screen whatever the content.
		btnFavorite.setVisibility(View.GONE);

		final String url = intent.getStringExtra("url");
		final String content = intent.getStringExtra("content");

		// A non-empty URL selects web mode with back and forward visible; otherwise the screen
		// shows text and both are hidden, so onClick never reaches the null webView through them.
		if(url!=null&&url.length()>0) {
			btnBackward.setVisibility(View.VISIBLE);
			btnForward.setVisibility(View.VISIBLE);
			openUrl(url);
		} else {
			btnBackward.setVisibility(View.GONE);
			btnForward.setVisibility(View.GONE);
			// Builds a scrollable vertical column inside mainLayout for the title and content.
			LinearLayout mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
			ScrollView scrollView = new ScrollView(this);
			mainLayout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			scrollView.addView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Shared by both text views; the 10-unit bottom margin becomes 30 px at density 3.
			params.bottomMargin = (int) (dispMetrics.density * 10);

			if(title.length() > 0) {
				TextView txtTitle = new TextView(this);
				txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
	    		txtTitle.setText(title);
	    		linearLayout.addView(txtTitle, params);
			}

			// Html.fromHtml turns basic HTML tags in the content into styled text for the
			// TextView.
			if(content != null && content.length() > 0) {
				TextView txtContent = new TextView(this);
				txtContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
	    		txtContent.setText(Html.fromHtml(content));
	    		linearLayout.addView(txtContent, params);
			}
		}
	}

	@Override
	protected void onDestroy() {
		if(webView != null) {
			// The destroy is delayed by the zoom-controls timeout because openUrl enables built-in
			// zoom controls; below KITKAT the WebView is not destroyed here at all.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						webView.setVisibility(View.GONE);
						webView.destroy();
					}
				}, ViewConfiguration.getZoomControlsTimeout());
			}
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key walks back through WebView history first and closes the screen only when
		// there is none; returning true stops the default handling from also finishing the
		// activity.
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// A 50 ms buzz confirms the key press, as the bridge methods also do.
				vib.vibrate(50);
				if(webView != null && webView.canGoBack()) {
					webView.goBack();
				} else {
					//終了画面の設定
					RelativeLayout rLayout = (RelativeLayout)findViewById(R.id.webClosingLayout);
					rLayout.setVisibility(View.VISIBLE);
					rLayout.setOnClickListener(this);
					finish();
				}
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onClick(View v) {

		// The three checks are separate ifs, so a click matches at most one button by identity.
		if(v == btnClose){
			RelativeLayout rLayout = (RelativeLayout)findViewById(R.id.webClosingLayout);
			rLayout.setVisibility(View.VISIBLE);
			rLayout.setOnClickListener(this);
			finish();
		}
		if(btnBackward != null && v == btnBackward){
			// canGoBack and canGoForward guard the calls, so a tap with no history does nothing.
			if(webView.canGoBack()) webView.goBack();
		}
		if(btnForward != null && v == btnForward){
			if(webView.canGoForward()) webView.goForward();
		}
	}

    /*************************************************************************
     * WebViewを表示
     ************************************************************************/

	@SuppressWarnings("deprecation")
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void openUrl(String url) {
		//レイアウトを準備しておく
		LinearLayout mainLayout = (LinearLayout)findViewById(R.id.mainLayout);

		Security.setProperty("sun.net.inetaddr.ttl", "60");
		//WebViewの初期化
		webView = new WebView(this);
		// JavaScript must be on for the "appweb" bridge; wide viewport with overview mode fits the
		// page to the screen width, and zoom is user-controlled.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// Exposes this activity's @JavascriptInterface methods to page scripts as window.appweb;
		// each of them first checks pageUrl.
		webView.addJavascriptInterface(this, "appweb");
		webView.setVerticalScrollbarOverlay(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getDrawingCache();

		if(url.startsWith("http://app-platform.example/") || url.startsWith("https://app-platform.example/") || url.startsWith("http://cms.example/") || url.startsWith("https://cms.example/")) {
			url += url.indexOf("?") == -1 ? "?" : "";
			url += "&terminal=" + Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// Set before loadUrl so bridge calls from the first page are checked against this URL.
		pageUrl = url;
		webView.loadUrl(url);

		mainLayout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// A URL containing "defaultopen=browser" in any case gets no clients, so the WebView's
		// default handling applies to its links and the buttons are never refreshed by
		// checkHistory.
		if(url.toLowerCase().indexOf("defaultopen=browser") == -1) {
			//リンクからページ内を表示させる
			webView.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					if (url.startsWith("mailto:")) {
						Uri mailto = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_SENDTO, mailto);
						startActivity(intent);
						return true;
					}
					else
					{
						// "tel:" and "phoneto:" match anywhere in the URL, not only as a prefix,
						// and both open the dialer without placing the call.
						if(url.indexOf("tel:") >-1) {
							Uri uri = Uri.parse(url);
							Intent it = new Intent(Intent.ACTION_DIAL ,uri);
							startActivity(it);
							return true;
						}
						else
						{
							if(url.indexOf("phoneto:") >-1) {
								Uri uri = Uri.parse(url);
								Intent it = new Intent(Intent.ACTION_DIAL ,uri);
								startActivity(it);
								return true;
							}
							else
							{
								// A PDF is fetched by PdfDownloadTask using the WebView's user
								// agent, not loaded in the page. On success it is opened with the
								// "application/pdf" type.
								if((url.startsWith("http://pdf-host.example/") && url.indexOf("/content?") != -1) || url.endsWith(".pdf") || url.indexOf("page=download_ys_pdf") != -1) {
									PdfDownloadCallback callback = new PdfDownloadCallback() {
										@Override
										public void onDownloadSuccess(File file) {
											Intent i = new Intent(Intent.ACTION_VIEW);
											i.setDataAndType(Uri.parse("file://" + sp.getString("cacheDir", "") + "/" + file.getName()), "application/pdf");
											startActivity(i);
										}

										@Override
										public void onDownloadFailure(int resultCode) {

										}
									};
									new PdfDownloadTask(NewsActivity.this, callback).execute(url, webView.getSettings().getUserAgentString());
									return true;
								}
								else
								{
									// Video links open in whatever app handles them through
									// ACTION_VIEW.
									if(url.startsWith("vnd.youtube") || url.startsWith("http://youtu.be/") || url.startsWith("http://www.youtube.com/watch?")) {
										Uri uri = Uri.parse(url);
										Intent it = new Intent(Intent.ACTION_VIEW, uri);
										startActivity(it);
										return true;
									}
									else
									{
										// Store links open through ACTION_VIEW rather than in the
										// WebView.
										if(url.startsWith("https://play.google.com/store/apps/details?") || url.startsWith("market://details?")) {
											Uri uri = Uri.parse(url);
											Intent it = new Intent(Intent.ACTION_VIEW, uri);
											startActivity(it);
											return true;
										}
										else
										{
											if(url.startsWith("intent://")) {
												view.stopLoading();
												try {
													Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
													intent.addCategory(Intent.CATEGORY_BROWSABLE);
													intent.setComponent(null);
													// setSelector exists only from API 15, hence the
													// version check.
													if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
														intent.setSelector(null);
													}
													startActivity(intent);
												} catch(URISyntaxException e) {
													e.printStackTrace();
												} catch(ActivityNotFoundException e) {
													e.printStackTrace();

													String[] data = url.split(";");
													for(int i = 0; i < data.length; i++) {
														if(data[i].startsWith("package")) {
															String packagePath = data[i].split("=")[1];
															Log.d("WebFragment", "packagePath=" + packagePath);
															Uri uri = Uri.parse("market://details?id=" + packagePath);
															Intent intent = new Intent(Intent.ACTION_VIEW, uri);
															startActivity(intent);
														}
													}
												}

												return true;
											}
											else
											{
												// Plain web links stay in this WebView.
												if(url.startsWith("http:") || url.startsWith("https:")) {
													return false;
												}
												else
												{
													// Any other scheme goes to an external app; a toast
													// tells the user when no app can handle it.
													view.stopLoading();
													//外部アプリへ任せる
													try {
														Uri uri = Uri.parse(url);
														Intent it = new Intent(Intent.ACTION_VIEW, uri);
														startActivity(it);
													} catch(ActivityNotFoundException ex) {
														Toast.makeText(NewsActivity.this, getString(R.string.toast_message_activity_error), Toast.LENGTH_SHORT).show();
														ex.printStackTrace();
													}


													return true;
												}
											}
										}
									}
								}
							}
						}
					}
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// Keeps pageUrl on the page being loaded, including redirects, so the bridge
					// checks follow navigation.
					pageUrl = url;
					// A dialog already showing is reused, so redirects do not stack several
					// dialogs.
					if(pDialog == null || !pDialog.isShowing()) {
						pDialog = new ProgressDialog(view.getContext());
						pDialog.setMessage(view.getContext().getResources().getString(R.string.dialog_web_loading));
						pDialog.setCancelable(true);
						pDialog.show();
						//サイト読み込み中のぐるぐる画面
						pBar = new ProgressBar(view.getContext());
						pBar.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {

					// The dialog field is cleared so the next page start can show a new one.
					if(pDialog != null && pDialog.isShowing()) {
						pDialog.dismiss();
						pDialog = null;
					}

					if(pBar != null) pBar.setVisibility(View.GONE);
				}
			});


			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					// The dialog is dismissed at the first progress report, so it shows only until
					// loading begins; the buttons are refreshed on every report, and a redraw is
					// scheduled one second later.
					if(pDialog != null && pDialog.isShowing()) {
						pDialog.dismiss();
						pDialog = null;
					}

					checkHistory();
		    	    view.postInvalidateDelayed(1000);
		    	    super.onProgressChanged(view,newProgress);
			    }

				@Override
				public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
					//アプリ自身のページにだけ許可
					callback.invoke(origin, OriginalUtil.isOwnPage(NewsActivity.this, origin), false);
				}
			});


			// Sets the starting state before any history exists, so both buttons begin dimmed.
			checkHistory();

		}

		intent = new Intent();
	}

    /*************************************************************************
     * 履歴に応じて戻る・進むボタンの表示を更新
     ************************************************************************/

	private void checkHistory() {

			// Requires webView and both buttons to exist, so it runs only in web mode. Only the
			// alpha of the current text colour is replaced, keeping its RGB, so repeated calls do
			// not stack: white 0xFFFFFFFF dims to 0x28FFFFFF and goes back to 0xFFFFFFFF. The icon
			// and pill are rebuilt each time with alpha 255 or 40, 0x28 being 40 of 255 (about
			// 16%).
			if(webView.canGoBack()) {
				int color = btnBackward.getCurrentTextColor();
				color = Color.argb(0xff, Color.red(color), Color.green(color), Color.blue(color));
				btnBackward.setTextColor(color);

				Drawable btnBackwardDrawable = getResources().getDrawable(R.drawable.ic_browser_backward);
				btnBackwardDrawable.setColorFilter(Color.parseColor(shushiTextColor2), PorterDuff.Mode.SRC_ATOP);
				btnBackwardDrawable.setAlpha(255);
				this.btnBackward.setCompoundDrawablesWithIntrinsicBounds(btnBackwardDrawable, null, null, null);

				GradientDrawable ndr1 = new GradientDrawable();	// Create a new GradientDrawable
				ndr1.setStroke((int)(1 * dispMetrics.density), Color.parseColor(shushiBackgroundColor2)); 			// Set border width&color
				ndr1.setCornerRadius(30 * dispMetrics.density); 							// Set corner radius
				ndr1.setColor(Color.parseColor(shushiBackgroundColor2)); 								// Set background color
				ndr1.setAlpha(255);
				OriginalUtil.setBackground(btnBackward, ndr1);

			} else {
				int color = btnBackward.getCurrentTextColor();
				color = Color.argb(0x28, Color.red(color), Color.green(color), Color.blue(color));
				btnBackward.setTextColor(color);

				Drawable btnBackwardDrawable = getResources().getDrawable(R.drawable.ic_browser_backward);
				btnBackwardDrawable.setColorFilter(Color.parseColor(shushiTextColor2), PorterDuff.Mode.SRC_ATOP);
				btnBackwardDrawable.setAlpha(40);
				this.btnBackward.setCompoundDrawablesWithIntrinsicBounds(btnBackwardDrawable, null, null, null);

				GradientDrawable ndr1 = new GradientDrawable();	// Create a new GradientDrawable
				ndr1.setStroke((int)(1 * dispMetrics.density), Color.parseColor(shushiBackgroundColor2)); 			// Set border width&color
				ndr1.setCornerRadius(30 * dispMetrics.density); 										// Set corner radius
				ndr1.setColor(Color.parseColor(shushiBackgroundColor2)); 			// Set background color
				ndr1.setAlpha(40);
				OriginalUtil.setBackground(btnBackward, ndr1);

			}
			// Mirrors the back-button logic, with the icon on the right of the label.
			if(webView.canGoForward()){
				int color = btnForward.getCurrentTextColor();
				color = Color.argb(0xff, Color.red(color), Color.green(color), Color.blue(color));
				btnForward.setTextColor(color);

				Drawable btnForwardDrawable = getResources().getDrawable(R.drawable.ic_browser_forward);
				btnForwardDrawable.setColorFilter(Color.parseColor(shushiTextColor2), PorterDuff.Mode.SRC_ATOP);
				btnForwardDrawable.setAlpha(255);
				this.btnForward.setCompoundDrawablesWithIntrinsicBounds(null, null, btnForwardDrawable, null);

				GradientDrawable ndr2 = new GradientDrawable();	// Create a new GradientDrawable
				ndr2.setStroke((int)(1 * dispMetrics.density), Color.parseColor(shushiBackgroundColor2)); 			// Set border width&color
				ndr2.setCornerRadius(30 * dispMetrics.density); 										// Set corner radius
				ndr2.setColor(Color.parseColor(shushiBackgroundColor2)); 						// Set background color
				ndr2.setAlpha(255);
				OriginalUtil.setBackground(btnForward, ndr2);

			}
			else{

				int color = btnForward.getCurrentTextColor();
				color = Color.argb(0x28, Color.red(color), Color.green(color), Color.blue(color));
				btnForward.setTextColor(color);

				Drawable btnForwardDrawable = getResources().getDrawable(R.drawable.ic_browser_forward);
				btnForwardDrawable.setColorFilter(Color.parseColor(shushiTextColor2), PorterDuff.Mode.SRC_ATOP);
				btnForwardDrawable.setAlpha(40);
				this.btnForward.setCompoundDrawablesWithIntrinsicBounds(null, null, btnForwardDrawable, null);

				GradientDrawable ndr2 = new GradientDrawable();	// Create a new GradientDrawable
				ndr2.setStroke((int)(1 * dispMetrics.density), Color.parseColor(shushiBackgroundColor2)); 			// Set border width&color
				ndr2.setCornerRadius(30 * dispMetrics.density); 										// Set corner radius
				ndr2.setColor(Color.parseColor(shushiBackgroundColor2)); 						// Set background color
				ndr2.setAlpha(40);
				OriginalUtil.setBackground(btnForward, ndr2);
				}

			btnBackward.invalidate();
			btnForward.invalidate();
	}


    /*************************************************************************
     * YouTubeを表示
     ************************************************************************/

	@JavascriptInterface
	public void youtube(String url) {
		// Every bridge method returns silently unless the page currently shown passes isOwnPage;
		// these methods run off the UI thread, and startActivity may be called from there.
		if(!OriginalUtil.isOwnPage(this, pageUrl)) return;
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
	}


    /*************************************************************************
     * 動画を再生
     ************************************************************************/

	@SuppressLint("DefaultLocale")
	@JavascriptInterface
	public void play(String url) {
		if(!OriginalUtil.isOwnPage(this, pageUrl)) return;
		boolean isVideo = false;

		if(url.toLowerCase().endsWith("mp4") || url.toLowerCase().endsWith("m4a") || url.toLowerCase().endsWith("3gp") || url.toLowerCase().endsWith("mpg") || url.toLowerCase().endsWith("wmv") || url.toLowerCase().endsWith("avi")) {
			isVideo = true;
		}

		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setDataAndType(uri, (isVideo) ? "video/*" : "audio/*");
		startActivity(intent);
	}

    /*************************************************************************
     * Google Mapsを表示
     ************************************************************************/

	@JavascriptInterface
	public void start(float lat, float lng){
		if(!OriginalUtil.isOwnPage(this, pageUrl)) return;
		vib.vibrate(50);
		// The maps app is named explicitly, so startActivity throws ActivityNotFoundException when
		// that app is absent. The floats are joined by string concatenation: 35.68 and 139.76 give
		// "daddr=35.68,139.76".
		intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
		intent.setData(Uri.parse("http://maps.google.co.jp/maps?f=d&source=s_d&ll=&saddr=&daddr=" + lat + "," + lng + "&dirflg=d"));
		startActivity(intent);
	}


    /*************************************************************************
     * URLを外部アプリで表示
     ************************************************************************/

	@JavascriptInterface
	public void open(String url){
		if(!OriginalUtil.isOwnPage(this, pageUrl)) return;
		// Prints the URL to standard output before opening it in another app.
		System.out.println(url);
		vib.vibrate(50);
		intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}


    /*************************************************************************
     * 前のページへ戻る、戻れない場合は画面を閉じる
     ************************************************************************/

	@JavascriptInterface
	public void end(){
		if(!OriginalUtil.isOwnPage(this, pageUrl)) return;
		System.out.println("called end.");
		vib.vibrate(50);
		//WebViewはUIスレッドで操作する
		runOnUiThread(new Runnable() {
			public void run() {
				// Goes back through history if possible; otherwise the whole screen closes.
				if(webView.canGoBack()){
					webView.goBack();
				}else{
					finish();
				}
			}
		});
	}


    /*************************************************************************
     * 次の画面を表示
     ************************************************************************/

	@JavascriptInterface
	public void next(String url){
		if(!OriginalUtil.isOwnPage(this, pageUrl)) return;
		vib.vibrate(50);
		// The URL opens in a new WebActivity, so this page stays in the back stack underneath.
		intent = new Intent(this, WebActivity.class);
		intent.putExtra("url",url);
		startActivity(intent);
	}


    /*************************************************************************
     * 前のページを表示
     ************************************************************************/

	@JavascriptInterface
	public void back(){
		if(!OriginalUtil.isOwnPage(this, pageUrl)) return;
		vib.vibrate(50);
		//WebViewはUIスレッドで操作する
		runOnUiThread(new Runnable() {
			public void run() {
				// Unlike end, no canGoBack check is made before going back.
				webView.goBack();
			}
		});
	}


}
