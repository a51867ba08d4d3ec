/*
 * Holds one side-menu entry (id, title, tab_menu number, url, image, text, sort order, modified)
 * and builds arrays of them from a SQLite query.
 */
package jp.quavono.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class D_side_menu implements Serializable {

	private int id = 0;
	/**
	 * Starts at -1 rather than 0, so an object never filled from the database reports -1 here.
	 */
	private int tab_menu = -1;
	private int sort = 0;

	private String title = "";
	private String url = "";
	private String image = "";
	private String text = "";
	private String modified = "";

	public void setId(int i) {
		id = i;
	}

	public void setTitle(String s) {
		title = s;
	}

	public void setTabMenu(int i) {
		tab_menu = i;
	}

	public void setUrl(String s) {
		url = s;
	}

	public void setImage(String s) {
		image = s;
	}

	public void setText(String s) {
		text = s;
	}

	public void setSort(int i) {
		sort = i;
	}

	public void setModified(String s) {
		modified = s;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public int getTabMenu() {
		return tab_menu;
	}

	public String getUrl() {
		return url;
	}
	
	public String getImage() {
		return image;
	}
	
	public String getText() {
		return text;
	}

	public int getSort() {
		return sort;
	}
	
	public String getModified() {
		return modified;
	}
	
	
	/**
	 * Takes its database as table_db and reads columns 0 to 7 as id, title, tab_menu, url, image,
	 * text, sort, modified, so the query must list them in that order. Rows come back in the
	 * query's own order, because sort is only stored and never applied here.
	 */
	public D_side_menu[] getFromDb(SQLiteDatabase table_db, String sql) {
		Cursor items = table_db.rawQuery(sql, null);

		items.moveToFirst();

		D_side_menu[] datas = new D_side_menu[items.getCount()];

		items.moveToFirst();
		for (int i = 0; i < items.getCount(); i++) {
			datas[i] = new D_side_menu();
			
			datas[i].setId(items.getInt(0));
			datas[i].setTitle(items.getString(1));
			datas[i].setTabMenu(items.getInt(2));
			datas[i].setUrl(items.getString(3));
			datas[i].setImage(items.getString(4));
			datas[i].setText(items.getString(5));
			datas[i].setSort(items.getInt(6));
			datas[i].setModified(items.getString(7));

			items.moveToNext();
		}
		
		items.close();

		return datas;
	}
	
}
