/*
 * Starts the device camera app with ACTION_IMAGE_CAPTURE, writing to a timestamped JPEG in the
 * public Pictures folder. It returns that file's absolute path as "file" with RESULT_OK, or
 * deletes the file and returns RESULT_CANCELED. The path is saved in onSaveInstanceState and
 * restored in onCreate, so the result can still be matched after the activity is recreated.
 */
package jp.quavono.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.quavono.R;

/**
 * 端末のカメラで写真を撮り、保存したJPEGファイルのパスを "file" で返します。
 * 撮影をやめたときは RESULT_CANCELED を返します。
 */
public class SnapActivity extends Activity {

	/**
	 * Request code that onActivityResult checks before handling a result.
	 */
	private final int ACTIVITY_CODE_CAPTURE = 1;

	// 撮影した写真の保存先
	private File file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// カメラアプリの間にこの画面が作り直されたときは、保存先を引き継いで結果を待つ
		if (savedInstanceState != null) {
			// A restored instance starts no new capture and only waits for the result.
			file = new File(savedInstanceState.getString("file"));
			return;
		}

		// フレームを合成した後でギャラリーに登録するので、共有の写真フォルダに保存する
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		// The name has one-second precision, so two captures in the same second would use the same
		// file.
		file = new File(dir, "quavono_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app writes straight to this file; no image data comes back in the result
		// intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		try {
			startActivityForResult(intent, ACTIVITY_CODE_CAPTURE);
		} catch (ActivityNotFoundException e) {
			// With no camera app installed, the caller gets RESULT_CANCELED straight away.
			Toast.makeText(this, getString(R.string.toast_message_activity_error), Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("file", file.getAbsolutePath());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != ACTIVITY_CODE_CAPTURE) {
			return;
		}
		// 写真が書き込まれていれば、そのパスを返す
		if (resultCode == RESULT_OK && file.length() > 0) {
			// A length above 0 means the camera app wrote the file; File.length returns 0 when the
			// file does not exist.
			Intent intent = new Intent();
			intent.putExtra("file", file.getAbsolutePath());
			setResult(RESULT_OK, intent);
		} else {
			// Removes an empty or partial file after a cancel or failure.
			file.delete();
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
