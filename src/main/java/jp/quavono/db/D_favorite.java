package jp.quavono.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

/**
 * One row of favorite_area, favorite_branch, favorite_machine or favorite_unit. url is "" for
 * areas and the branch's outer_url for branches; notify is 1 when pushes are wanted.
 */
public class D_favorite implements Serializable {

	private int id = 0;
	private String name = "";
	private String url = "";
	private int notify = 0;
	private int sort = 0;

	public void setId(int i) {
		id = i;
	}

	public void setName(String s) {
		name = s;
	}

	public void setUrl(String s) {
		url = s;
	}

	public void setNotify(int i) {
		notify = i;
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

	public String getUrl() {
		return url;
	}

	public int getNotify() {
		return notify;
	}

	public int getSort() {
		return sort;
	}

	/**
	 * Columns are read by position: id, name, url, notify, sort. An empty result gives an empty
	 * array.
	 */
	public D_favorite[] getFromDb(SQLiteDatabase db, String sql) {
		Cursor items = db.rawQuery(sql, null);

		items.moveToFirst();

		D_favorite[] datas = new D_favorite[items.getCount()];

		items.moveToFirst();
		for (int i = 0; i < items.getCount(); i++) {
			datas[i] = new D_favorite();

			datas[i].setId(items.getInt(0));
			datas[i].setName(items.getString(1));
			datas[i].setUrl(items.getString(2));
			datas[i].setNotify(items.getInt(3));
			datas[i].setSort(items.getInt(4));

			items.moveToNext();
		}
		items.close();

		return datas;
	}

}
