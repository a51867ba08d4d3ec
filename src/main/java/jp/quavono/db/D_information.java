/*
 * Holds one information item (id, branch, title, image, content, url, start and end date,
 * modified) and turns SQLite query results into arrays of such items. Every field starts at 0 or
 * an empty string until a setter runs. getFromDb creates one new object per row and does not touch
 * the instance it is called on.
 */
package jp.quavono.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class D_information implements Serializable {

	private int id = 0;
	private int branch = 0;
	private String title = "";
	private String image = "";
	private String content = "";
	private String url = "";	
	private String startdate = "";
	private String enddate = "";
	private String modified = "";

	public void setId(int i) {
		id = i;
	}

	public void setBranch(int i) {
		branch = i;
	}

	public void setTitle(String s) {
		title = s;
	}

	public void setImage(String s) {
		image = s;
	}

	public void setContent(String s) {
		content = s;
	}
	
	public void setUrl(String s) {
		url = s;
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
	
	public int getId() {
		return id;
	}
	
	public int getBranch() {
		return branch;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getImage() {
		return image;
	}
	
	public String getContent() {
		return content;
	}
	
	public String getUrl() {
		return url;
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
	
	/**
	 * Columns are taken by index 0 through 8 in the order id, branch, title, image, content, url,
	 * startdate, enddate, modified. A select with a different column order would put values in the
	 * wrong fields. The cursor is closed before the array is returned.
	 */
	public D_information[] getFromDb(SQLiteDatabase db, String sql) {
		Cursor items = db.rawQuery(sql, null);

		items.moveToFirst();

		D_information[] datas = new D_information[items.getCount()];

		items.moveToFirst();
		for (int i = 0; i < items.getCount(); i++) {
			datas[i] = new D_information();

			datas[i].setId(items.getInt(0));
			datas[i].setBranch(items.getInt(1));
			datas[i].setTitle(items.getString(2));
			datas[i].setImage(items.getString(3));
			datas[i].setContent(items.getString(4));
			datas[i].setUrl(items.getString(5));
			datas[i].setStartdate(items.getString(6));
			datas[i].setEnddate(items.getString(7));
			datas[i].setModified(items.getString(8));

			items.moveToNext();
		}
		items.close();

		return datas;
	}
	
}
