/*
 * Shows the saved alarms from a SQLite database as a list and lets the user edit a row, or create
 * one from the extra last row, with a time picker, a repeat-or-once choice and a sound choice. The
 * list click copies the chosen row into shared fields: nowSelectedAlarmPosition, nowSelectedType,
 * dayOfWeekFlags, the selected date and selectedSoundIndex. The dialogs and sound panel change
 * those fields, and saving writes them into the alarm_data table. After saving or deleting, the
 * code reloads the list and registers or cancels AlarmManager PendingIntents that open
 * EndAlarmActivity. onCreateView must load the tables before building the sound buttons, because
 * the buttons are sized from the sound rows.
 */
package jp.quavono.alarm;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import jp.quavono.R;
import jp.quavono.db.DBHelper;
import jp.quavono.db.D_alarm;
import jp.quavono.db.D_alarm_data;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * One onClick method handles the save, cancel, type and sound-panel buttons by comparing the
 * clicked view with the stored fields.
 */
public class AlarmFragment extends Fragment implements View.OnClickListener {

  private String TAG = "AlarmFragment";

  private View view = null;
  private LinearLayout alarmSetLayout;
  private ScrollView pickerLayout;
  private TimePicker timePicker;
  private TextView titleText;

  private Button btnAlarmSet, btnAlarmCancel, btnSound, btnStopSound, btnSoundSet, btnSoundClose;
  private DatePickerDialog datePickerDialog;

  /**
   * Pads hours and minutes to two digits for the list, so 7 becomes "07".
   */
  private DecimalFormat df = new DecimalFormat("00");
  /**
   * Formats the date column of a one-time alarm, which is read back with split("/").
   */
  private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
  private SimpleDateFormat sdf_HM = new SimpleDateFormat("HHmm");

  /**
   * Sound rows from the alarm table in `sort` order, and index i here is the same i as
   * soundRadioButton[i] and the i-th test button.
   */
  private D_alarm[] d_alarm;
  /**
   * Saved alarms, where list position p below the array length shows d_alarm_data[p], and any
   * higher position is the create row.
   */
  private D_alarm_data[] d_alarm_data;

  private RadioGroup alarmGroup;
  private LinearLayout testSoundLayout;

  private RadioButton btnRepeat, btnOnce;
  /**
   * Each button sits inside its own RelativeLayout rather than directly in the RadioGroup, so the
   * click listener in setSoundSelect unchecks the others itself.
   */
  private RadioButton[] soundRadioButton;

  //setting
  private RelativeLayout soundSetLayout;
  private RadioGroup soundListLayout;

  private MediaPlayer mMediaPlayer;
  private AudioManager audioManager;

  //save
  private int selectedSoundIndex = 0;
  /**
   * 0 schedules on the ticked days in dayOfWeekFlags, and 1 schedules once on
   * selectedYear/Month/Day; scheduleAlarm and deleteAlerm also use 1 - type to reach the other
   * kind.
   */
  private int nowSelectedType = 0; //繰り返しor一回
  /**
   * Set to -1 after a save or delete, and deleteAlerm ignores -1.
   */
  private int nowSelectedAlarmPosition = 0; // Listから選択したならそのポジション 新規作成の場合末尾をさす。
  /**
   * selectedMonth is zero-based like Calendar.MONTH, so a stored month part "03" becomes 2 and is
   * printed again as 3.
   */
  private int selectedYear = 0, selectedMonth = 0, selectedDay = 0;

  /**
   * Index 0 is Sunday through 6 for Saturday, the order of R.array.dayofweek and of the day table
   * in getFirstTime; the weekday dialog writes into this same array.
   */
  private boolean[] dayOfWeekFlags = {false, false, false, false, false, false, false};

  private DBHelper dbHelper;

  /**
   * Fragments need a public no-argument constructor so the framework can recreate them.
   */
  public AlarmFragment() {

  }

