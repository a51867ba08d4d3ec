/*
 * Shows a full-screen WebView for the URL passed in the "url" extra, with close, back, forward and
 * bookmark buttons. onCreate only gets services; the first onResume builds the view through
 * createView and main. onStop and onRestart compare timestamps so that a long absence finishes the
 * activity instead of resuming it. A WebViewClient hands non-web, PDF, video and store links to
 * other apps, records the current page in pageUrl and prepares the favorite fields that onClick
 * uses to insert a bookmark row. Methods exposed to page script as "appweb" run only while pageUrl
 * is one of the app's own pages.
 */
package jp.quavono;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URISyntaxException;
import java.security.Security;

import jp.quavono.db.DBHelper;
import jp.quavono.db.D_bookmark;
import jp.quavono.util.OriginalUtil;
import jp.quavono.util.PdfDownloadCallback;
import jp.quavono.util.PdfDownloadTask;
import jp.quavono.util.Values;

import org.apache.commons.lang.StringEscapeUtils;

@SuppressLint("JavascriptInterface")
public class WebActivity extends Activity implements View.OnClickListener {

	private SharedPreferences sp;
	private Vibrator vib;
	private Intent intent;
	private WebView webView;
	/**
	 * Empty until createView copies a non-empty "url" extra into it; main may append a terminal
	 * parameter before loading.
	 */
	private String url = "";
	/**
	 * volatile because the script bridge methods run off the UI thread, while the WebViewClient
	 * writes this field on the UI thread.
	 */
	private volatile String pageUrl = "";  // 表示中のページ（ブリッジの判定用）
	private ProgressDialog pDialog;
	private ProgressBar pBar;
	private float[] sensor_values;
	/**
	 * Set true in onCreate and cleared by onRestart after a long stop; onResume uses it to choose
	 * between resuming and finishing.
	 */
	private boolean normalResume = false;
	private TextView btnClose, btnBackward, btnForward, btnFavorite;
	/**
	 * favoriteId is -1 only when the finished page is not yet bookmarked; 0 means there is nothing
	 * to add. colorBtnFavorite keeps the button's layout text colour so the enabled look can be
	 * restored.
	 */
	private int favoriteId = 0, colorBtnFavorite;
	private String favoriteTitle = "", favoriteUrl = "";
	/**
	 * Cached bookmark rows, reloaded from the database in main and after each insert.
	 * onPageFinished compares the page URL against these rows.
	 */
	private D_bookmark[] d_bookmark;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// 設定情報の取得
		sp = PreferenceManager.getDefaultSharedPreferences(this);

