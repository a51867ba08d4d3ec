/*
 * Stand-in for the Android device that runs the app: Robolectric is the host here. It starts the
 * backend stand-in, resolves the MAIN/LAUNCHER activity from the manifest and starts it, lets the
 * main looper and the background tasks run, and starts each activity the app starts in turn, as the
 * system would. For each screen shown it saves a PNG under target/screens/ and prints the
 * activity's name. It taps nothing. Run it with the README's start command.
 */
package stubs.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.server.BackendStandIn;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	// How long each screen may run before the host stops waiting for the next one.
	private static final long SCREEN_MILLIS = 20000;
	private static final String ANDROID_ID = "0123456789abcdef";

	@Test
	public void launch() throws Exception {
		BackendStandIn server = BackendStandIn.start(18080);
		try {
			Application app = RuntimeEnvironment.getApplication();
			// A device has an ANDROID_ID; Robolectric starts without one.
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
			Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			File dir = new File("target/screens");
			dir.mkdirs();
			for (int n = 1; next != null; n++) {
				if (next.getComponent() == null || !app.getPackageName().equals(next.getComponent().getPackageName())) {
					// Another app's screen, such as the permission dialog: the host has none to show.
					System.out.println("Not shown, not the app's: " + next);
					break;
				}
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				// The shown activity gets the window focus, as on a device.
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next).setup().windowFocusChanged(true);
				Activity activity = controller.get();
				next = null;
				long end = System.currentTimeMillis() + SCREEN_MILLIS;
				while (next == null && System.currentTimeMillis() < end) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
					Thread.sleep(20);
					next = shadowOf(app).getNextStartedActivity();
				}
				View view = activity.getWindow().getDecorView();
				Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
				view.draw(new Canvas(bitmap));
				File png = new File(dir, String.format("%02d-%s.png", n, cls.getSimpleName()));
				FileOutputStream out = new FileOutputStream(png);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				System.out.println("Screen " + n + ": " + cls.getName() + " (" + png + ")");
				// The next activity covers this one; a finished one is destroyed.
				if (next != null) {
					controller.pause().stop();
					if (activity.isFinishing()) {
						controller.destroy();
					}
				}
			}
		} finally {
			server.stop();
		}
	}
}
