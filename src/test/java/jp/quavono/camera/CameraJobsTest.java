/*
 * Tests the camera, frame and QR tabs of the main screen under Robolectric with native graphics,
 * so real bitmaps are drawn, compressed and decoded. MediaStand replaces the media store: a
 * registered path gets a content URI numbered from 1, the camera's output is written to that file,
 * and the app's inserts are recorded. The main screen starts on the first openTab with its first
 * permission request refused, then stays for the rest of the test. Photos come from a SnapActivity
 * built from the intent main started, and QR codes are drawn into NV21 preview frames fed to the
 * camera's preview callback.
 */
package jp.quavono.camera;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quavono.QRCodeFragment;
import jp.quavono.R;
import jp.quavono.TestSupport;
import jp.quavono.WebActivity;
import jp.quavono.normal2d.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photo frames, the gallery and the QR reader, as the user reaches them from their tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraJobsTest extends TestSupport {

	/**
	 * Set together with main by the first openTab; the pauses and resumes around permission
	 * answers go through it.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	/**
	 * The provider instance Robolectric registered, so tests read its files and inserts.
	 */
	private MediaStand media;

	/**
	 * The device's media store: MediaStore.scanFile (call) turns a file into a content address,
	 * openFile opens that file, insert records what the app registers.
	 */
	public static class MediaStand extends ContentProvider {
		/**
		 * Paths in order; the URI for files.get(i) ends in i + 1.
		 */
		final List<String> files = new ArrayList<String>();
		final List<ContentValues> inserted = new ArrayList<ContentValues>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// arg is the file path; the new URI goes back under Intent.EXTRA_STREAM.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, add(arg));
			return out;
		}

		Uri add(String path) {
			files.add(path);
			// The first path gives id 1, the second id 2, on the external images URI.
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size());
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Maps the id back to its path, so id 1 opens files.get(0); the mode string, such as
			// "w", becomes open flags.
			return ParcelFileDescriptor.open(new File(files.get((int) ContentUris.parseId(uri) - 1)), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			inserted.add(values);
			// Ids start at 1001, one per insert, on whichever URI the app used.
			return ContentUris.withAppendedId(uri, 1000 + inserted.size());
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			// Every item reports itself as a JPEG.
			return "image/jpeg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		// Master data gives the tab menu the CAMERA and QR_READER tiles the tests tap, and the
		// camera table the frames.
		TestSupport.registerMasterData();
		// Registered under MediaStore.AUTHORITY, so the app's media store calls reach MediaStand.
		media = Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
		// Camera and autofocus both present unless a test turns them off.
		features(true, true);
	}

	private static void features(boolean camera, boolean autofocus) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, autofocus);
	}

	/** Taps the home tile of the tab with this url, starting the main screen first if needed. */
	private View openTab(String url) throws Exception {
		// The first call starts the main screen; later calls reuse it, so a test can open several
		// tabs.
		if (main == null) {
			controller = TestSupport.startMain();
			main = controller.get();
			// the location request of the main screen is refused first
			answerOverScreen(false);
			// Drops the dialogs of that refusal, so dialogMessage sees only what the test's own
			// steps show.
			ShadowAlertDialog.reset();
		}
		return tapTile(main, url).getView();
	}

	/** Answers the pending permission request over the screen, which the permission dialog pauses meanwhile. */
	private String[] answerOverScreen(boolean grant) {
		// A pause before and a resume after, as the system's permission screen causes, so main
		// handles the answer as on a device.
		controller.pause();
		String[] names = answerPermissions(main, grant);
		controller.resume();
		idle();
		return names;
	}

	/** Takes a photo from the camera tab: permissions, SnapActivity and the device camera, then back. */
	private String takePhoto() throws Exception {
		openTab("CAMERA").findViewById(R.id.btnCamera).performClick();
		// The second permission asked for is storage writing; all asked are granted here.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, answerOverScreen(true)[1]);
		Intent snapIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(SnapActivity.class.getName(), snapIntent.getComponent().getClassName());
		// main goes to the background while SnapActivity is in front, and returns with restart
		// below.
		controller.pause().stop();
		SnapActivity snap = Robolectric.buildActivity(SnapActivity.class, snapIntent).setup().get();
		Intent capture = shadowOf(snap).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// the camera writes the photo to the media store's item it was given
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The capture's output URI is a MediaStand id, so the 640x480 photo is written to the path
		// registered for it.
		jpeg(new FileOutputStream(media.files.get((int) ContentUris.parseId(output) - 1)), 640, 480);
		shadowOf(snap).receiveResult(capture, Activity.RESULT_OK, null);
		assertTrue(snap.isFinishing());
		// SnapActivity's result is handed to main as the system would, then main restarts and gets
		// focus.
		shadowOf(main).receiveResult(snapIntent, shadowOf(snap).getResultCode(), shadowOf(snap).getResultIntent());
		controller.restart().resume().windowFocusChanged(true);
		idle();
		// The saved path comes back in the result's file extra.
		return shadowOf(snap).getResultIntent().getStringExtra("file");
	}

	/** A JPEG, blue on the left half and green on the right. */
	private static void jpeg(OutputStream out, int w, int h) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// Blue fills everything, then green covers x from w/2: a 640-wide image is blue up to 320.
		canvas.drawColor(Color.BLUE);
		Paint paint = new Paint();
		paint.setColor(Color.GREEN);
		canvas.drawRect(w / 2, 0, w, h, paint);
		bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
	}

	private static void assertColor(int expected, int actual) {
		// Each channel may differ by up to 23, allowing for JPEG loss; the message is the actual
		// colour in hex.
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 24
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 24
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
	}

	/** The first frame page's image, once loaded from the server. */
	private ImageView frame() throws Exception {
		final Fragment tab = shown(main);
		// Waits for the first page's image to hold a bitmap and have a height above 0.
		TestSupport.waitUntil(() -> {
			List<Fragment> pages = tab.getChildFragmentManager().getFragments();
			if (pages.isEmpty() || ((ViewGroup) pages.get(0).getView()).getChildCount() == 0) {
				return false;
			}
			ImageView image = (ImageView) ((ViewGroup) pages.get(0).getView()).getChildAt(0);
			return image.getDrawable() instanceof BitmapDrawable && image.getLayoutParams().height > 0;
		});
		// Read again after the wait, as the lambda cannot hand the view out.
		return (ImageView) ((ViewGroup) tab.getChildFragmentManager().getFragments().get(0).getView()).getChildAt(0);
	}

	@Test
	public void photoTakenAndFramed() throws Exception {
		String path = takePhoto();
		// The photo was the first file MediaStand registered, and its path is kept in the snapFile
		// preference.
		assertEquals(media.files.get(0), path);
		assertEquals(path, prefs().getString("snapFile", ""));
		View tab = shown(main).getView();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.cameraFrame).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.commentCameraSnap).getVisibility());
		assertEquals(main.getString(R.string.comment_cameraframe_select), dialogMessage());
		LinearLayout dots = (LinearLayout) tab.findViewById(R.id.cameraFramePosition);
		// One dot per frame page, the dot of the page shown being red.
		assertEquals(2, dots.getChildCount());
		assertEquals(R.drawable.dot_red, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());

		// tapping the pink frame (240x320, 20px border) composes it over the 640x480 photo
		frame().performClick();
		// The tap rewrote the photo file itself, now at the frame's 240x320 size.
		Bitmap saved = BitmapFactory.decodeFile(path);
		assertEquals(240, saved.getWidth());
		assertEquals(320, saved.getHeight());
		// (5,160) lies in the 20px border and is pink, (120,40) is white, and the centres of the
		// left and right quarters keep the photo's blue and green.
		assertColor(Color.rgb(255, 64, 129), saved.getPixel(5, 160));
		assertColor(Color.WHITE, saved.getPixel(120, 40));
		assertColor(Color.BLUE, saved.getPixel(60, 160));
		assertColor(Color.GREEN, saved.getPixel(180, 160));
		// One media store insert with the photo's path in DATA, and the saved toast.
		assertEquals(1, media.inserted.size());
		assertEquals(path, media.inserted.get(0).getAsString(MediaStore.Images.ImageColumns.DATA));
		assertEquals(main.getString(R.string.comment_camera_saved), ShadowToast.getTextOfLatestToast());

		// the next frame moves the red dot
		((ViewPager) tab.findViewById(R.id.viewPagerFrame)).setCurrentItem(1);
		idle();
		assertEquals(R.drawable.dot_red, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.dot_lightgray, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void cameraRefusedGivesPermissionDialog() throws Exception {
		View tab = openTab("CAMERA");
		assertEquals(View.VISIBLE, tab.findViewById(R.id.commentCameraSnap).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.cameraFrame).getVisibility());
		tab.findViewById(R.id.btnCamera).performClick();
		assertEquals(Manifest.permission.CAMERA, answerOverScreen(false)[0]);
		assertEquals(main.getString(R.string.dialog_message_permission), dialogMessage());

		// once refused, the next tap explains without asking again
		ShadowAlertDialog.reset();
		shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		tab.findViewById(R.id.btnCamera).performClick();
		assertEquals(main.getString(R.string.dialog_message_permission), dialogMessage());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void frameTapWithoutPhotoOnlyTints() throws Exception {
		String path = takePhoto();
		// frame() also waits for the image, so the tap below is on a loaded frame.
		ImageView frame = frame();
		// the 次へ tab (MENU_SLIDE_RIGHT) clears the kept photo but keeps the screen
		main.getTabPagerAdapter().setSelectedTabIndex(tabIndex("MENU_SLIDE_RIGHT"));
		assertTrue(shown(main) instanceof CameraFrameFragment);
		// Length before the tap; it must stay the same, since no photo is kept to compose onto.
		long length = new File(path).length();
		frame.performClick();
		// The tap only tints the frame with a colour filter.
		assertTrue(frame.getColorFilter() != null);
		assertEquals(length, new File(path).length());
		assertEquals(0, media.inserted.size());
		assertNull(ShadowToast.getLatestToast());
	}

	/** The image of frame page i, null until the page has one. */
	private static ImageView page(Fragment tab, int i) {
		List<Fragment> pages = tab.getChildFragmentManager().getFragments();
		// A page that exists but has no view or no child yet counts as not ready.
		ViewGroup view = pages.size() > i ? (ViewGroup) pages.get(i).getView() : null;
		return view == null || view.getChildCount() == 0 ? null : (ImageView) view.getChildAt(0);
	}

	@Test
	public void frameTapBeforeItsImageHasLoadedOnlyTintsAndALoadedFrameKeepsItsShape() throws Exception {
		// the first frame's image is not on the server, so it never loads; the second one does
		TestSupport.exec("update camera set image='data/image/gone.png' where sort=1");
		String path = takePhoto();
		long length = new File(path).length();
		Fragment tab = shown(main);
		// Page 0 needs only its image view; page 1 must have loaded and been laid out.
		TestSupport.waitUntil(() -> page(tab, 0) != null && page(tab, 1) != null && page(tab, 1).getLayoutParams().height > 0);
		page(tab, 0).performClick();
		assertTrue(page(tab, 0).getColorFilter() != null);
		assertEquals(length, new File(path).length());
		assertEquals(0, media.inserted.size());

		// the blue frame (240x320) fills the page's height at its own width
		int height = ((View) page(tab, 1).getParent()).getHeight();
		assertEquals(height, page(tab, 1).getLayoutParams().height);
		assertEquals(240 * height / 320, page(tab, 1).getLayoutParams().width);
	}

	@Test
	public void galleryShowsPickedImagesUntilCancelled() throws Exception {
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		jpeg(new FileOutputStream(picture), 200, 150);
		// No photo was taken, so the picture is MediaStand item 1.
		Uri uri = media.add(picture.getPath());
		View tab = openTab("CAMERA");
		tab.findViewById(R.id.btnGallery).performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());

		// Picking returns the URI, and main opens ImageViewActivity with it as a string in path.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(uri.toString(), view.getStringExtra("path"));
		final ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, view).setup().get();
		// Waits for the viewer's bitmap, whose width of 200 is the picked picture's.
		TestSupport.waitUntil(() -> ((ImageView) viewer.findViewById(R.id.image_view)).getDrawable() instanceof BitmapDrawable);
		assertEquals(200, ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.image_view)).getDrawable()).getBitmap().getWidth());

		// 閉じる → the gallery again; cancelling it ends the loop
		viewer.findViewById(R.id.image_view_btn_close).performClick();
		assertTrue(viewer.isFinishing());
		// The viewer's cancel makes main open the gallery again; cancelling that picker leaves
		// nothing started.
		shadowOf(main).receiveResult(view, Activity.RESULT_CANCELED, null);
		pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** A preview frame (NV21) of the camera's preview size with a QR code of the text on white. */
	private static byte[] previewFrame(Camera camera, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 holds a full-size luminance plane, then half as many bytes again of colour, so a
		// 640x480 preview takes 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 235);
		// Null leaves a blank frame with no code.
		if (text != null) {
			// A 240x240 code whose set modules become luminance 16 at x+150, y+100, so the preview
			// must be at least 390 wide and 340 high.
			BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
			for (int y = 0; y < qr.getHeight(); y++) {
				for (int x = 0; x < qr.getWidth(); x++) {
					if (qr.get(x, y)) {
						frame[(y + 100) * size.width + x + 150] = 16;
					}
				}
			}
		}
		return frame;
	}

	/** Opens the QR tab with the camera allowed and its preview surface ready; returns the opened camera. */
	private Camera qrCamera() throws Exception {
		// Granted beforehand, so no permission request interrupts the tab.
		grant(Manifest.permission.CAMERA);
		SurfaceView preview = (SurfaceView) openTab("QR_READER").findViewById(R.id.qrPreview);
		// Each callback the tab registered on the fake surface holder is told the surface exists,
		// which starts the preview checked below.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		// The fragment's camera field is read by reflection to reach its shadow.
		Camera camera = ReflectionHelpers.getField(shown(main), "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		return camera;
	}

	private String qrResult() {
		return ((TextView) shown(main).getView().findViewById(R.id.qrResult)).getText().toString();
	}

	@Test
	public void qrReaderDecodesFrameAndOpensWebAddress() throws Exception {
		Camera camera = qrCamera();
		// Before any frame, the result shows the guide label.
		assertEquals(main.getString(R.string.label_qrcode_guide), qrResult());
		String url = "https://www.example.jp/campaign?id=7";
		// The decoded text, the preference and the WebActivity start follow with no waiting.
		shadowOf(camera).invokePreviewCallback(previewFrame(camera, url));
		assertEquals(url, qrResult());
		assertEquals(url, prefs().getString("qrCodeReaderResult", ""));
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(url, web.getStringExtra("url"));
	}

	@Test
	public void qrReaderOpensOnlyNewWebAddresses() throws Exception {
		Camera camera = qrCamera();
		// A frame with no code leaves the guide text.
		shadowOf(camera).invokePreviewCallback(previewFrame(camera, null));
		assertEquals(main.getString(R.string.label_qrcode_guide), qrResult());
		shadowOf(camera).invokePreviewCallback(previewFrame(camera, "MEMBER-1234"));
		assertEquals("MEMBER-1234", qrResult());
		// Text that is not a web address is shown but opens nothing.
		assertNull(shadowOf(main).getNextStartedActivity());
		// the same address read again (back from the web page) is not opened twice
		shadowOf(camera).invokePreviewCallback(previewFrame(camera, "http://www.example.jp/"));
		shadowOf(camera).invokePreviewCallback(previewFrame(camera, "http://www.example.jp/"));
		// Two frames with the same address start WebActivity once.
		assertEquals("http://www.example.jp/", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void tabsWithoutTheCameraTheyNeedAreNotUsed() throws Exception {
		// A camera without autofocus: the QR tab is refused with the not-used dialog.
		features(true, false);
		openTab("QR_READER");
		assertEquals(main.getString(R.string.dialog_message_not_used), dialogMessage());
		assertTrue(!(shown(main) instanceof QRCodeFragment));
		ShadowAlertDialog.reset();
		// No camera at all: the camera tab is refused too, on the main screen the first openTab
		// started.
		features(false, false);
		openTab("CAMERA");
		assertEquals(main.getString(R.string.dialog_message_not_used), dialogMessage());
		assertTrue(!(shown(main) instanceof CameraFrameFragment));
	}
}
