package jp.quavono.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

/**
 * One camera frame. It is passed to FrameSelectFragment in a Bundle, so it must stay Serializable.
 */
public class D_camera implements Serializable {

	private int id = 0;
	private String title = "";
	private String image = "";
	private int sort = 0;

	public void setId(int i) {
		id = i;
	}

	public void setTitle(String s) {
		title = s;
	}

	public void setImage(String s) {
		image = s;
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

	public String getImage() {
		return image;
	}

	public int getSort() {
		return sort;
	}

	/**
	 * Columns are read by position: id, title, image, sort. An empty result gives an empty array.
	 */
	public D_camera[] getFromDb(SQLiteDatabase db, String sql) {
		Cursor items = db.rawQuery(sql, null);

		items.moveToFirst();

		D_camera[] datas = new D_camera[items.getCount()];

		items.moveToFirst();
		for (int i = 0; i < items.getCount(); i++) {
			datas[i] = new D_camera();

			datas[i].setId(items.getInt(0));
			datas[i].setTitle(items.getString(1));
			datas[i].setImage(items.getString(2));
			datas[i].setSort(items.getInt(3));

			items.moveToNext();
		}
		items.close();

		return datas;
	}

}
