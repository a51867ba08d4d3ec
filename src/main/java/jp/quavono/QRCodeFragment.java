/*
 * Opens the camera on a SurfaceView preview and reads QR codes from preview frames with ZXing, one
 * frame at a time. The camera is opened only when the surface exists and the camera permission is
 * granted. startCamera is called from surfaceCreated, onResume and the permission result, and
 * stopCamera from onPause and surfaceDestroyed, with camera being null meaning closed. Each frame
 * re-arms a one-shot preview callback, and autofocus runs again every two seconds. The last text
 * read is kept in SharedPreferences under "qrCodeReaderResult": it is shown on creation and used
 * to skip repeats, and http or https text opens WebActivity.
 */
package jp.quavono;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * QRコードリーダーの画面を作成します。カメラのプレビューからQRコードを読み取り、
 * 読み取った内容を表示して、WebのアドレスならWeb画面で開きます。
 */
public class QRCodeFragment extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusCallback {

	/**
	 * Request code that onRequestPermissionsResult matches to recognise this fragment's camera
	 * request.
	 */
	private final int PERMISSIONS_REQUEST_CAMERA = 112;
	// オートフォーカスをかけ直す間隔 (ms)
	private final long AUTO_FOCUS_INTERVAL = 2000;

	private SharedPreferences sp;
	private SurfaceView preview;
	private TextView lblResult;
	/**
	 * Set only by the surface callbacks. onResume and a permission grant start the camera only
	 * while it is true, because setPreviewDisplay needs a live surface.
	 */
	private boolean hasSurface = false;
	private Camera camera;
	/**
	 * Read once in startCamera. onPreviewFrame uses its width and height to interpret the frame
	 * bytes.
	 */
	private Camera.Size previewSize;
	/**
	 * One reader is reused for every frame and reset after each decode attempt.
	 */
	private QRCodeReader reader = new QRCodeReader();

	/**
	 * Posted from onAutoFocus with a delay. The null check skips focusing if the camera was
	 * released before the runnable ran.
	 */
	private Runnable autoFocus = new Runnable() {
		@Override
		public void run() {
			if (camera != null) {
				camera.autoFocus(QRCodeFragment.this);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_qrcode, container, false);
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// 前回読み取った結果 (タブを切り替えると消える)
		lblResult = (TextView) rootView.findViewById(R.id.qrResult);
		// An empty saved value shows the guide label instead.
		showResult(sp.getString("qrCodeReaderResult", ""));

		// サーフェスの準備ができたらカメラを開く
		preview = (SurfaceView) rootView.findViewById(R.id.qrPreview);
		// Registering here lets surfaceCreated open the camera once the surface is ready.
		preview.getHolder().addCallback(this);

		// 権限がなければ一度だけ要求する
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// Called on the Fragment, so the result comes back to this fragment's
			// onRequestPermissionsResult.
			requestPermissions(new String[] { Manifest.permission.CAMERA }, PERMISSIONS_REQUEST_CAMERA);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// After a pause the surface may still exist and surfaceCreated will not fire again, so the
		// camera is reopened here.
		if (hasSurface) {
			startCamera();
		}
	}

	@Override
	public void onPause() {
		// The camera is released before super.onPause.
		stopCamera();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
			// grantResults can be empty when the request is interrupted, so its length is checked
			// before index 0 is read.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (hasSurface) {
					startCamera();
				}
			} else {
				// If permission is denied, only a message is shown, and startCamera keeps
				// returning early until permission is granted.
				new AlertDialog.Builder(getActivity())
						.setMessage(getString(R.string.dialog_message_permission))
						.setPositiveButton(android.R.string.ok, null).create()
						.show();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		stopCamera();
	}

	/**
	 * カメラを開いてプレビューと読み取りを始めます。
	 */
	private void startCamera() {
		// This guard makes repeated calls harmless: a call while the camera is open does nothing,
		// and so does a call without permission.
		if (camera != null || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		try {
			// Any exception while opening or attaching the preview is caught below.
			camera = Camera.open();
			// 画面は縦固定なので、背面カメラの映像を90度回して表示する
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(preview.getHolder());
		} catch (Exception e) {
			// 他のアプリが使用中など
			Log.e("QRCodeFragment", "camera", e);
			// Releases a camera that was opened before the failure and clears the field, so a
			// later call can try again.
			stopCamera();
			return;
		}
		previewSize = camera.getParameters().getPreviewSize();
		// A one-shot callback delivers only the next frame, and onPreviewFrame re-arms it after
		// each decode attempt.
		camera.setOneShotPreviewCallback(this);
		camera.startPreview();
		// Starts the focus loop: onAutoFocus schedules the next run.
		camera.autoFocus(this);
	}

	/**
	 * プレビューを止めてカメラを解放します。
	 */
	private void stopCamera() {
		if (camera == null) {
			return;
		}
		// Removes a pending focus run so that it does not call autoFocus on a released camera.
		preview.removeCallbacks(autoFocus);
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		// Null marks the camera as closed, so startCamera can reopen it and late callbacks return
		// early.
		camera = null;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// The result is ignored, and focus runs again after 2000 ms whether or not it succeeded.
		preview.postDelayed(autoFocus, AUTO_FOCUS_INTERVAL);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Drops frames that arrive after stopCamera.
		if (this.camera == null) {
			return;
		}
		// プレビューはNV21 (YUV420SP)。先頭の輝度(Y)の面だけで読み取る
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
				0, 0, previewSize.width, previewSize.height, false);
		try {
			// decode throws ReaderException when the frame holds no readable code.
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			onRead(result.getText());
		} catch (ReaderException e) {
			// このフレームにはQRコードがない
		} finally {
			reader.reset();
		}
		// 次のフレームも読む
		if (this.camera != null) {
			// Re-armed only while the camera is open, so reading stops after release.
			this.camera.setOneShotPreviewCallback(this);
		}
	}

	/**
	 * 読み取った内容を保存して表示し、WebのアドレスならWeb画面で開きます。
	 * 保存済みと同じ内容なら何もしません (Web画面から戻ったときに開き直さないため)。
	 */
	private void onRead(String text) {
		// A code held in front of the camera is read on frame after frame, but only the first read
		// acts on it.
		if (text.equals(sp.getString("qrCodeReaderResult", ""))) {
			return;
		}
		// commit writes synchronously, so the value is stored before WebActivity starts.
		sp.edit().putString("qrCodeReaderResult", text).commit();
		showResult(text);
		// Text without an http or https scheme is only shown.
		if (text.startsWith("http://") || text.startsWith("https://")) {
			Intent intent = new Intent(getActivity(), WebActivity.class);
			intent.putExtra("url", text);
			startActivity(intent);
		}
	}

	private void showResult(String text) {
		// Empty text shows the guide label.
		lblResult.setText(text.length() > 0 ? text : getString(R.string.label_qrcode_guide));
	}
}