		normalResume = true;  // 通常Resume
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The WebView is kept across resumes, so the page and its history survive a short trip
		// away from the activity.
		if (this.normalResume) {
			if (this.webView == null) {  // WebViewは最初の表示時にだけ作る
				createView();
			}

			// WebView.onResume is reached by reflection; if the call fails, the exception is
			// printed and the resume still completes.
			try {
				WebView.class.getMethod("onResume")
						.invoke(this.webView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// 通常Resumeでなければfinishする
			ViewGroup viewgroup = (ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content);
			// The content is hidden first so the stale page is not seen while the activity
			// finishes.
			viewgroup.setVisibility(View.GONE);  // 一旦非表示にしてから

			finish();

		}

	}


	@Override
	protected void onPause() {
		super.onPause();

		// Pauses the WebView the same way onResume resumes it; failures, including a WebView that
		// was never created, are caught and printed.
		try {
			WebView.class.getMethod("onPause")
					.invoke(this.webView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	protected void onStop() {
		// onStop呼ばれた時間を記録
		this.sp.edit().putLong("stopTime", System.currentTimeMillis()).commit();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		// 一定時間以上経過していたら、最初からはじめる
		if (System.currentTimeMillis() - this.sp.getLong("stopTime", System.currentTimeMillis()) > Values.stopTimeForRestart * 1000) {
			this.normalResume = false;
		}
		super.onRestart();
	}


	// WebViewを作る
	private void createView() {

	    // Called once per instance, from the first onResume, and calls main at its end.
	    String tempUrl = this.getIntent().getStringExtra("url");
		if (tempUrl != null && tempUrl.length() > 0) {
			this.url = tempUrl;
		}

		// rotation=trueならば、縦横回転させる。
		if (this.url.toLowerCase().indexOf("rotation=true") != -1) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		setContentView(R.layout.activity_web);

		// Sets the Java DNS cache lifetime to 60 seconds for this process.
		Security.setProperty("sun.net.inetaddr.ttl", "60");

		// WebView
		this.webView = new WebView(this);
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setGeolocationEnabled(true);
		this.webView.getSettings().setUseWideViewPort(true);
		this.webView.getSettings().setLoadWithOverviewMode(true);
		this.webView.getSettings().setSupportZoom(true);
		this.webView.getSettings().setBuiltInZoomControls(true);
		// Exposes this activity's @JavascriptInterface methods to page script as window.appweb.
		this.webView.addJavascriptInterface(this, "appweb");
		this.webView.setVerticalScrollbarOverlay(true);
		this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// LocalStorage対応
		String databasePath = this.getDir("localstorage", Context.MODE_PRIVATE).getPath();
		this.webView.getSettings().setDomStorageEnabled(true);
		this.webView.getSettings().setDatabasePath(databasePath);

		this.btnClose = (TextView)this.findViewById(R.id.web_btn_close);
		this.btnClose.setOnClickListener(this);
		this.btnBackward = (TextView)this.findViewById(R.id.web_btn_backward);
		if (this.btnBackward != null) {
			this.btnBackward.setOnClickListener(this);
		}
		this.btnForward = (TextView)this.findViewById(R.id.web_btn_forward);
		if (this.btnForward != null) {
			this.btnForward.setOnClickListener(this);
		}
		this.btnFavorite = (TextView)this.findViewById(R.id.web_btn_favorite_add);
		this.btnFavorite.setOnClickListener(this);
		// Read once, before any page changes the colour, so the enabled state can restore it
		// later.
		this.colorBtnFavorite = this.btnFavorite.getCurrentTextColor();

		main();

	}

	@Override
	protected void onDestroy() {
		if (this.webView != null) {
			// On Android 4.4 and later the WebView is hidden and destroyed after the zoom controls
			// timeout. On older versions nothing is destroyed here.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  // Android4.4以降用
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						//明示的にwebViewのVisibilityをGONEにし、webView.destroy()を呼ぶ
						//ZoomControlsが消えるまで待つ
						WebActivity.this.webView.setVisibility(View.GONE);
						webView.destroy();
					}
				}, ViewConfiguration.getZoomControlsTimeout());
			}
		}

		super.onDestroy();
	}

