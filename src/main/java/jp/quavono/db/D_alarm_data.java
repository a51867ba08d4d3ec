package jp.quavono.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

/**
 * One saved alarm. type holds the date string: "" for a weekly alarm, otherwise yyyy/MM/dd.
 * The weekday flags are 1 when the alarm rings on that day. flag1 and flag2 hold the 1 and 0 that
 * AlarmFragment writes; nothing reads them.
 */
public class D_alarm_data implements Serializable {

	private int id = 0;
	private int hour = 0;
	private int min = 0;
	private String type = "";
	private int dateMon = 0;
	private int dateTue = 0;
	private int dateWed = 0;
	private int dateThu = 0;
	private int dateFri = 0;
	private int dateSat = 0;
	private int dateSun = 0;
	private int flag1 = 0;
	private int flag2 = 0;
	private String sound = "";

	public void setId(int i) {
		id = i;
	}

	public void setHour(int i) {
		hour = i;
	}

	public void setMin(int i) {
		min = i;
	}

	public void setType(String s) {
		type = s;
	}

	public void setDateMon(int i) {
		dateMon = i;
	}

	public void setDateTue(int i) {
		dateTue = i;
	}

	public void setDateWed(int i) {
		dateWed = i;
	}

	public void setDateThu(int i) {
		dateThu = i;
	}

	public void setDateFri(int i) {
		dateFri = i;
	}

	public void setDateSat(int i) {
		dateSat = i;
	}

	public void setDateSun(int i) {
		dateSun = i;
	}

	public void setFlag1(int i) {
		flag1 = i;
	}

	public void setFlag2(int i) {
		flag2 = i;
	}

	public void setSound(String s) {
		sound = s;
	}

	public int getId() {
		return id;
	}

	public int getHour() {
		return hour;
	}

	public int getMin() {
		return min;
	}

	public String getType() {
		return type;
	}

	public int getDateMon() {
		return dateMon;
	}

	public int getDateTue() {
		return dateTue;
	}

	public int getDateWed() {
		return dateWed;
	}

	public int getDateThu() {
		return dateThu;
	}

	public int getDateFri() {
		return dateFri;
	}

	public int getDateSat() {
		return dateSat;
	}

	public int getDateSun() {
		return dateSun;
	}

	public String getSound() {
		return sound;
	}

	/**
	 * Fourteen columns are read by position: id, hour, min, type, the Monday to Saturday flags,
	 * the Sunday flag, two flags, sound. An empty result gives an empty array.
	 */
	public D_alarm_data[] getFromDb(SQLiteDatabase db, String sql) {
		Cursor items = db.rawQuery(sql, null);

		items.moveToFirst();

		D_alarm_data[] datas = new D_alarm_data[items.getCount()];

		items.moveToFirst();
		for (int i = 0; i < items.getCount(); i++) {
			datas[i] = new D_alarm_data();

			datas[i].setId(items.getInt(0));
			datas[i].setHour(items.getInt(1));
			datas[i].setMin(items.getInt(2));
			datas[i].setType(items.getString(3));
			datas[i].setDateMon(items.getInt(4));
			datas[i].setDateTue(items.getInt(5));
			datas[i].setDateWed(items.getInt(6));
			datas[i].setDateThu(items.getInt(7));
			datas[i].setDateFri(items.getInt(8));
			datas[i].setDateSat(items.getInt(9));
			datas[i].setDateSun(items.getInt(10));
			datas[i].setFlag1(items.getInt(11));
			datas[i].setFlag2(items.getInt(12));
			datas[i].setSound(items.getString(13));

			items.moveToNext();
		}
		items.close();

		return datas;
	}

}
