package jp.quavono.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

/**
 * One selectable alarm sound. sound is a file name relative to the cache directory.
 */
public class D_alarm implements Serializable {

	private int id = 0;
	private String title = "";
	private String sound = "";
	private int sort = 0;

	public void setId(int i) {
		id = i;
	}

	public void setTitle(String s) {
		title = s;
	}

	public void setSound(String s) {
		sound = s;
	}

	public void setSort(int i) {
		sort = i;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getSound() {
		return sound;
	}

	public int getSort() {
		return sort;
	}

	/**
	 * Columns are read by position: id, title, sound, sort. An empty result gives an empty array.
	 */
	public D_alarm[] getFromDb(SQLiteDatabase db, String sql) {
		Cursor items = db.rawQuery(sql, null);

		items.moveToFirst();

		D_alarm[] datas = new D_alarm[items.getCount()];

		items.moveToFirst();
		for (int i = 0; i < items.getCount(); i++) {
			datas[i] = new D_alarm();

			datas[i].setId(items.getInt(0));
			datas[i].setTitle(items.getString(1));
			datas[i].setSound(items.getString(2));
			datas[i].setSort(items.getInt(3));

			items.moveToNext();
		}
		items.close();

		return datas;
	}

}
