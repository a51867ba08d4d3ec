/*
 * Shows the camera frame tab, in which the user swipes through frames and takes a photo. Setting
 * and frame rows are read from the database when the view is built. The frame rows feed both the
 * pager, one page per frame built through FrameSelectFragmentAdapter, and a row of dots that marks
 * the current page. The dots update, with an optional swipe sound, on each page change. The camera
 * button first checks the camera and storage permissions, then starts SnapActivity. The photo path
 * that comes back is stored under "snapFile" in the default shared preferences. This fragment
 * reads that key to decide whether to show the frames, and each frame page reads it when it is
 * tapped.
 */
package jp.quavono.camera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import jp.quavono.R;
import jp.quavono.db.DBHelper;
import jp.quavono.db.D_camera;
import jp.quavono.db.D_setting;
import jp.quavono.normal2d.MainActivity;
import jp.quavono.util.CustomViewPager;

/**
 * カメラフレーム(選択・登録)タブ
 *
 */
public class CameraFrameFragment extends Fragment {
	// データベースから取得したデータ
	private D_setting[] d_setting;
	/**
	 * Frame rows in `sort` order; each entry becomes one pager page and one dot, so page position
	 * and dot index match.
	 */
	private D_camera[] d_camera;
	
	private FrameSelectFragmentAdapter frameSelectAdapter;
	// ユーザで切り替え可能なフレームを表示するオブジェクト
	private CustomViewPager informationPager;

	// フレームの移動時に音を鳴らすためのオブジェクト
	private SoundPool sound;
	/**
	 * Set to -1 when no sound file could be loaded; updatePosition plays nothing in that case.
	 */
	private int soundId;

	// 広域表示の状態
	private boolean wideInformation;

	/**
	 * Holds one dot ImageView per frame, in page order.
	 */
	private LinearLayout cameraFramePosition;
	/**
	 * Starts at 0, the pager's first page, so the first updatePosition call highlights the first
	 * dot.
	 */
	private int currentPosition = 0;
	private final int ID_HOME_DOT_DEFAULT = R.drawable.dot_lightgray;
	private final int ID_HOME_DOT_CURRENT = R.drawable.dot_red;

	// 撮影した写真ファイルのパスを保持する設定
	private SharedPreferences sp;

	/**
	 * Request code matched in onActivityResult to pick up the SnapActivity result.
	 */
	private final int ACTIVITY_CODE_CAMERA = 20;
	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private final int PERMISSIONS_REQUEST_CAMERA = 111;

	public CameraFrameFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The fragment needs arguments, because sp is assigned only here and is read without a
		// check further down.
		if (getArguments() != null) {
			getArguments().getString("url");
			wideInformation = getArguments().getBoolean("wideInformation",
					false);
			sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		}

		// データベースから音を取得する。
		DBHelper dbHelper = new DBHelper(getActivity());
		// Both queries share one connection and transaction, and the connection is closed before
		// any view is built; after that the results live only in the two arrays.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		// Only rows with a non-empty value are returned; the first row's value is taken as a file
		// name in the app cache directory.
		d_setting = new D_setting().getFromDb(db,
				"select * from setting where `title`='sound_swipe' and length(`value`)>0");

		// データベースからカメラフレームのデータを取得する。
		d_camera = new D_camera().getFromDb(db,
				"select * from camera order by `sort`");

		db.endTransaction();
		db.close();

		View rootView = inflater.inflate(R.layout.fragment_cameraframe, container,
				false);

		// 撮影済みの写真があるかどうかで表示を切り替える。
		if (sp.getString("snapFile", "").length() > 0) {
			// 撮影済みの場合、フレームが見えるようにする。
			((RelativeLayout) rootView.findViewById(R.id.cameraFrame))
					.setVisibility(View.VISIBLE);
			((TextView) rootView.findViewById(R.id.commentCameraSnap))
					.setVisibility(View.GONE);

			// The dialog only informs the user; the empty OK handler leaves dismissal to the
			// default behaviour.
			new AlertDialog.Builder(getActivity())
					.setMessage(R.string.comment_cameraframe_select)
					.setInverseBackgroundForced(true)
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		} else {
			// 未撮影の場合、フレームを隠して撮影を促すコメントを表示する。
			((RelativeLayout) rootView.findViewById(R.id.cameraFrame))
					.setVisibility(View.GONE);
			((TextView) rootView.findViewById(R.id.commentCameraSnap))
					.setVisibility(View.VISIBLE);
		}

		// Uses the child fragment manager because the frame pages are nested inside this fragment.
		frameSelectAdapter = new FrameSelectFragmentAdapter(
				getChildFragmentManager(), d_camera);

		informationPager = (CustomViewPager) rootView
				.findViewById(R.id.viewPagerFrame);

		informationPager.setAdapter(frameSelectAdapter);

