/*
 * Shows a notification dialog in its own activity, even over the lock screen. onCreate makes the
 * window show when locked, turn the screen on and keep it on, then picks a theme from the keyguard
 * state. onNewIntent stores each new intent so that onResume, which reads only getIntent(), always
 * works from the latest extras. onResume copies those extras into fragment arguments and shows a
 * NotificationDialogFragment under the tag "NotificationDialog".
 */
package jp.quavono;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.WindowManager;

@SuppressLint("NewApi")
public class AlertDialogActivity extends FragmentActivity{
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 27 the activity methods set show-when-locked and turn-screen-on; older releases
        // get the same effect from window flags. Keep-screen-on is added on both paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
	        setShowWhenLocked(true);
	        setTurnScreenOn(true);
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
	        getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | // 鍵のかかった画面の上に出る
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | // 画面ONにする
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
	        );
        }

		KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		Log.d("AlertDialogActivity", "inKeyguardRestrictedInputMode = "+keyguardManager.inKeyguardRestrictedInputMode());
		// When the keyguard limits input, the Black theme is used; otherwise the Translucent one
		// is used.
		if(keyguardManager.inKeyguardRestrictedInputMode()){
	        setTheme(R.style.Black);
		} else {
	        setTheme(R.style.Translucent);
		}
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without this, getIntent() would keep returning the intent that first created the
		// activity, and onResume would show stale extras.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Bundle dbundle=new Bundle();
		// Missing int extras become 0 and missing string extras become null in the bundle.
		dbundle.putInt("id", getIntent().getIntExtra("id", 0));
		dbundle.putString("type", getIntent().getStringExtra("type"));
		dbundle.putString("title", getIntent().getStringExtra("title"));
		dbundle.putString("content", getIntent().getStringExtra("content"));
		dbundle.putInt("freePageId", getIntent().getIntExtra("freePageId", 0));
		dbundle.putString("thumbnail", getIntent().getStringExtra("thumbnail"));
		dbundle.putString("publishdate", getIntent().getStringExtra("publishdate"));

		NotificationDialogFragment dialog=new NotificationDialogFragment();
		// Back presses and outside touches do not close the dialog.
		dialog.setCancelable(false);
		dialog.setArguments(dbundle);
		FragmentManager manager=getSupportFragmentManager();
		FragmentTransaction transaction=manager.beginTransaction();
		// This runs on every resume, so the dialog of an earlier resume is replaced, not stacked.
		if(manager.findFragmentByTag("NotificationDialog")!=null){
			transaction.remove(manager.findFragmentByTag("NotificationDialog"));
		}
		transaction.add(dialog, "NotificationDialog");
		// Allows the commit even after state has been saved.
		transaction.commitAllowingStateLoss();
	}
}