  /**
   * Wires every view to this fragment and then builds the alarm list and the sound panel, in that
   * order.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    view = getActivity().getLayoutInflater().inflate(R.layout.flagment_alarm, null);

    dbHelper = new DBHelper(getActivity());
    testSoundLayout = (LinearLayout) view.findViewById(R.id.alarmTestLayout);
    // The test-sound bar and the editor stay hidden until the user acts.
    testSoundLayout.setVisibility(View.INVISIBLE);

    btnStopSound = (Button) view.findViewById(R.id.btnAlarmTestStop);
    btnStopSound.setOnClickListener(this);

    //アラーム用メディアプレイヤー
    getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Kept so the test-play listener can reapply the music stream volume after it starts a sound.
    audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

    pickerLayout = (ScrollView) view.findViewById(R.id.pickerLayout);
    pickerLayout.setVisibility(View.INVISIBLE);

    //linearLayout
    alarmSetLayout = (LinearLayout) view.findViewById(R.id.alarm_set_layout);
    soundSetLayout = (RelativeLayout) view.findViewById(R.id.alarmSoundSelectLayout);
    soundListLayout = (RadioGroup) view.findViewById(R.id.alarmSoundListLayout);

    //picker
    timePicker = (TimePicker) view.findViewById(R.id.alarmTimePicker);
    // Tapping the picker hides the soft keyboard; any failure is printed and ignored.
    timePicker.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

    alarmGroup = (RadioGroup) view.findViewById(R.id.alarmGroup);

    btnRepeat = (RadioButton) view.findViewById(R.id.btnRepeat);
    btnRepeat.setOnClickListener(this);
    btnOnce = (RadioButton) view.findViewById(R.id.btnOnce);
    btnOnce.setOnClickListener(this);

    titleText = (TextView) view.findViewById(R.id.alarmTitleText);

    btnAlarmSet = (Button) view.findViewById(R.id.btnAlarmSave);
    btnAlarmSet.setOnClickListener(this);

    btnAlarmCancel = (Button) view.findViewById(R.id.btnAlarmCancel);
    btnAlarmCancel.setOnClickListener(this);

    //sound setting
    btnSound = (Button) view.findViewById(R.id.btnSelectSound);
    btnSound.setOnClickListener(this);

    btnSoundSet = (Button) view.findViewById(R.id.btnAlarmSoundSave);
    btnSoundSet.setOnClickListener(this);

    btnSoundClose = (Button) view.findViewById(R.id.btnAlarmSoundCancel);
    btnSoundClose.setOnClickListener(this);


    // setSoundSelect reads d_alarm, which this call fills, so the two calls must keep this order.
    setRegisteredList();
    setSoundSelect();

    return view;
  }

  /**
   * Reloads both tables and rebuilds the list view; it is also called after every save and delete.
   */
  private void setRegisteredList() {
    LinearLayout layout;
    //DB data
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // Only reads run here, so ending the transaction without marking it successful changes no
    // data.
    db.beginTransaction();
    d_alarm = (new D_alarm()).getFromDb(db, "select * from alarm order by `sort`");
    d_alarm_data = (new D_alarm_data()).getFromDb(db, "select * from alarm_data");
    db.endTransaction();
    db.close();

    layout = (LinearLayout) view.findViewById(R.id.alarmRegisteredLayout);
    // Clears the old ListView so a reload replaces it instead of adding a second one.
    layout.removeAllViewsInLayout();

    //末尾に新規作成用の行を追加
    D_alarm_data[] d_alarm_datas = (D_alarm_data[]) ArrayUtils.add(d_alarm_data, new D_alarm_data());
    // The adapter gets one extra empty element, so three saved alarms give four rows and position
    // 3 is the create row.
    ArrayAdapter<D_alarm_data> adapter;
    adapter = new ArrayAdapter<D_alarm_data>(getActivity(),
       R.layout.include_alarm_list_layout, d_alarm_datas) {
      public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row view is reused and its texts and text size are overwritten below.
        if (view == null) {
          LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
          view = (View) inflater.inflate(R.layout.include_alarm, null);
        }
        // The last position is the create row, which shows a smaller label instead of alarm data.
        if (position != this.getCount() - 1) {
          D_alarm_data mAlarmData = getItem(position);
          ((TextView) (view.findViewById(R.id.alarmTextTime))).setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
          ((TextView) (view.findViewById(R.id.alarmTextTime))).setText(
             df.format(mAlarmData.getHour()) + ":" + df.format(mAlarmData.getMin()));

          //音
          String sound = "";
          // Shows the title of the first sound row whose file name matches; with no match the
          // sound text stays empty.
          for (int i = 0; i < d_alarm.length; i++) {
            if (d_alarm[i].getSound().equals(mAlarmData.getSound())) {
              sound = d_alarm[i].getTitle();
              break;
            }
          }
          ((TextView) (view.findViewById(R.id.alarmTextSound))).setText(sound);
          //詳細 単体ならON日付 繰り返しならONの曜日
          String detail = "";
          // A non-empty date string marks a one-time alarm, and the date itself is shown in the
          // brackets.
          if (mAlarmData.getType().length() > 0) {
            detail = getResources().getString(R.string.btn_alarm_once) + "(" + mAlarmData.getType() + ")";
          } else {
            // Joins the ticked days from Sunday on with commas, so Monday and Friday give
            // dayOfWeek[1] + "," + dayOfWeek[5].
            String[] dayOfWeek = getResources().getStringArray(R.array.dayofweek);
            String dow = "";
            if (mAlarmData.getDateSun() == 1)
              dow += dayOfWeek[0];
            if (mAlarmData.getDateMon() == 1)
              dow += (dow.length() == 0 ? "" : ",") + dayOfWeek[1];
            if (mAlarmData.getDateTue() == 1)
              dow += (dow.length() == 0 ? "" : ",") + dayOfWeek[2];
            if (mAlarmData.getDateWed() == 1)
              dow += (dow.length() == 0 ? "" : ",") + dayOfWeek[3];
            if (mAlarmData.getDateThu() == 1)
              dow += (dow.length() == 0 ? "" : ",") + dayOfWeek[4];
            if (mAlarmData.getDateFri() == 1)
              dow += (dow.length() == 0 ? "" : ",") + dayOfWeek[5];
            if (mAlarmData.getDateSat() == 1)
              dow += (dow.length() == 0 ? "" : ",") + dayOfWeek[6];
            detail = getResources().getString(R.string.btn_alarm_repeat) + "(" + dow + ")";
          }
          ((TextView) (view.findViewById(R.id.alarmTextDetail))).setText(detail);
        } else {
          ((TextView) (view.findViewById(R.id.alarmTextTime))).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
          ((TextView) (view.findViewById(R.id.alarmTextTime))).setText(
            getResources().getString(R.string.label_alarm_create));
        }
        return view;
      }
    };

