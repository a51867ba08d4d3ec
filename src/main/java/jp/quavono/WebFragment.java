/*
 * Shows a web page inside a fragment, with back, forward and bookmark buttons, sends non-web links
 * to other apps, and exposes a JavaScript bridge named appweb. onCreateView reads the start URL
 * from the arguments, and createView sets up the WebView, loads the URL and wires the clients and
 * buttons. The WebViewClient tracks the current page in pageUrl and shows a loading dialog. When a
 * page finishes, it uses the bookmark list loaded from SQLite to decide whether the bookmark
 * button may add the page, and onClick then inserts it. Each bridge method checks pageUrl with
 * OriginalUtil.isOwnPage first and returns early when that fails.
 */
package jp.quavono;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.security.Security;

import jp.quavono.db.DBHelper;
import jp.quavono.db.D_bookmark;
import jp.quavono.db.D_tab_menu;
import jp.quavono.util.OriginalUtil;
import jp.quavono.util.PdfDownloadCallback;
import jp.quavono.util.PdfDownloadTask;

import org.apache.commons.lang.StringEscapeUtils;

@SuppressLint("JavascriptInterface")
public class WebFragment extends Fragment implements View.OnClickListener {

	private View view = null;
	private WebView webView = null;
	private String url = "";
	/**
	 * It is volatile because the client callbacks write it while the bridge methods, which run on
	 * a WebView thread, read it.
	 */
	private volatile String pageUrl = "";//表示中のページ（ブリッジの判定用）
	/**
	 * Set when a link was handed to another app; together with isPageFinish it makes the first
	 * onPageFinished store the HOME tab index.
	 */
	private boolean isOthers = false;
	/**
	 * Becomes true after the first onPageFinished and never resets, so the HOME tab step runs at
	 * most once per fragment.
	 */
	private boolean isPageFinish = false;
	private SharedPreferences sp = null;
	private TextView btnBackward = null;
	private TextView btnForward = null;
	private TextView btnFavorite = null;
	/**
	 * The layout's own text color for the bookmark button, captured in createView and restored
	 * when a page is not yet bookmarked.
	 */
	private int colorBtnFavorite = 0;
	/**
	 * -1 means the finished page is not bookmarked and favoriteTitle and favoriteUrl hold its
	 * data; 0 means there is nothing to add. onPageStarted and a successful insert both set it
	 * back to 0.
	 */
	private int favoriteId = 0;
	private String favoriteTitle="";
	private String favoriteUrl="";
	/**
	 * Bookmark rows in id order, loaded in createView, reloaded after each insert and scanned in
	 * onPageFinished.
	 */
	private D_bookmark[] d_bookmark;
	private D_tab_menu[] d_tab_menu;
	private TextView btnClose = null;
	private Vibrator vib = null;
	private ProgressDialog pDialog = null;
	private ProgressBar pBar = null;
	/**
	 * Read from the wideInformation argument, and false when that is absent.
	 */
	boolean wideInformation;

