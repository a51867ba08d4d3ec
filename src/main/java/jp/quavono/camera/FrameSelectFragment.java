/*
 * Shows one frame image in a pager page and, on tap, merges the saved photo into that frame. Once
 * the layout has a size, the frame image is downloaded with Universal Image Loader and scaled to
 * the layout height with its aspect ratio kept. bmpImage is set by the load callback and read by
 * the tap handler, so merging waits until loading has succeeded. goseiSnap decodes the photo
 * downsampled relative to the screen width, fits and centres it on a white canvas the frame's
 * size, and draws the frame on top. It then overwrites the photo file as JPEG, registers the file
 * with MediaStore and shows a toast.
 */
package jp.quavono.camera;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.quavono.R;
import jp.quavono.db.D_camera;
import jp.quavono.util.OriginalUtil;

/**
 * 写真フレーム表示
 * 
 */
public class FrameSelectFragment extends Fragment {
	/**
	 * Comes from the "d_camera" argument set by FrameSelectFragmentAdapter.getItem; its image path
	 * is appended to baseUrl.
	 */
	private D_camera d_camera;
	
	private ImageView imageView;
	private ImageLoader imageLoader;
	private String baseUrl;
	private DisplayImageOptions options;

	/**
	 * Its widthPixels sets the photo's decode sample size in goseiSnap.
	 */
	private DisplayMetrics dispMetrics;

	private RelativeLayout cameraFrameLayout;

	// ネットワーク上から落としてくる画像
	private Bitmap bmpImage = null;
	/**
	 * The decoded photo, recycled as soon as it has been drawn onto offBitmap.
	 */
	private Bitmap cameraBmp = null;
	// フレームと写真を合成するための空のBitmap
	private Bitmap offBitmap = null;
	private Bitmap overlayBmp = null;

	/**
	 * The global layout listener fires on every layout pass; this flag limits image setup to the
	 * first one.
	 */
	private boolean firstDraw = true;

	private SharedPreferences sp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 写真表示を担うクラスの取得
		imageLoader = ImageLoader.getInstance();
		// Caches downloads on disk, decodes to ARGB_8888 and shows the noimage resource on
		// failure.
		options = new DisplayImageOptions.Builder()
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888).showImageOnFail(R.raw.noimage).build();

		// ベースになるURLの取得
		baseUrl = getResources().getString(R.string.url_getdata_base);

		// 設定の取得
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// 背景画像を表示するＵＲＬを取得する。
		d_camera = (D_camera) getArguments().getSerializable("d_camera");
		
		// 画面サイズ
		Display display = ((WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point dispSize = new Point();
		OriginalUtil.overrideGetSize(display, dispSize);
		// 実際のサイズを取得する。
		int screenWidth = dispSize.x < dispSize.y ? dispSize.x : dispSize.y;

		// Filled here for later use; goseiSnap divides by its widthPixels.
		dispMetrics = new DisplayMetrics();
		display.getMetrics(dispMetrics);
		int dispDensityDpi = dispMetrics.densityDpi;

		// Inflate the layout for this fragment
		View rootView = getActivity().getLayoutInflater().inflate(
				R.layout.fragment_cameraframe_select, null);
		
		cameraFrameLayout = (RelativeLayout) rootView.findViewById(R.id.cameraFrameLayout);

		// レイアウト確定後に一度だけ画像を配置する。
		firstDraw = true;
		cameraFrameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if(!firstDraw)
					return;
				
				firstDraw = false;
				
				// 画像のサイズがわかるようにする。
				final int _w = cameraFrameLayout.getWidth();
				final int _h = cameraFrameLayout.getHeight();
				
				imageView = new ImageView(getActivity());
				// The view starts as wrap-content and centred; the load callback replaces these
				// params once the bitmap size is known.
				RelativeLayout.LayoutParams imageViewRLParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				imageViewRLParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
				
				// 背景画像の表示
				imageLoader.displayImage(baseUrl + d_camera.getImage(), imageView,
						options, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								bmpImage = loadedImage;
								
								// Width is scaled to keep the aspect ratio at the layout height.
								// Example: a 600x800 frame in a 1200-high layout gives
								// 600*1200/800 = 900 wide.
								RelativeLayout.LayoutParams imageViewRLParams = new RelativeLayout.LayoutParams(
										bmpImage.getWidth()*_h/bmpImage.getHeight(), _h);
								imageViewRLParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
								imageView.setLayoutParams(imageViewRLParams);
							}
						});
				
				cameraFrameLayout.addView(imageView,
						imageViewRLParams);
				
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 選択されたことがわかるように少し色を変える。
						imageView.setColorFilter(0x330099FF, PorterDuff.Mode.SCREEN);
						
						// 合成時の合成したい bmp 画像を選択 
						String pathImage = sp.getString("snapFile", "");
						// Without a saved snap, or before the frame image has loaded (or after its
						// load failed), a tap only tints the frame.
						if(pathImage.length() != 0 && bmpImage != null) goseiSnap(pathImage);
					}
			    });
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(outState.isEmpty()){outState.putBoolean("WORKAROUND_FOR_BUG_19917_KEY",true);}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	
	/**
	 * Requires a non-empty photo path and a loaded bmpImage, which the tap handler checks. The
	 * photo file is replaced by the merged image.
	 */
	private void goseiSnap(String pathImage){
		// まず元ファイルの横の大きさを取得 → 横基準の縮尺を用意する。
		// Get widht, height of original file.
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode returns no bitmap and just fills outWidth and outHeight.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathImage, options);
		int widthOriginal = options.outWidth;
		int heightOriginal = options.outHeight;

