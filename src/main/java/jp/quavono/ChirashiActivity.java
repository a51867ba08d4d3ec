/*
 * Shows a flyer image for one branch in a WebView, with a web button or up to two link buttons and
 * a close button. On the first resume, createView reads the branch's flyer row, chooses which
 * buttons to show from its link titles, and loads the image. onStop saves the current time under
 * "stopTime" in the default preferences. onRestart compares that time with
 * Values.stopTimeForRestart, and when it has been longer, the next onResume hides the content and
 * finishes. onClick sends each button to a branch screen, a web screen, a store link or finish.
 */
package jp.quavono;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.security.Security;

import jp.quavono.db.DBHelper;
import jp.quavono.db.D_branch;
import jp.quavono.db.D_flyer;
import jp.quavono.util.Values;

public class ChirashiActivity extends Activity implements OnClickListener{
	private Intent			intent;
	private int				branchId;
	private String			url = "";
	private WebView			webView;
	private LinearLayout	mainLayout;
	private ProgressBar		pBar;
	private ProgressDialog	pDialog;
	private ImageView		btnWeb;
	private TextView		btnLink1, btnLink2, btnClose;
    private String			baseUrl;
	private D_branch[]		d_branch;
	private D_flyer[]		d_flyer;
    private SharedPreferences		sp;
    /**
     * Set true in onCreate and false in onRestart after a long stop; onResume finishes the
     * activity when it is false.
     */
    private boolean			normalResume = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		baseUrl = this.getResources().getString(R.string.url_getdata_base);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        normalResume = true;
	}

	protected void onResume() {
        super.onResume();
        if(normalResume){
			// Runs on the first resume only, so the database read, content view and WebView are
			// built once and the WebView is kept.
			if(webView==null) createView();
			try {
			    // WebView.onResume is called through reflection. Any exception, including one from
			    // a null webView, is only printed.
			    WebView.class.getMethod("onResume").invoke(webView);
			} catch (Exception e) {
			    e.printStackTrace();
			}
        } else {
        	// The content is hidden before finishing, so the old screen is not shown again.
        	ViewGroup vg = (ViewGroup)(getWindow().getDecorView().findViewById(android.R.id.content));
        	vg.setVisibility(View.GONE);
        	finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
		try {
		    WebView.class.getMethod("onPause").invoke(webView);
		} catch (Exception e) {
		    e.printStackTrace();
		}
    }

    @Override
    protected void onStop() {
        long stopTime = (System.currentTimeMillis());
        // commit writes synchronously, so onRestart can read the value. Other activities that
        // store "stopTime" in the same preferences overwrite it.
        sp.edit().putLong("stopTime", stopTime).commit();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

    @Override
    protected void onRestart() {
    	// 終了して一定時間以上経っていたら再起動
    	long stopTime = sp.getLong("stopTime", System.currentTimeMillis());
    	// The setting is in seconds and is multiplied by 1000 to compare with milliseconds; for
    	// example, 300 means more than five minutes.
    	if(System.currentTimeMillis()-stopTime>Values.stopTimeForRestart*1000){
    		normalResume = false;
    	}
    	super.onRestart();
    }


	// 画面作成
	private void createView(){
		Intent intent = getIntent();
		url			= intent.getStringExtra("url");	//展開するURL
		// A missing branchId becomes 0.
		branchId	= intent.getIntExtra("branchId", 0);

		String image = intent.getStringExtra("image");
		
		// データを取得
		String where;
		SQLiteDatabase db = new DBHelper(this).getWritableDatabase();
		db.beginTransaction();
		where = "flyer.branch="+branchId;
		// The code below reads d_flyer[0], so it expects at least one flyer row for this branch.
		d_flyer = new D_flyer().getFromDb(db, "select flyer.* from flyer where "+where);
		db.endTransaction();
		db.close();

		setContentView(R.layout.activity_chirashi);


		Security.setProperty( "sun.net.inetaddr.ttl", "60");

		webView = new WebView(this);

		// A wide viewport together with overview mode scales the page out to fit the screen width.
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);


		//ボタン：Web
		btnWeb		= (ImageView)findViewById(R.id.chirashi_btn_web);
		btnWeb.setOnClickListener(this);
		//ボタン：リンク１
		btnLink1	= (TextView)findViewById(R.id.chirashi_btn_link1);
		btnLink1.setOnClickListener(this);
		//ボタン：リンク２
		btnLink2	= (TextView)findViewById(R.id.chirashi_btn_link2);
		btnLink2.setOnClickListener(this);
		//ボタン：CLOSE
		btnClose	= (TextView)findViewById(R.id.web_btn_close);
		btnClose.setOnClickListener(this);


		// The web button shows only when both link titles are empty. Otherwise it is hidden, and
		// each link button shows only when its own title is not empty.
		if(	d_flyer[0].getLinkButton1Title().length()==0 &&
			d_flyer[0].getLinkButton1Title().length()==0 &&
			d_flyer[0].getLinkButton2Title().length()==0 &&
			d_flyer[0].getLinkButton2Title().length()==0){
			//リンクボタン設定なしの場合
			btnWeb.setVisibility(View.VISIBLE);
			btnLink1.setVisibility(View.GONE);
			btnLink2.setVisibility(View.GONE);
		} else {
			//リンクボタン設定ありの場合
			btnWeb.setVisibility(View.GONE);
			//リンクボタン：リンク１
			if(d_flyer[0].getLinkButton1Title().length()!=0){
				btnLink1.setText(d_flyer[0].getLinkButton1Title());
				btnLink1.setVisibility(View.VISIBLE);
			} else {
				btnLink1.setVisibility(View.GONE);
			}
			//リンクボタン：リンク２
			if(d_flyer[0].getLinkButton2Title().length()!=0){
				btnLink2.setText(d_flyer[0].getLinkButton2Title());
				btnLink2.setVisibility(View.VISIBLE);
			} else {
				btnLink2.setVisibility(View.GONE);
			}
		}



		mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		webView.getDrawingCache();

		webView.getSettings().setSupportZoom(true); //ズーム機能を使用可能にします
		webView.getSettings().setBuiltInZoomControls(true);
        webView.setScrollContainer(false);
		// The image extra must not be null. A relative path gets baseUrl added in front; for
		// example, "a.jpg" becomes baseUrl + "a.jpg", while a value starting with "http" is used
		// as is.
		if(!image.startsWith("http")){
			image = baseUrl+image;
		}
		webView.loadUrl(image);

		// The WebView is created in code, so it is added here to fill mainLayout.
		mainLayout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
		// From KitKat, teardown waits for the zoom-controls timeout. The view is removed from the
		// layout before destroy, and the field is nulled so it is not used again. Below KitKat
		// nothing is destroyed here.
		if(webView!=null){
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// WebViewを削除
						webView.destroyDrawingCache(); //キャッシュ破棄
						mainLayout.removeView(webView);
						webView.removeAllViews(); //リソース開放
						webView.setVisibility(View.GONE); //WebView無効化
						webView.destroy();	//WebViewクリア
						webView = null;
					}
				},ViewConfiguration.getZoomControlsTimeout());
			}
		}
    }

	@Override
	public void onClick(View v) {
		if(v==btnWeb){
			// With no flyer URL, the branch's details are read from the database and shown in
			// ContentActivity; otherwise the URL opens in WebActivity.
			if(url==null || url.length()==0){
				// 店舗画面を開く
				String where;
				SQLiteDatabase db = new DBHelper(this).getWritableDatabase();
				db.beginTransaction();
				where = "branch.id="+branchId;
				d_branch = new D_branch().getFromDb(db, "select branch.* from branch where "+where);
				db.endTransaction();
				db.close();
		    	// content表示
		        intent=new Intent(this, ContentActivity.class);
		        // If no branch row matches, ContentActivity starts without title, image or content
		        // extras.
		        if(d_branch.length>0){
			        intent.putExtra("title",	d_branch[0].getName());
			        intent.putExtra("image",	d_branch[0].getImage());
			        // The fields are joined with <br> because ContentActivity renders the content
			        // through Html.fromHtml.
			        intent.putExtra("content",	d_branch[0].getPlace()+"<br>"+d_branch[0].getPhone()+"<br>"+d_branch[0].getText());
		        }
		        startActivity(intent);
			} else {
				// Web画面を開く
				intent=new Intent(this, WebActivity.class);
				intent.putExtra("url",	url);
				startActivity(intent);
			}
		}
		if(v==btnLink1){
			// Play Store detail links open through ACTION_VIEW, so the system chooses the handler.
			// Any other URL opens in WebActivity.
			if(d_flyer[0].getLinkButton1Url().startsWith("https://play.google.com/store/apps/details?") ||
				d_flyer[0].getLinkButton1Url().startsWith("market://details?")){
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(d_flyer[0].getLinkButton1Url()));
				startActivity(intent);
			} else {
				// Web画面を開く
				intent=new Intent(this, WebActivity.class);
				intent.putExtra("url",	d_flyer[0].getLinkButton1Url());
				startActivity(intent);
			}
		}
		if(v==btnLink2){
			if(		d_flyer[0].getLinkButton2Url().startsWith("https://play.google.com/store/apps/details?") ||
					d_flyer[0].getLinkButton2Url().startsWith("market://details?")){
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(d_flyer[0].getLinkButton2Url()));
				startActivity(intent);
			} else {
				// Web画面を開く
				intent=new Intent(this, WebActivity.class);
				intent.putExtra("url",	d_flyer[0].getLinkButton2Url());
				startActivity(intent);
			}
		}
		if (v == btnClose) {
			// 画面を閉じる
			unregisterForContextMenu(webView);
			finish();
		}
		
	}
}
