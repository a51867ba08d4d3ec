/*
 * Holds one tab-menu entry and loads arrays of them from SQLite. An entry has a title, three icons
 * and three colors (default, tapped, selected), a url, image, text, sort order and modified stamp.
 * getFromDb first maps the caller's query by column position. It then runs a second query on the
 * tab_menu table, reads the icon of the row with id 0 and stores it as icon_blank on the first
 * element only. Callers that need icon_blank must read it from index 0 of the returned array.
 */
package jp.quavono.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class D_tab_menu implements Serializable{

	private int id = 0;
	private int sort = 0;

	private String title = "";
	private String icon_default = "";
	private String icon_tapped = "";
	private String icon_selected = "";
	private String color_default = "";
	private String color_tapped = "";
	private String color_selected = "";
	private String url = "";
	private String image = "";
	private String text = "";
	private String modified = "";

	/**
	 * Not filled by the per-row mapping; only the first array element receives a value, after the
	 * main query.
	 */
	private String icon_blank = "";

	public void setId(int i) {
		id = i;
	}

	public void setTitle(String s) {
		title = s;
	}

	public void setIconDefault(String s) {
		icon_default = s;
	}

	public void setIconTapped(String s) {
		icon_tapped = s;
	}

	public void setIconSelected(String s) {
		icon_selected = s;
	}

	public void setColorDefault(String s) {
		color_default = s;
	}

	public void setColorTapped(String s) {
		color_tapped = s;
	}

	public void setColorSelected(String s) {
		color_selected = s;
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

	public String getIconDefault() {
		return icon_default;
	}

	public String getIconTapped() {
		return icon_tapped;
	}
	
	public String getIconSelected() {
		return icon_selected;
	}

	public String getColorDefault() {
		return color_default;
	}

	public String getColorTapped() {
		return color_tapped;
	}
	
	public String getColorSelected() {
		return color_selected;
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
	
	public void setIconBlank(String str) {
		icon_blank = str;
	}

	public String getIconBlank() {
		return icon_blank;
	}
	
	/**
	 * Expects thirteen columns in order: 0 id, 1 title, 2 to 4 the default, tapped and selected
	 * icons, 5 to 7 the default, tapped and selected colors, 8 url, 9 image, 10 text, 11 sort, 12
	 * modified.
	 */
	public D_tab_menu[] getFromDb(SQLiteDatabase table_db, String sql) {
		Cursor items = table_db.rawQuery(sql, null);

		items.moveToFirst();

		D_tab_menu[] datas = new D_tab_menu[items.getCount()];

		items.moveToFirst();
		for (int i = 0; i < items.getCount(); i++) {
			datas[i] = new D_tab_menu();
			
			datas[i].setId(items.getInt(0));
			datas[i].setTitle(items.getString(1));
			datas[i].setIconDefault(items.getString(2));
			datas[i].setIconTapped(items.getString(3));
			datas[i].setIconSelected(items.getString(4));
			datas[i].setColorDefault(items.getString(5));
			datas[i].setColorTapped(items.getString(6));
			datas[i].setColorSelected(items.getString(7));
			datas[i].setUrl(items.getString(8));
			datas[i].setImage(items.getString(9));
			datas[i].setText(items.getString(10));
			datas[i].setSort(items.getInt(11));
			datas[i].setModified(items.getString(12));

			items.moveToNext();
		}
		
		items.close();
		
		 //set icon_blank
		if (datas.length > 0) {
			// Runs only when the main query returned at least one row and reuses the items
			// variable for a new cursor. It takes column 2 of select * from the row whose id is 0,
			// whatever SQL the caller passed.
			items = table_db.rawQuery("select * from tab_menu where `id`=0", null);			
			items.moveToFirst();
			datas[0].setIconBlank(items.getString(2));
			items.close();
		}


		return datas;
	}	
}
