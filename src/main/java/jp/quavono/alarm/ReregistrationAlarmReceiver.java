/*
 * Re-registers every stored alarm with the alarm manager after boot, a clock, date or time-zone
 * change, or an app update. All alarm_data rows are read at once. Weekly rows get one exact alarm
 * per ticked weekday, and dated rows get one exact alarm if their moment is still ahead. Each
 * alarm launches EndAlarmActivity with type, id and sound extras, using the same request codes
 * that activity uses when it reschedules. A reference on the shared wake lock from
 * WakefulIntentService is held for the whole of onReceive.
 */
package jp.quavono.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;
import java.util.Locale;

import jp.quavono.db.DBHelper;
import jp.quavono.db.D_alarm_data;

import org.apache.commons.lang.math.NumberUtils;

public class ReregistrationAlarmReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Takes one reference on the shared counted wake lock. The alarms are set here, with no
        // service started, so the reference is released again at the end of onReceive.
        WakefulIntentService.acquireStaticLock(context);
        String action = intent.getAction();
        intent.getDataString();
        Log.d("ReregistrationAlarm", "--------------------------- action : " + action);
        // Any other action, or none, skips the database and only releases the lock.
        if (action != null && (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_DATE_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)
                || action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED))) {
            SQLiteOpenHelper helper = new DBHelper(context);
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            String sql = "select * from alarm_data";
            D_alarm_data base = new D_alarm_data();
            D_alarm_data[] datalist = base.getFromDb(db, sql);
            db.endTransaction();
            db.close();
            // A null or empty result schedules nothing.
            if (datalist != null && datalist.length > 0) {
                for (int i = 0; i < datalist.length; i++) {
                    // Empty type means a weekly alarm; otherwise type holds a "yyyy/MM/dd" date
                    if (datalist[i].getType().length() == 0) {
                        // j is the weekday from 0 for Sunday to 6 for Saturday, matching the table
                        // in getFirstTime and the id % 10 decoding in EndAlarmActivity.
                        for (int j = 0; j < 7; j++) {
                            if ((j == 0 && datalist[i].getDateSun() == 1) || (j == 1 && datalist[i].getDateMon() == 1) || (j == 2 && datalist[i].getDateTue() == 1)
                                    || (j == 3 && datalist[i].getDateWed() == 1) || (j == 4 && datalist[i].getDateThu() == 1) || (j == 5 && datalist[i].getDateFri() == 1)
                                    || (j == 6 && datalist[i].getDateSat() == 1)) {
                                long nextAlarmTime = getFirstTime(j, datalist[i].getHour(), datalist[i].getMin());
                                Intent intentEndAlarm = new Intent(context, EndAlarmActivity.class);
                                intentEndAlarm.putExtra("type", 0);
                                // Packs alarm id and weekday into one number. For example, id 5 on
                                // Wednesday gives 53, which also serves as the request code, so
                                // each weekday has its own pending alarm.
                                intentEndAlarm.putExtra("id", datalist[i].getId() * 10 + j);
                                intentEndAlarm.putExtra("sound", datalist[i].getSound());
                                PendingIntent pendingIntent = PendingIntent.getActivity(context, datalist[i].getId() * 10 + j, intentEndAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
                                AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAlarmTime, pendingIntent);
                                } else {
                                    mgr.setExact(AlarmManager.RTC_WAKEUP, nextAlarmTime, pendingIntent);
                                }
                            }
                        }
                    } else {
                        Calendar calAlarm = Calendar.getInstance();
                        // Calendar months are zero-based, hence the minus one; a part that is not
                        // a number falls back to 2000, 1 or 1.
                        String ymd[] = datalist[i].getType().split("/");
                        calAlarm.set(Calendar.YEAR, NumberUtils.toInt(ymd[0], 2000));
                        calAlarm.set(Calendar.MONTH, NumberUtils.toInt(ymd[1], 1) - 1);
                        calAlarm.set(Calendar.DATE, NumberUtils.toInt(ymd[2], 1));
                        calAlarm.set(Calendar.HOUR_OF_DAY, datalist[i].getHour());
                        calAlarm.set(Calendar.MINUTE, datalist[i].getMin());
                        calAlarm.set(Calendar.SECOND, 0);
                        calAlarm.set(Calendar.MILLISECOND, 0);
                        // Only moments strictly after now are scheduled, so a dated alarm whose
                        // time has passed is left unregistered; compareTo compares instants, so
                        // the different locales of the two calendars do not matter.
                        if (calAlarm.compareTo(Calendar.getInstance(Locale.JAPAN)) > 0) {
                            Intent intentEndAlarm = new Intent(context, EndAlarmActivity.class);
                            intentEndAlarm.putExtra("type", 1);
                            intentEndAlarm.putExtra("id", datalist[i].getId());
                            intentEndAlarm.putExtra("sound", datalist[i].getSound());
                            // Dated alarms use the plain id as request code and type 1, so
                            // EndAlarmActivity does not reschedule them.
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, datalist[i].getId(), intentEndAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
                            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calAlarm.getTimeInMillis(), pendingIntent);
                            } else {
                                mgr.setExact(AlarmManager.RTC_WAKEUP, calAlarm.getTimeInMillis(), pendingIntent);
                            }
                        }
                    }
                }
            }
        }
        // Releases the reference taken at the start of onReceive; the lock is reference-counted,
        // so any other holder keeps it.
        WakefulIntentService.getLock(context).release();
    }
    
    /**
     * Same computation as getFirstTime in EndAlarmActivity: the given weekday of the current week
     * at hour:min:00, moved seven days ahead if that is not after now. For example, on Friday at
     * 08:00, dow 5 at 7:00 gives next Friday and dow 6 gives tomorrow.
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