    //ListView実装
    ListView listView = new ListView(getActivity());
    listView.setAdapter(adapter);
    // Turns off the scrolling drawing cache for this list.
    listView.setScrollingCacheEnabled(false);
    // Opens the editor filled from the clicked row, or with defaults when the create row is
    // clicked.
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
        //ボタン
        btnAlarmCancel.setText(getResources().getString(R.string.btn_alarm_cancel));

        //選択行表示
        pickerLayout.setVisibility(View.VISIBLE);

        //選択されていた箇所を代入
        nowSelectedAlarmPosition = position;

        //初期化
        alarmGroup.clearCheck();

        // Positions inside the stored rows edit an existing alarm; the extra last position creates
        // one.
        if (nowSelectedAlarmPosition < d_alarm_data.length) {
          //タイトルを作る
          String detail = "";
          // This title is replaced below in both branches by the date or weekday status text.
          if (d_alarm_data[position].getType().length() > 0) {
            detail = getResources().getString(R.string.btn_alarm_once) + "(" + d_alarm_data[position].getType() + ")";
          } else {
            String[] dayOfWeek = getResources().getStringArray(R.array.dayofweek);
            String dow = "";
            if (d_alarm_data[position].getDateSun() == 1)
              dow += dayOfWeek[0];
            if (d_alarm_data[position].getDateMon() == 1)
              dow += (dow.length() == 0 ? "" : ",") + dayOfWeek[1];
            if (d_alarm_data[position].getDateTue() == 1)
              dow += (dow.length() == 0 ? "" : ",") + dayOfWeek[2];
            if (d_alarm_data[position].getDateWed() == 1)
              dow += (dow.length() == 0 ? "" : ",") + dayOfWeek[3];
            if (d_alarm_data[position].getDateThu() == 1)
              dow += (dow.length() == 0 ? "" : ",") + dayOfWeek[4];
            if (d_alarm_data[position].getDateFri() == 1)
              dow += (dow.length() == 0 ? "" : ",") + dayOfWeek[5];
            if (d_alarm_data[position].getDateSat() == 1)
              dow += (dow.length() == 0 ? "" : ",") + dayOfWeek[6];
            detail = getResources().getString(R.string.btn_alarm_repeat) + "(" + dow + ")";
          }
          titleText.setText(detail);
          // The cancel button becomes delete for a stored row; for the create row deleteAlerm
          // finds no row and does nothing.
          btnAlarmCancel.setText(getResources().getString(R.string.btn_alarm_delete));

          //曜日を代入
          dayOfWeekFlags[0] = (d_alarm_data[nowSelectedAlarmPosition].getDateSun() == 1 ? true : false);
          // The flags are copied from the row so the weekday dialog opens with them ticked.
          dayOfWeekFlags[1] = (d_alarm_data[nowSelectedAlarmPosition].getDateMon() == 1 ? true : false);
          dayOfWeekFlags[2] = (d_alarm_data[nowSelectedAlarmPosition].getDateTue() == 1 ? true : false);
          dayOfWeekFlags[3] = (d_alarm_data[nowSelectedAlarmPosition].getDateWed() == 1 ? true : false);
          dayOfWeekFlags[4] = (d_alarm_data[nowSelectedAlarmPosition].getDateThu() == 1 ? true : false);
          dayOfWeekFlags[5] = (d_alarm_data[nowSelectedAlarmPosition].getDateFri() == 1 ? true : false);
          dayOfWeekFlags[6] = (d_alarm_data[nowSelectedAlarmPosition].getDateSat() == 1 ? true : false);

          //時刻設定
          int h = d_alarm_data[nowSelectedAlarmPosition].getHour();
          // The picker is set to the saved hour and minute.
          int m = d_alarm_data[nowSelectedAlarmPosition].getMin();
          timePicker.setCurrentHour(h);
          timePicker.setCurrentMinute(m);

          //単体か繰り返しか
          if (d_alarm_data[nowSelectedAlarmPosition].getType().trim().length() != 0) {
            //単体
            nowSelectedType = 1;
            // A date "yyyy/MM/dd" splits into three parts, and toInt returns the given default for
            // a part that is not a number.
            String dates = d_alarm_data[nowSelectedAlarmPosition].getType();
            String[] dlist = dates.split("/");
            selectedYear = NumberUtils.toInt(dlist[0], 2010);
            selectedMonth = NumberUtils.toInt(dlist[1], 2) - 1;
            selectedDay = NumberUtils.toInt(dlist[2], 1);
            titleText.setText(getResources().getString(R.string.label_alarm_status_date) + dates);

            // Both buttons are set by hand because the code keeps their checked states in step
            // itself.
            btnOnce.setChecked(true);
            btnRepeat.setChecked(false);

          } else {
            //繰り返し
            nowSelectedType = 0;

            // Unlike the list row, the status text joins day names with no separator.
            StringBuilder sb = new StringBuilder();
            sb.append(getResources().getString(R.string.label_alarm_status_dayofweek));
            String[] dayOfWeek = getResources().getStringArray(R.array.dayofweek);
            for (int i = 0; i < dayOfWeekFlags.length; i++) {
              if (dayOfWeekFlags[i] == true) {
                sb.append(dayOfWeek[i]);
              }
            }
            titleText.setText(sb.toString());

            btnOnce.setChecked(false);
            btnRepeat.setChecked(true);

          }
          pickerLayout.invalidate();

          //音声もセット
          for (int i = 0; i < d_alarm.length; i++) {
            // Checks the button of the row's sound and unchecks the rest; if several sound rows
            // match, the last one wins for selectedSoundIndex.
            if (d_alarm_data[nowSelectedAlarmPosition].getSound().equals(d_alarm[i].getSound())) {
              selectedSoundIndex = i;
              soundRadioButton[i].setChecked(true);
            } else {
              soundRadioButton[i].setChecked(false);
            }
          }

        } else {
          //新規作成なので表示は新規作成
          nowSelectedType = 0;

          titleText.setText(getResources().getString(R.string.label_alarm_create));

          //初期化
          Arrays.fill(dayOfWeekFlags, false);

          //時刻を設定
          Calendar calendar = Calendar.getInstance();
          // A new alarm starts at the current hour and minute.
          timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
          timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

          //音声初期化
          selectedSoundIndex = 0;
          for (int i = 0; i < d_alarm.length; i++) {
            soundRadioButton[i].setChecked(false);
          }
          // The first sound is the default for a new alarm.
          soundRadioButton[0].setChecked(true);
          pickerLayout.invalidate();
        }
        alarmSetLayout.invalidate();
      }
    });

    // The list fills the container that was cleared above.
    layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  /**
   * The first if-chain handles stop, save, cancel and repeat, and the separate ifs handle once and
   * the sound panel; the test buttons never reach here because setSoundSelect later gives them
   * their own listener.
   */
  @Override
  public void onClick(View v) {
    // The player is released and nulled so the next test play builds a fresh one.
    if (v == btnStopSound) {
      if (mMediaPlayer != null) {
        if (mMediaPlayer.isPlaying()) {
          mMediaPlayer.stop();
        }
        mMediaPlayer.release();
        mMediaPlayer = null;
      }
    } else if (v == btnAlarmSet) {
      //個別設定に保存とアラームセット
      saveAlrem();

      //設定画面を閉じる
      pickerLayout.setVisibility(View.GONE);

      // No row is selected once the editor closes, and the list reload below shows the saved
      // change.
      nowSelectedAlarmPosition = -1;

      setRegisteredList();

    } else if (v == btnAlarmCancel) {
      // Deletes the selected row and its alarms; the list is then rebuilt without it.
      deleteAlerm();

      //設定画面を閉じる
      pickerLayout.setVisibility(View.GONE);
      nowSelectedAlarmPosition = -1;
      setRegisteredList();

    } else if (v == btnRepeat) {
      // Switching to repeat opens the weekday dialog at once.
      nowSelectedType = 0;
      btnOnce.setChecked(false);
      makeDateDialog();

      pickerLayout.invalidate();
    }

    // Switching to once opens a date dialog that starts on today's date.
    if (v == btnOnce) {
      nowSelectedType = 1;
      btnRepeat.setChecked(false);

      Calendar calendar = Calendar.getInstance();
      makeYMDDialog(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

      pickerLayout.invalidate();
    }

    // Preselects the sound of the row being edited, or the first sound for a new row or a row with
    // no sound.
    if (v == btnSound) {
      //音声選択
      if (nowSelectedAlarmPosition < d_alarm_data.length && d_alarm_data[nowSelectedAlarmPosition].getSound().length() != 0) {
        for (int i = 0; i < d_alarm.length; i++) {
          if (d_alarm_data[nowSelectedAlarmPosition].getSound().equals(d_alarm[i].getSound())) {
            selectedSoundIndex = i;
          }
        }
      } else {
        selectedSoundIndex = 0;
      }
      // The choice itself is stored by the radio listeners as they are clicked, so both close and
      // set only stop playback and hide the panel.
      soundSetLayout.setVisibility(View.VISIBLE);

    } else if (v==btnSoundClose) {
      if (mMediaPlayer != null) {
        if (mMediaPlayer.isPlaying()) {
          mMediaPlayer.stop();
        }
        mMediaPlayer.release();
        mMediaPlayer = null;
      }
      soundSetLayout.setVisibility(View.GONE);
    } else if (v==btnSoundSet) {
      if (mMediaPlayer != null) {
        if (mMediaPlayer.isPlaying()) {
          mMediaPlayer.stop();
        }
        mMediaPlayer.release();
        mMediaPlayer = null;
      }
      soundSetLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Builds the weekday dialog over dayOfWeekFlags; because each tick writes straight into the
   * array, the cancel button keeps any ticks already changed.
   */
  private void makeDateDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(getResources().getString(R.string.dialog_alarm_dayofweek));

    //曜日を設定する
    builder.setMultiChoiceItems(
      getResources().getStringArray(R.array.dayofweek),
      dayOfWeekFlags,
      new DialogInterface.OnMultiChoiceClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which,
                            boolean isChecked) {
          dayOfWeekFlags[which] = isChecked;
        }
      });

    //OK
    builder.setPositiveButton(getResources().getString(R.string.btn_alarm_fix),
      new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          // On OK the status line lists the ticked day names, Sunday first.
          StringBuilder sb = new StringBuilder();
          sb.append(getResources().getString(R.string.label_alarm_status_dayofweek));
          String[] dayOfWeek = getResources().getStringArray(R.array.dayofweek);
          for (int i = 0; i < dayOfWeekFlags.length; i++) {
            if (dayOfWeekFlags[i] == true) {
              sb.append(dayOfWeek[i]);
            }
          }
          titleText.setText(sb.toString());
          titleText.invalidate();
          dialog.dismiss();
        }
      });

    builder.setNegativeButton(getResources().getString(R.string.btn_alarm_cancel),
      new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();

        }
      });

    //繰り返しに切り替える
    nowSelectedType = 0;

    // show does not block, so the caller goes on while the dialog is open.
    builder.show();
  }

  /**
   * Opens a date picker and, when a date is set, stores it and shows it in the status line.
   */
  private void makeYMDDialog(int cYear, int cMonth, int cDay) {

    DatePickerDialog.OnDateSetListener callbackMethod =
      new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int month,
                              int dayOfMonth) {

          //テキストビューで結果を表示する
          selectedYear = year;
          // The month from the picker is zero-based; the title adds 1 and pads, so month 2 and day
          // 7 print as "/03/07".
          selectedMonth = month;
          selectedDay = dayOfMonth;
          titleText.setText(getResources().getString(R.string.label_alarm_status_date)
            + StringUtils.leftPad("" + selectedYear, 4, "0") + "/"
            + StringUtils.leftPad("" + (selectedMonth + 1), 2, "0") + "/"
            + StringUtils.leftPad("" + selectedDay, 2, "0"));
          titleText.invalidate();

        }
      };

    datePickerDialog = new DatePickerDialog(this.getActivity(),
      callbackMethod, cYear, cMonth, cDay);

    // The dialog does not block, so the type becomes once at once; if the dialog is dismissed
    // without a date, the date values picked before stay.
    datePickerDialog.show();

    //単体に切り替える
    nowSelectedType = 1;
  }

  /**
   * Playback stops when the fragment is no longer visible; the player object itself is kept.
   */
  @Override
  public void onStop() {
    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
      mMediaPlayer.stop();
    }
    super.onStop();
  }

  @Override
  public void onDestroy() {
    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
      mMediaPlayer.stop();
    }
    super.onDestroy();
  }

  /**
   * Checks the input, builds the trigger time, writes the row, reloads the table and then
   * schedules the alarms, in that order.
   */
  private void saveAlrem() {
    //曜日設定が無いときは処理しない
    if (nowSelectedType == 0) {
      // A repeating alarm needs at least one ticked day, or nothing is saved.
      if (!ArrayUtils.contains(dayOfWeekFlags, true)) {
        Toast.makeText(getActivity(), getResources().getString(R.string.toast_message_alarm_error_dayofweek), Toast.LENGTH_LONG).show();
        return;
      }
    }

    Calendar calendar = Calendar.getInstance();

    //選択された日時が正しいかを確認する
    if (nowSelectedType == 1) {
      // Only the year is compared, so a past day in the current year passes and is saved;
      // scheduleAlarm then registers nothing for it because that time is not after now.
      if (selectedYear < calendar.get(Calendar.YEAR)) {
        Toast.makeText(getActivity(), getResources().getString(R.string.toast_message_alarm_error_date), Toast.LENGTH_LONG).show();
        return;
      }
    }

    long timeH = timePicker.getCurrentHour();
    long timeM = timePicker.getCurrentMinute();
    // A repeating alarm keeps today's date here; only its hour and minute are used later, by
    // getFirstTime.
    if (nowSelectedType == 1) {
      calendar.set(Calendar.YEAR, selectedYear);
      calendar.set(Calendar.MONTH, selectedMonth);
      calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
    }

    calendar.set(Calendar.HOUR_OF_DAY, (int) timeH);
    calendar.set(Calendar.MINUTE, (int) timeM);
    // Zero seconds and milliseconds put the one-time trigger exactly on the minute and make the
    // compare with now in scheduleAlarm precise.
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    //音声ファイル名
    Log.d("AlarmFragment:", selectedSoundIndex + ":" + sdf.format(calendar.getTime()) + " " + d_alarm[selectedSoundIndex].getSound());

    //save
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // With saved ids 2 and 5 a new alarm gets 6, and with no saved rows it gets 1.
    int id = 1;
    for (D_alarm_data row : d_alarm_data)
      id = Math.max(id, row.getId() + 1);
    if (nowSelectedAlarmPosition < d_alarm_data.length)
      id = d_alarm_data[nowSelectedAlarmPosition].getId();
    db.beginTransaction();
    // An edited row keeps its own id. A new alarm (position == d_alarm_data.length) gets the next
    // id after the highest one. Columns run id, hour, minute, date string, Monday to Saturday
    // flags, then Sunday, so the flags go in as indices 1..6 and then 0. A one-time alarm stores
    // all weekday flags as 0 and a date in yyyy/MM/dd. A repeating alarm stores an empty date
    // string.
    String sql = "insert or replace into `alarm_data` values(" + id + "," + timeH + "," + timeM
      + ",'" + (nowSelectedType == 0 ? "" : sdf.format(calendar.getTime())) + "'"
      + "," + (nowSelectedType != 1 && dayOfWeekFlags[1] == true ? 1 : 0) + "," + (nowSelectedType != 1 && dayOfWeekFlags[2] == true ? 1 : 0)
      + "," + (nowSelectedType != 1 && dayOfWeekFlags[3] == true ? 1 : 0) + "," + (nowSelectedType != 1 && dayOfWeekFlags[4] == true ? 1 : 0)
      + "," + (nowSelectedType != 1 && dayOfWeekFlags[5] == true ? 1 : 0) + "," + (nowSelectedType != 1 && dayOfWeekFlags[6] == true ? 1 : 0)
      + "," + (nowSelectedType != 1 && dayOfWeekFlags[0] == true ? 1 : 0)
      + ",1,0,'" + StringEscapeUtils.escapeSql(d_alarm[selectedSoundIndex].getSound()) + "')";
    db.execSQL(sql);

    // Marking success before endTransaction commits the write; without it the insert would be
    // rolled back.
    db.setTransactionSuccessful();
    db.endTransaction();

    //new load
    db = dbHelper.getWritableDatabase();
    // The reload brings the saved row into d_alarm_data, so positions and ids match the list
    // rebuilt after this call returns.
    db.beginTransaction();
    d_alarm_data = (new D_alarm_data()).getFromDb(db, "select * from alarm_data");
    db.endTransaction();
    db.close();

    // アラームセット
    scheduleAlarm(nowSelectedType, id, calendar);
  }

  private void deleteAlerm() {
    // nowSelectedType was taken from the selected row, but Repeat or Once may have switched it
    // since, so the PendingIntents of both kinds are cancelled.
    if (nowSelectedAlarmPosition != -1 && nowSelectedAlarmPosition < d_alarm_data.length) {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      db.beginTransaction();
      SQLiteStatement sql;
      try {
        // On an SQL error the message is logged and the transaction ends without success, which
        // rolls back; the alarms below are cancelled either way.
        sql = db.compileStatement("delete from alarm_data where id=" + d_alarm_data[nowSelectedAlarmPosition].getId() + ";");
        sql.execute();
        db.setTransactionSuccessful();
      } catch (SQLException e) {
        Log.d("AlarmFragment", "delete from alarm_data error " + e.getMessage());
      } finally {
        db.endTransaction();
      }
      // Uses the id of the row still in d_alarm_data, since the array is only reloaded afterwards
      // by setRegisteredList.
      cancelAlarm(nowSelectedType, d_alarm_data[nowSelectedAlarmPosition].getId());
      cancelAlarm(1 - nowSelectedType, d_alarm_data[nowSelectedAlarmPosition].getId());
    }//end to delete db alram
  }

  /**
   * Request codes are id * 10 + day for repeating alarms and the plain id for one-time alarms, so
   * id 3 with Wednesday (index 3) gives code 33.
   */
  private void scheduleAlarm(int type, int id, Calendar calendar) {
    Log.d(TAG, "alarm type=" + type + " id=" + id);

    // Clearing first makes weekdays that were unticked since the last save, and the alarms of the
    // other kind when a row switched between repeat and once, stop firing. Only ticked days are
    // rescheduled below.
    cancelAlarm(type, id);
    cancelAlarm(1 - type, id);

    // Each ticked day gets one exact alarm at its next time of the day, from getFirstTime.
    if (type == 0) {
      for (int d = 0; d < 7; d++) {
        if (dayOfWeekFlags[d]) {
          long time = getFirstTime(d, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

          Intent intent = new Intent(getActivity(), EndAlarmActivity.class);
          intent.putExtra("type", type);
          int pendingId = id * 10 + d;
          intent.putExtra("id", pendingId);
          intent.putExtra("sound", d_alarm[selectedSoundIndex].getSound());
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

          // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent carry the new extras, such
          // as a changed sound.
          PendingIntent pi = PendingIntent.getActivity(getActivity(), pendingId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

          AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
          // From API 23 setExactAndAllowWhileIdle lets the alarm fire in device idle mode; older
          // versions use setExact.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi);
          } else {
            am.setExact(AlarmManager.RTC_WAKEUP, time, pi);
          }
        }
      }
    } else {
      //1回のみ
      Calendar now = Calendar.getInstance(Locale.JAPAN);
      // A one-time alarm whose time is not after now is not registered, though its row stays
      // saved.
      if (calendar.compareTo(now) > 0) {
        Intent intent = new Intent(getActivity(), EndAlarmActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        intent.putExtra("sound", d_alarm[selectedSoundIndex].getSound());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pi = PendingIntent.getActivity(getActivity(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
        } else {
          am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
        }
      }
    }
    Log.d(TAG, "ALARM scheduled.");
  }

  /**
   * Moves a copy of now to the given weekday in the current calendar week at hour:min, and adds a
   * week if that is not after now.
   */
  private long getFirstTime(int index, int hour, int min) {
    Calendar today = Calendar.getInstance(Locale.JAPAN);
    Calendar calendar = (Calendar) today.clone();
    //最も近い曜日を探す
    int[] day = new int[]{Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
      Calendar.FRIDAY, Calendar.SATURDAY};
    // Setting DAY_OF_WEEK stays in the current week, so on a Wednesday at 10:00 a Monday 07:00
    // alarm lands two days back, is past, and moves to next Monday; a Friday alarm lands two days
    // ahead and stays.
    calendar.set(Calendar.DAY_OF_WEEK, day[index]);
    calendar.set(Calendar.HOUR_OF_DAY, hour);
    calendar.set(Calendar.MINUTE, min);
    calendar.set(Calendar.SECOND, 0);

    // A time equal to now also counts as past and moves a week ahead.
    if (today.getTimeInMillis() >= calendar.getTimeInMillis()) {
      // Calendar is lenient, so day 28 + 7 rolls over into the next month.
      calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 7);  //next week
    }
    Log.d(TAG, "alarm time = " + calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE));
    return calendar.getTimeInMillis();
  }

  /**
   * Rebuilds PendingIntents that match the ones scheduleAlarm made and cancels them; Intent
   * matching ignores extras, so leaving out the sound here makes no difference.
   */
  private void cancelAlarm(int type, int id) {
    if (type == 0) {
      // All seven weekday codes are cancelled whatever flags are ticked, so days removed since the
      // last save are cleared too.
      for (int d = 0; d < 7; d++) {
        Intent intent = new Intent(getActivity(), EndAlarmActivity.class);
        intent.putExtra("type", 0);
        int pendingId = id * 10 + d;
        intent.putExtra("id", pendingId);

        PendingIntent pi = PendingIntent.getActivity(getActivity(), pendingId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
      }
    } else {
      //1回のみ
      Intent intent = new Intent(getActivity(), EndAlarmActivity.class);
      intent.putExtra("type", 1);
      intent.putExtra("id", id);
      PendingIntent pi = PendingIntent.getActivity(getActivity(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

      AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
      am.cancel(pi);
    }

    Log.d(TAG, "ALARM canceled.");
  }

  /**
   * Hides the editor panel without changing the list or the selection fields.
   */
  public void rewriteList() {
    pickerLayout.setVisibility(View.INVISIBLE);
    pickerLayout.invalidate();
  }

  /**
   * For each sound row, adds a line with a radio button and a test-play button, where the tags
   * hold the index i and the button ids are 100 + i.
   */
  private void setSoundSelect() {
    soundRadioButton = new RadioButton[d_alarm.length];
    for (int i = 0; i < d_alarm.length; i++) {
      soundRadioButton[i] = new RadioButton(getActivity());
      soundRadioButton[i].setText(d_alarm[i].getTitle());
      soundRadioButton[i].setTag("" + i);
      // Only the button at selectedSoundIndex starts checked, which is 0 when this runs from
      // onCreateView.
      if (i == selectedSoundIndex) {
        soundRadioButton[i].setChecked(true);
      }

      //試し聞きボタン
      Button btn = new Button(getActivity());
      btn.setText(getResources().getString(R.string.btn_alarm_test));
      btn.setTag("" + i);

      //View ID Create
      final int btn_id = 100 + i;
      btn.setId(btn_id);
      // This listener is replaced further down in the loop by the test-play listener.
      btn.setOnClickListener(this);

      RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);

      RelativeLayout rl = new RelativeLayout(getActivity());
      rl.addView(btn, rp);

      //Radio Button 追加
      RelativeLayout.LayoutParams rp_rb = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // LEFT_OF needs the button id set above, so the radio text stops before the test button.
      rp_rb.addRule(RelativeLayout.LEFT_OF, btn_id);
      rl.addView(soundRadioButton[i], rp_rb);

      soundListLayout.addView(rl, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


      //RadioButton
      soundRadioButton[i].setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The tag gives back the row index; toInt returns 0 for a tag that is not a number.
          int select_id = NumberUtils.toInt((String) v.getTag());
          for (int i = 0; i < soundRadioButton.length; i++) {
            if (i != select_id) soundRadioButton[i].setChecked(false);
          }
          selectedSoundIndex = select_id;
        }
      });

      //PlayButton
      btn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Plays the chosen sound once, and first stops and releases any sound already playing.
          int test_id = NumberUtils.toInt((String) v.getTag());
          //MediaPlayerがすでに何か鳴らしていたら止める
          if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
              mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
          }

          // Sound files are read from the app cache directory under the name in the sound column.
          File file = new File(getActivity().getCacheDir(), d_alarm[test_id].getSound());

          try {
            Log.d(">>>>>>>>>>>", ">>>>>>>>>>>>>>>>>>>>>>");
            Log.d(">>>>>>>>>>>", file.getAbsolutePath());
            Log.d(">>>>>>>>>>>", Uri.parse(file.getAbsolutePath()).toString());
            Log.d(">>>>>>>>>>>", ">>>>>>>>>>>>>>>>>>>>>>");
            mMediaPlayer = new MediaPlayer();
            FileInputStream stream = new FileInputStream(file.getAbsolutePath());
            // MediaPlayer does not need the descriptor after setDataSource returns, so the stream
            // is closed right away.
            mMediaPlayer.setDataSource(stream.getFD());
            stream.close();
            // prepare runs synchronously, so the sound is ready when start is called.
            mMediaPlayer.prepare();
          } catch (Exception e) {
            e.printStackTrace(System.out);
          }

          mMediaPlayer.start();

          // Sets the music stream to its present level with FLAG_PLAY_SOUND, which also plays the
          // system feedback tone.
          audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND);

        }
      });

    }
  }

}
