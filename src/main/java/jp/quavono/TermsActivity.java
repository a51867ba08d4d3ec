/*
 * Shows the terms screen only until the user has agreed. If the "start_terms" preference is
 * already true, it waits 100 ms, moves to StartActivity and closes itself. Otherwise it shows the
 * bundled privacy page with agree and dissent buttons. Agreeing stores the flag and then takes the
 * same delayed route, while dissenting only closes the screen after a confirmation.
 */
package jp.quavono;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

public class TermsActivity extends Activity {

	private final String TAG = TermsActivity.class.getSimpleName();

	private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any setContentView call, so it sits ahead of both branches.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Get SharedPreferences data
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        // Already agreed: no layout is set, and finish removes this screen from the back stack
        // once StartActivity is launched.
        if (sp.getBoolean("start_terms", false)) {
        	new Handler().postDelayed(new Runnable() {
       		     @Override
       		     public void run() {
       		    	 Intent intent = new Intent(TermsActivity.this, StartActivity.class);
       		    	 startActivity(intent);
       		    	 finish();
       		     }
       		}, 100);
        } else {
	        setContentView(R.layout.activity_terms);

	        WebView view = (WebView) this.findViewById(R.id.webView);
	        view.loadUrl("file:///android_asset/privacy.html");

	        Button dissentBtn = (Button)findViewById(R.id.termsDissentBtn);
	        dissentBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		            new AlertDialog.Builder(TermsActivity.this)
					.setMessage(getResources().getString(R.string.dialog_message_dissent))
					.setInverseBackgroundForced(true)
					.setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
						// Yes closes the screen without storing the flag, so the terms show again
						// on the next launch. No (null listener) only dismisses the dialog.
						public void onClick(DialogInterface dialog, int which) {
				        	finish();
			            }
					}).
					setNegativeButton(getString(R.string.btn_no), null)
					.show();
				}
			});

	        Button agreeBtn = (Button)findViewById(R.id.termsAgreeBtn);
	        agreeBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// commit writes synchronously, so the flag is saved before the transition
	            	// runs.
	            	sp.edit().putBoolean("start_terms", true).commit();

	            	new Handler().postDelayed(new Runnable() {
	            		     @Override
	            		     public void run() {
	            		    	 Intent intent = new Intent(TermsActivity.this, StartActivity.class);
	            		    	 startActivity(intent);
	            		    	 finish();
	            		     }
	            		}, 100);
	            }
	        });
        }
    }
}
