/*
 * Holds one entry made of a branch number, message, URL, range and a latitude/longitude pair, and
 * reads arrays of them from SQLite. getFromDb copies each row of the caller's query into a new
 * object.
 */
package jp.quavono.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class D_gps_push implements Serializable {

	private int branch = 0;
	private int range = 0;
	private String message = "";
	private String url = "";	
	
	/**
	 * Unlike the other fields these have no initializer, so a new object starts at 0.0 for both.
	 */
	private double lat;
	private double lon;
	
	public void setBranch(int i) {
		branch = i;
	}

	public void setMessage(String s) {
		message = s;
	}
	
	public void setUrl(String s) {
		url = s;
	}

	public void setRange(int i) {
		range = i;
	}

	public void setLat(double d) {
		lat = d;
	}

	public void setLon(double d) {
		lon = d;
	}
	
	public int getBranch() {
		return branch;
	}
	
	public String getMessage() {
		return message;
	}

	public String getUrl() {
		return url;
	}
	
	public int getRange() {
		return range;
	}
		
	public double getLat() {
		return lat;
	}
	
	public double getLon() {
		return lon;
	}
	
	/**
	 * Reads columns by position: 0 branch, 1 message, 2 url, 3 range, 4 latitude, 5 longitude, so
	 * the query must select them in that order. No rows gives an empty array.
	 */
	public D_gps_push[] getFromDb(SQLiteDatabase db, String sql) {
		Cursor items = db.rawQuery(sql, null);

		items.moveToFirst();

		D_gps_push[] datas = new D_gps_push[items.getCount()];

		items.moveToFirst();
		for (int i = 0; i < items.getCount(); i++) {
			datas[i] = new D_gps_push();

			datas[i].setBranch(items.getInt(0));
			datas[i].setMessage(items.getString(1));
			datas[i].setUrl(items.getString(2));
			datas[i].setRange(items.getInt(3));
			datas[i].setLat(items.getDouble(4));
			datas[i].setLon(items.getDouble(5));

			items.moveToNext();
		}
		items.close();

		return datas;
	}
	
}
