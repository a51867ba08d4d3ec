package jp.quavono.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

/**
 * One play type offered as a search condition.
 */
public class D_play_type implements Serializable {

	private int id = 0;
	private String name = "";
	private int sort = 0;

	public void setId(int i) {
		id = i;
	}

	public void setName(String s) {
		name = s;
	}

	public void setSort(int i) {
		sort = i;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getSort() {
		return sort;
	}

	/**
	 * Columns are read by position: id, name, sort. An empty result gives an empty array.
	 */
	public D_play_type[] getFromDb(SQLiteDatabase db, String sql) {
		Cursor items = db.rawQuery(sql, null);

		items.moveToFirst();

		D_play_type[] datas = new D_play_type[items.getCount()];

		items.moveToFirst();
		for (int i = 0; i < items.getCount(); i++) {
			datas[i] = new D_play_type();

			datas[i].setId(items.getInt(0));
			datas[i].setName(items.getString(1));
			datas[i].setSort(items.getInt(2));

			items.moveToNext();
		}
		items.close();

		return datas;
	}

}