	// 戻るキー（物理ボタン）
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware back walks the WebView history with a 50 ms vibration. With no history left,
		// the default handling runs, which normally closes the activity.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.webView.canGoBack()) {
				this.vib.vibrate(50);
				this.webView.goBack();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Loads the bookmark list, then adds the WebView to the layout and starts loading the URL.
	 * Unless the URL opts out, it also installs the clients that route links and track page state.
	 */
	private void main() {

		// DBヘルパーの作成
		DBHelper helper = new DBHelper(this);

		// データベースハンドルの取得 - 書き込み用
		SQLiteDatabase dbW = helper.getWritableDatabase();
		// No success mark is set, so the transaction ends without a commit; it only wraps the
		// select that fills d_bookmark.
		dbW.beginTransaction();

		this.d_bookmark = new D_bookmark().getFromDb(dbW, "select * from bookmark order by id");
		dbW.endTransaction();
		dbW.close();

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

		webView.getDrawingCache();

		if (this.url.startsWith("http://app-portal.example/") || this.url.startsWith("https://app-portal.example/") || this.url.startsWith("http://app-service.example/") || this.url.startsWith("https://app-service.example/")) {
			this.url += (this.url.indexOf("?") == -1 ? "?" : "") + "&terminal=" + Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		Log.d("WebFragment", "url="+url);
		// pageUrl is set before loading starts, so the script bridge checks already apply to the
		// first page.
		this.pageUrl = this.url;
		this.webView.loadUrl(this.url);
		mainLayout.addView(this.webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// WebViewMode=Browserの場合は、WebViewClientは設定しない
		if (this.url.toLowerCase().indexOf("defaultopen=browser") == -1) {
			this.webView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					if(url.substring(0,7).equals("mailto:")){
						Uri uri = Uri.parse(url);
						startActivity(new Intent(android.content.Intent.ACTION_SENDTO, uri));
						return true;
					}else if(url.indexOf("tel:") > -1){
						Uri uri = Uri.parse(url);
						startActivity(new Intent(android.content.Intent.ACTION_DIAL, uri));
						return true;
					// PhoneTo URI対応
					}else if(url.indexOf("phoneto:") > -1){
						Uri uri = Uri.parse(url);
						startActivity(new Intent(android.content.Intent.ACTION_DIAL, uri));
						return true;
					}else if ((url.startsWith("http://pdf-content.example/") && url.indexOf("/content?") != -1) || url.endsWith(".pdf") || url.indexOf("page=download_ys_pdf") != -1) {

						PdfDownloadCallback callback = new PdfDownloadCallback() {
							@Override
							public void onDownloadSuccess(File file) {

								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.parse("file://" + sp.getString("cacheDir", "") + "/" + file.getName()), "application/pdf");
								startActivity(intent);

							}

							@Override
							public void onDownloadFailure(int type) {
							}
						};

						PdfDownloadTask dlTask = new PdfDownloadTask(WebActivity.this, callback);
						dlTask.execute(url, WebActivity.this.webView.getSettings().getUserAgentString());
						 return true;
					} else if(url.startsWith("vnd.youtube") || url.startsWith("http://youtu.be/") || url.startsWith("http://www.youtube.com/watch?")){
						Uri uri = Uri.parse(url);
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
						return true;
					} else if(url.startsWith("https://play.google.com/store/apps/details?") || url.startsWith("market://details?")){
						Uri uri = Uri.parse(url);
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
						return true;
					// マーケットURLへと飛ぶためのIntenturi対応
					} else if(url.startsWith("intent://")){
						view.stopLoading();
						try {
							// Clearing the component and selector and adding CATEGORY_BROWSABLE
							// leaves the resolution of the parsed intent to the system.
							Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setComponent(null);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
								intent.setSelector(null);
							}
							startActivity(intent);
						} catch (URISyntaxException e) {
							e.printStackTrace();
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
							String[] array=url.split(";");
							for (int i = 0; i < array.length; i++) {
								if (array[i].startsWith("package")) {
									String packagePath = array[i].split("=")[1];
									Log.d("WebFragment", "packagePath="+packagePath);
									Uri uri = Uri.parse("market://details?id=" + packagePath);
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(intent);
								}
							}
						}

						return true;
					// http/https以外のＵＲＬはActivityを起動させる
					} else if (!url.startsWith("http:") && !url.startsWith("https:")) {
						view.stopLoading();
						try {
							Uri uri = Uri.parse(url);
							Intent i = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(i);
						} catch (android.content.ActivityNotFoundException e) {
							Toast.makeText(WebActivity.this, WebActivity.this.getString(R.string.toast_message_activity_error), Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
						return true;
					}
					return false;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {

					// Resetting the favorite fields here means the bookmark button adds nothing
					// until onPageFinished has checked the new page.
					WebActivity.this.pageUrl = url;
					WebActivity.this.favoriteId = 0;
					WebActivity.this.favoriteTitle = "";
					WebActivity.this.favoriteUrl = "";

					// ダイアログが表示されていなければ作る
					if (WebActivity.this.pDialog == null || !WebActivity.this.pDialog.isShowing()) {
						WebActivity.this.pDialog = new ProgressDialog(view.getContext());
						WebActivity.this.pDialog.setMessage(view.getContext().getResources().getString(R.string.dialog_web_loading));
						// キャンセル可能にする
						WebActivity.this.pDialog.setCancelable(true);
						WebActivity.this.pDialog.show();
						WebActivity.this.pBar = new ProgressBar(view.getContext());
						WebActivity.this.pBar.setVisibility(View.VISIBLE);
					}

				}

				// ページ表示完了したらダイアログを消す
				@Override
				public void onPageFinished(WebView view, String url) {

					// The visibility check below always passes after this line, so the label and
					// bookmark state are rebuilt on every finished page.
					WebActivity.this.btnFavorite.setVisibility(View.INVISIBLE);

					if (WebActivity.this.btnFavorite.getVisibility() != View.VISIBLE) {
					WebActivity.this.btnFavorite.setText(WebActivity.this.getResources().getString(R.string.btn_bookmark_add));
					WebActivity.this.btnFavorite.setVisibility(View.VISIBLE);

						boolean disable = false;

						// An exact string match against the cached rows decides the state. A page
						// already saved gets the disabled look and favoriteId stays 0, so a click
						// adds nothing.
						for (int i = 0; i < WebActivity.this.d_bookmark.length; i++) {
							if (url.equals(WebActivity.this.d_bookmark[i].getUrl())) {
								disable = true;
								break;
							}
						}

						// 登録ずみ
						if (disable) {
							WebActivity.this.btnFavorite.setTextColor(getResources().getColor(R.color.text_button_disable));
							WebActivity.this.btnFavorite.setBackgroundResource(R.drawable.background_btn_default_disable);
						// 未登録
						} else {
							WebActivity.this.btnFavorite.setTextColor(WebActivity.this.colorBtnFavorite);
							WebActivity.this.btnFavorite.setBackgroundResource(R.drawable.background_btn_default);

							// Marks this page as addable, with the title and URL that onClick will
							// insert.
							WebActivity.this.favoriteId = -1;
							WebActivity.this.favoriteTitle = view.getTitle();
							WebActivity.this.favoriteUrl = url;
						}
					}


					if (WebActivity.this.pDialog != null && WebActivity.this.pDialog.isShowing()) {
						WebActivity.this.pDialog.dismiss();
						WebActivity.this.pDialog = null;
					}
					if (WebActivity.this.pBar != null) {
						WebActivity.this.pBar.setVisibility(View.GONE);
					}

				}

			});

			this.webView.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {

					// 読み込みが進んだらダイアログを消す
					if (WebActivity.this.pDialog != null && WebActivity.this.pDialog.isShowing()) {
						WebActivity.this.pDialog.dismiss();
						WebActivity.this.pDialog = null;
					}

					// Refreshes the back and forward buttons on each progress step, because
					// history changes while a page loads.
					checkHistory();

					view.postInvalidateDelayed(1000);
					super.onProgressChanged(view, progress);
	            }
				public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
					// アプリ自身のページにだけ許可
					callback.invoke(origin, OriginalUtil.isOwnPage(WebActivity.this, origin), false);
				}
			});

			checkHistory();
		}

		this.intent = new Intent();

	}

	/**
	 * Restyles the back and forward buttons from the WebView history. Enabled icons are tinted
	 * with SRC_ATOP and disabled ones with MULTIPLY.
	 */
	private void checkHistory() {

		if (this.webView.canGoBack()) {
			this.btnBackward.setTextColor(getResources().getColor(R.color.text_button_enable));
			// ここで色づけする（setCompoundDrawablesWithIntrinsicBoundsで色づけしてみる！！）
			Drawable imageLeft = getResources().getDrawable(R.drawable.ic_browser_backward);
			imageLeft.setColorFilter(getResources().getColor(R.color.text_button_enable), PorterDuff.Mode.SRC_ATOP);
			this.btnBackward.setCompoundDrawablesWithIntrinsicBounds(imageLeft, null, null, null);

			this.btnBackward.setBackgroundResource(R.drawable.background_btn_default);
		} else {
			this.btnBackward.setTextColor(getResources().getColor(R.color.text_button_disable));
			// ここで色づけする（setCompoundDrawablesWithIntrinsicBoundsで色づけしてみる！！）
			Drawable imageLeft = getResources().getDrawable(R.drawable.ic_browser_backward);
			imageLeft.setColorFilter(getResources().getColor(R.color.text_button_disable), PorterDuff.Mode.MULTIPLY);
			this.btnBackward.setCompoundDrawablesWithIntrinsicBounds(imageLeft, null, null, null);

			this.btnBackward.setBackgroundResource(R.drawable.background_btn_default_disable);
		}
		if (this.webView.canGoForward()) {
			this.btnForward.setTextColor(getResources().getColor(R.color.text_button_enable));
			// ここで色づけする（setCompoundDrawablesWithIntrinsicBoundsで色づけしてみる！！）
			Drawable imageRight = getResources().getDrawable(R.drawable.ic_browser_forward);
			imageRight.setColorFilter(getResources().getColor(R.color.text_button_enable), PorterDuff.Mode.SRC_ATOP);
			this.btnForward.setCompoundDrawablesWithIntrinsicBounds(null, null, imageRight, null);

			this.btnForward.setBackgroundResource(R.drawable.background_btn_default);
		} else {
			this.btnForward.setTextColor(getResources().getColor(R.color.text_button_disable));
			// ここで色づけする（setCompoundDrawablesWithIntrinsicBoundsで色づけしてみる！！）
			Drawable imageRight = getResources().getDrawable(R.drawable.ic_browser_forward);
			imageRight.setColorFilter(getResources().getColor(R.color.text_button_disable), PorterDuff.Mode.MULTIPLY);
			this.btnForward.setCompoundDrawablesWithIntrinsicBounds(null, null, imageRight, null);

			this.btnForward.setBackgroundResource(R.drawable.background_btn_default_disable);
		}
		this.btnBackward.invalidate();
		this.btnForward.invalidate();
	}


	@JavascriptInterface
	public void youtube(String url) {
		// Like every bridge method here, it returns silently unless the page now showing is one of
		// the app's own.
		if (!OriginalUtil.isOwnPage(this, this.pageUrl)) return;
		this.startActivity(new Intent(
				Intent.ACTION_VIEW, Uri.parse(url)));
	}

	@JavascriptInterface
	@SuppressLint("DefaultLocale")
	public void play(String url) {
		if (!OriginalUtil.isOwnPage(this, this.pageUrl)) return;
		boolean isVideo = false;
		if (url.toLowerCase().endsWith("mp4") || url.toLowerCase().endsWith("m4a") ||
				url.toLowerCase().endsWith("3gp") || url.toLowerCase().endsWith("mpg") ||
				url.toLowerCase().endsWith("wmv") || url.toLowerCase().endsWith("avi")) {
			isVideo = true;
		}
		Uri uri = Uri.parse(url);

		Intent intent = new Intent(
				Intent.ACTION_VIEW, uri);

		intent.setDataAndType(uri, (isVideo ? "video" : "audio") + "/*");
		this.startActivity(intent);
	}

	@JavascriptInterface
	public void start(float lat, float lng) {
		if (!OriginalUtil.isOwnPage(this, this.pageUrl)) return;

		this.vib.vibrate(50);

		// Asks the maps app, by explicit class name, for driving directions to the given point.
		// For example, lat 35.0 and lng 139.0 give daddr=35.0,139.0.
		this.intent = new Intent(android.content.Intent.ACTION_VIEW);
		this.intent
				.setClassName(
						"com.google.android.apps.maps",
						"com.google.android.maps.MapsActivity");
		this.intent
				.setData(Uri
						.parse("http://maps.google.co.jp/maps?f=d&source=s_d&ll=&saddr=&daddr="
								+ lat + "," + lng + "&dirflg=d"));
		this.startActivity(this.intent);
	}

	@JavascriptInterface
	public void open(String storUrl) {
		if (!OriginalUtil.isOwnPage(this, this.pageUrl)) return;
		System.out.println(storUrl);
		this.vib.vibrate(50);

		this.intent = new Intent(android.content.Intent.ACTION_VIEW);
		this.intent.setData(Uri.parse(storUrl));
		this.startActivity(this.intent);
	}

	@JavascriptInterface
	public void end() {
		if (!OriginalUtil.isOwnPage(this, this.pageUrl)) return;
		System.out.println("called end.");
		this.vib.vibrate(50);

		// WebViewはUIスレッドで操作する
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (WebActivity.this.webView.canGoBack()) {
					WebActivity.this.webView.goBack();
				} else {
					finish();
				}
			}
		});
	}

	@JavascriptInterface
	public void next(String url) {
		if (!OriginalUtil.isOwnPage(this, this.pageUrl)) return;
		this.vib.vibrate(50);

		// Opens the URL in a new WebActivity on top of this one; that instance reads it in
		// createView.
		this.intent = new Intent(this, WebActivity.class);
		this.intent.putExtra("url", url);
		this.startActivity(this.intent);
	}

	@JavascriptInterface
	public void back() {
		if (!OriginalUtil.isOwnPage(this, this.pageUrl)) return;
		this.vib.vibrate(50);

		// WebViewはUIスレッドで操作する
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebActivity.this.webView.goBack();
			}
		});
	}

	@JavascriptInterface
	public void gmailTo(String address, String subject, String text) {
		if (!OriginalUtil.isOwnPage(this, this.pageUrl)) return;
		this.vib.vibrate(50);

		this.intent = new Intent(android.content.Intent.ACTION_SEND);
		this.intent.setClassName("com.google.android.gm",
				"com.google.android.gm.ComposeActivityGmail");
		// The recipient is set only when the address has more than 3 characters, and the subject
		// only along with a recipient. The body text is added on its own.
		if (address != null && address.length() > 3) {
			this.intent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { address });
			if (subject != null) {
				this.intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						subject);
			}
		}
		if (text != null) {
			this.intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		}
		this.startActivity(this.intent);
	}


	public float getSensorValue(int sensorNumber) {
		return this.sensor_values[sensorNumber];
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

	}

	// クリックした時の处理
	@Override
	public void onClick(View view) {

		// The closing overlay is shown just before finish, covering the page while the activity
		// goes away.
		if (view == this.btnClose) {
			RelativeLayout closingLayout = (RelativeLayout)this.findViewById(R.id.webClosingLayout);
			closingLayout.setVisibility(View.VISIBLE);
			closingLayout.setOnClickListener(this);

			finish();
		} else if (this.btnBackward != null && view == this.btnBackward) {

			if (this.webView.canGoBack()) {
				this.webView.goBack();
			}
		} else if (this.btnForward != null && view == this.btnForward) {

			if (this.webView.canGoForward()) {
				this.webView.goForward();
			}
		// お気に入りへ追加
		} else if (this.btnFavorite != null && view == this.btnFavorite) {

			// Inserts only when onPageFinished marked the page addable and the button still shows
			// the add label. Title and URL are escaped before they are placed in the SQL text.
			if (this.favoriteId == -1 && this.btnFavorite.getText().toString().equals(getResources().getString(R.string.btn_bookmark_add))) {
				// DBヘルパーの作成
				DBHelper helper = new DBHelper(this);

				// データベースハンドルの取得 - 書き込み用
				SQLiteDatabase dbW = helper.getWritableDatabase();
				dbW.beginTransaction();

				dbW.execSQL("insert into `bookmark` (`title`, `url`) values('"+ StringEscapeUtils.escapeSql(this.favoriteTitle) + "','" + StringEscapeUtils.escapeSql(this.favoriteUrl) + "');");

				// The cached list is reloaded in the same transaction, so the next finished page
				// sees the new row.
				this.d_bookmark = new D_bookmark().getFromDb(dbW, "select * from bookmark order by id");
				TextView btnFavorite = (TextView)view;
				btnFavorite.setTextColor(getResources().getColor(R.color.text_button_disable));
				btnFavorite.setBackgroundResource(R.drawable.background_btn_default_disable);

				dbW.setTransactionSuccessful();
				dbW.endTransaction();
				dbW.close();

				// Resetting to 0 makes a second click on the same page do nothing.
				this.favoriteId = 0;

				Toast.makeText(this, getResources().getString(R.string.dialog_message_bookmark), Toast.LENGTH_LONG).show();
			}
		}

		// Runs after every click, so the back and forward styles follow any navigation the click
		// started.
		checkHistory();


	}

}