	public WebFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// sp and vib are set before createView because its listeners use them.
		vib = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Without arguments url stays the empty string, and createView loads that.
		Bundle b = this.getArguments();
		if(b != null){
			url = b.getString("url");
			wideInformation = b.getBoolean("wideInformation", false);
		}
		createView();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		
			// WebView.onResume is called through reflection; any failure, including a null
			// webView, is only printed.
			try{
				Method m = WebView.class.getMethod("onResume");
				m.invoke(webView);
			}catch(Exception e){
				e.printStackTrace();
			}
	}

	@Override
	public void onPause() {
		super.onPause();
			// Pauses the WebView the same way, and failures are only printed.
			try{
				Method m = WebView.class.getMethod("onPause");
				m.invoke(webView);
			}catch(Exception e){
				e.printStackTrace();
			}
	}

	@Override
	public void onDestroy() {
		// On KitKat and later the WebView is hidden and destroyed after the zoom controls timeout;
		// on older versions nothing is done here.
		if(webView!=null){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				Handler mHandler = new Handler();
				mHandler.postDelayed(new Runnable() {
					@Override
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
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	private void createView()
	{
		// All bookmarks are read once here, and the database is closed before the view is built.
		DBHelper dbHelper = new DBHelper(getActivity());
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		db.beginTransaction();
		d_bookmark = new D_bookmark().getFromDb(db, "select * from bookmark order by id"); 
		db.endTransaction();
		db.close();

		view = getActivity().getLayoutInflater().inflate(R.layout.fragment_web, null);

		webView = (WebView)view.findViewById(R.id.webView);

		Security.setProperty("sun.net.inetaddr.ttl", "60");

		webView.getSettings().setJavaScriptEnabled(true);//javascriptを許可する
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// Exposes this fragment to page scripts as appweb, so each @JavascriptInterface method
		// below can be called from JavaScript.
		webView.addJavascriptInterface(this, "appweb");
		webView.setVerticalScrollbarOverlay(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// For a fixed set of hosts the device ANDROID_ID is added as a terminal parameter. A URL
		// with no query, such as …/top, becomes …/top?&terminal= followed by the ID, and one that
		// already has ? just gets &terminal= added.
		if(url.startsWith("http://smapla.mobi/") || url.startsWith("https://smapla.mobi/") || url.startsWith("http://proteras.4front.jp/") || url.startsWith("https://proteras.4front.jp/")){
			url += (url.indexOf("?") == -1 ? "?" : "") + "&terminal="
                    + Settings.Secure.getString(getActivity().getContentResolver(),android.provider.Settings.Secure.ANDROID_ID) ;
		}

        Log.d(WebFragment.class.getSimpleName(), "url=" + url);
        // pageUrl is set before loading, so bridge calls from the first page are checked against
        // it even before onPageStarted runs.
        pageUrl = url;
        webView.loadUrl(url);
		webView.requestFocus(View.FOCUS_DOWN);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		//キャッシュの設定を行う。
		String databasePath = getActivity().getApplicationContext()
		        .getDir("localstorage", Context.MODE_PRIVATE).getPath();

		//HTML5用のキャッシュの設定
		webView.getSettings().setDomStorageEnabled(true);

		//キャッシュのファイルパスの設定
		webView.getSettings().setDatabasePath(databasePath);

		webView.setWebViewClient(new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				if(url.startsWith("mailto:")){
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
				}else if(url.indexOf("tel:") > -1){
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
				}else if(url.indexOf("phoneto:") > -1){
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
				}else if((url.startsWith("http://sp.ksmoba.info/") && url.indexOf("/content?") != -1) || url.endsWith(".pdf") || url.indexOf("page=download_ys_pdf") != -1){

                    // PDF links are downloaded by PdfDownloadTask with the WebView's user agent
                    // and then opened in a viewer; a failed download does nothing.
                    new PdfDownloadTask(getActivity(), new PdfDownloadCallback() {
                        @Override
                        public void onDownloadSuccess(File file) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The viewer URI is built from the cacheDir preference plus the file
                            // name, not from the File's own path, so it points at the file only
                            // when the task saved it under that directory.
                            intent.setDataAndType(
                                    Uri.parse("file://" + sp.getString("cacheDir", "") + "/"
                                            + file.getName()),
                                    "application/pdf"
                            );
                            startActivity(intent);
                        }

                        @Override
                        public void onDownloadFailure(int resultCode) {
                        }
                    }).execute(url, webView.getSettings().getUserAgentString());
                    return true;
				}else if(url.startsWith("vnd.youtube") || url.startsWith("http://youtu.be/") || url.startsWith("http://www.youtube.com/watch?")){
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    isOthers = true;
					return true;
				}else if(url.startsWith("https://play.google.com/store/apps/details?") || url.startsWith("market://details?")){
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    isOthers = true;
					return true;
				}else if(url.startsWith("intent://")){
					// Any load already under way stops before the link goes to another app.
					view.stopLoading();
					//Androidアプリ用の処理
					//(例) ex.)
					//<a href="intent://www.amazon.co.jp/dp/4415218626/#Intent;scheme=http;package=com.amazon.mShop.android.shopping;end">Amazon</a> 
					try {
						// The intent URI is parsed, its component and selector are cleared and
						// BROWSABLE is added, so only activities that accept browsable links can
						// receive it.
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
							intent.setSelector(null);
						}
                        startActivity(intent);
                        isOthers = true;
					} catch (URISyntaxException e) {
						e.printStackTrace();
					} catch (ActivityNotFoundException e) {
						// When no app handles it, the package value is taken from the URI and its
						// store page is opened. For …;package=com.example.app;end, the part
						// package=com.example.app split on = gives com.example.app.
						e.printStackTrace();
						String packagePath = "";
						String[] splited = url.split(";");
						for(int i=0 ; i<splited.length ; i++){
							if(splited[i].startsWith("package")){
								packagePath = splited[i].split("=")[1];
	                            Log.d("WebFragment","packagePath=" + packagePath);
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packagePath)));
                                isOthers = true;
							}
						}
					}
					return true;
				}else if(url.startsWith("http:") || url.startsWith("https:")){
					return false;
				}else{
					// Any other scheme is offered to the system, and a toast is shown when no app
					// accepts it; either way the WebView does not load it.
					view.stopLoading();
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        isOthers = true;
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getActivity(), getString(R.string.toast_message_activity_error), Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					return true;
				}
				return true;
			}

			//ページの読み込み開始時
            @Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Each new page clears the bookmark candidate, so the button cannot add a page
				// that has not finished loading.
				pageUrl = url;
				favoriteId = 0;
				favoriteTitle = "";
				favoriteUrl = "";

				// A cancelable dialog is shown unless one is already visible; onProgressChanged or
				// onPageFinished dismisses it.
				if(pDialog == null||!pDialog.isShowing()){
					pDialog = new ProgressDialog(view.getContext());
					pDialog.setMessage(view.getContext().getResources().getString(R.string.dialog_web_loading));
					pDialog.setCancelable(true);
					pDialog.show();
				}

				if(pBar == null){
					pBar = new ProgressBar(view.getContext());
					pBar.setVisibility(View.VISIBLE);
				}
            }

			//ページの読み込み終了時
            @Override
			public void onPageFinished(WebView view, String url) {
				// The button is reset to INVISIBLE first, so the block below runs for every
				// finished page.
				btnFavorite.setVisibility(View.INVISIBLE);

				if(btnFavorite.getVisibility() != View.VISIBLE){
					btnFavorite.setText(getResources().getString(R.string.btn_bookmark_add));
					btnFavorite.setVisibility(View.VISIBLE);
					boolean bookmarked = false;
					// A page counts as bookmarked only when its URL exactly equals a stored URL,
					// so a trailing slash or an extra query makes it a different page.
					for(int i = 0 ; i<d_bookmark.length ; i++){
						if(url.equals(d_bookmark[i].getUrl())){
							//登録済み
							bookmarked = true;
							break;
						}
					}

					if(bookmarked){
						//既に登録済みの場合
						btnFavorite.setTextColor(getResources().getColor(R.color.text_button_disable));
						btnFavorite.setBackgroundResource(R.drawable.background_btn_default_disable);
					}else{
						//未登録の場合
						btnFavorite.setTextColor(colorBtnFavorite);
						btnFavorite.setBackgroundResource(R.drawable.background_btn_default);
						// Marks the page as addable and keeps its title and URL for the insert in
						// onClick.
						favoriteId = -1;
						favoriteTitle = view.getTitle();
						favoriteUrl = url;
					}
				}

				if(pDialog != null&&pDialog.isShowing()){
					pDialog.dismiss();
					pDialog = null;
				}

				if(pBar != null){
					pBar.setVisibility(View.GONE);
				}

				// Only when another app was opened before the first page finished is the position
				// of the tab_menu row whose URL is HOME saved as selectedMainIndex. The position
				// counts rows with id above 0 in sort order, so rows A, HOME, B store 1.
				if(isOthers&&!isPageFinish){
					DBHelper dbHelper = new DBHelper(getActivity());
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					db.beginTransaction();
					d_tab_menu = new D_tab_menu().getFromDb(db, "select * from tab_menu where `id`>0 order by `sort`"); 
					for(int i=0 ; i<d_tab_menu.length ; i++){
						if(d_tab_menu[i].getUrl().equals("HOME")){
							sp.edit().putInt("selectedMainIndex", i).commit();
							break;
						}
					}
					db.endTransaction();
					db.close();
				}
				isPageFinish = true;
            }

        });

		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// The loading dialog closes on the first progress report, and the buttons are
				// repainted as history changes during loading.
				if(pDialog != null&&pDialog.isShowing()){
					pDialog.dismiss();
					pDialog = null;
				}
				checkHistory();
                view.postInvalidateDelayed(100);
				
				super.onProgressChanged(view, progress);
			}

			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				//アプリ自身のページにだけ許可
				callback.invoke(origin, OriginalUtil.isOwnPage(getActivity(), origin), false);
			}
		});

		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The back key moves back through WebView history with a short vibration; with no
				// history left it returns false, so the activity handles the key.
				if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()){
					vib.vibrate(50);
					webView.goBack();
					return true;
				}
				return false;
			}
		});

		btnBackward = (TextView)view.findViewById(R.id.web_btn_backward);
		if(btnBackward != null){
			btnBackward.setOnClickListener(this);

		}
		btnForward = (TextView)view.findViewById(R.id.web_btn_forward);
		if(btnForward != null){
			btnForward.setOnClickListener(this);
		}
		btnFavorite = (TextView)view.findViewById(R.id.web_btn_favorite_add);
		// Unlike the other two buttons, btnFavorite is used with no null check, so the layout must
		// contain it.
		btnFavorite.setOnClickListener(this);
		colorBtnFavorite = btnFavorite.getCurrentTextColor();
		// Paints both navigation buttons in their first state right after loading starts.
		checkHistory();
	}

	/**
	 * Enabled buttons are tinted with the enable color using SRC_ATOP, and disabled ones are
	 * blended using MULTIPLY with the disable background. Each update is skipped when the fragment
	 * is not attached, since getResources would throw then.
	 */
	private void checkHistory(){
		if(webView.canGoBack()){
			if(isAdded()){
                btnBackward.setTextColor(getResources().getColor(R.color.text_button_enable));
				Drawable img = getResources().getDrawable( R.drawable.ic_browser_backward);
				img.setColorFilter(getResources().getColor(R.color.text_button_enable), PorterDuff.Mode.SRC_ATOP);
				btnBackward.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null );

				btnBackward.setBackgroundResource(R.drawable.background_btn_default);
			}
		}else{
			if(isAdded()){
                btnBackward.setTextColor(getResources().getColor(R.color.text_button_disable));
				Drawable img = getResources().getDrawable( R.drawable.ic_browser_backward);
				img.setColorFilter(getResources().getColor(R.color.text_button_disable), PorterDuff.Mode.MULTIPLY);
				btnBackward.setCompoundDrawablesWithIntrinsicBounds(img, null,null, null );

				btnBackward.setBackgroundResource(R.drawable.background_btn_default_disable);
			}
		}
		if(webView.canGoForward()){
			if(isAdded()){
                btnForward.setTextColor(getResources().getColor(R.color.text_button_enable));
				Drawable img = getResources().getDrawable( R.drawable.ic_browser_forward);
				img.setColorFilter(getResources().getColor(R.color.text_button_enable), PorterDuff.Mode.SRC_ATOP);
				btnForward.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);

				btnForward.setBackgroundResource(R.drawable.background_btn_default);
			}
		}else{
			if(isAdded()){
                btnForward.setTextColor(getResources().getColor(R.color.text_button_disable));
				Drawable img = getResources().getDrawable( R.drawable.ic_browser_forward);
				img.setColorFilter(getResources().getColor(R.color.text_button_disable), PorterDuff.Mode.MULTIPLY);
				btnForward.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);

				btnForward.setBackgroundResource(R.drawable.background_btn_default_disable);
			}
		}
		btnBackward.invalidate();
		btnForward.invalidate();
	}

	@JavascriptInterface
	public void youtube(String url)
	{
		// Bridge methods run on a WebView thread, so those that touch webView post to
		// runOnUiThread; this one opens the URL in any app that views it.
		if(!OriginalUtil.isOwnPage(getActivity(), pageUrl)) return;
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	@SuppressLint("DefaultLocale")
	@JavascriptInterface
	public void play(String songUrl)
	{
		if(!OriginalUtil.isOwnPage(getActivity(), pageUrl)) return;
		boolean isVideo = false;
		if(songUrl.toLowerCase().endsWith("mp4") || songUrl.toLowerCase().endsWith("m4a") || songUrl.toLowerCase().endsWith("3gp") || songUrl.toLowerCase().endsWith("mpg") || songUrl.toLowerCase().endsWith("wmv") || songUrl.toLowerCase().endsWith("avi")){
			isVideo = true;
		}
		Uri uri = Uri.parse(songUrl);
		Intent intent = new Intent(
				Intent.ACTION_VIEW,
				uri);

		if(isVideo){
			intent.setDataAndType(uri, "video/*");	
		}else{
			intent.setDataAndType(uri, "audio/*");
		}
		startActivity(intent);
	}

	@JavascriptInterface
	public void start(float taplat,float taplon)
	{
		if(!OriginalUtil.isOwnPage(getActivity(), pageUrl)) return;
		vib.vibrate(50);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		// The coordinates are joined as floats into a directions query for the maps app; 35.5 and
		// 139.7 give daddr=35.5,139.7.
		intent.setData(Uri.parse("http://maps.google.co.jp/maps?f=d&source=s_d&ll=&saddr=&daddr=" + taplat + "," + taplon + "&dirflg=d"));
		startActivity(intent);
	}

	@JavascriptInterface
	public void open(String openUrl)
	{
		if(!OriginalUtil.isOwnPage(getActivity(), pageUrl)) return;
		System.out.println(openUrl);
		vib.vibrate(50);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// Opens the given URI in whatever app accepts ACTION_VIEW, after a 50 ms vibration.
		intent.setData(Uri.parse(openUrl));
		startActivity(intent);
	}

	@JavascriptInterface
	public void end()
	{
		if(!OriginalUtil.isOwnPage(getActivity(), pageUrl)) return;
		System.out.println("called end.");
		vib.vibrate(50);
		//WebViewはUIスレッドで操作する
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(webView.canGoBack()){
					webView.goBack();
				}else{
					getActivity().finish();
				}
			}
		});
	}

	@JavascriptInterface
	public void next(String url)
	{
		if(!OriginalUtil.isOwnPage(getActivity(), pageUrl)) return;
		vib.vibrate(50);
		Intent intent = new Intent();
		// Opens the URL in a new WebActivity, passed as the url extra, instead of in this WebView.
		intent.setClass(getActivity(), WebActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
	}

	@JavascriptInterface
	public void back()
	{
		if(!OriginalUtil.isOwnPage(getActivity(), pageUrl)) return;
		vib.vibrate(50);
		//WebViewはUIスレッドで操作する
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.goBack();
			}
		});
	}

	@JavascriptInterface
	public void gmailTo(String toMail,String toSubject,String html)
	{
		if(!OriginalUtil.isOwnPage(getActivity(), pageUrl)) return;
		vib.vibrate(50);
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_SEND);
		intent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
		// The recipient is added only when it is non-null and longer than 3 characters, and the
		// subject only together with it, so a@b, with length 3, sets neither. The html text goes
		// in as EXTRA_TEXT.
		if(toMail != null){
			if(toMail.length() > 3){
				intent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[]{toMail});
				if(toSubject != null){
					intent.putExtra(android.content.Intent.EXTRA_SUBJECT, toSubject);
				}
			}
		}
		if(html != null){
			intent.putExtra(android.content.Intent.EXTRA_TEXT,html);
		}
		startActivity(intent);
	}


	@Override
	public void onClick(View view) {
		// The navigation buttons move only when history allows, and checkHistory at the end
		// repaints them after each click.
		if(btnBackward != null&&view == btnBackward){
			if(webView.canGoBack())
				webView.goBack();
		}else if(btnForward != null&&view == btnForward){
			if(webView.canGoForward())
				webView.goForward();
		}else if(btnFavorite != null&&view == btnFavorite){
			// The insert happens only for an addable page (favoriteId -1) whose button label still
			// reads the add text. Title and URL are escaped for SQL quoting, the list is reloaded
			// so later onPageFinished calls see the new row, and favoriteId returns to 0 so a
			// second tap does nothing.
			if(favoriteId == -1&&btnFavorite.getText().toString().equals(getResources().getString(R.string.btn_bookmark_add))){
				//登録処理
				DBHelper dbHelper = new DBHelper(getActivity());
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				db.execSQL("insert into `bookmark` (`title`, `url`) values('"+StringEscapeUtils.escapeSql(favoriteTitle)+"','"+StringEscapeUtils.escapeSql(favoriteUrl)+"');");
				d_bookmark = new D_bookmark().getFromDb(db, "select * from bookmark order by id");
				TextView t = (TextView)view;
				t.setTextColor(getResources().getColor(R.color.text_button_disable));
				t.setBackgroundResource(R.drawable.background_btn_default_disable);
				// The transaction is marked successful after the insert and reload, so both are
				// committed at endTransaction.
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				favoriteId = 0;
				Toast.makeText(getActivity(), getResources().getString(R.string.dialog_message_bookmark), Toast.LENGTH_LONG).show();
			}
		}
		checkHistory();
	}
}
