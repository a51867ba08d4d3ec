/*
 * Shows one image full screen in an activity without a title. Universal Image Loader loads it from
 * the "path" extra, and the close button finishes the activity.
 */
package jp.quavono.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import jp.quavono.R;

/**
 * ギャラリーで選んだ画像 (extra "path" のコンテンツURI) を表示します。閉じると呼び出し元に戻ります。
 */
public class ImageViewActivity extends Activity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_image_view);

		findViewById(R.id.image_view_btn_close).setOnClickListener(this);

		// 写真の向き (Exif) に合わせて表示する。ディスクキャッシュは使わない
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnFail(R.raw.noimage)
				.build();
		// Exif orientation is applied, and RGB_565 uses 2 bytes per pixel instead of 4. The
		// noimage resource is shown if loading fails.
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("path"), (ImageView) findViewById(R.id.image_view), options);
	}

	@Override
	public void onClick(View v) {
		// 画面を閉じる
		finish();
	}
}
