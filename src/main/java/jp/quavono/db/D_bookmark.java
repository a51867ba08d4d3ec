package jp.quavono.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

/**
 * One bookmarked web page. id is assigned by the database.
 */
public class D_bookmark implements Serializable {

	private int id = 0;
	private String title = "";
	private String url = "";

	public void setId(int i) {
		id = i;
	}

	public void setTitle(String s) {
		title = s;
	}

	public void setUrl(String s) {
		url = s;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Columns are read by position: id, title, url. An empty result gives an empty array.
	 */
	public D_bookmark[] getFromDb(SQLiteDatabase db, String sql) {
		Cursor items = db.rawQuery(sql, null);

		items.moveToFirst();

		D_bookmark[] datas = new D_bookmark[items.getCount()];

		items.moveToFirst();
		for (int i = 0; i < items.getCount(); i++) {
			datas[i] = new D_bookmark();

			datas[i].setId(items.getInt(0));
			datas[i].setTitle(items.getString(1));
			datas[i].setUrl(items.getString(2));

			items.moveToNext();
		}
		items.close();

		return datas;
	}

}
