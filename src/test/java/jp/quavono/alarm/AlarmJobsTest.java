/*
 * Drives the alarm feature under Robolectric: alarm_data rows are put in by SQL or through the
 * ALARM tab's list, editor and dialogs, and each test then checks the saved rows and the alarms
 * ShadowAlarmManager recorded. The expected request codes show the scheme: a weekly alarm takes
 * the row id times ten plus the weekday (0 = Sunday), so row 2 on Monday is 21, while a one-off
 * alarm takes the row id; the "type" extra is 0 for weekly and 1 for one-off. Boot and clock
 * broadcasts set alarms again, and the ringing screen is built from the intent a fired alarm
 * starts. Inserted rows give id, hour, minute, one-off date ('' for weekly), Monday-to-Sunday
 * flags, two more columns and the sound path.
 */
package jp.quavono.alarm;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.quavono.R;
import jp.quavono.StartActivity;
import jp.quavono.TestSupport;
import jp.quavono.db.D_alarm_data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Play-time alarms: the ALARM tab, the ringing screen, and re-registration after a boot or clock change. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest extends TestSupport {

	private static final String CHIME = "data/sound/alarm1.wav";
	private static final String BELL = "data/sound/alarm2.wav";

	private Context context;
	private ShadowAlarmManager alarms;
	/**
	 * Every MediaPlayer made since setUp, in creation order, so a test can take the one the app
	 * has just made.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	/**
	 * Root view of the ALARM tab, set by openAlarmTab; click, list and edit look views up in it,
	 * so they need that call first.
	 */
	private View screen;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Master data first, so the tab menu has the ALARM tile that openAlarmTab taps.
		TestSupport.registerMasterData();
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// Every file the app opens plays as one 1-second sound; a missing file fails before this.
		DataSource.setFileDescriptorTransform((fd, offset) -> "cached sound");
		// A duration of 1000 ms and no preparation delay, so a player can start at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("cached sound"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Records each player as it is created, which is how the test reaches the player behind
		// the sound list's test play.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** Fetches a sound from the stand-in into the cache dir, where StartActivity's download puts it. */
	private void download(String path) throws Exception {
		// The path keeps its data/sound folders under the cache dir, so the parent folders are
		// made first; an existing file is replaced.
		File file = new File(context.getCacheDir(), path);
		file.getParentFile().mkdirs();
		try (InputStream in = new URL(context.getString(R.string.url_getdata_base) + path).openStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Opens the ALARM tab with its home tile. */
	private void openAlarmTab() throws Exception {
		prefs().edit().putBoolean("gps_push", false).commit();
		screen = tapTile(TestSupport.startMain().get(), "ALARM").getView();
	}

	private D_alarm_data[] saved() {
		// Reads every alarm_data row through the app's own row class; tests index the result in
		// the table's order, rows[1] being the second row.
		return new D_alarm_data().getFromDb(db(), "select * from alarm_data");
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	private ListView list() {
		// The list is the layout's first child; its last item is the new-alarm row, so a list with
		// one saved row has a count of 2.
		return (ListView) ((ViewGroup) screen.findViewById(R.id.alarmRegisteredLayout)).getChildAt(0);
	}

	/** The three texts of a list row: time, sound title, detail. */
	private String row(int position) {
		// Builds a fresh row view from the adapter rather than reading a laid-out child; for the
		// new-alarm row the sound and detail are empty, which leaves two trailing spaces.
		View v = list().getAdapter().getView(position, null, list());
		return ((TextView) v.findViewById(R.id.alarmTextTime)).getText() + " " + ((TextView) v.findViewById(R.id.alarmTextSound)).getText()
				+ " " + ((TextView) v.findViewById(R.id.alarmTextDetail)).getText();
	}

	/** Taps a list row (the last one is "new") and sets the picker's time. */
	private void edit(int position, int hour, int min) {
		// No view is passed; the listener gets the position as both position and id.
		list().performItemClick(null, position, position);
		idle();
		TimePicker picker = (TimePicker) screen.findViewById(R.id.alarmTimePicker);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(min);
	}

	/** Repeat, then ticks these weekdays (0 = Sunday) in its dialog and confirms. */
	private void repeatOn(int... days) {
		click(R.id.btnRepeat);
		// The latest dialog is the repeat dialog just opened; clickOnItem(d) ticks item d, so
		// repeatOn(1, 3) gives Monday and Wednesday, shown as the title 曜日：月水 and saved as flags
		// 1,0,1,0,0,0,0.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int d : days) {
			shadowOf(dialog).clickOnItem(d);
		}
		// With no days given, the dialog is confirmed with none ticked, the case the save refuses.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Once, then picks this date (month from 0) in the date picker. */
	private void onceOn(int year, int month, int day) {
		click(R.id.btnOnce);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months count from 0 here as in at(), so onceOn(y, 4, 6) is 6 May of year y.
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The alarms set, by request code; each is an exact wake-up alarm that opens EndAlarmActivity. */
	private Map<Integer, ScheduledAlarm> scheduled() {
		// A TreeMap keeps the request codes sorted, so keySet().toString() gives a fixed string
		// such as [21, 23].
		Map<Integer, ScheduledAlarm> map = new TreeMap<>();
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Every alarm must be an RTC_WAKEUP one aimed at EndAlarmActivity; any other kind
			// fails here, before the keys are checked.
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
			assertEquals(EndAlarmActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
			map.put(shadowOf(alarm.operation).getRequestCode(), alarm);
		}
		return map;
	}

	/** Checks the trigger time (to the second: weekly times keep now's milliseconds) and the extras. */
	private void assertAlarm(ScheduledAlarm alarm, long at, int type, int id, String sound) {
		// Seconds are compared by dividing both sides by 1000; on failure the message shows the
		// expected date.
		assertEquals(new Date(at).toString(), at / 1000, alarm.getTriggerAtMs() / 1000);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(type, intent.getIntExtra("type", -1));
		assertEquals(id, intent.getIntExtra("id", -1));
		assertEquals(sound, intent.getStringExtra("sound"));
	}

	private void cancelAll() {
		// Cancels through the AlarmManager with each alarm's own PendingIntent, which removes it
		// from the shadow's list, so later checks see only alarms set afterwards.
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			am.cancel(alarm.operation);
		}
	}

	/** The first moment after now on weekday d (0 = Sunday) at hour:min. */
	private static long next(int d, int hour, int min) {
		// DAY_OF_WEEK runs from 1 for Sunday, hence d + 1 below. The loop moves a day at a time
		// until the time is after now and the weekday matches: on a Wednesday at 10:00, next(1, 8,
		// 15) passes today's 08:15 and stops at next Monday 08:15; a time equal to now also moves
		// on, to the same weekday a week later.
		Calendar t = Calendar.getInstance();
		t.set(Calendar.HOUR_OF_DAY, hour);
		t.set(Calendar.MINUTE, min);
		t.set(Calendar.SECOND, 0);
		t.set(Calendar.MILLISECOND, 0);
		while (t.getTimeInMillis() <= System.currentTimeMillis() || t.get(Calendar.DAY_OF_WEEK) != d + 1) {
			t.add(Calendar.DATE, 1);
		}
		return t.getTimeInMillis();
	}

	private static long at(int year, int month, int day, int hour, int min) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the seconds and milliseconds, so the result is a whole minute in the
		// default time zone.
		c.clear();
		c.set(year, month, day, hour, min);
		return c.getTimeInMillis();
	}

	@Test
	public void alarmTabListsSavesEditsAndDeletes() throws Exception {
		// Both sounds must be in the cache, or opening them fails before any player exists.
		download(CHIME);
		download(BELL);
		TestSupport.exec("insert into alarm_data values(1,7,5,'',1,0,0,0,1,0,0,1,0,'" + CHIME + "')");
		openAlarmTab();
		// Two items: the inserted row and the new-alarm row. Row 1 was never scheduled, since no
		// broadcast ran, so only the new row's alarms appear below.
		assertEquals(2, list().getCount());
		assertEquals("07:05 チャイム 繰り返し(月,金)", row(0));
		assertEquals("＋ 新しいアラーム  ", row(1));

		edit(1, 8, 15);
		repeatOn(1, 3);
		assertEquals("曜日：月水", ((TextView) screen.findViewById(R.id.alarmTitleText)).getText().toString());
		click(R.id.btnSelectSound);
		RadioGroup sounds = (RadioGroup) screen.findViewById(R.id.alarmSoundListLayout);
		// View 101 starts a test play of a sound through a player that the create listener
		// records.
		sounds.findViewById(101).performClick();
		MediaPlayer testPlay = players.get(players.size() - 1);
		assertTrue(testPlay.isPlaying());
		((ViewGroup) sounds.getChildAt(1)).getChildAt(1).performClick();
		// The tap just above picks the second sound, BELL, as the saved row later shows; saving
		// the sound choice must release the test player, leaving it in END.
		click(R.id.btnAlarmSoundSave);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(testPlay).getState());
		click(R.id.btnAlarmSave);

		D_alarm_data[] rows = saved();
		// The new row got id 2, one past the existing row.
		assertEquals(2, rows.length);
		assertEquals("2 8:15 '' 1,0,1,0,0,0,0 " + BELL, rows[1].getId() + " " + rows[1].getHour() + ":" + rows[1].getMin() + " '" + rows[1].getType() + "' "
				+ rows[1].getDateMon() + "," + rows[1].getDateTue() + "," + rows[1].getDateWed() + "," + rows[1].getDateThu() + ","
				+ rows[1].getDateFri() + "," + rows[1].getDateSat() + "," + rows[1].getDateSun() + " " + rows[1].getSound());
		assertEquals("08:15 ベル 繰り返し(月,水)", row(1));
		Map<Integer, ScheduledAlarm> set = scheduled();
		// 21 and 23 are row 2 times ten plus Monday (1) and Wednesday (3).
		assertEquals("[21, 23]", set.keySet().toString());
		assertAlarm(set.get(21), next(1, 8, 15), 0, 21, BELL);
		assertAlarm(set.get(23), next(3, 8, 15), 0, 23, BELL);

		// The same row made a one-off alarm keeps only that alarm.
		edit(1, 8, 15);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		onceOn(year + 1, 4, 6);
		click(R.id.btnAlarmSave);
		// Switching the row to one-off cancels 21 and 23 and sets only code 2, the row id, with
		// type 1.
		assertEquals("[2]", scheduled().keySet().toString());
		assertAlarm(scheduled().get(2), at(year + 1, 4, 6, 8, 15), 1, 2, BELL);

		edit(1, 8, 15);
		// For a saved row the cancel button reads 削除 and deletes; the list keeps the other row and
		// the new-alarm row, and no alarm stays set.
		assertEquals("削除", ((TextView) screen.findViewById(R.id.btnAlarmCancel)).getText().toString());
		click(R.id.btnAlarmCancel);
		assertEquals(1, saved().length);
		assertEquals(2, list().getCount());
		assertTrue(scheduled().isEmpty());
	}

	@Test
	public void deletingAWeeklyRowSwitchedToOnceCancelsItsWeekdays() throws Exception {
		TestSupport.exec("insert into alarm_data values(1,7,5,'',1,0,0,0,1,0,0,1,0,'" + CHIME + "')");
		// The boot broadcast sets row 1 on Monday and Friday, codes 11 and 15, before the tab
		// opens.
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		openAlarmTab();
		edit(0, 7, 5);
		onceOn(Calendar.getInstance().get(Calendar.YEAR) + 1, 4, 6);
		// Deleting after switching to once in the editor must still cancel 11 and 15, not only the
		// one-off code 1.
		click(R.id.btnAlarmCancel);
		assertEquals(0, saved().length);
		assertTrue(scheduled().isEmpty());
	}

	@Test
	public void addingAndEditingAfterADeleteKeepTheOtherRowsAndTheirAlarms() throws Exception {
		int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
		// Rows 2 and 3 are one-offs next year, row 4 repeats on Sunday.
		TestSupport.exec("insert into alarm_data values(1,6,45,'',1,0,0,0,1,0,0,1,0,'" + CHIME + "')",
				"insert into alarm_data values(2,21,30,'" + year + "/12/27',0,0,0,0,0,0,0,1,0,'" + CHIME + "')",
				"insert into alarm_data values(3,8,0,'" + year + "/01/06',0,0,0,0,0,0,0,1,0,'" + CHIME + "')",
				"insert into alarm_data values(4,9,0,'',0,0,0,0,0,0,1,1,0,'" + CHIME + "')");
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		openAlarmTab();
		// Index 1 is row 2, which is deleted; the list then holds rows 1, 3, 4 and the new-alarm
		// row, so index 3 below is the new one and index 1 is row 3.
		edit(1, 21, 30);
		click(R.id.btnAlarmCancel);

		edit(3, 19, 0);
		onceOn(year, 0, 11);
		click(R.id.btnAlarmSave);
		edit(1, 8, 30);
		click(R.id.btnAlarmSave);

		D_alarm_data[] rows = saved();
		String ids = "";
		for (D_alarm_data row : rows) {
			ids += row.getId() + "=" + row.getHour() + ":" + row.getMin() + " ";
		}
		// The new row got id 5, not the freed 2, and row 3 kept its date while taking 8:30.
		assertEquals("1=6:45 3=8:30 4=9:0 5=19:0 ", ids);
		Map<Integer, ScheduledAlarm> set = scheduled();
		// Code 2 went with its row; 11 and 15 are row 1's, 40 is row 4's Sunday, and 3 and 5 the
		// one-offs.
		assertEquals("[3, 5, 11, 15, 40]", set.keySet().toString());
		assertAlarm(set.get(3), at(year, 0, 6, 8, 30), 1, 3, CHIME);
		assertAlarm(set.get(5), at(year, 0, 11, 19, 0), 1, 5, CHIME);
		assertAlarm(set.get(40), next(0, 9, 0), 0, 40, CHIME);
	}

	@Test
	public void repeatWithoutWeekdayAndOnceInPastYearAreRefused() throws Exception {
		openAlarmTab();
		edit(0, 9, 0);
		// Repeat confirmed with no weekday, so the save refuses with a toast.
		repeatOn();
		click(R.id.btnAlarmSave);
		assertEquals("曜日を選択してください", ShadowToast.getTextOfLatestToast());

		edit(0, 9, 0);
		// 31 December of last year, refused by the year check.
		onceOn(Calendar.getInstance().get(Calendar.YEAR) - 1, 11, 31);
		click(R.id.btnAlarmSave);
		assertEquals("過去の日付は設定できません", ShadowToast.getTextOfLatestToast());
		// Neither refusal saved a row or set an alarm.
		assertEquals(0, saved().length);
		assertTrue(scheduled().isEmpty());
	}

	@Test
	public void weekdaysComeWithinSevenDaysAndPastDatesThisYearAreNotSet() throws Exception {
		openAlarmTab();
		// This minute has begun, so today's weekday is due only next week.
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY), min = now.get(Calendar.MINUTE);
		edit(0, hour, min);
		repeatOn(0, 1, 2, 3, 4, 5, 6);
		click(R.id.btnAlarmSave);
		Map<Integer, ScheduledAlarm> set = scheduled();
		// Codes 10 to 16: row 1 times ten plus each weekday.
		assertEquals("[10, 11, 12, 13, 14, 15, 16]", set.keySet().toString());
		for (int d = 0; d < 7; d++) {
			assertAlarm(set.get(10 + d), next(d, hour, min), 0, 10 + d, CHIME);
		}

		// A one-off date earlier this year passes the year check: saved (the picker's month counts
		// from 0), but not set.
		int year = now.get(Calendar.YEAR);
		edit(1, 0, 0);
		onceOn(year, 0, 1);
		click(R.id.btnAlarmSave);
		// The second row holds the date as year/01/01, written with the month from 1.
		assertEquals(year + "/01/01", saved()[1].getType());
		// The key set is unchanged: the past date added no alarm.
		assertEquals(set.keySet(), scheduled().keySet());
	}

	@Test
	public void alarmRingsInALoopSetsNextWeekAndOkOpensStart() throws Exception {
		download(BELL);
		Calendar now = Calendar.getInstance();
		// The weekday counts from 0 for Sunday, matching the index of flags.
		int dow = now.get(Calendar.DAY_OF_WEEK) - 1, hour = now.get(Calendar.HOUR_OF_DAY), min = now.get(Calendar.MINUTE);
		int[] flags = new int[7];
		flags[dow] = 1;
		// The flags go in Monday-to-Saturday order with Sunday last, so row 4 is set only for
		// today, at this minute.
		TestSupport.exec("insert into alarm_data values(4," + hour + "," + min + ",'',"
				+ flags[1] + "," + flags[2] + "," + flags[3] + "," + flags[4] + "," + flags[5] + "," + flags[6] + "," + flags[0] + ",1,0,'" + BELL + "')");
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// The alarm goes off: its PendingIntent starts the ringing screen.
		ScheduledAlarm due = alarms.getNextScheduledAlarm();
		// Firing the alarm records the start of EndAlarmActivity on the application; that intent
		// is used to build the ringing screen.
		due.operation.send();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Clears the boot's alarm, so the one found next can only have been set by the ringing
		// screen.
		cancelAll();
		// The phone is locked when it rings (Robolectric's unlocked keyguard refuses the null callback).
		shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
		// The clock is read on both sides of setup, so a minute turning over in between still
		// matches.
		String before = new SimpleDateFormat("HH:mm").format(new Date());
		EndAlarmActivity ringing = Robolectric.buildActivity(EndAlarmActivity.class, started).setup().get();
		String after = new SimpleDateFormat("HH:mm").format(new Date());

		assertTrue(ringing.player.isPlaying());
		assertTrue(ringing.player.isLooping());
		ViewGroup layout = (ViewGroup) ((ViewGroup) ringing.findViewById(android.R.id.content)).getChildAt(0);
		String clock = ((TextView) layout.getChildAt(0)).getText().toString();
		assertTrue(clock, clock.equals(before) || clock.equals(after));
		Map<Integer, ScheduledAlarm> set = scheduled();
		// Only 40 plus today's weekday: the ringing screen set this row again.
		assertEquals("[" + (40 + dow) + "]", set.keySet().toString());
		// Seven days on at this hour and minute, seconds zero; the milliseconds stay, which
		// assertAlarm ignores.
		Calendar nextWeek = (Calendar) now.clone();
		nextWeek.set(Calendar.SECOND, 0);
		nextWeek.add(Calendar.DATE, 7);
		assertAlarm(set.get(40 + dow), nextWeek.getTimeInMillis(), 0, 40 + dow, BELL);

		// Child 1 of the ringing layout is its OK button: the tap stops the player at once, and
		// StartActivity starts within the 100 ms idle.
		layout.getChildAt(1).performClick();
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(ringing.player).getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(StartActivity.class.getName(), shadowOf(ringing).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ringing.isFinishing());
	}

	@Test
	public void ringingScreenReleasesItsPlayerWhenLeftAndPlaysAgainOnReturn() throws Exception {
		download(BELL);
		shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
		// A one-off alarm's extras: type 1, row id 2 and the sound path.
		Intent intent = new Intent(context, EndAlarmActivity.class).putExtra("type", 1).putExtra("id", 2).putExtra("sound", BELL);
		ActivityController<EndAlarmActivity> ringing = Robolectric.buildActivity(EndAlarmActivity.class, intent).setup();
		MediaPlayer first = ringing.get().player;
		// the screen goes off and on again
		ringing.pause().stop().restart().start().resume();
		// Leaving the screen released the first player (END); returning made a new player that
		// plays.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(ringing.get().player.isPlaying());
	}

	@Test
	public void bootClockChangesAndUpdateSetWeeklyAndFutureOneOffAlarmsAgain() throws Exception {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// A weekly row, a one-off next year (row 2) and one last year (row 3).
		TestSupport.exec("insert into alarm_data values(1,6,30,'',1,0,0,0,1,0,0,1,0,'" + CHIME + "')",
				"insert into alarm_data values(2,21,5,'" + (year + 1) + "/03/09',0,0,0,0,0,0,0,1,0,'" + BELL + "')",
				"insert into alarm_data values(3,21,5,'" + (year - 1) + "/03/09',0,0,0,0,0,0,0,1,0,'" + BELL + "')");
		for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_DATE_CHANGED,
				Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
			// Each action starts from no alarms, so every one must set them again by itself.
			cancelAll();
			context.sendBroadcast(new Intent(action));
			idle();
			Map<Integer, ScheduledAlarm> set = scheduled();
			// Row 3's past date is not set again; the action names the failing broadcast.
			assertEquals(action, "[2, 11, 15]", set.keySet().toString());
			assertAlarm(set.get(11), next(1, 6, 30), 0, 11, CHIME);
			assertAlarm(set.get(15), next(5, 6, 30), 0, 15, CHIME);
			assertAlarm(set.get(2), at(year + 1, 2, 9, 21, 5), 1, 2, BELL);
		}
	}

	@Test
	public void reRegistrationReleasesItsWakeLock() throws Exception {
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// lockStatic is read by reflection; once the re-registration has run, its wake lock must
		// no longer be held.
		assertFalse(((PowerManager.WakeLock) ReflectionHelpers.getStaticField(WakefulIntentService.class, "lockStatic")).isHeld());
	}
}
