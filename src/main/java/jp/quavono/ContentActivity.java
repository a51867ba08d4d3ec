/*
 * Shows a title, an image and HTML text that arrive as intent extras, in a layout built at
 * runtime. The stale-restart logic works the same way as in ChirashiActivity and uses the same
 * "stopTime" key in the default preferences. onStop saves the time, onRestart clears normalResume
 * after a long stop, and onResume then hides the content and finishes instead of building the
 * view. The back key and the close button both show a closing overlay and finish.
 */
package jp.quavono;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import jp.quavono.util.OriginalUtil;
import jp.quavono.util.Values;

public class ContentActivity extends Activity implements OnClickListener {
	private Intent					intent;
	private TextView				btnClose;
	private String					imageUrl;
	private ImageLoader				imageLoader;
	private DisplayImageOptions		options;
	private ImageView				imageView;
	private Vibrator				vib;
	private boolean					normalResume = false;
    private SharedPreferences		sp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        sp = PreferenceManager.getDefaultSharedPreferences(this);

		imageLoader = ImageLoader.getInstance();
		// Images are cached on disk and decoded as RGB_565, which uses 2 bytes per pixel instead
		// of 4. If loading fails, the noimage resource is shown.
		options = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .showImageOnFail(R.raw.noimage)
            .build();
		imageUrl = this.getResources().getString(R.string.url_getdata_image);
        normalResume = true;
	}
	@Override
    protected void onResume() {
        super.onResume();
        if(normalResume){
			// createView runs on every normal resume, and each call sets the content view again
			// and rebuilds every child view.
			createView();
        } else {
        	ViewGroup vg = (ViewGroup)(getWindow().getDecorView().findViewById(android.R.id.content));
        	vg.setVisibility(View.GONE);
        	finish();
        }
    }

    @Override
    protected void onStop() {
        long stopTime = (System.currentTimeMillis());
        sp.edit().putLong("stopTime", stopTime).commit();
        super.onStop();
    }

    @Override
    protected void onRestart() {
    	// 終了して一定時間以上経っていたら再起動
    	long stopTime = sp.getLong("stopTime", System.currentTimeMillis());
    	// The setting is in seconds; the difference is in milliseconds.
    	if(System.currentTimeMillis()-stopTime>Values.stopTimeForRestart*1000){
    		normalResume = false;
    	}
    	super.onRestart();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_BACK){
        	// A 50 ms vibration gives feedback for the back press.
        	vib.vibrate(50);
			RelativeLayout contentClosingLayout = (RelativeLayout)findViewById(R.id.contentClosingLayout);
			contentClosingLayout.setVisibility(View.VISIBLE);
			contentClosingLayout.setOnClickListener(this);
			finish();
		    // Returning true consumes the key, so the default back handling does not run as well.
		    return true;
		} else {
		    return super.onKeyDown(keyCode, event);
		}
	}


	// 画面作成
	private void createView(){
		setContentView(R.layout.activity_content);

		// 画像のサイズを絞り込み
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        OriginalUtil.overrideGetSize(display, point);
        // The image width limit is the shorter screen side; on a 1080x1920 screen it is 1080 in
        // either orientation.
        int imageWidth = (point.x<point.y)?point.x:point.y;
        int screenHeight = (point.x<point.y)?point.y:point.x;
        
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int dpi = dm.densityDpi;   // dpi を取得
        
		intent = getIntent();
        String title	= intent.getStringExtra("title");
        String image	= intent.getStringExtra("image");
        String content	= intent.getStringExtra("content");


		//ボタン：CLOSE
		btnClose	= (TextView)findViewById(R.id.web_btn_close);
		btnClose.setOnClickListener(this);

		LinearLayout mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		LinearLayout.LayoutParams layoutParams = null;
		layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A 10dp bottom margin in pixels; at density 3.0 it is 30px.
		layoutParams.bottomMargin = (int) (10*dm.density);
		// The title extra must not be null; an empty title adds no view.
		if(title.length()>0){
			TextView titleView = new TextView(this);
	        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);	//タイトルの大きさを調整
			titleView.setText(title);
			mainLayout.addView(titleView, layoutParams);
		}

		layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.bottomMargin = (int) (10*dm.density);
		if(image!=null && image.length()>0){
			imageView = new ImageView(this);
			imageView.setMaxWidth(imageWidth);
			imageView.setAdjustViewBounds(true);    // 縦横比を固定
			// A relative path gets the image base URL added in front; a value starting with "http"
			// is used as is.
			if(!image.startsWith("http")){
				image = imageUrl+image;
			}
			imageLoader.displayImage(image, imageView, options);
			mainLayout.addView(imageView, layoutParams);
		}
		
		layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.bottomMargin = (int) (10*dm.density);
		if(content != null && content.length()>0){
			TextView contentView = new TextView(this);
	        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			// The content is parsed as HTML, so tags such as <br> become line breaks.
			contentView.setText(Html.fromHtml(content));	//文字装飾のある文字列に変換
			mainLayout.addView(contentView, layoutParams);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnClose) {
			// 画面を閉じる
            RelativeLayout contentClosingLayout = (RelativeLayout)findViewById(R.id.contentClosingLayout);
            contentClosingLayout.setVisibility(View.VISIBLE);
            contentClosingLayout.setOnClickListener(this);
            finish();
		}
	}

}