		// スワイプしたときに呼び出すリスナを設定
		informationPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The position must be stored first, because updatePosition reads currentPosition
				// to pick the highlighted dot.
				currentPosition = position;
				updatePosition(true);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(
					int state) {
			}
		});

		// 「スワイプしたら音を鳴らす。」ときに使用するリソースをメモリ上に確保する。
		sound = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);// 同時再生１、「STREAM_MUSIC」で再生する。
		// サウンドデータが存在するか？
		if (d_setting.length > 0
				&& new File(getActivity().getCacheDir(), d_setting[0].getValue())
						.exists()) {
			// 音を読み込む
			soundId = sound.load(
					new File(getActivity().getCacheDir(), d_setting[0]
							.getValue()).getAbsolutePath(), 0);
		} else
			soundId = -1;

		cameraFramePosition = (LinearLayout) rootView
				.findViewById(R.id.cameraFramePosition);

		// Passing cameraFramePosition as the root attaches each inflated dot to it, so the child
		// count equals the number of frames.
		for (int i = 0; i < d_camera.length; i++) {
			// レイアウトからXMLを取得し、一覧部分にセットする。
			inflater.inflate(R.layout.fragment_cameraframe_position,
					cameraFramePosition);
		}

		// false keeps the first display silent; only swipes play the sound.
		updatePosition(false);

		// ギャラリーボタン
		Button btnGallery = (Button) rootView.findViewById(R.id.btnGallery);
		btnGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).callGalleryActivity();
			}
		});

		// カメラボタン
		Button btnCamera = (Button) rootView.findViewById(R.id.btnCamera);

		// 権限があれば撮影画面を開き、なければ権限を要求する。
		btnCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both permissions must already be granted. SnapActivity's result then arrives in
				// onActivityResult under ACTIVITY_CODE_CAMERA.
				if (ContextCompat.checkSelfPermission(getActivity(),
						Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat
						.checkSelfPermission(getActivity(),
								Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					Intent it = new Intent(getActivity(), SnapActivity.class);
					startActivityForResult(it, ACTIVITY_CODE_CAMERA);
				} else {
					// １回以上要求したが許可が下りていない場合、その旨を伝える。
					if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ||
							shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						new AlertDialog.Builder(getActivity())
								.setMessage(getActivity().getString(R.string.dialog_message_permission))
								.setPositiveButton(android.R.string.ok, null)
								.create()
								.show();
					}
					else {
						// The grant order follows this array, CAMERA then WRITE_EXTERNAL_STORAGE,
						// which is how onRequestPermissionsResult indexes grantResults.
						requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_CAMERA);
					}
				}
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// onCreateView makes a new SoundPool each time, so this view's one is released with it.
		sound.release();
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case (ACTIVITY_CODE_CAMERA): {
			if (resultCode == Activity.RESULT_OK) {
				if (data == null)
					return;

				Bundle extras = data.getExtras();
				if (extras != null) {
					String pathImage = extras.getString("file");
					// The path is stored only if it is non-empty and the file exists; commit
					// writes synchronously. Frame pages read the stored path when tapped.
					if (pathImage.length() != 0
							&& new File(pathImage).exists()) {
						Log.d("CameraFrameFragment", pathImage + " "
								+ new File(pathImage).exists());
						sp.edit().putString("snapFile", pathImage).commit();
					}
				}
			}
			break;
		}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case PERMISSIONS_REQUEST_CAMERA: {
			// Index 0 is CAMERA and index 1 is storage, matching the array passed to
			// requestPermissions; both must be granted before the camera opens.
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				Intent it = new Intent(getActivity(), SnapActivity.class);
				startActivityForResult(it, ACTIVITY_CODE_CAMERA);
			} else {
				// カメラ使用、ストレージの書き込み要求を許可してもらえなかった場合
				new AlertDialog.Builder(getActivity())
						.setMessage(getString(R.string.dialog_message_permission))
						.setPositiveButton(android.R.string.ok, null).create()
						.show();
			}
			break;
		}
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	/**
	 * ポジションを更新する
	 * 
	 * @param sound
	 *            フレームを移動する効果音を鳴らすかどうかのフラグ
	 */
	private void updatePosition(boolean sound) {
		// The parameter hides the field, so the SoundPool is reached through this.sound. It plays
		// at full left/right volume, priority 0, no loop, normal rate.
		if (sound && soundId != -1)
			this.sound.play(soundId, 1, 1, 0, 0, 1);

		// Each child is cast to ImageView; only the child whose index equals currentPosition gets
		// the red dot.
		for (int i = 0; i < cameraFramePosition.getChildCount(); ++i) {
			ImageView iv = (ImageView) cameraFramePosition.getChildAt(i);
			if (i == this.currentPosition) {
				iv.setImageResource(ID_HOME_DOT_CURRENT);
			} else {
				iv.setImageResource(ID_HOME_DOT_DEFAULT);
			}
		}
	}
}
