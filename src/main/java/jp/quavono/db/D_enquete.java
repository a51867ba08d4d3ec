package jp.quavono.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

/**
 * One survey question. option is "TABLE_AREA" or tab-separated choices; selected is the local answer.
 */
public class D_enquete implements Serializable {

	private int id = 0;
	private String type = "";
	private String title = "";
	private String option = "";
	private int sort = 0;
	private int selected = 0;

	public void setId(int i) {
		id = i;
	}

	public void setType(String s) {
		type = s;
	}

	public void setTitle(String s) {
		title = s;
	}

	public void setOption(String s) {
		option = s;
	}

	public void setSort(int i) {
		sort = i;
	}

	public void setSelected(int i) {
		selected = i;
	}

	public int getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getOption() {
		return option;
	}

	public int getSort() {
		return sort;
	}

	public int getSelected() {
		return selected;
	}

	/**
	 * Columns are read by position: id, type, title, option, sort, selected. An empty result gives
	 * an empty array.
	 */
	public D_enquete[] getFromDb(SQLiteDatabase db, String sql) {
		Cursor items = db.rawQuery(sql, null);

		items.moveToFirst();

		D_enquete[] datas = new D_enquete[items.getCount()];

		items.moveToFirst();
		for (int i = 0; i < items.getCount(); i++) {
			datas[i] = new D_enquete();

			datas[i].setId(items.getInt(0));
			datas[i].setType(items.getString(1));
			datas[i].setTitle(items.getString(2));
			datas[i].setOption(items.getString(3));
			datas[i].setSort(items.getInt(4));
			datas[i].setSelected(items.getInt(5));

			items.moveToNext();
		}
		items.close();

		return datas;
	}

}