Log.d("FrameSelectFragment","&&&&&&&&&&&&&&&&&&&&&&&&original "+widthOriginal+","+heightOriginal);

			// Set resize ratio of width.
		options.inSampleSize = widthOriginal / dispMetrics.widthPixels;

		// Get widht, height of resized file.
		BitmapFactory.decodeFile(pathImage, options);
		int widthResized = options.outWidth;
		int heightResized = options.outHeight;
Log.d("FrameSelectFragment","&&&&&&&&&&&&&&&&&&&&&&&&resized "+widthResized+","+heightResized);
Log.d("FrameSelectFragment","&&&&&&&&&&&&&&&&&&&&&&&&bmpImage "+bmpImage.getWidth()+","+bmpImage.getHeight());
		// The canvas matches the frame bitmap's own pixel size, not its on-screen size.
		offBitmap = Bitmap.createBitmap(bmpImage.getWidth(), bmpImage.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas dstCanvas = new Canvas(offBitmap);
		dstCanvas.drawColor(Color.WHITE);//白色で消す。
		dstCanvas.save();
		
		options.inJustDecodeBounds = false;
		cameraBmp = BitmapFactory.decodeFile(pathImage, options);
		
		// Draw to off bmp after resizing.
		int drawWidth = bmpImage.getWidth();	//まずフレームの横幅に合わせる
		// Fit the width first. Example: a 720x960 frame and a 1000x750 photo give height
		// 750*720/1000 = 540, which fits, so offY = (960-540)/2 = 210.
		int drawHeight= (int) (heightResized*1.0*bmpImage.getWidth()/widthResized);
Log.d("FrameSelectFragment","&&&&&&&&&&&&&&&&&&&&&&&&cameraBmp "+"0,0,"+String.valueOf(drawWidth)+","+String.valueOf(drawHeight));
		// 高さがはみ出す場合はフレームの高さに合わせる
		if(drawHeight > bmpImage.getHeight()){
			drawHeight = bmpImage.getHeight();
			drawWidth  = (int)(widthResized*1.0*bmpImage.getHeight()/heightResized);
		};
		int offX = 0;
		if(bmpImage.getWidth()  > drawWidth)  offX = (bmpImage.getWidth()-drawWidth)/2;
		int offY = 0;
		if(bmpImage.getHeight() > drawHeight) offY = (bmpImage.getHeight()-drawHeight)/2;
Log.d("FrameSelectFragment","&&&&&&&&&&&&&&&&&&&&&&&&cameraBmp "+offX+","+offY+","+String.valueOf(drawWidth)+","+String.valueOf(drawHeight));
		// The source rect covers the whole decoded photo; the destination is the fitted, centred
		// area, with white left around it.
		dstCanvas.drawBitmap(cameraBmp,new Rect(0, 0, widthResized, heightResized),new Rect(offX, offY, offX+drawWidth, offY+drawHeight),null);
		
		dstCanvas.restore();
		if (cameraBmp != null && !cameraBmp.isRecycled()) {
			cameraBmp.recycle();
			cameraBmp = null;
		}
		// The frame is drawn last at the origin, so the photo shows only where the frame's pixels
		// are transparent.
		dstCanvas.drawBitmap(bmpImage, 0, 0, null);
		
		try{
			// Overwrites the original snap file. On a write error it logs and returns before the
			// MediaStore entry and the toast.
			FileOutputStream fos = new FileOutputStream(pathImage);
			offBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close(); 
		}
		catch(FileNotFoundException e)
		{
			Log.e("GoseiSnap", e.getMessage());
			return;
		}
		catch(IOException e)
		{
			Log.e("GoseiSnap",e.getMessage());
			return;
		}
		
		if (offBitmap != null && !offBitmap.isRecycled()) {
			offBitmap.recycle();
			offBitmap = null;
		}
		
		
		//＜ストレージへの保存＞
		Uri newImageUri = Uri.fromFile(new File(pathImage));

	    // contentValuesを作る
	    ContentValues contentValues = new ContentValues();
	    // DATA points MediaStore at the overwritten file so the gallery can list it as a JPEG.
	    contentValues.put(MediaStore.Images.ImageColumns.TITLE, newImageUri.getLastPathSegment());
	    contentValues.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, newImageUri.getLastPathSegment());
	    contentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
	    contentValues.put(MediaStore.Images.ImageColumns.DATA, newImageUri.getPath());
	    contentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
	    contentValues.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
	    // URIを発行
	    Uri contentUri = getActivity().getContentResolver().insert(
	            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
		
		
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(pathImage);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (exif != null) exif.getAttributeInt(
				ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);

		Toast.makeText(getActivity(),
				getResources().getString(R.string.comment_camera_saved), Toast.LENGTH_LONG)
				.show();
	}

}
