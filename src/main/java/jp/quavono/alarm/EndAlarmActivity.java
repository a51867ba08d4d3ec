/*
 * Shows a full-screen alarm that wakes the device, lights the screen at full brightness and loops
 * a sound file until the user taps OK. Each onResume runs mainAction. It reads the launching
 * intent and, for a weekly alarm, schedules that weekday's next occurrence back to this activity,
 * then builds the clock-and-button layout and starts the player. The player field is shared by
 * mainAction, the button and onStop, and onStop stops and releases it, so every resume starts with
 * a new player. getFirstTime turns a weekday index and a time into the next matching moment.
 */
package jp.quavono.alarm;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.quavono.StartActivity;
import jp.quavono.db.DBHelper;
import jp.quavono.db.D_alarm_data;

public class EndAlarmActivity extends FragmentActivity {

    /**
     * Set in mainAction and cleared to null in onStop; the null checks in the button and in onStop
     * rely on this.
     */
    MediaPlayer player = null;
    /**
     * Name of the sound file inside the app's cache directory, taken from the "sound" extra.
     */
    private String soundData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d("EndAlarm", "onCreate");
        // Below API 27 the window flags both dismiss the keyguard and turn the screen on; from API
        // 27 the same is done through KeyguardManager and setTurnScreenOn.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            km.requestDismissKeyguard(this, null);
            setTurnScreenOn(true);
        }
        // Keeps the screen lit while the alarm shows; a screenBrightness of 1.0f is the top of the
        // 0 to 1 range and applies only to this window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = 1.0f;
        getWindow().setAttributes(lp);
    }
    
    public void mainAction() {
        Log.d("EndAlarm", "mainAction");
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        Intent intent = getIntent();
        // A missing "type" extra reads as 0, so the intent is treated as a weekly alarm.
        int type = intent.getIntExtra("type", 0);
        int id = intent.getIntExtra("id", 0);
        soundData = intent.getStringExtra("sound");

        if (type == 0) {
            // Weekly alarm: id encodes alarm id * 10 + day of week; schedule next week's occurrence
            int alarmId = id / 10;
            // For example, id 53 gives alarm 5 and weekday 3, which getFirstTime maps to
            // Wednesday.
            int dow = id % 10;
            SQLiteOpenHelper helper = new DBHelper(this);
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            String sql = "select * from alarm_data where id = " + alarmId;
            D_alarm_data base = new D_alarm_data();
            D_alarm_data[] datalist = base.getFromDb(db, sql);
            db.endTransaction();
            db.close();
            // Only a result of exactly one row is used; zero rows leave no next occurrence
            // scheduled.
            if (datalist != null && datalist.length == 1) {
                long nextAlarmTime = getFirstTime(dow, datalist[0].getHour(), datalist[0].getMin());
                Intent intentEndAlarm = new Intent(this, EndAlarmActivity.class);
                intentEndAlarm.putExtra("type", type);
                intentEndAlarm.putExtra("id", id);
                intentEndAlarm.putExtra("sound", soundData);
                // Request code and component match what ReregistrationAlarmReceiver uses for this
                // weekday, so FLAG_UPDATE_CURRENT and the alarm manager replace the pending alarm
                // instead of adding one; since this runs on every resume, repeated resumes just
                // set the same next time again.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intentEndAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // setExactAndAllowWhileIdle, available from API 23, lets the alarm fire during
                // Doze; older versions use setExact.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAlarmTime, pendingIntent);
                } else {
                    mgr.setExact(AlarmManager.RTC_WAKEUP, nextAlarmTime, pendingIntent);
                }
            }
        }

        // Failures while opening or preparing the file are only printed, so the layout is still
        // shown; closing the stream after prepare is allowed because setDataSource lets the caller
        // close the descriptor once it returns.
        File mp3 = new File(getCacheDir(), soundData);
        player = new MediaPlayer();
        try (FileInputStream fis = new FileInputStream(mp3.getAbsolutePath())) {
            player.setDataSource(fis.getFD());
            // Looping keeps the sound going until stop is called from the button or from onStop.
            player.setLooping(true);
            player.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        setContentView(layout);
        // Shows the time at which the screen was built, in 24-hour form; it is not updated
        // afterwards.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        TextView tvClock = new TextView(this);
        tvClock.setTextSize(48);
        tvClock.setTextColor(Color.argb(0xFF, 0x00, 0x00, 0x00));
        tvClock.setText(sdf.format(new Date()));
        tvClock.setGravity(Gravity.CENTER);
        tvClock.setPadding(0, 0, 0, 100);
        {
            ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.addView(tvClock, llp);
        }
        Button btn = new Button(this);
        {
            btn.setPadding(50, 20, 50, 20);
            btn.setText("OK");
            // Stops the sound, then after 100 ms opens StartActivity and finishes; releasing the
            // player is left to onStop.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (player != null && player.isPlaying()) {
                            player.stop();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(EndAlarmActivity.this, StartActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }, 100);
                }
            });
        }
        {
            ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.addView(btn, llp);
        }
        
        // Started last, once the layout is in place; a failure from a player that never got
        // prepared is caught here so the screen stays up.
        try {
            player.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Runs the whole setup on each resume, paired with the release in onStop, so the sound
        // restarts whenever the screen comes back.
        mainAction();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen silences the alarm and releases its player; the next onResume makes a
        // new one in mainAction.
        try {
            if (player != null && player.isPlaying()) {
                player.stop();
            }
            if (player != null) {
                player.release();
                player = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the given weekday of the current week, which runs Sunday to Saturday in the Japanese
     * locale, to hour:min:00 and adds seven days if that is not after now. Index 0 is Sunday and 6
     * is Saturday. For example, on Wednesday at 10:00, dow 1 at 7:30 has already passed this
     * Monday, so it gives next Monday, while dow 5 gives this Friday. When this runs at the alarm
     * moment, that time has already been reached, so the result is one week later.
     */
    private long getFirstTime(int dow, int hour, int min) {
        Locale locale = new Locale("ja", "JP");
        Calendar calNow = Calendar.getInstance(locale);
        Calendar calSet = (Calendar) calNow.clone();
        calSet.set(Calendar.DAY_OF_WEEK, new int[] { Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY }[dow]);
        calSet.set(Calendar.HOUR_OF_DAY, hour);
        calSet.set(Calendar.MINUTE, min);
        calSet.set(Calendar.SECOND, 0);
        if (calNow.getTimeInMillis() >= calSet.getTimeInMillis()) {
            calSet.set(Calendar.DATE, calSet.get(Calendar.DATE) + 7);
        }
        return calSet.getTimeInMillis();
    }

}
