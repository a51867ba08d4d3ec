/*
 * Holds one opening record (id, logo, movie, images, url, rule, modified) and reads arrays of them
 * from a SQLite query supplied by the caller. images is stored as a single string like the others,
 * and nothing here splits it.
 */
package jp.quavono.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class D_opening implements Serializable {

	private int id = 0;
	private String logo = "";
	private String movie = "";
	private String images = "";
	private String url = "";	
	private String rule = "";
	private String modified = "";

	public void setId(int i) {
		id = i;
	}

	public void setLogo(String s) {
		logo = s;
	}

	public void setMovie(String s) {
		movie = s;
	}

	public void setImages(String s) {
		images = s;
	}

	public void setUrl(String s) {
		url = s;
	}
	
	public void setRule(String s) {
		rule = s;
	}

	public void setModified(String s) {
		modified = s;
	}

	public int getId() {
		return id;
	}
	
	public String getLogo() {
		return logo;
	}
	
	public String getMovie() {
		return movie;
	}
	
	public String getImages() {
		return images;
	}
	
	public String getUrl() {
		return url;
	}
	
	public String getRule() {
		return rule;
	}
	
	public String getModified() {
		return modified;
	}
	
	/**
	 * Maps columns 0 to 6 to id, logo, movie, images, url, rule and modified, in that order. It
	 * returns one new object per row, or an empty array when the query finds nothing, and closes
	 * the cursor before returning.
	 */
	public D_opening[] getFromDb(SQLiteDatabase db, String sql) {
		Cursor items = db.rawQuery(sql, null);

		items.moveToFirst();

		D_opening[] datas = new D_opening[items.getCount()];

		items.moveToFirst();
		for (int i = 0; i < items.getCount(); i++) {
			datas[i] = new D_opening();
			
			datas[i].setId(items.getInt(0));
			datas[i].setLogo(items.getString(1));
			datas[i].setMovie(items.getString(2));
			datas[i].setImages(items.getString(3));
			datas[i].setUrl(items.getString(4));
			datas[i].setRule(items.getString(5));
			datas[i].setModified(items.getString(6));
			
			items.moveToNext();
		}
		items.close();

		return datas;
	}
	
}
