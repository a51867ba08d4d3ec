/*
 * Holds one news item with its dates, an isNew integer and a free page URL, and converts SQLite
 * results into arrays of such items. Strings default to empty and integers to 0 until a setter
 * runs. getFromDb builds new objects and leaves its own instance as it was.
 */
package jp.quavono.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class D_news implements Serializable {

	private int id = 0;
	private int branch = 0;
	/**
	 * Kept as an int copied straight from the query rather than a boolean; nothing in this class
	 * interprets its value.
	 */
	private int isNew = 0;
	
	private String title = "";
	private String content = "";
	private String startdate = "";
	private String enddate = "";
	private String modified = "";
	
	private String freePageUrl = "";

	public void setId(int i) {
		id = i;
	}

	public void setBranch(int i) {
		branch = i;
	}

	public void setTitle(String s) {
		title = s;
	}

	public void setContent(String s) {
		content = s;
	}
	
	public void setStartdate(String s) {
		startdate = s;
	}

	public void setEnddate(String s) {
		enddate = s;
	}
	
	public void setModified(String s) {
		modified = s;
	}
	
	public void setIsNew(int i) {
		isNew = i;
	}
	
	public void setFreePageUrl(String s) {
		freePageUrl = s;
	}
	
	public int getId() {
		return id;
	}
	
	public int getBranch() {
		return branch;
	}
	
	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getStartdate() {
		return startdate;
	}

	public String getEnddate() {
		return enddate;
	}
	
	public String getModified() {
		return modified;
	}
	
	public int getIsNew() {
		return isNew;
	}
	
	public String getFreePageUrl() {
		return freePageUrl;
	}
	
	
	/**
	 * Reads nine columns by index: 0 id, 1 branch, 2 title, 3 content, 4 startdate, 5 enddate, 6
	 * modified, 7 isNew, 8 free page URL. The query must select them in that order, and no rows
	 * gives an empty array.
	 */
	public D_news[] getFromDb(SQLiteDatabase db, String sql) {
		Cursor items = db.rawQuery(sql, null);

		items.moveToFirst();

		D_news[] datas = new D_news[items.getCount()];

		items.moveToFirst();
		for (int i = 0; i < items.getCount(); i++) {
			datas[i] = new D_news();

			
			datas[i].setId(items.getInt(0));
			datas[i].setBranch(items.getInt(1));
			datas[i].setTitle(items.getString(2));
			datas[i].setContent(items.getString(3));
			datas[i].setStartdate(items.getString(4));
			datas[i].setEnddate(items.getString(5));
			datas[i].setModified(items.getString(6));
			datas[i].setIsNew(items.getInt(7));
			datas[i].setFreePageUrl(items.getString(8));

			items.moveToNext();
		}
		items.close();

		return datas;
	}
	
}
